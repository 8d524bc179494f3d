/*
 * Checks the translation editor on small decoded projects written into a temporary folder. It
 * covers which rows each resource type shows, how edits, renames, imports and deletes apply, and
 * what Save writes as XML, smali or layout text. Helpers open the activity with a data extra or
 * through the file tab's actions menu, tap a row and fill its edit dialog, and drive the save
 * dialog. Most steps idle the main looper so dialogs and list updates land before the next lookup.
 * Dictionary, online and smali or xml saves finish on background threads and are awaited with
 * TestUtil.waitFor.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileActions;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.history.InputHistory;
import ru.solranor.apktool.util.translate.ResourceString;
import ru.solranor.apktool.util.translate.StringsWriter;
import ru.solranor.apktool.view.Editor;
import server.TranslateServer;

/** The translation editor's jobs on a tiny decoded project the test writes. */
@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every XML file begins with this header, and the replace-mode save is expected to reproduce
     * it byte for byte.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";

    /**
     * Builds a decoded project with default strings hello, bye and the non-translatable app_id,
     * and a values-ru copy that adds only_ru. It also has one plurals entry with its public id,
     * and a string-array next to an integer-array.
     */
    private File project() throws Exception {
        File dir = tmp.newFolder("app");
        write(new File(dir, "apktool.yml"), "version: 2.9.3\n");
        write(new File(dir, "res/values/strings.xml"), HEAD + "    <string name=\"hello\">Hello world</string>\n"
                + "    <string name=\"bye\">Good bye</string>\n    <string name=\"app_id\" translatable=\"false\">demo</string>\n</resources>\n");
        write(new File(dir, "res/values-ru/strings.xml"), HEAD + "    <string name=\"hello\">Privet mir</string>\n"
                + "    <string name=\"bye\">Poka</string>\n    <string name=\"only_ru\">Tolko</string>\n</resources>\n");
        write(new File(dir, "res/values/plurals.xml"), HEAD + "    <plurals name=\"files\">\n        <item quantity=\"one\">%d file</item>\n"
                + "        <item quantity=\"other\">%d files</item>\n    </plurals>\n</resources>\n");
        write(new File(dir, "res/values/public.xml"), HEAD + "    <public type=\"plurals\" name=\"files\" id=\"0x7f0e0000\" />\n</resources>\n");
        write(new File(dir, "res/values/arrays.xml"), HEAD + "    <string-array name=\"days\">\n        <item>Monday</item>\n"
                + "        <item>Sunday</item>\n    </string-array>\n    <integer-array name=\"sizes\">\n        <item>1</item>\n"
                + "    </integer-array>\n</resources>\n");
        return dir;
    }

    private static void write(File file, String text) throws Exception {
        // Creates the res/values folders as needed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static TranslateActivity open(Intent intent) {
        TranslateActivity activity = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
        // One idle lets the loading that was posted to the main looper finish before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent intent(File project) {
        return new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class).putExtra("data", project.getPath());
    }

    private static ListAdapter rows(TranslateActivity activity) {
        return ((ListView) activity.findViewById(R.id.translateListView1)).getAdapter();
    }

    private static int row(TranslateActivity activity, String name) {
        ListAdapter rows = rows(activity);
        // Rows are found by resource name, so the tests don't depend on row order.
        for (int i = 0; i < rows.getCount(); i++) if (((ResourceString) rows.getItem(i)).getName().equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    private static View rowView(TranslateActivity activity, int position) {
        // Builds a fresh row view whose click listener acts like a tap on the shown row.
        return rows(activity).getView(position, null, activity.findViewById(R.id.translateListView1));
    }

    private static AlertDialog dialog() {
        // Idling first makes sure a dialog the last click asked for is already shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row, types the translation into the edit dialog and saves the row. */
    private static void translateRow(TranslateActivity activity, int position, String translation) {
        rowView(activity, position).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.translatedialogEditText2)).setText(translation);
        // The positive button stores the text on the row, which marks the activity modified.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Menu Save, into the given values folder. */
    private static void saveTo(TranslateActivity activity, String folder, boolean keepOthers) {
        shadowOf(activity).clickMenuItem(R.id.save);
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.translatesaveEditText1)).setText(folder);
        ((CheckBox) save.findViewById(R.id.translatesaveCheckBox2)).setChecked(keepOthers);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press on the project folder in the file tab, then the actions menu entry: the intent it starts. */
    private static Intent fromMenu(File project, int label) {
        // The tab shows the project's parent, so the project folder appears as a row to select.
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", project.getParent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabContent tab = (TabContent) ((ListView) main.findViewById(R.id.tab_list)).getAdapter();
        tab.select(project.getName());
        FileActions.show(main, tab);
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Clicks every entry with that label; each label appears once.
            if (items.getAdapter().getItem(i).toString().equals(main.getString(label))) items.performItemClick(null, i, i);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        // Fails at once if the entry started anything but the translation editor.
        assertEquals(TranslateActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void actionsMenuOpensEditorOnProject() throws Exception {
        TranslateActivity activity = open(fromMenu(project(), R.string.translate));
        // The folder spinner opens on the default values folder, whose three string rows include
        // app_id.
        assertEquals("values", ((Spinner) activity.findViewById(R.id.translateSpinner1)).getSelectedItem());
        assertEquals(3, rows(activity).getCount());
    }

    @Test
    public void editedTranslationIsSavedToLanguageFolder() throws Exception {
        File project = project();
        TranslateActivity activity = open(intent(project));
        translateRow(activity, row(activity, "hello"), "Hallo Welt");
        assertTrue(activity.modified);
        // values-de does not exist yet, so the save creates it.
        saveTo(activity, "values-de", false);

        List<ResourceString> saved = StringsWriter.readStrings(new File(project, "res/values-de/strings.xml").getPath());
        // The new file gets all three strings. hello carries the edit, bye keeps its default text
        // because it had no translation, and app_id stays not translatable.
        assertEquals(3, saved.size());
        assertEquals("Hallo Welt", saved.get(indexOf(saved, "hello")).getValue());
        assertEquals("Good bye", saved.get(indexOf(saved, "bye")).getValue());
        assertTrue(!saved.get(indexOf(saved, "app_id")).isTranslatable());
        // A successful save clears the modified flag.
        assertTrue(!activity.modified);
    }

    private static int indexOf(List<ResourceString> list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getName().equals(name)) return i;
        return -1;
    }

    @Test
    public void pluralsAndArraysSurviveSave() throws Exception {
        File project = project();
        TranslateActivity activity = open(intent(project));
        Spinner types = activity.findViewById(R.id.translateSpinner2);
        // Position 2 of the type spinner is plurals and 1 is arrays, and selecting a type reloads
        // the rows from that file.
        types.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plurals", types.getSelectedItem());
        // findPublicId reads the plurals id from public.xml.
        assertEquals("0x7f0e0000", activity.findPublicId("files"));
        // Row 1 is the other quantity, which follows one.
        translateRow(activity, 1, "%d Dateien");
        saveTo(activity, "values-de", false);

        String xml = read(new File(project, "res/values-de/plurals.xml"));
        assertTrue(xml, xml.contains("<plurals name=\"files\">"));
        // The untranslated quantity is written with its default text.
        assertTrue(xml, xml.contains("<item quantity=\"one\">%d file</item>"));
        assertTrue(xml, xml.contains("<item quantity=\"other\">%d Dateien</item>"));

        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("arrays", types.getSelectedItem());
        // Row 1 here is Sunday, the second days item.
        translateRow(activity, 1, "Sonntag");
        saveTo(activity, "values-de", false);
        xml = read(new File(project, "res/values-de/arrays.xml"));
        assertTrue(xml, xml.contains("<string-array name=\"days\">\n        <item>Monday</item>\n        <item>Sonntag</item>\n    </string-array>"));
        // The integer-array is written back unchanged next to the translated string-array.
        assertTrue(xml, xml.contains("<integer-array name=\"sizes\">\n        <item>1</item>\n    </integer-array>"));
    }

    @Test
    public void searchFiltersRowsAndKeepsHistory() throws Exception {
        TranslateActivity activity = open(intent(project()));
        shadowOf(activity).clickMenuItem(R.id.search);
        EditText search = activity.findViewById(R.id.translateEditText1);
        // "BYE" matches only the bye row, so matching ignores case unless told otherwise.
        search.setText("BYE");
        assertEquals(1, rows(activity).getCount());
        // The search action stores the query in the translate input history.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("BYE"), new InputHistory(activity, "translate").getItems());
        ((CheckBox) activity.findViewById(R.id.translateCheckBox2)).performClick();
        assertEquals(0, rows(activity).getCount());
        // Turning search off clears the filter and brings back all three rows.
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals(3, rows(activity).getCount());
    }

    /** The options menu as the action bar shows it. */
    private static android.view.Menu menu(TranslateActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar serves as the action bar, so the options menu is read from it once the
        // looper has built it.
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void hideTranslatedOptionHidesRowsAndIsKept() throws Exception {
        File project = project();
        TranslateActivity activity = open(intent(project));
        translateRow(activity, row(activity, "bye"), "Tschuess");
        // bye now has a translation, so hiding translated rows leaves hello and app_id.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.hide_trans));
        assertEquals(2, rows(activity).getCount());
        // The choice is kept in settings under mtr_hide_trans, so a fresh editor shows the item
        // checked.
        assertTrue(Settings.getBoolean(activity, "mtr_hide_trans", false));
        TranslateActivity again = open(intent(project));
        assertTrue(menu(again).findItem(R.id.hide_trans).isChecked());
    }

    @Test
    public void addFromAnotherFolderTakesItsMissingStrings() throws Exception {
        TranslateActivity activity = open(intent(project()));
        shadowOf(activity).clickMenuItem(R.id.add);
        // The neutral buttons and folder entry 0 pick values-ru as the source, and positive adds
        // what it has that values lacks.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        AlertDialog add = dialog();
        add.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 3 rows plus only_ru make 4, and the added row carries the values-ru text as its
        // translation.
        assertEquals(4, rows(activity).getCount());
        assertEquals("Tolko", ((ResourceString) rows(activity).getItem(row(activity, "only_ru"))).getTranslation());
        assertTrue(activity.modified);
    }

    @Test
    public void deleteRemovesTheShownFile() throws Exception {
        File project = project();
        TranslateActivity activity = open(intent(project));
        shadowOf(activity).clickMenuItem(R.id.delete);
        // Confirming deletes the shown strings.xml from disk. The type spinner then moves to
        // arrays, whose two days items and one sizes item give three rows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!new File(project, "res/values/strings.xml").exists());
        assertEquals("arrays", ((Spinner) activity.findViewById(R.id.translateSpinner2)).getSelectedItem());
        assertEquals(3, rows(activity).getCount());
    }

    /** A row renamed to another row's name stays open; a target that is no values folder saves nothing. */
    @Test
    public void editRefusesNameClashAndSaveRefusesOtherFolders() throws Exception {
        File project = project();
        TranslateActivity activity = open(intent(project));
        rowView(activity, row(activity, "hello")).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.translatedialogEditText3)).setText("bye");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(edit.isShowing());
        ((EditText) edit.findViewById(R.id.translatedialogEditText3)).setText("hello-again.1");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!edit.isShowing());
        row(activity, "hello_again_1");

        // res-de is no values folder, so nothing is written and the edit stays unsaved.
        saveTo(activity, "res-de", false);
        assertTrue(!new File(project, "res/res-de").exists());
        assertTrue(activity.modified);
    }

    /** Without "keep" the file holds just the list; with it the file's other content stays. */
    @Test
    public void savingStringsReplacesOrMergesTheFile() throws Exception {
        File project = project();
        String ru = new File(project, "res/values-ru/strings.xml").getPath();
        // values-ru is rewritten with hello, a string-array and an extra string, so the merge has
        // other content to keep.
        write(new File(ru), HEAD + "    <string name=\"hello\">Privet</string>\n    <string-array name=\"a\"><item>x</item></string-array>\n"
                + "    <string name=\"extra\">Eshche</string>\n</resources>\n");
        List<ResourceString> list = new ArrayList<>();
        list.add(new ResourceString("hello", "Hello", "Zdravstvuj <xliff:g id=\"n\">%s</xliff:g>"));
        // With the last flag true, hello is replaced while the string-array and extra stay. The
        // resources tag also gains the xliff namespace the new value needs.
        StringsWriter.saveStrings(project.getPath(), "values-ru", list, false, true);
        String merged = read(new File(ru));
        assertTrue(merged, merged.contains("<string name=\"hello\">Zdravstvuj <xliff:g id=\"n\">%s</xliff:g></string>"));
        assertTrue(merged, merged.contains("<string-array name=\"a\"><item>x</item></string-array>") && merged.contains("Eshche"));
        assertTrue(merged, merged.contains("<resources xmlns:xliff="));

        // With the flags swapped the file holds only the list, and the xliff wrapper is stripped
        // to leave just %s.
        StringsWriter.saveStrings(project.getPath(), "values-ru", list, true, false);
        assertEquals(HEAD + "    <string name=\"hello\">Zdravstvuj %s</string>\n</resources>\n", read(new File(ru)));
    }

    @Test
    public void dictionaryFromTwoFoldersTranslatesAnotherList() throws Exception {
        File project = project();
        // The dictionary is written under output_directory/dictionary.
        Settings.putString(RuntimeEnvironment.getApplication(), "output_directory", tmp.newFolder("out").getPath());
        TranslateActivity activity = open(intent(project));
        shadowOf(activity).clickMenuItem(R.id.create_dict);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dict = new File(tmp.getRoot(), "out/dictionary/dictionary.amd");
        // The dictionary dialog appears after a background step, hence the wait for its field.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dictionaryEditText1) != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(dict::isFile);
        // Each line pairs a default text with the values-ru text of the same name, separated by a
        // tab. app_id and only_ru have no pair and are left out.
        assertEquals("Hello world\tPrivet mir\nGood bye\tPoka\n", read(dict));

        // A third list: the default strings of another project, translated from the dictionary.
        File other = tmp.newFolder("other");
        write(new File(other, "res/values/strings.xml"), HEAD + "    <string name=\"greet\">Hello world</string>\n"
                + "    <string name=\"new\">Unknown</string>\n</resources>\n");
        TranslateActivity second = open(intent(other));
        shadowOf(second).clickMenuItem(R.id.auto_trans);
        AlertDialog auto = dialog();
        ((Spinner) auto.findViewById(R.id.translateautoSpinner0)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        auto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ResourceString greet = (ResourceString) rows(second).getItem(row(second, "greet"));
        TestUtil.waitFor(greet::isTranslated);
        assertEquals("Privet mir", greet.getTranslation());
        // Unknown is not in the dictionary, so new stays without a translation.
        assertEquals(null, ((ResourceString) rows(second).getItem(row(second, "new"))).getTranslation());
    }

    @Test
    public void onlineTranslationFillsTheRows() throws Exception {
        Map<String, String> words = new HashMap<>();
        words.put("good", "gut");
        words.put("bye", "tschuess");
        words.put("hello", "hallo");
        TranslateServer server = new TranslateServer(words);
        try {
            // The editor sends its requests to the local server named in translate_host.
            Settings.putString(RuntimeEnvironment.getApplication(), "translate_host", server.getHost());
            TranslateActivity activity = open(intent(project()));
            shadowOf(activity).clickMenuItem(R.id.auto_trans);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ResourceString bye = (ResourceString) rows(activity).getItem(row(activity, "bye"));
            ResourceString hello = (ResourceString) rows(activity).getItem(row(activity, "hello"));
            TestUtil.waitFor(() -> bye.isTranslated() && hello.isTranslated());
            // The expected texts show the server's word map applied word by word, and world, which
            // the map lacks, stays as is.
            assertEquals("gut tschuess", bye.getTranslation());
            assertEquals("hallo world", hello.getTranslation());
        } finally {
            server.close();
        }
    }

    @Test
    public void smaliModeSavesEditedConstString() throws Exception {
        File project = tmp.newFolder("smaliapp");
        write(new File(project, "apktool.yml"), "version: 2.9.3\n");
        File smali = new File(project, "smali/a/Main.smali");
        // The const-string holds escaped quotes, which the row shows unescaped.
        write(smali, ".class public La/Main;\n.method public run()V\n    const-string v0, \"Hi \\\"you\\\"\"\n    return-void\n.end method\n");
        TranslateActivity activity = open(fromMenu(project, R.string.mtr_smali_strings));
        TestUtil.waitFor(() -> rows(activity) != null && rows(activity).getCount() == 1);
        assertEquals("Hi \"you\"", ((ResourceString) rows(activity).getItem(0)).getValue());
        // The edit dialog's file link shows the file read-only, at the string's line.
        rowView(activity, 0).performClick();
        AlertDialog edit = dialog();
        edit.findViewById(R.id.translatedialogTextView3).performClick();
        AlertDialog viewer = dialog();
        Editor editor = (Editor) ((ViewGroup) viewer.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // 2 is the zero-based index of the const-string line, the file's third line, the same
        // index readAllLines uses below.
        assertEquals(2, editor.getLineNumber());
        viewer.dismiss();
        edit.dismiss();
        translateRow(activity, 0, "Привет");
        shadowOf(activity).clickMenuItem(R.id.save);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> {
            try {
                // The save runs in the background, and the first escape appearing shows it has
                // been written.
                return read(smali).contains("\\u041f");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("    const-string v0, \"\\u041f\\u0440\\u0438\\u0432\\u0435\\u0442\"", Files.readAllLines(smali.toPath()).get(2));
    }

    @Test
    public void xmlModeSavesEditedAttributeText() throws Exception {
        File project = tmp.newFolder("xmlapp");
        write(new File(project, "apktool.yml"), "version: 2.9.3\n");
        File layout = new File(project, "res/layout/main.xml");
        // Only the literal android:text becomes a row, because @string/hello is a reference. &amp;
        // reads back as &.
        write(layout, "<LinearLayout>\n    <TextView android:id=\"@+id/a\" android:text=\"Salt &amp; pepper\" />\n"
                + "    <TextView android:text=\"@string/hello\" />\n</LinearLayout>\n");
        TranslateActivity activity = open(fromMenu(project, R.string.mtr_xml_strings));
        TestUtil.waitFor(() -> rows(activity) != null && rows(activity).getCount() == 1);
        assertEquals("Salt & pepper", ((ResourceString) rows(activity).getItem(0)).getValue());
        translateRow(activity, 0, "Sel & \"poivre\"");
        shadowOf(activity).clickMenuItem(R.id.save);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On save, & becomes &amp; and the double quotes become &quot; inside the attribute's
        // quotes.
        String saved = "    <TextView android:id=\"@+id/a\" android:text=\"Sel &amp; &quot;poivre&quot;\" />";
        TestUtil.waitFor(() -> {
            try {
                return Files.readAllLines(layout.toPath()).get(1).equals(saved);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Save restarts the editor at once: the reload reads the files as the save wrote them, though the save runs late. */
    @Test
    public void reloadAfterSaveWaitsForTheSave() throws Exception {
        File project = tmp.newFolder("reload");
        write(new File(project, "smali/a/C.smali"), "    const-string v0, \"old\"\n");
        write(new File(project, "res/layout/main.xml"), "<TextView android:text=\"old\" />\n");
        // The save is held until the next task (the reload's) started, then runs 300 ms later.
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
        Runnable[] save = {null};
        boolean[] hold = {false};
        // Every AsyncTask passes through here. While hold is set, the next task, the save, is kept
        // back; the following one, the reload, runs at once and releases the save 300 ms later. A
        // reload that does not wait for the save reads old.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            if (hold[0]) {
                save[0] = r;
                hold[0] = false;
                return;
            }
            pool.execute(r);
            if (save[0] != null) pool.schedule(save[0], 300, TimeUnit.MILLISECONDS);
            save[0] = null;
        });
        for (String mode : new String[] {"smali", "xml"}) {
            // The smali or xml extra picks the mode, and the project holds one const-string and
            // one literal text.
            TranslateActivity activity = open(intent(project).putExtra(mode, true));
            TestUtil.waitFor(() -> rows(activity) != null);
            ((ResourceString) rows(activity).getItem(0)).setTranslation("new");
            shadowOf(activity).clickMenuItem(R.id.save);
            // hold is set after the menu click and before the confirm, so only the save itself is
            // held.
            hold[0] = true;
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The save restarts the editor at once, and the new instance must read the saved
            // value.
            TranslateActivity again = open(shadowOf(activity).getNextStartedActivity());
            TestUtil.waitFor(() -> rows(again) != null);
            assertEquals(mode, "new", ((ResourceString) rows(again).getItem(0)).getValue());
        }
    }
}
