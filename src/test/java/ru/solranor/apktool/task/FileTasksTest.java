package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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
}
