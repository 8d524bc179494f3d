/*
 * Accessibility service that listens for window state changes and keeps an ongoing notification
 * naming the foreground component. It also keeps a history of up to maxHistory flattened component
 * names. The stopped flag gates event handling: it starts true and is cleared by any start command
 * whose action is non-null and not STOP. STOP, a null intent or a null action set it again, and
 * the next event then cancels the notification and stops the service. NotificationHelper owns the
 * builder, the last shown text and the history. A tap on its notification opens ActivityList with
 * the history, and its STOP and COPY actions come back through onStartCommand.
 */
package ru.solranor.apktool.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.ActivityList;
import ru.solranor.apktool.util.Toaster;

public class ActivityDetectingService extends AccessibilityService {

	private NotificationHelper notifier;

	/**
	 * 777 is the only notification id used for notify and cancel, so each update replaces the same
	 * notification.
	 */
	private final int notificationId = 777, maxHistory = 100;

	/**
	 * Stays true until a start command arrives; while it is true, every accessibility event only
	 * tears the service down.
	 */
	private boolean stopped = true;

	private class NotificationHelper {

		private final Context context;

		private NotificationManager manager;

		/**
		 * lastText is the text most recently shown and is what COPY puts on the clipboard; it is
		 * null until the first notification.
		 */
		private String channelId = "current_activity", lastText;

		/**
		 * The builder is kept after the first show so later updates change the title, text and tap
		 * intent without adding the action buttons again.
		 */
		private NotificationCompat.Builder builder;

		private ArrayList<String> history;

		private final ActivityDetectingService owner = ActivityDetectingService.this;

		public NotificationHelper(Context context) {
			this.context = context;
			manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			history = new ArrayList<String>();
		}

		public void recordActivity(String className) {
			// Consecutive repeats are skipped, so A, A, B records A, B; a name seen earlier but
			// not last is recorded again.
			if (!history.isEmpty() && history.get(history.size() - 1).equals(className)) {
				return;
			}
			// At the cap the oldest entry is dropped before appending; e.g. with 100 entries the
			// first one goes and the new name becomes the 100th.
			if (history.size() >= maxHistory) {
				ArrayList<String> trimmed = new ArrayList<String>();

				for (int i = 1; i < history.size(); i++) {
					trimmed.add(history.get(i));
				}
				trimmed.add(className);
				history.clear();
				history.addAll(trimmed);
			} else {
				history.add(className);
			}
		}

		public void clearHistory() {
			history.clear();
		}

		public void createChannel(CharSequence name, CharSequence description) {
			// Channels exist only from Android O; on earlier versions NotificationCompat ignores
			// the channel id given to the builder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(description.toString());
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setSound(null, null);
				manager.createNotificationChannel(channel);
			}
		}

