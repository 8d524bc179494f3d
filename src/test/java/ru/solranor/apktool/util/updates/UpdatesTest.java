/*
 * Exercises the app's update check end to end under Robolectric. start() compiles a one-file APK
 * with aapt at the requested versionCode, hands it and a changelog to an UpdateServer, and writes
 * the settings MainActivity reads before launching it. Each test then drives the activity through
 * the shadows of dialogs, popups, toasts, DownloadManager and the clipboard, and checks the
 * settings the app writes back (update_last_time, update_skip). The tests expect the running app
 * to count as build 1: a served build 2 is offered, while a served build 1 gives "No update
 * found". The server field is shared by start() and stop(), which shuts the server after every
 * test.
 */
package ru.solranor.apktool.util.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solranor.apktool.TestUtil.waitFor;

import android.app.DownloadManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.Settings;
import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * JUnit deletes this folder after each test; it holds the manifest, the built app.apk and the
     * folder given to the first tab.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The current test's Application, used both to write the settings the activity reads at launch
     * and to reach the shadowed system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() creates it, which is why stop() checks before stopping it.
     */
    private UpdateServer server;

    /** Starts the stand-in server on an APK of the given build; true: the check at start is due. */
    private MainActivity start(int build, boolean checkDue) throws Exception {
        // The package name matches the R class this test imports, and versionName is build + ".0".
        // So start(2, …) is shown as "Version: 2.0" and downloaded under the title "2.0.apk".
        File manifest = tmp.newFile("AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"ru.solranor.apktkol\" android:versionCode=\""
                + build + "\" android:versionName=\"" + build + ".0\"/>");
        File apk = new File(tmp.getRoot(), "app.apk");
        // Needs aapt on the PATH and framework-res.apk at that path. A nonzero exit fails the test
        // here, before any server exists.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start().waitFor());
        // The changelog carries <b> markup and a newline; the tests expect the dialog to show it
        // rendered and the clipboard to get it without tags.
        server = new UpdateServer(apk, "<b>Fixed</b> the build\nFaster signing");
        Settings.putString(app, "update_host", server.getHost());
        Settings.putString(app, "tab_path_0", tmp.getRoot().getPath());
        // A last-check time of now makes the launch skip its own check, so only a menu click
        // checks. With checkDue the setting stays unset (0), and the launch checks by itself.
        if (!checkDue) Settings.putLong(app, "update_last_time", System.currentTimeMillis());
        // setup() drives the activity through create, start and resume to visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Runs even when a test failed, and also after tests that already stopped the server
        // themselves.
        if (server != null) server.stop();
    }

    /**
     * Polls until some dialog has been shown and returns the latest one; the cast fails if it is
     * not an androidx AlertDialog. A dialog left from an earlier step would end the wait at once,
     * which is why the skip test resets ShadowDialog first.
     */
    private static AlertDialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // Reads the rendered body through the platform message view, so HTML tags in the server's
        // text are already gone.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerBuildIsOfferedAtStartThenDownloadedAndOpened() throws Exception {
        start(2, true);
        AlertDialog dialog = waitForDialog();
        // Passing the message as the failure text prints what the dialog said when either part is
        // missing. "Fixed the build" without tags shows the <b> markup was rendered.
        assertTrue(message(dialog), message(dialog).contains("Version: 2.0") && message(dialog).contains("Fixed the build"));
        // A nonzero check time proves the offer came from the launch's own check, since no menu
        // item was clicked.
        assertTrue(Settings.getLong(app, "update_last_time", 0) > 0);

        // The positive button opens a popup list instead of downloading at once; its first row
        // must be "Download".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Download", popup.getAdapter().getItem(0).toString());
        shadowOf(popup).performItemClick(0);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued. Its title is versionName plus ".apk", and its first
        // header must end with "#AppDownloader_1".
        assertEquals(1, shadowOf(manager).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("2.0.apk", request.getTitle());
        assertTrue(request.getRequestHeaders().get(0).second.endsWith("#AppDownloader_1"));

        // the system's download: fetch the request's URL to its destination, then report it done
        File landed = new File(request.getDestination().getPath());
        // Files.copy fails when the parent folder is missing, so the folder is created first.
        landed.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, landed.toPath());
        }
        // The shadow never finishes a request, so the test marks it successful and sends the
        // completion broadcast itself. The id 0 matches the request read back with getRequest(0).
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Lets the receiver and anything it posts run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The test expects the landed file's path behind a "/root" prefix in the opened Uri; for
        // example, /tmp/a/2.0.apk becomes /root/tmp/a/2.0.apk.
        assertEquals("/root" + landed.getPath(), opened.getData().getPath());
        // A byte-for-byte match with the APK built in start() shows that the URL the app requested
        // served that very file.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "app.apk").toPath()), Files.readAllBytes(landed.toPath()));
    }

    @Test
    public void aBuildNotToBeRemindedOfIsSkippedAtStartOnly() throws Exception {
        start(2, true);
        // The neutral button declines this build for good; idling lets the click's work finish
        // before update_skip is read as 2.
        waitForDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Settings.getInt(app, "update_skip", 0));
        // Forgets the first launch's dialog, so the null check and waitForDialog below see only
        // dialogs of the second launch.
        ShadowDialog.reset();
        // Zeroing the last-check time makes the second launch due to check again.
        Settings.putLong(app, "update_last_time", 0);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A newly written check time shows the second launch's check has run. After the idle,
        // finding no dialog means build 2 was skipped.
        waitFor(() -> Settings.getLong(app, "update_last_time", 0) > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // A check asked for from the menu still offers the skipped build, so the skip holds at
        // launch only.
        shadowOf(again).clickMenuItem(R.id.check_update);
        waitForDialog();
    }

    @Test
    public void unreachableServerIsReportedOnRequest() throws Exception {
        MainActivity activity = start(2, false);
        // The launch did not check (checkDue is false), so the first request goes to a closed host
        // and must end in the error toast.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.check_update);
        waitFor(() -> "Could not check for updates".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sameBuildReportsNoUpdate() throws Exception {
        // Serving build 1 to an app the tests treat as build 1 must yield the "No update found"
        // toast, not a dialog.
        shadowOf(start(1, false)).clickMenuItem(R.id.check_update);
        waitFor(() -> "No update found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void brokenAnswerIsRetriedOnTheMirror() throws Exception {
        MainActivity activity = start(2, false);
        // garble(1) spoils one answer; the test still expects build 2 to be offered, so the app
        // must retry after a broken reply.
        server.garble(1);
        shadowOf(activity).clickMenuItem(R.id.check_update);
        assertTrue(message(waitForDialog()).contains("Version: 2.0"));
    }

    @Test
    public void changelogShowsTheServersTextAndCopiesItPlain() throws Exception {
        // The changelog is fetched from the server, so its dialog must start with the rendered
        // first line of the text given in start().
        shadowOf(start(2, false)).clickMenuItem(R.id.changelog);
        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).startsWith("Fixed the build"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy keeps the newline and drops the tags: "<b>Fixed</b> the build\nFaster signing"
        // becomes "Fixed the build\nFaster signing".
        assertEquals("Fixed the build\nFaster signing", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
