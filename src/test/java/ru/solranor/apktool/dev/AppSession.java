/*
 * Runs one scripted session of the main screen under Robolectric, with every step chosen by
 * -Dapp.* system properties that run() reads. It first seeds settings (the first tab's folder, an
 * optional output directory, an optional local update server's host) and then builds MainActivity.
 * After that it prints and screenshots the window before running each optional step in a fixed
 * order: update dialog, long-press action, menu item, editor typing, activity detector. Every step
 * reports through the same pair of helpers: dump prints the visible views with id, text and
 * bounds, and save renders a view to target/app/<name>.png. Waiting is done by sleeping on the
 * real clock and then idling the main looper, so that work finishing off the main thread can post
 * its results and have them run.
 */
package ru.solranor.apktool.dev;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.ActivityList;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.TestUtil;
import ru.solranor.apktool.fragment.errors.ListItem;
import ru.solranor.apktool.service.ActivityDetectingService;
import ru.solranor.apktool.util.Settings;
import server.UpdateServer;

/**
 * One run of the app under Robolectric (no Test suffix: surefire leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {

    @Test
    public void run() throws Exception {
        // The folder defaults to the working directory, and its canonical path is stored as the
        // first tab's path. This must happen before the activity is built below, or the list opens
        // elsewhere.
        String folder = System.getProperty("app.folder", new File(".").getAbsolutePath());
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", new File(folder).getCanonicalPath());
        String output = System.getProperty("app.output", "");
        // An empty app.output leaves any stored output_directory as it was.
        if (!output.isEmpty()) Settings.putString(RuntimeEnvironment.getApplication(), "output_directory", output);
        String apk = System.getProperty("app.update", "");
        if (!apk.isEmpty()) {
            String changelog = System.getProperty("app.changelog", "");
            // Without a changelog file the server gets an empty changelog text. Its host is stored
            // as update_host, so the app's update check talks to this server.
            UpdateServer server = new UpdateServer(new File(apk), changelog.isEmpty() ? "" : new String(Files.readAllBytes(new File(changelog).toPath())));
            Settings.putString(RuntimeEnvironment.getApplication(), "update_host", server.getHost());
        }
        TestUtil.primeNativeGraphics();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of 20 ms sleep plus a looper drain give about 400 ms of wall time for
        // startup work to land before the tree is printed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== view tree of " + activity.getClass().getName());
        dump(root, "");
        save(root, "main");
        // An update dialog is only expected when a server was started above.
        if (!apk.isEmpty()) showDialog("update");
        String name = System.getProperty("app.longpress", "");
        if (!name.isEmpty()) longPress(activity, name, System.getProperty("app.action", ""));
        String menu = System.getProperty("app.menu", "");
        if (!menu.isEmpty()) openMenuItem(activity, menu);
        String open = System.getProperty("app.open", "");
        if (!open.isEmpty()) edit(activity, open, System.getProperty("app.type", ""));
        // Any non-empty value of app.detector enables this step.
        if (!System.getProperty("app.detector", "").isEmpty()) detector(activity);
    }

    /**
     * Taps the options menu item with that id name and shows the screen it starts.
     */
    static void openMenuItem(MainActivity activity, String id) throws Exception {
        // The id is resolved by name at run time, so app.menu takes a resource entry name rather
        // than a number.
        Shadows.shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // No started activity means the item opened a dialog instead; it is awaited and saved
        // under the id name.
        if (started == null) {
            showDialog(id);
            return;
        }
        // The screen class comes from the intent's component, and the same intent is passed to the
        // builder so its extras reach the new activity.
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("=== view tree of " + type.getName());
        dump(screen.getWindow().getDecorView(), "");
        save(screen.getWindow().getDecorView(), id);
    }

    /**
     * Waits up to 3 s for a dialog (an answer of the update server), then prints and saves it.
     */
    static void showDialog(String name) throws Exception {
        // At most 150 rounds of 20 ms, about 3 s; the loop stops as soon as any dialog exists.
        for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) throw new AssertionError("no dialog for " + name);
        System.out.println("=== " + name + " dialog");
        dump(dialog.getWindow().getDecorView(), "");
        save(dialog.getWindow().getDecorView(), name);
        // Dismissing and resetting clears the latest dialog, so later steps that read
        // ShadowDialog.getLatestDialog (such as longPress checking for its menu) do not pick up
        // this one.
        dialog.dismiss();
        ShadowDialog.reset();
    }

    /**
     * Starts the current-activity detector as its screen does, hands it a window event for
     * MainActivity, prints its notification and opens the history from it.
     */
    static void detector(MainActivity activity) throws Exception {
        Application app = activity.getApplication();
        // Building ActivityList starts the detector service the way its screen does; the intent it
        // started is then taken from the application and used to create and start the service.
        Robolectric.buildActivity(ActivityList.class).setup();
        ActivityDetectingService service = Robolectric.buildService(ActivityDetectingService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(app.getPackageName());
        event.setClassName(MainActivity.class.getName());
        service.onAccessibilityEvent(event);
        // The notification is looked up under id 777, the id the service is expected to post
        // under; a null result here fails the step.
        Notification notification = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777);
        System.out.println("=== notification: " + Shadows.shadowOf(notification).getContentTitle() + ": " + Shadows.shadowOf(notification).getContentText());
        // The intent saved in the notification's content PendingIntent builds ActivityList, just
        // as tapping the notification would.
        Activity list = Robolectric.buildActivity(ActivityList.class, Shadows.shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("=== view tree of " + ActivityList.class.getName());
        dump(list.getWindow().getDecorView(), "");
        save(list.getWindow().getDecorView(), "activity_list");
    }

    /**
     * Long-presses the row of the named file, shows the actions menu and runs the named action.
     */
    static void longPress(MainActivity activity, String name, String action) throws Exception {
        ListView list = activity.findViewById(R.id.tab_list);
        // "a.apk,b.apk": the names before the last are selected first
        String[] names = name.split(",");
        // The leading names are marked through the adapter's select before the long-press, so the
        // menu acts on a multi-selection.
        for (int i = 0; i < names.length - 1; i++) ((ru.solranor.apktool.fragment.errors.TabContent) list.getAdapter()).select(names[i]);
        name = names[names.length - 1];
        // Every row whose name matches gets the long-click, passing its position as both position
        // and id.
        for (int i = 0; i < list.getCount(); i++) {
            if (!((ListItem) list.getItemAtPosition(i)).getName().equals(name)) continue;
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        }
        ShadowLooper.idleMainLooper();
        // The newest dialog is taken as the actions menu; null means no row matched, so nothing
        // opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        if (menu == null) throw new AssertionError("no row named " + name);
        View menuView = menu.getWindow().getDecorView();
        System.out.println("=== actions menu for " + name);
        dump(menuView, "");
        save(menuView, "menu");
        ListView items = menu.getListView();
        // Items are matched by their toString text against app.action exactly.
        for (int i = 0; i < items.getCount(); i++) {
            if (!items.getItemAtPosition(i).toString().equals(action)) continue;
            items.performItemClick(null, i, i);
            String pick = System.getProperty("app.pick", "");
            if (!pick.isEmpty()) pick(pick);
            // at least 2 s, and while a task's dialog (also one a finished task starts) is busy, up to 60 s
            for (int k = 0; k < 3000 && (k < 100 || busy(menu)); k++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            Dialog shown = ShadowDialog.getLatestDialog();
            // If the newest dialog is still the menu, or it has closed, there is no result dialog
            // to show.
            if (shown != menu && shown.isShowing()) {
                System.out.println("=== after " + action);
                dump(shown.getWindow().getDecorView(), "");
                save(shown.getWindow().getDecorView(), "action");
            }
            System.out.println("=== folder after " + action);
            dump(activity.getWindow().getDecorView(), "");
            // An action that launched another screen (an editor) is opened next, with app.edit
            // passed to it.
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) openEditor(started, System.getProperty("app.edit", ""));
        }
    }

    /** Taps the row showing name in the file picker the action shows (aapt diff: the second APK). */
    static void pick(String name) {
        // Idling first lets the picker dialog the action posted appear before it is searched.
        ShadowLooper.idleMainLooper();
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        if (row == null) throw new AssertionError("no row named " + name + " in the picker");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    /**
     * A task counts as busy only while the newest dialog is a showing AlertDialog other than the
     * menu whose positive button exists and is disabled. An enabled button, or no button at all,
     * means the task is done.
     */
    static boolean busy(Dialog menu) {
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown == menu || !shown.isShowing() || !(shown instanceof AlertDialog)) return false;
        View close = ((AlertDialog) shown).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        return close != null && !close.isEnabled();
    }

    /**
     * Opens the screen the action started (an editor) and shows it; with edit "ROW=TEXT" also taps
     * the list row showing ROW, types TEXT into its dialog's (last) field, confirms and saves.
     */
    static void openEditor(Intent started, String edit) throws Exception {
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        // 100 rounds of 20 ms, about 2 s, let the editor load before it is shown.
        for (int k = 0; k < 100; k++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("=== view tree of " + type.getName());
        dump(screen.getWindow().getDecorView(), "");
        save(screen.getWindow().getDecorView(), "opened");
        if (edit.isEmpty()) return;
        // The limit of 2 keeps any later '=' inside TEXT: "a=b=c" gives row "a" and text "b=c".
        String[] parts = edit.split("=", 2);
        ListView list = screen.findViewById(R.id.translateListView1);
        for (int i = 0; i < list.getCount(); i++) {
            // Asking the adapter for a fresh view at each position also searches rows not laid out
            // on screen; every row that contains ROW gets clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, parts[0]) != null) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = null;
        // The loop keeps overwriting the field, so the last visible EditText in view order wins.
        for (View v : views(dialog.getWindow().getDecorView())) {
            if (v instanceof EditText && v.getVisibility() == View.VISIBLE) field = (EditText) v;
        }
        field.setText(parts[1]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(screen).clickMenuItem(R.id.save);
        for (int k = 0; k < 100; k++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("=== saved " + parts[0] + " as " + parts[1]);
        Dialog shown = ShadowDialog.getLatestDialog();
        // The translation editor's save dialog is recognised by its translatesaveEditText1 field;
        // any other dialog ends the step here.
        EditText folder = shown == null ? null : shown.findViewById(R.id.translatesaveEditText1);
        if (folder != null && shown.isShowing()) {
            // The translation editor asks for the values folder to save into: -Dapp.save.
            folder.setText(System.getProperty("app.save", "values-de"));
            ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The written file is found under the "data" extra of the intent that started the
            // editor, at res/<folder>/strings.xml, and printed as UTF-8.
            File saved = new File(started.getStringExtra("data"), "res/" + folder.getText() + "/strings.xml");
            System.out.println("=== " + saved + "\n" + new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        }
    }

    /**
     * Returns the first TextView in pre-order whose whole text equals the given string, or null;
     * there is no partial or case-insensitive matching.
     */
    static TextView find(View view, String text) {
        for (View v : views(view)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        return null;
    }

    /**
     * Collects the view and all its descendants, each parent before its children, by recursing
     * into every ViewGroup.
     */
    static java.util.List<View> views(View view) {
        java.util.List<View> all = new java.util.ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /**
     * Taps the row of the named file, which opens it in the code editor, types the text at its start
     * and saves it through the editor menu.
     */
    static void edit(MainActivity activity, String name, String text) throws Exception {
        ListView list = activity.findViewById(R.id.tab_list);
        // Every row whose name matches is tapped, which opens it in the editor.
        for (int i = 0; i < list.getCount(); i++) {
            if (((ListItem) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(null, i, i);
        }
        // Each of the 50 rounds sleeps 20 ms and advances the looper by 100 ms: about 1 s of wall
        // time and 5 s of looper time.
        for (int k = 0; k < 50; k++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ViewGroup editorView = activity.findViewById(R.id.editor_view);
        // An empty editor_view means the tapped file did not open as text.
        if (editorView == null || editorView.getChildCount() == 0) throw new AssertionError("no text file named " + name);
        ru.solranor.apktool.view.Editor editor = (ru.solranor.apktool.view.Editor) editorView.getChildAt(0);
        // Putting the caret at 0 first makes the inserted text a prefix of the file.
        editor.moveCaret(0);
        editor.insert(text);
        ShadowLooper.idleMainLooper();
        System.out.println("=== editor on " + name);
        dump(activity.getWindow().getDecorView(), "");
        save(activity.getWindow().getDecorView(), "editor");
        Shadows.shadowOf(activity).clickMenuItem(R.id.editor_save);
        System.out.println("=== " + name + " on disk after saving");
        // If app.folder is unset, File's null parent makes the name resolve against the working
        // directory, which is the same folder run() defaults to.
        File file = new File(System.getProperty("app.folder"), name);
        System.out.println(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    static void dump(View view, String indent) {
        // Hidden or zero-width views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Ids not defined in resources make getResourceEntryName throw; such lines are printed
        // without a name.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        // Bounds are relative to the parent, for example "TextView #title \"Hi\" [0,48 320x56]".
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }

    static void save(View view, String name) throws Exception {
        // The bitmap matches the view's current size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Files go under target/app relative to the working directory, and a repeated name
        // overwrites the earlier image.
        File out = new File("target/app/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
