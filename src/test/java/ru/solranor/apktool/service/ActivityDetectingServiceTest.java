/*
 * Drives the activity-detecting service under Robolectric and reads back the notification it posts
 * after each window event. The helpers feed a window-state event into the service, read the
 * notification under id 777, and replay a notification action's saved intent as the service's next
 * start command. The first test fills the history past its cap. The second follows the user's path
 * from the settings toolbar through the activity list to the service. It then uses the
 * notification's copy, reset and close actions in turn.
 */
package ru.solranor.apktool.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.ActivityList;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetectingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<ActivityDetectingService> service;

    /**
     * Builds a window-state event for this app's package with the given class and hands it
     * straight to the running service. It returns whatever notification id 777 holds afterwards,
     * so the service field must already be created and started.
     */
    private Notification windowShown(String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(app.getPackageName());
        event.setClassName(className);
        service.get().onAccessibilityEvent(event);
        return shadowOf(notifications).getNotification(777);
    }

    /**
     * Replays the intent a notification action carries as the service's next start command, as the
     * system would deliver it; start id 2 follows the first start's 1.
     */
    private void send(PendingIntent command) {
        service.withIntent(shadowOf(command).getSavedIntent()).startCommand(0, 2);
    }

    /**
     * The activity list's content frame holds the list as its first child, so that child is taken
     * as the ListView.
     */
    private static ListView list(ActivityList screen) {
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void historySkipsRepeatsAndKeepsTheLast100() {
        // Each window is reported twice in a row and the repeat must not add an entry. W0 to W100
        // give 101 distinct entries, and the cap of 100 drops the oldest, so W1 comes first.
        service = Robolectric.buildService(ActivityDetectingService.class, new Intent("ru.solranor.apktool.AccessibilityService.START")).create().startCommand(0, 1);
        Notification notification = null;
        for (int i = 0; i <= 100; i++) {
            windowShown("a.W" + i);
            notification = windowShown("a.W" + i);
        }
        // The history travels in the notification's content intent as the "activity_list" string
        // list extra.
        List<String> history = shadowOf(notification.contentIntent).getSavedIntent().getStringArrayListExtra("activity_list");
        assertEquals(100, history.size());
        assertEquals(app.getPackageName() + "/a.W1", history.get(0));
    }

    @Test
    public void detectorShowsTheActivityKeepsHistoryAndAnswersCopyResetClose() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The toolbar is found through the settings screen's layout: it is the first child of the
        // view three parents above the preference list.
        Toolbar toolbar = (Toolbar) ((ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
        toolbar.getMenu().performIdentifierAction(R.id.current_activity, 0);
        // Opening the activity list is what starts the service, so the service is then built from
        // that started intent.
        Robolectric.buildActivity(ActivityList.class, shadowOf(settings).getNextStartedActivity()).setup();
        service = Robolectric.buildService(ActivityDetectingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String main = app.getPackageName() + "/" + MainActivity.class.getName();
        assertEquals(main, shadowOf(windowShown(MainActivity.class.getName())).getContentText());
        // a window that is no activity joins the history, the notification keeps the activity
        Notification notification = windowShown("android.app.Dialog");
        assertEquals(main, shadowOf(notification).getContentText());

        // Opening the history from the notification's content intent lists both entries in the
        // order shown, the dialog class included.
        ActivityController<ActivityList> history = Robolectric.buildActivity(ActivityList.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        ListView rows = list(history.get());
        assertEquals(Arrays.asList(main, app.getPackageName() + "/android.app.Dialog"), Arrays.asList(rows.getAdapter().getItem(0), rows.getAdapter().getItem(1)));

        // Action 1 copies the shown activity to the clipboard.
        send(notification.actions[1].actionIntent);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Menu item 1 of the list empties its rows and starts the service again. That start is
        // delivered here with id 3, so the next window leaves a history of exactly one entry.
        shadowOf(history.get()).clickMenuItem(1);
        assertEquals(0, rows.getAdapter().getCount());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        notification = windowShown(MainActivity.class.getName());
        assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent().getStringArrayListExtra("activity_list").size());

        // Action 0 closes the service's notification, leaving none posted.
        send(notification.actions[0].actionIntent);
        assertEquals(0, shadowOf(notifications).size());
    }
}
