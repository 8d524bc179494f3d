package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.colors.ColorEntry;
import ru.solranor.apktool.util.history.InputHistory;

@RunWith(RobolectricTestRunner.class)
public class ColorsEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File project;
    private File colorsXml;
    private ColorsEditor editor;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        project = tmp.newFolder("app");
        new File(project, "apktool.yml").createNewFile();
        new File(project, "res/values").mkdirs();
        colorsXml = new File(project, "res/values/colors.xml");
        Files.write(colorsXml.toPath(), ("<resources><color name=\"text\">#ff000000</color>"
                + "<color name=\"primary\">@color/accent</color><color name=\"accent\">#ff0000ff</color></resources>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void open(Intent intent) {
        editor = Robolectric.buildActivity(ColorsEditor.class, intent).setup().get();
        list = editor.findViewById(R.id.translateListView1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String colors() throws Exception {
        return new String(Files.readAllBytes(colorsXml.toPath()), StandardCharsets.UTF_8);
    }

    private int row(String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ColorEntry) adapter.getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the colour in the picker that is open; returns the colour it opened with. */
    private String pick(String hex) {
        AlertDialog picker = dialog();
        EditText field = MainScreenTest.find(picker.getWindow().getDecorView(), EditText.class);
        String shown = field.getText().toString();
        field.setText(hex);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Long-presses the row and clicks the popup menu item with that title. */
    private void popup(String name, String title) {
        list.getChildAt(row(name)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = MainScreenTest.find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(title)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    @Test
    public void opensFromTheProjectFolderResolvesAReferenceAndSavesAPickedColour() throws Exception {
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", tmp.getRoot().getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView files = main.findViewById(R.id.tab_list);
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(1), 1, 1);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = actions.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals("Edit colours")) actions.getListView().performItemClick(null, i, i);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(project.getPath(), started.getStringExtra("data"));
        open(started);

        assertEquals("accent", ((ColorEntry) list.getAdapter().getItem(0)).getName());
        list.getChildAt(row("primary")).performClick();
        assertEquals("#ff0000ff", pick("#ff112233"));
        shadowOf(editor).clickMenuItem(R.id.save);
        assertTrue(colors().contains("<color name=\"primary\">#ff112233</color>"));
        assertTrue(colors().contains("<color name=\"accent\">#ff0000ff</color>"));
    }

    @Test
    public void addsDeletesAndEntersAValueByHand() throws Exception {
        open(new Intent().putExtra("data", project.getPath()));
        shadowOf(editor).clickMenuItem(R.id.add);
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.renameoneEditText1)).setText("new color");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("#ff000000", pick("#ff00ff00"));
        popup("text", "Delete");
        popup("accent", "Enter manually");
        AlertDialog manual = dialog();
        ((EditText) manual.findViewById(R.id.renameoneEditText1)).setText("@android:color/white");
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(editor).clickMenuItem(R.id.save);

        String saved = colors();
        assertTrue(saved.contains("<color name=\"new_color\">#ff00ff00</color>"));
        assertTrue(saved.contains("<color name=\"accent\">@android:color/white</color>"));
        assertFalse(saved.contains("\"text\""));
    }

    @Test
    public void searchListsTheMatchingColoursAndKeepsTheQueryInHistory() {
        open(new Intent().putExtra("data", project.getPath()));
        shadowOf(editor).clickMenuItem(R.id.search);
        EditText query = editor.findViewById(R.id.translateEditText1);
        query.setText("0000FF");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("accent", ((ColorEntry) list.getAdapter().getItem(0)).getName());
        assertEquals(Arrays.asList("0000FF"), new InputHistory(editor, "colors").getItems());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.translateImageView1).getVisibility());
    }

    @Test
    public void backWithUnsavedChangesAsksToSaveInsteadOfLeaving() {
        open(new Intent().putExtra("data", project.getPath()));
        popup("accent", "Invert colours");
        editor.onBackPressed();
        Dialog prompt = dialog();
        assertTrue(prompt.isShowing());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aFailedSaveOnExitKeepsTheEditorOpen() {
        open(new Intent().putExtra("data", project.getPath()));
        popup("accent", "Invert colours");
        colorsXml.delete();
        colorsXml.getParentFile().delete();
        editor.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
    }

    @Test
    public void coloursThatReferToEachOtherAreListedUnresolved() throws Exception {
        Files.write(colorsXml.toPath(), "<resources><color name=\"a\">@color/b</color><color name=\"b\">@color/a</color></resources>"
                .getBytes(StandardCharsets.UTF_8));
        open(new Intent().putExtra("data", project.getPath()));
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void aProjectWithoutColoursClosesTheEditor() {
        colorsXml.delete();
        open(new Intent().putExtra("data", project.getPath()));
        assertTrue(editor.isFinishing());
    }
}