		public Notification showNotification(String title, String text) {
			lastText = text;
			builder = new NotificationCompat.Builder(context, channelId);
			builder.setContentTitle(title);
			builder.setOngoing(true);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentText(text);
			builder.setOnlyAlertOnce(true);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setPriority(Notification.PRIORITY_HIGH);

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
			builder.setLargeIcon(bitmap);

			Intent resultIntent = new Intent(context, ActivityList.class);
			resultIntent.putStringArrayListExtra("activity_list", history);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so a
			// tap opens ActivityList with the history as of the latest build.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(resultPendingIntent);

			Intent intentClose = new Intent(context, ActivityDetectingService.class);
			intentClose.setAction("ru.solranor.apktool.AccessibilityService.STOP");
			PendingIntent closePendingIntent = PendingIntent.getService(context, 1, intentClose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Both action buttons target this service, so a tap arrives in onStartCommand carrying
			// the action string.
			builder.addAction(R.drawable.ic_close, owner.getString(R.string.close_cur), closePendingIntent);

			Intent intentCopy = new Intent(context, ActivityDetectingService.class);
			intentCopy.setAction("ru.solranor.apktool.AccessibilityService.COPY");
			PendingIntent copyPendingIntent = PendingIntent.getService(context, 2, intentCopy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.addAction(R.drawable.ic_copy, owner.getString(R.string.copy), copyPendingIntent);

			Notification notification = builder.build();
			manager.notify(notificationId, notification);
			return notification;
		}

		public void cancelNotification() {
			manager.cancel(notificationId);
		}

		public String getLastText() {
			return lastText;
		}

		public Notification updateNotification(String title, String text) {
			// Without a builder, e.g. before the first event, this falls back to a full
			// showNotification.
			if (builder != null) {
				Notification notification;
				lastText = text;
				builder.setContentTitle(title);
				builder.setContentText(text);
				Intent resultIntent = new Intent(context, ActivityList.class);
				resultIntent.putStringArrayListExtra("activity_list", history);
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				builder.setContentIntent(resultPendingIntent);
				notification = builder.build();
				manager.notify(notificationId, notification);
				return notification;
			} else return showNotification(title, text);
		}

	}

	@Override
	public void onInterrupt() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifier = new NotificationHelper(this);
		notifier.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopped = true;
		if (notifier != null) {
			notifier.cancelNotification();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as delivered when a sticky service is restarted, is handled like STOP.
		if (intent == null) {
			stopped = true;
			if (notifier != null) {
				notifier.cancelNotification();
			}
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();
		if (action == null || action.equals("ru.solranor.apktool.AccessibilityService.STOP")) {
			stopped = true;
			if (notifier != null) {
				notifier.cancelNotification();
			}
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		// Any action other than STOP re-enables event handling, including COPY, RESET or an
		// unknown action.
		stopped = false;

		if (action.equals("ru.solranor.apktool.AccessibilityService.START")) {
			// Recreates the helper when it is missing; creating a channel that already exists
			// leaves it unchanged.
			if (notifier == null) {
				notifier = new NotificationHelper(this);
				notifier.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
			}
		} else if (action.equals("ru.solranor.apktool.AccessibilityService.COPY")) {
			// Collapses the notification shade before copying (from Android 12 an app may no longer
			// send this broadcast). "..." and null are never copied.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			if (notifier != null && notifier.getLastText() != null && !notifier.getLastText().equals("...")) {
				Toaster.copyToClipboard(this, notifier.getLastText());
			}
		} else if (action.equals("ru.solranor.apktool.AccessibilityService.RESET")) {
			if (notifier != null) {
				notifier.clearHistory();
			}
		}

		// START_STICKY asks the system to restart the service after it is killed, and the null
		// intent of that restart is caught by the first branch.
		return START_STICKY;
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Only window state changes are requested, the one event type onAccessibilityEvent
		// handles.
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		}
		setServiceInfo(info);
	}

	private ActivityInfo findActivityInfo(ComponentName componentName) {
		try {
			// Resolves the component as an activity; a class that the package manager does not
			// know as an activity throws NameNotFoundException and yields null.
			return getPackageManager().getActivityInfo(componentName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Because stopped starts true, events that arrive before a start command end the service
		// instead of updating the notification.
		if (stopped) {
			if (notifier != null) {
				notifier.cancelNotification();
			}
			stopSelf();
			return;
		}
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				if (event.getPackageName() != null && event.getClassName() != null) {
					ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
					if (notifier == null) {
						notifier = new NotificationHelper(this);
						notifier.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
					}
					// Every window change is recorded by its full flattened name, even when it
					// does not resolve to an activity.
					notifier.recordActivity(componentName.flattenToString());
					ActivityInfo activityInfo = findActivityInfo(componentName);
					// Only a resolved activity changes the shown text, in short form. Otherwise
					// the previous text is shown again, and it is null if no activity has resolved
					// yet.
					if (activityInfo != null) {
						notifier.updateNotification(getString(R.string.accessibility_service_name), componentName.flattenToShortString());
					} else {
						notifier.updateNotification(getString(R.string.accessibility_service_name), notifier.getLastText());
					}
				}
				break;
		}
	}

}
