/*
 * Provides shared helpers for the Robolectric tests. waitFor pumps the paused main looper until a
 * condition holds, and primeNativeGraphics loads graphics classes early on the main thread.
 * openTab and pickAction drive the file tab and its actions menu as a user does. openTab must run
 * first, because pickAction reads the running MainActivity.
 */
package ru.solranor.apktool;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileActions;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.Settings;

/**
 * Waits for the app's background work under Robolectric's paused main looper.
 */
public class TestUtil {

    /**
     * Runs the main looper until the condition holds (background threads post their results
     * there); fails after 10 s.
     */
    public static void waitFor(BooleanSupplier done) {
        // The 10 s deadline is wall-clock time, because background threads really run while the
        // looper is paused.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first handles results that background threads have already posted before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // A short sleep gives background threads time to post before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Under native graphics: the runtime looks up its java.nio classes on first use; done first on a
     * background icon task while the main thread loads classes, that lookup can fail and abort the JVM.
     * Call on the main thread before the app starts its rows' icon tasks.
     */
    public static void primeNativeGraphics() {
        // A one-pixel bitmap copied into a 4-byte buffer uses that java.nio path once.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** Starts MainActivity with its first file tab on dir and selects the named rows there. */
    public static TabContent openTab(File dir, String... selected) {
        // The setting is written before the activity is built, so the tab opens on dir during
        // setup().
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", dir.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabContent tab = (TabContent) ((ListView) activity.findViewById(R.id.tab_list)).getAdapter();
        for (String name : selected) tab.select(name);
        return tab;
    }

    /** Picks the entry of that title from the selection's actions menu, as a long-press shows it. */
    public static void pickAction(TabContent tab, int title) {
        MainActivity activity = MainActivity.getInstance();
        FileActions.show(activity, tab);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Labels are compared with the string resource in the current locale; only the first
            // match is clicked.
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }
}
