/*
 * Exercises each file job end to end through the main screen's tabs, the way a user starts it from
 * the actions menu. Every test builds files in a fresh temporary folder, opens a tab on that
 * folder with some names selected, and picks an action through TestUtil. It then waits with
 * TestUtil.waitFor until the tab's row count, its selection or the top dialog's text shows the job
 * has finished. Only then does it check the files on disk. The static helpers that write, read,
 * build dex headers and APKs and scan dialogs are shared with the image job tests.
 */
package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.TestUtil;
import ru.solranor.apktool.fragment.errors.FileActions;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.FilePickerView;
import ru.solranor.apktool.util.Settings;

/** The file jobs, each created as the main screen creates it on the first tab's selection. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {
    /**
     * A new empty folder per test, so the row counts below depend only on what each test writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open, because the tab helper is what brings the main screen up.
     */
    private MainActivity activity;

    /**
     * Opens the tab first, then takes the activity it created; calling getInstance before openTab
     * would give no screen or an old one.
     */
    private TabContent open(File dir, String... selected) {
        TabContent tab = TestUtil.openTab(dir, selected);
        activity = MainActivity.getInstance();
        return tab;
    }

    private void menu(TabContent tab, int title) {
        TestUtil.pickAction(tab, title);
    }

    /**
     * Creates missing parent folders so paths such as "tree/a/b.txt" can be written in one call,
     * and replaces any existing content.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    @Test
    public void deleteRemovesSelectedTree() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "tree/a/b.txt"), "b");
        write(new File(root, "x.txt"), "x");
        write(new File(root, "keep.txt"), "k");
        TabContent tab = open(root, "tree", "x.txt");

        menu(tab, R.string.delete);
        // Two rows remain: keep.txt and the one extra row every count in these tests carries
        // (compare 5 = a.txt, a_1.txt, d, d_1 plus one below).
        TestUtil.waitFor(() -> tab.getCount() == 2);

        assertFalse(new File(root, "tree").exists());
        assertFalse(new File(root, "x.txt").exists());
        assertTrue(new File(root, "keep.txt").exists());
    }

    @Test
    public void copyRenamesOnConflictAndMoveRemovesSources() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        write(new File(src, "a.txt"), "new");
        write(new File(src, "d/b.txt"), "b");
        write(new File(src, "m.txt"), "m");
        write(new File(dst, "a.txt"), "old");
        write(new File(dst, "d/old.txt"), "o");
        TabContent tab = open(src, "a.txt", "d");

        menu(tab, R.string.copy);
        tab.setFile(dst);
        menu(tab, R.string.paste);
        // Mode 0 keeps both copies. a.txt and d already exist in dst, so the pasted ones become
        // a_1.txt and d_1, and the sources stay.
        pasteMode(0);
        TestUtil.waitFor(() -> tab.getCount() == 5);
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals("new", read(new File(dst, "a_1.txt")));
        assertEquals("b", read(new File(dst, "d_1/b.txt")));
        assertTrue(new File(src, "d/b.txt").exists());

        // The copied selection is still held, so a second paste runs without copying again. Mode 2
        // overwrites a.txt and merges into d, leaving old.txt beside the new b.txt and the row
        // count at 5.
        menu(tab, R.string.paste);
        pasteMode(2);
        TestUtil.waitFor(() -> new File(dst, "d/b.txt").exists() && tab.getCount() == 5);
        assertEquals("new", read(new File(dst, "a.txt")));
        assertTrue(new File(dst, "d/old.txt").exists());

        // Move here, Paste in the other tab: both tabs then list what is on disk
        tab.setFile(src);
        // A fresh selection is needed, since the earlier pastes act on the copy and leave this
        // tab's selection unspecified.
        tab.select("m.txt");
        menu(tab, R.string.move);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The second page of the pager is the other tab; paste there must take the move started in
        // the first tab.
        TabContent other = (TabContent) activity.getFilesFragment().getSelection();
        other.setFile(dst);
        menu(other, R.string.paste);
        TestUtil.waitFor(() -> other.contains("m.txt"));
        assertEquals("m", read(new File(dst, "m.txt")));
        assertFalse(new File(src, "m.txt").exists());
        // The first tab must reload after a move made from the other tab: m.txt is gone from its
        // rows and nothing stays selected.
        assertFalse(tab.contains("m.txt") || tab.hasSelection());
    }

    @Test
    public void moveIntoAFolderWhoseNameStartsWithTheSourceNameRemovesTheSource() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "dir/f.txt"), "f");
        File dir2 = tmp.newFolder("dir2");
        // "dir2" begins with "dir" as text, so this checks that a target whose path starts with
        // the source's path is still treated as a separate folder and the source is removed after
        // the move.
        TabContent tab = open(root, "dir");
        menu(tab, R.string.move);
        tab.setFile(dir2);
        menu(tab, R.string.paste);
        TestUtil.waitFor(() -> tab.contains("dir"));
        assertEquals("f", read(new File(dir2, "dir/f.txt")));
        assertFalse(new File(root, "dir").exists());
    }

    /** Picks the conflict mode that paste asks for (MoveCopyTask's mode). */
    static void pasteMode(int mode) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
    }

    /**
     * Reads the whole file as UTF-8 text for exact content checks.
     */
    static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void compressPacksSelectionIntoOneZip() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "a.txt"), "a");
        write(new File(root, "d/b.txt"), "b");
        TabContent tab = open(root, "a.txt", "d");

        menu(tab, R.string.mcompression);
        // The archive is named after the tab's folder and written into it.
        File zip = new File(root, root.getName() + ".zip");
        // Four rows: a.txt, d, the new zip and the extra row.
        TestUtil.waitFor(() -> tab.getCount() == 4);
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
            assertEquals("b", new String(z.getInputStream(z.getEntry("d/b.txt")).readAllBytes(), "UTF-8"));
        }
        // Folder entries end in "/" and come before their contents. The zip being written is not
        // packed into itself.
        assertEquals(java.util.Arrays.asList("a.txt", "d/", "d/b.txt"), names);
    }

    @Test
    public void extractCopiesToOutputFolderAndShareSendsACacheCopy() throws Exception {
        File root = tmp.newFolder("in");
        File out = new File(tmp.getRoot(), "out");
        write(new File(root, "app.apk"), "apk");
        write(new File(out, "app.apk"), "old");
        // The output folder already holds an app.apk, so extract must pick the next free name,
        // app_1.apk.
        Settings.putString(RuntimeEnvironment.getApplication(), "output_directory", out.getPath());
        TabContent tab = open(root, "app.apk");

        menu(tab, R.string.extract);
        // Waiting on the cleared selection as well ensures the job has fully ended before share is
        // started.
        TestUtil.waitFor(() -> new File(out, "app_1.apk").exists() && !tab.hasSelection());
        assertEquals("apk", read(new File(out, "app_1.apk")));

        tab.select("app.apk");
        menu(tab, R.string.share);
        TestUtil.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity carries the real send intent as its EXTRA_INTENT, the wrapping a
        // chooser uses.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is offered by a content URI, not a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void propertiesCountFoldersFilesAndSize() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "d/e/b.txt"), "bbb");
        write(new File(root, "d/c.txt"), "cc");
        write(new File(root, "a.txt"), "a");
        TabContent tab = open(root, "a.txt", "d");

        menu(tab, R.string.properties);
        TestUtil.waitFor(() -> dialogText().contains("Folders"));
        String text = dialogText();
        // Two folders (d and d/e), three files, and 3 + 2 + 1 = 6 bytes in total.
        assertTrue(text, text.contains("Folders: 2\nFiles: 3\nSize: 6 B (6)"));
    }

    /** All text of the dialog on top. */
    static String dialogText() {
        // Text views are joined depth-first, each followed by a newline, so assertions can match
        // text across neighbouring views with "\n".
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view is checked as a text view and then as a group, so a group that also shows text
        // adds its own text before its children's.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Depth-first search returning the first view of the type, the root included, or null when
     * none matches.
     */
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A dex file's header with the given counts (strings, types, protos, fields, methods, classes). */
    static byte[] dexHeader(int... counts) {
        // A zeroed 0x70-byte header in the dex format's little-endian order; only the magic with
        // version 035 and the counts are filled in.
        java.nio.ByteBuffer dex = java.nio.ByteBuffer.allocate(0x70).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        dex.put("dex\n035\0".getBytes());
        // The header's count fields are 8 bytes apart because each is paired with an offset, which
        // stays zero; the first count goes at 0x38.
        for (int i = 0; i < counts.length; i++) dex.putInt(0x38 + 8 * i, counts[i]);
        return dex.array();
    }

    @Test
    public void dexInfoCountsEachDexAndTheTotal() throws Exception {
        File root = tmp.getRoot();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(root, "app.apk")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
            // 40000 methods here plus 30000 in classes2.dex make 70000, beyond the 65536 one dex
            // can reference, so two are needed. 30000 of 65536 is 45.78%.
            zip.write(dexHeader(100, 20, 5, 30000, 40000, 7));
            zip.putNextEntry(new java.util.zip.ZipEntry("classes2.dex"));
            zip.write(dexHeader(50, 10, 3, 1000, 30000, 2));
            // A dex under lib/ is not counted: the total reports 2 dex files and the sums leave
            // out its ones.
            zip.putNextEntry(new java.util.zip.ZipEntry("lib/classes.dex"));
            zip.write(dexHeader(1, 1, 1, 1, 1, 1));
        }
        TabContent tab = open(root, "app.apk");

        menu(tab, R.string.dexs_info);
        TestUtil.waitFor(() -> dialogText().contains("One dex holds"));
        String text = dialogText();
        assertTrue(text, text.contains("classes2.dex\nDex version: 035\nMethods: 30000 (45.78%)"));
        assertTrue(text, text.contains("Total (2 dex)\nMethods: 70000 (needs 2 dex files)\nFields: 31000 (needs 1 dex)"
                + "\nStrings: 150\nClasses: 9\nTypes: 30\nPrototypes: 8"));
    }

    /** A small APK that Debian's aapt packs from a manifest and one string resource, the label. */
    static File apk(File dir, String label) throws Exception {
        // The sources are written in a folder of their own, so it can be deleted afterwards.
        File src = new File(dir, "apk-src");
        write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.tiny\" android:versionCode=\"3\" android:versionName=\"1.2\">"
                + "<application android:label=\"@string/app_name\"/></manifest>");
        write(new File(src, "res/values/strings.xml"), "<resources><string name=\"app_name\">" + label + "</string></resources>");
        File apk = new File(dir, "tiny.apk");
        // Needs an aapt binary on the PATH and the framework resources at the given path. Its
        // output is shown with the test's.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(src, "AndroidManifest.xml").getPath(),
                "-S", new File(src, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit fails the test here rather than later on a missing APK.
        assertEquals(0, aapt.waitFor());
        // Removing the sources leaves tiny.apk as the only new entry, which keeps the row counts
        // below small.
        org.apache.commons.io.FileUtils.deleteDirectory(src);
        return apk;
    }

    @Test
    public void aaptDumpBadgingGoesToATextFileBesideTheApk() throws Exception {
        File root = tmp.getRoot();
        apk(root, "Tiny");
        TabContent tab = open(root, "tiny.apk");

        menu(tab, R.string.aapt_dump);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        File out = new File(root, "dump_badging.txt");
        // Three rows: the APK, the new dump file and the extra row. The new file is also left
        // selected.
        TestUtil.waitFor(() -> tab.getCount() == 3 && tab.isSelected(out.getName()));
        assertTrue(read(out).contains("package: name='com.example.tiny' versionCode='3' versionName='1.2'"));
    }

    @Test
    public void aaptDiffListsTheStringThatDiffers() throws Exception {
        File root = tmp.getRoot();
        apk(root, "Tiny");
        File other = apk(tmp.newFolder("other"), "Other");
        TabContent tab = open(root, "tiny.apk");

        menu(tab, R.string.aapt_diff);
        // Choosing the second APK in the dialog's picker starts the diff at once.
        findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), FilePickerView.class).navigateTo(other);
        File diff = new File(root, "diff_resources.txt");
        TestUtil.waitFor(() -> diff.exists() && tab.isSelected(diff.getName()));
        // The diff starts with "source path -> other path" and a blank line.
        assertTrue(read(diff).startsWith(new File(root, "tiny.apk").getPath() + " -> " + other.getPath() + "\n\n"));
        assertTrue(read(diff), read(diff).contains("-          (string16) \"Tiny\"\n+          (string16) \"Other\""));
    }

    @Test
    public void packagesListsTheResourceTableOfAnApk() throws Exception {
        File root = tmp.getRoot();
        apk(root, "Tiny");
        TabContent tab = open(root, "tiny.apk");

        menu(tab, R.string.packages);
        TestUtil.waitFor(() -> dialogText().contains("Total"));
        // The listing shows the file name, the one package with its id and a total.
        assertTrue(dialogText(), dialogText().contains("tiny.apk\n\ncom.example.tiny (id 0x7f), main package\n\nTotal: 1"));
    }

    @Test
    public void nativeLibrariesAreListedByAbi() throws Exception {
        File root = tmp.getRoot();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(root, "n.apk")))) {
            // The zip lists x86 first and adds an .so outside lib/, so the check covers both the
            // sorting of ABIs and the filter.
            for (String name : new String[] {"lib/x86/liba.so", "lib/arm64-v8a/liba.so", "lib/arm64-v8a/libb.so", "res/x.so"}) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                zip.write(new byte[2048]);
            }
        }
        TabContent tab = open(root, "n.apk");

        menu(tab, R.string.native_libs);
        TestUtil.waitFor(() -> dialogText().contains("liba.so"));
        // ABIs are sorted by name and libraries indented under theirs; 2048 bytes show as 2.0 KB.
        assertTrue(dialogText(), dialogText().contains("arm64-v8a\n    liba.so (2.0 KB)\n    libb.so (2.0 KB)\n\nx86\n    liba.so (2.0 KB)"));
    }

    @Test
    public void renameManyWithATemplateAfterThePreview() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "b.txt"), "b");
        write(new File(root, "a.txt"), "a");
        write(new File(root, "c.log"), "c");
        // Selection order is b.txt then a.txt, and {INDEX} follows that order: b becomes b_1 and a
        // becomes a_2.
        TabContent tab = open(root, "b.txt", "a.txt");

        menu(tab, R.string.rename);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        findView(options.getWindow().getDecorView(), EditText.class).setText("{NAME}_{INDEX}.{EXT}");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The template first produces a preview of old and new names; the files change only after
        // the preview is confirmed.
        TestUtil.waitFor(() -> dialogText().contains("b.txt -> b_1.txt"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> new File(root, "a_2.txt").exists() && tab.contains("a_2.txt"));
        assertEquals("b", read(new File(root, "b_1.txt")));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("b_1.txt", "a_2.txt")), new java.util.HashSet<>(tab.getNames()));
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(new File(root, "c.log").exists());
        assertFalse(options.isShowing());

        // empty options leave the name as it is
        tab.setNames(java.util.Arrays.asList("c.log"));
        menu(tab, R.string.rename);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> dialogText().contains("c.log -> "));
        assertTrue(dialogText(), dialogText().contains("c.log -> c.log\n"));
    }

    @Test
    public void renameTemplateKeepsTheDollarOfAClassName() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "My$Class 1.class"), "c");
        TabContent tab = open(root, "My$Class 1.class");
        menu(tab, R.string.rename);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // {NAME_} turns the space into "_" while the "$" stays as written.
        findView(options.getWindow().getDecorView(), EditText.class).setText("{NAME_}.{EXT}");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> dialogText().contains(" -> "));
        assertTrue(dialogText(), dialogText().contains("My$Class 1.class -> My$Class_1.class"));
    }

    @Test
    public void failedJobsKeepTheirDialogAndSources() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "a.txt"), "a");
        TabContent tab = open(root, "a.txt");

        menu(tab, R.string.extract);
        // With no output folder set, extract ends with a warning line in its dialog, and the
        // dialog stays with its positive button enabled.
        TestUtil.waitFor(() -> dialogText().contains("W: The output folder is not set"));
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Compress is started directly so it can target a folder that does not exist and be asked
        // to delete its sources afterwards.
        CompressTask compress = new CompressTask(activity, new File(root, "no/such/x.zip").getPath(), java.util.zip.ZipEntry.DEFLATED, tab);
        compress.setDeleteAfter(true);
        compress.execute(new File(root, "a.txt"));
        TestUtil.waitFor(() -> compress.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // The archive could not be written, so the source must survive despite
        // setDeleteAfter(true), and the progress dialog stays open.
        assertTrue(new File(root, "a.txt").exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
