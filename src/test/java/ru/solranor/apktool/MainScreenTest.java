/*
 * Robolectric tests of the main screen's file tab: opening a file, the recent-files history,
 * selecting rows with long presses, the actions menu offered per kind of entry, adding a file to a
 * tab, and the icon task for bundles. setUp gives every test a root with sub/x.txt and b.bin,
 * points the first tab at it and starts MainActivity. The list then reads " .." at row 0, sub at
 * row 1 and b.bin at row 2. The helpers longPress and menuFor work on that list, while find is a
 * static view search that FilePickerTest and SettingActivityTest share.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.ErrorsPagerAdapter;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.fragment.errors.ListItem;
import ru.solranor.apktool.util.FileHistory;
import ru.solranor.apktool.util.HistoryView;
import ru.solranor.apktool.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        new File(root, "sub").mkdir();
        new File(root, "sub/x.txt").createNewFile();
        new File(root, "b.bin").createNewFile();
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", root.getPath());
        // setup() runs the activity through create, start and resume, so the tab list exists when
        // it is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.tab_list);
    }

    @Test
    public void tappingAFileOpensItAndKeepsItInHistory() {
        // a long-press selects it; tapped off, the selection mode ends and the next tap opens it
        longPress(2);
        // Row 2 is b.bin; the long press leaves a menu dialog open, which is closed before the
        // taps.
        ShadowDialog.getLatestDialog().dismiss();
        list.performItemClick(list.getChildAt(2), 2, 2);
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Opening a file goes out as an ACTION_VIEW intent carrying a FileProvider uri for the
        // ru.solranor.apktkol.files authority.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "ru.solranor.apktkol.files", new File(root, "b.bin")), started.getData());
        // The history holds exactly one absolute path, so the tap that only ended selection mode
        // did not record anything.
        assertEquals(Arrays.asList(new File(root, "b.bin").getAbsolutePath()),
                new FileHistory(activity, null).readHistory());
    }

    @Test
    public void fileFromHistoryShowsSelectedInTheTab() {
        // Seeding the history directly puts x.txt at position 0 of the recent-files dialog.
        new FileHistory(activity, null).addPath(new File(root, "sub/x.txt").getPath());
        shadowOf(activity).clickMenuItem(R.id.recent_files);
        Dialog dialog = ShadowDialog.getLatestDialog();
        HistoryView history = find(dialog.getWindow().getDecorView(), HistoryView.class);
        history.performItemClick(null, 0, 0);

        // Picking a history entry opens the entry's parent folder in the tab and selects the file
        // there by name, then closes the dialog.
        FileSelection selection = activity.getFilesFragment().getSelection();
        assertEquals(new File(root, "sub"), selection.getFile());
        assertEquals(Arrays.asList("x.txt"), selection.getNames());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void longPressShowsTheActionsForTheSelectionAndRunsOne() throws Exception {
        new File(root, "c.bin").createNewFile();
        // update() with a looper idle reloads the list, so c.bin appears as row 3 after b.bin
        // before any press.
        activity.getFilesFragment().update();
        shadowOf(Looper.getMainLooper()).idle();
        longPress(2);
        ShadowDialog.getLatestDialog().dismiss();
        // With b.bin selected and the menu dismissed, a tap on row 3 adds c.bin to the selection
        // instead of opening it.
        list.performItemClick(list.getChildAt(3), 3, 3);
        longPress(3);
        // The second long press shows the actions for the whole selection, with Delete first.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);
        // The delete finishes later, so the test waits for both files to vanish; x.txt must
        // survive, showing that only selected rows were removed.
        TestUtil.waitFor(() -> !new File(root, "b.bin").exists() && !new File(root, "c.bin").exists());
        assertTrue(new File(root, "sub/x.txt").exists());
    }

    @Test
    public void menuOffersTheActionsOfTheSelectedKind() throws Exception {
        // An apk, a folder holding apktool.yml, and a plain folder give three kinds, each with its
        // own menu.
        new File(root, "app.apk").createNewFile();
        new File(root, "proj").mkdir();
        new File(root, "proj/apktool.yml").createNewFile();
        activity.getFilesFragment().update();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> apk = menuFor("app.apk");
        List<String> project = menuFor("proj");
        List<String> folder = menuFor("sub");
        assertTrue(apk.contains("Edit library strings"));
        assertFalse(folder.contains("Edit library strings"));
        assertTrue(project.contains("Edit colours"));
        assertFalse(folder.contains("Edit colours"));
        // Delete is offered both for a folder and for an apk.
        assertTrue(folder.contains("Delete") && apk.contains("Delete"));
    }

    @Test
    public void aFileAddedToTheFirstTabShowsThere() throws Exception {
        new File(root, "d.bin").createNewFile();
        // addFile with tab index 0 must put the path into the first tab's content.
        ErrorsPagerAdapter pager = (ErrorsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        pager.addFile(new File(root, "d.bin").getPath(), 0);
        assertTrue(pager.tabAt(0).getContent().contains("d.bin"));
    }

    /** The labels of the actions menu that a long press on the named row shows. */
    private List<String> menuFor(String name) {
        // Clearing the old selection first means each long press selects only the named row, so
        // menus of different kinds don't mix.
        activity.getFilesFragment().getSelection().clear();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are found by name because the added entries shift positions.
            if (((ListItem) list.getItemAtPosition(i)).getName().equals(name)) longPress(i);
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<>();
        // Each label is the menu adapter item's toString, read through the list view.
        for (int i = 0; i < menu.getListView().getCount(); i++) labels.add(menu.getListView().getItemAtPosition(i).toString());
        // The menu is dismissed so the next call's long press starts with no dialog open.
        menu.dismiss();
        return labels;
    }


    /** A bundle row's icon task closes the bundle again. */
    @Test
    public void bundleIconLeavesTheBundleClosed() throws Exception {
        File apks = new File(root, "a.apks");
        // A zip with one empty entry gives the task a readable archive named .apks.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apks))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("info.txt"));
        }
        android.widget.ImageView icon = new android.widget.ImageView(activity);
        icon.setTag(apks.getPath());
        // get() blocks until the task has finished, so the descriptor check below sees the state
        // after it.
        new ru.solranor.apktool.task.IconLoadTask(activity, icon).execute((Object[]) new File[] {apks}).get();
        // On Linux, /proc/self/fd lists the process's open descriptors as links to their targets,
        // and none may still point at the bundle.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // toRealPath resolves links in the temporary path, so it matches the resolved form
                // that readSymbolicLink returns.
                assertFalse(java.nio.file.Files.readSymbolicLink(fd.toPath()).equals(apks.toPath().toRealPath()));
            } catch (java.io.IOException e) {
                // closed meanwhile
            }
        }
    }

    private void longPress(int position) {
        // Calls the list's long-click listener directly, passing the position as both the position
        // and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    /**
     * Depth-first search that returns the view itself or the first descendant of the type, or null
     * when the tree holds none; dialogs are searched from their decor view.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
