/*
 * Tests the editor tab of MainActivity under Robolectric against a temporary Main.smali. setUp
 * writes the SMALI text, points the first tab at the temporary folder and builds the activity.
 * Each test then opens the file through the file list, through openEditor, or by building an
 * EditorTab directly, and uses await to poll until loading or translating has finished. The tests
 * check editing, saving, reloading, selection, colouring, the member navigator and smali-to-Java
 * translation.
 */
package ru.solranor.apktool.fragment.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktool.view.SmaliHelpAdapter;

@RunWith(RobolectricTestRunner.class)
public class EditorTabTest {
    /**
     * Tests depend on this exact layout. The text has ten lines, with .method on the sixth,
     * .registers on the seventh and const-string on the eighth, and there is no trailing newline,
     * so appended text begins with "\n".
     */
    static final String SMALI = ".class public LMain;\n.super Ljava/lang/Object;\n\n.field private count:I\n\n"
            + ".method public greet()Ljava/lang/String;\n    .registers 2\n    const-string v0, \"hello\"\n"
            + "    return-object v0\n.end method";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File file;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        file = tmp.newFile("Main.smali");
        Files.write(file.toPath(), SMALI.getBytes(StandardCharsets.UTF_8));
        // The tab path must be stored before the activity is built so that the file list shows the
        // temporary folder.
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", tmp.getRoot().getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds (the tab loads and translates on threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds, each sleeping 20 ms and advancing the looper 100 ms, which is about 12
        // s of wall time. The final assert fails the test if the condition never became true.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private EditorTab open() throws InterruptedException {
        EditorTab tab = activity.openEditor(file);
        // Non-empty editor text is taken as the sign that loading finished.
        await(() -> tab.getEditor().getText().length() > 0);
        return tab;
    }

    private String onDisk() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tapOpensFileInEditorAndSaveWritesEdit() throws Exception {
        ListView list = activity.findViewById(R.id.tab_list);
        // This relies on Main.smali being at position 1 of the file list.
        list.performItemClick(null, 1, 1);
        Editor editor = (Editor) ((android.view.ViewGroup) activity.findViewById(R.id.editor_view)).getChildAt(0);
        await(() -> editor.getText().toString().equals(SMALI));

        editor.moveCaret(0);
        editor.insert("# note\n");
        android.widget.TextView title = activity.findViewById(R.id.editor_tab_title);
        // A leading "*" marks unsaved changes in the title; saving removes it.
        assertEquals("*Main.smali", title.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.editor_save);
        assertEquals("# note\n" + SMALI, onDisk());
        assertEquals("Main.smali", title.getText().toString());
    }

    @Test
    public void autoSaveWritesAfterTheDelay() throws Exception {
        // autoSaveDelay is static and shared between tests, so it is restored to 15 at the end.
        Settings.autoSaveDelay = 1;
        EditorTab tab = open();
        tab.insertText("# auto\n");
        // Advancing only the looper clock is not enough to trigger the save, so the file still
        // holds the original text.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(SMALI, onDisk());
        Thread.sleep(1000); // the tab measures the quiet time by the wall clock
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(onDisk().startsWith("# auto\n"));
        Settings.autoSaveDelay = 15;
    }

    /**
     * Returns the colour of the first ForegroundColorSpan covering the first character of the
     * first occurrence of part, or 0 when no span covers it.
     */
    private static int colourAt(CharSequence text, String part) {
        int at = text.toString().indexOf(part);
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void xmlIsColouredByTagsAttributesValuesAndComments() throws Exception {
        file = tmp.newFile("a.xml");
        Files.write(file.toPath(), "<a name=\"v\"><!-- c --></a>".getBytes(StandardCharsets.UTF_8));
        CharSequence text = open().getEditor().getText();
        int tag = colourAt(text, "<a"), attribute = colourAt(text, "name"), value = colourAt(text, "\"v\""),
                comment = colourAt(text, "<!--");
        // The closing tag must share the opening tag's colour, while the four kinds of token must
        // have four different non-zero colours.
        assertEquals(tag, colourAt(text, "</a"));
        assertEquals(4, new java.util.HashSet<>(java.util.Arrays.asList(tag, attribute, value, comment)).size());
        assertFalse(new java.util.HashSet<>(java.util.Arrays.asList(tag, attribute, value, comment)).contains(0));
    }

    @Test
    public void undoRestoresAndRedoRepeats() throws Exception {
        EditorTab tab = open();
        tab.getEditor().moveCaret(SMALI.length());
        tab.insertText("\n# end");
        // One undo removes the whole inserted text in a single step.
        shadowOf(activity).clickMenuItem(R.id.editor_undo);
        assertEquals(SMALI, tab.getEditor().getText().toString());
        assertTrue(tab.canRedo());
        shadowOf(activity).clickMenuItem(R.id.editor_redo);
        assertEquals(SMALI + "\n# end", tab.getEditor().getText().toString());
    }

    @Test
    public void fileChangedOnDiskBringsReloadPrompt() throws Exception {
        EditorTab tab = open();
        Files.write(file.toPath(), "# changed".getBytes(StandardCharsets.UTF_8));
        // Pausing and resuming makes the tab notice the outside change and post its prompt.
        controller.pause().resume();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> tab.getEditor().getText().toString().equals("# changed"));
        // After a reload the buffer matches the disk again, so there is nothing to save.
        assertFalse(tab.canSave());
    }

    @Test
    public void selectLinesBeforeLoadSelectsOnceLoaded() throws Exception {
        EditorTab tab = activity.openEditor(file);
        // Lines are selected before the text has loaded; the selection is expected to apply once
        // loading finishes.
        tab.selectLines(6, 7);
        Editor editor = tab.getEditor();
        await(() -> editor.hasSelection());
        assertEquals(".method public greet()Ljava/lang/String;\n    .registers 2",
                editor.getText().subSequence(editor.getSelectionStart(), editor.getSelectionEnd()).toString());
        tab.selectLines(8, 8);
        assertEquals("    const-string v0, \"hello\"",
                editor.getText().subSequence(editor.getSelectionStart(), editor.getSelectionEnd()).toString());
    }

    @Test
    public void readOnlyTabIgnoresEditsAndStillListsSmali() throws Exception {
        // The tab is built directly on a file Uri through the activity's content resolver, and its
        // editor is shown as the whole content view so it lays out and loads.
        EditorTab tab = new EditorTab(activity.getContentResolver(), Uri.fromFile(file), activity, true, true, 0, () -> { });
        activity.setContentView(tab.getEditor());
        await(() -> tab.getEditor().getText().length() > 0);
        // Both the insert and the undo are expected to leave the read-only text untouched.
        tab.insertText("x");
        tab.undo();
        assertEquals(SMALI, tab.getEditor().getText().toString());
        assertFalse(tab.isEditable());
        assertFalse(tab.canSave());
        tab.showSmaliHelp(null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.smalihelpListView1);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void navigatorListsMembersAndStringsAndGoesToLine() throws Exception {
        EditorTab tab = open();
        shadowOf(activity).clickMenuItem(R.id.list_methods);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.smalihelpListView1);
        SmaliHelpAdapter adapter = (SmaliHelpAdapter) list.getAdapter();
        assertEquals("LMain;", adapter.getItem(0).getTitle());
        assertEquals("count:I", adapter.getItem(1).getTitle());
        assertEquals("greet()Ljava/lang/String;", adapter.getItem(2).getTitle());
        // The neutral button switches the list from members to string constants, leaving only
        // "hello".
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("\"hello\"", adapter.getItem(0).getTitle());
        // Filtering narrows the list: "nothing" matches no entry, while "hel" keeps the "hello"
        // row to tap.
        adapter.filter("nothing");
        assertEquals(0, adapter.getCount());
        adapter.filter("hel");
        // Tapping an entry closes the dialog and moves the editor to that entry's line.
        adapter.getView(0, null, list).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(7, tab.getEditor().getLineNumber());
    }

    @Test
    public void translateShowsJavaAndListsItsMethod() throws Exception {
        EditorTab tab = open();
        shadowOf(activity).clickMenuItem(R.id.translate);
        Editor editor = tab.getEditor();
        // The translation replaces the smali with Java text; the second translate below must
        // restore the smali exactly.
        await(() -> editor.getText().toString().contains("class Main"));
        assertTrue(editor.getText().toString().contains("public String greet()"));
        assertTrue(editor.getText().toString().contains("\"hello\""));
        assertTrue(tab.isTranslated());
        shadowOf(activity).clickMenuItem(R.id.list_methods);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.smalihelpListView1);
        // After translation the navigator lists the Java signature, so entries follow the shown
        // text.
        assertEquals("String greet()", ((SmaliHelpAdapter) list.getAdapter()).getItem(1).getTitle());
        shadowOf(activity).clickMenuItem(R.id.translate);
        assertEquals(SMALI, editor.getText().toString());
    }

    @Test
    public void smaliThatDoesNotAssembleShowsTheErrorAsAComment() throws Exception {
        // The file is overwritten before opening so the tab loads smali that cannot assemble.
        Files.write(file.toPath(), ".class public LMain;\n.method broken".getBytes(StandardCharsets.UTF_8));
        EditorTab tab = open();
        shadowOf(activity).clickMenuItem(R.id.translate);
        await(() -> tab.isTranslated());
        // The translation error appears as a comment in place of the Java text.
        assertTrue(tab.getEditor().getText().toString().startsWith("// Translate Error: "));
    }
}
