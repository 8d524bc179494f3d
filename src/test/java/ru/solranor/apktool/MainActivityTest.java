/*
 * Robolectric test of the main screen's first tab as a file browser. A temporary folder is stored
 * under tab_path_0 before MainActivity starts, so the tab opens there. The test checks the row
 * order, the file details that fill in later, entering a subfolder by tapping it, and returning
 * through the " .." row.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.ListItem;
import ru.solranor.apktool.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstTabListsFolderOpensSubfolderAndGoesBackUp() throws Exception {
        File root = tmp.getRoot();
        File sub = new File(root, "sub");
        sub.mkdir();
        new File(root, "a.txt").createNewFile();
        new File(sub, "inner.txt").createNewFile();
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", root.getPath());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.tab_list);
        // Three rows appear: the " .." parent row first, then the folder sub ahead of the file
        // a.txt.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(" ..", ((ListItem) list.getAdapter().getItem(0)).getName());
        assertEquals("sub", ((ListItem) list.getAdapter().getItem(1)).getName());
        assertEquals("a.txt", ((ListItem) list.getAdapter().getItem(2)).getName());
        // The details line of a.txt is filled in after the list appears, so the test waits until
        // the empty file shows "0 B".
        TextView details = list.getChildAt(2).findViewById(R.id.item_kind);
        TestUtil.waitFor(() -> details.getText().toString().contains("0 B"));

        // Position 1 is sub; after the tap, the list holds only " .." and inner.txt, and the
        // fragment's path is the subfolder.
        list.performItemClick(null, 1, 1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("inner.txt", ((ListItem) list.getAdapter().getItem(1)).getName());
        assertEquals(sub.getPath(), activity.getFilesFragment().getPath());

        // the ".." row opens the parent folder again
        list.performItemClick(null, 0, 0);
        assertEquals(root.getPath(), activity.getFilesFragment().getPath());
    }
}
