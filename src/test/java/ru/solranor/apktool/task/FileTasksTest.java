package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import ru.solranor.apktool.util.Settings;

/** The file jobs, each created as the main screen creates it on the first tab's selection. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    private TabContent open(File dir, String... selected) {
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", dir.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabContent tab = (TabContent) ((ListView) activity.findViewById(R.id.tab_list)).getAdapter();
        for (String name : selected) tab.select(name);
        return tab;
    }

    /** Picks the entry from the selection's actions menu, as a long-press shows it. */
    private void menu(TabContent tab, int title) {
        FileActions.show(activity, tab);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }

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
        TestUtil.waitFor(() -> tab.getCount() == 1);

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
        TestUtil.waitFor(() -> tab.getCount() == 4);
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals("new", read(new File(dst, "a_1.txt")));
        assertEquals("b", read(new File(dst, "d_1/b.txt")));
        assertTrue(new File(src, "d/b.txt").exists());

        tab.setFile(src);
        tab.select("m.txt");
        menu(tab, R.string.move);
        tab.setFile(dst);
        menu(tab, R.string.paste);
        TestUtil.waitFor(() -> tab.getCount() == 5);
        assertEquals("m", read(new File(dst, "m.txt")));
        assertFalse(new File(src, "m.txt").exists());
    }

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
        File zip = new File(root, root.getName() + ".zip");
        TestUtil.waitFor(() -> tab.getCount() == 3);
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
            assertEquals("b", new String(z.getInputStream(z.getEntry("d/b.txt")).readAllBytes(), "UTF-8"));
        }
        assertEquals(java.util.Arrays.asList("a.txt", "d/", "d/b.txt"), names);
    }

    @Test
    public void extractCopiesToOutputFolderAndShareSendsACacheCopy() throws Exception {
        File root = tmp.newFolder("in");
        File out = new File(tmp.getRoot(), "out");
        write(new File(root, "app.apk"), "apk");
        write(new File(out, "app.apk"), "old");
        Settings.putString(RuntimeEnvironment.getApplication(), "output_directory", out.getPath());
        TabContent tab = open(root, "app.apk");

        menu(tab, R.string.extract);
        TestUtil.waitFor(() -> new File(out, "app_1.apk").exists() && !tab.hasSelection());
        assertEquals("apk", read(new File(out, "app_1.apk")));

        tab.select("app.apk");
        menu(tab, R.string.share);
        TestUtil.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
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
        TestUtil.waitFor(() -> message().contains("Folders"));
        String text = message();
        assertTrue(text, text.contains("Folders: 2\nFiles: 3\nSize: 6 B (6)"));
    }

    /** The message of the dialog on top, "" when it has none. */
    static String message() {
        TextView view = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }
}
