/*
 * Wraps the system NotificationManager to post, replace and cancel one notification. setId and
 * setChannel choose the id and channel. createChannel registers the channel on API 26 and up, and
 * show posts under the id. Both createChannel and show read channelId, so setChannel must come
 * first. Every show reuses the same id, so a second call replaces the first notification instead
 * of adding one.
 */
package ru.solranor.apktool.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.solranor.apktkol.R;

/**
 * Posts the app's notifications: one id on one channel, created by createChannel.
 */
public class NotificationHelper {

	private final Context context;

	private final NotificationManager manager;

	private String channelId = "tasks";

	private int id = 1;

	public NotificationHelper(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setChannel(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * Creates the channel with its name and description (channels exist from API 26).
	 */
	public void createChannel(CharSequence name, CharSequence description) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW shows the notification without a sound.
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(description.toString());
			manager.createNotificationChannel(channel);
		}
	}

	public void show(String title, String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(title)
			.setContentText(text)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true);
		manager.notify(id, builder.build());
	}

	public void cancel() {
		manager.cancel(id);
	}

}
