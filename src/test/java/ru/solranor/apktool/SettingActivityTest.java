/*
 * Robolectric tests of SettingActivity. They cover the header list reached from the main menu,
 * choices stored by settings pages, the dark theme that recreates the screen, and deleting
 * frameworks. They also cover backup, reset and restore through the toolbar menu, the help page,
 * the system dark mode, the apk name template, the errors tab, and the log file. Settings keeps
 * values such as outputDir, darkTheme, sizeFormat and previewDir in static fields. Before each
 * test, load refreshes those fields from preferences, and tests that write a preference reload
 * before reading a field. The helpers open a page by fragment class, tap a preference row by key,
 * find the toolbar, and fetch the newest dialog after idling the looper.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.HelpFragment;
import ru.solranor.apktool.fragment.PreferenceApplicationFragment;
import ru.solranor.apktool.fragment.PreferenceCompilerFragment;
import ru.solranor.apktool.fragment.errors.ErrorsItem;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.FilePickerView;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;
import ru.solranor.apktool.util.history.InputHistory;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadSettings() {
        // Without this reload, the static fields could keep values from the previous test.
        Settings.load(app);
    }

    private ActivityController<SettingActivity> open(Class<?> page) {
        Intent intent = new Intent(app, SettingActivity.class);
        // With a null page, the activity opens on the header list with its toolbar, which the menu
        // tests need.
        if (page != null) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }
        // setup() runs create, start and resume, so the page's views and fragments exist when it
        // returns.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    /** Taps the row of the preference with the key, as a person does in the page's list. */
    private static void tap(SettingActivity activity, String key) {
        // The opened page is the only fragment in the framework fragment manager, hence index 0.
        PreferenceFragment page = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        PreferenceScreen screen = page.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((android.preference.Preference) rows.getItem(i)).getKey())) screen.onItemClick(null, null, i, 0);
        }
        // Dialogs and changes posted by the tap finish here, before the caller looks at them.
        ShadowLooper.idleMainLooper();
    }

    /** The toolbar SettingActivity puts above the header list. */
    private static Toolbar toolbar(SettingActivity activity) {
        // Walks up three parents from the header list to the layout whose first child is the
        // toolbar; this depends on how SettingActivity nests its views.
        return (Toolbar) ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
    }

    private static AlertDialog latestDialog() {
        // Idling first makes a dialog that was posted to the main looper visible before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainMenuOpensSettingsWithTheirPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        ListView headers = settings.findViewById(android.R.id.list);
        // The header list has four entries, and the first one opens the application page.
        assertEquals(4, headers.getAdapter().getCount());
        assertEquals(PreferenceApplicationFragment.class.getName(),
            ((PreferenceActivity.Header) headers.getAdapter().getItem(0)).fragment);
    }

    @Test
    public void aChoiceOnThePageIsStoredAndChangesFileSizes() {
        SettingActivity activity = open(PreferenceApplicationFragment.class).get();
        tap(activity, "file_size");
        // Choosing the second entry (index 1) stores the value "1". After the reload, 1000 bytes
        // format as "1.0 KB" under that choice.
        latestDialog().getListView().performItemClick(null, 1, 1);
        Settings.load(app);
        assertEquals("1", Settings.getString(app, "file_size", "0"));
        assertEquals("1.0 KB", SizeFormat.format(1000, Settings.sizeFormat));

        activity = open(PreferenceCompilerFragment.class).get();
        // delete_build reads true with true as default, and one tap on its row turns it off.
        assertTrue(Settings.getBoolean(app, "delete_build", true));
        tap(activity, "delete_build");
        assertFalse(Settings.getBoolean(app, "delete_build", true));
    }

    @Test
    public void darkThemeRecreatesTheScreen() {
        ActivityController<SettingActivity> controller = open(PreferenceApplicationFragment.class);
        // system_theme is tapped before the app_theme choice is made.
        tap(controller.get(), "system_theme");
        SettingActivity first = controller.get();
        tap(first, "app_theme");
        // Choosing entry 1 of app_theme sets the dark theme. After idling, the controller holds a
        // new activity instance whose intent carries the page title under FRAGMENT_TITLE.
        latestDialog().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertNotSame(first, controller.get());
        assertTrue(Settings.darkTheme);
        assertEquals(R.string.application, controller.get().getIntent().getIntExtra("FRAGMENT_TITLE", 0));
    }

    @Test
    public void frameworksPageListsAndDeletesAFramework() throws Exception {
        // Frameworks are apk files in the framework folder of the app's files dir, and the page
        // lists them by file name.
        File dir = new File(app.getFilesDir(), "framework");
        dir.mkdirs();
        File framework = new File(dir, "1.apk");
        framework.createNewFile();
        SettingActivity activity = open(PreferenceCompilerFragment.class).get();
        tap(activity, "frameworks");
        AlertDialog dialog = latestDialog();
        assertEquals("1.apk", dialog.getListView().getAdapter().getItem(0));
        dialog.getListView().performItemClick(null, 0, 0);
        // After a row is chosen, the negative button deletes that framework file.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(framework.exists());
    }

    @Test
    public void backupThenResetThenRestoreBringsASettingBack() {
        File out = tmp.getRoot();
        // The backup is written into output_directory, so the folder is stored and then loaded
        // into Settings.
        Settings.putString(app, "output_directory", out.getPath());
        Settings.putString(app, "date_format", "dd.MM.yyyy HH:mm");
        Settings.load(app);
        Toolbar toolbar = toolbar(open(null).get());
        toolbar.getMenu().performIdentifierAction(R.id.backup, 0);
        // Confirming writes Apktool_M.backup into the output folder.
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File backup = new File(out, "Apktool_M.backup");
        assertTrue(backup.exists());

        toolbar.getMenu().performIdentifierAction(R.id.reset_settings, 0);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the reset, date_format has no stored value, so the default "none" comes back.
        assertEquals("none", Settings.getString(app, "date_format", "none"));

        // Starting SettingActivity with backup_file asks to restore that file; confirming brings
        // date_format back.
        Intent intent = new Intent(app, SettingActivity.class).putExtra("backup_file", backup.getPath());
        Robolectric.buildActivity(SettingActivity.class, intent).setup();
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("dd.MM.yyyy HH:mm", Settings.getString(app, "date_format", "none"));
    }

    @Test
    public void helpPageLoadsItsAsset() throws Exception {
        SettingActivity activity = open(HelpFragment.class).get();
        WebView web = (WebView) activity.getFragmentManager().getFragments().get(0).getView();
        // The help page loads the about_en.html asset with a query appended; opening the asset
        // proves the file exists.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/about_en.html?"));
        activity.getAssets().open("about_en.html").close();
        assertEquals(app.getString(R.string.about), activity.getTitle().toString());
    }

    @Test
    public void backupNeedsTheOutputFolderAndRestoreABackup() {
        Toolbar toolbar = toolbar(open(null).get());
        // With no output folder stored, restore is disabled and backup only shows a toast.
        assertFalse(toolbar.getMenu().findItem(R.id.restore).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.backup, 0);
        assertEquals(app.getString(R.string.output_directory_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followsTheSystemDarkModeOnlyWhenItDiffers() {
        SettingActivity activity = open(null).get();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Night mode off is expected to match the current theme, so updateTheme reports no change.
        // Night mode on differs, returns true and stores "1" under app_theme.
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO;
        assertFalse(activity.updateTheme(config));
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        assertTrue(activity.updateTheme(config));
        assertEquals("1", Settings.getString(app, "app_theme", "0"));
    }

    @Test
    public void apkNameTemplateIsSavedWithItsHistory() {
        tap(open(PreferenceCompilerFragment.class).get(), "apk_name_tpl");
        AlertDialog dialog = latestDialog();
        EditText input = dialog.findViewById(R.id.anametplEditText1);
        // The dialog opens with the default template. Saving stores the new text and records it as
        // the only entry of the apk_name input history.
        assertEquals("{LABEL}_v{VERSION}({CODE})", input.getText().toString());
        input.setText("{PACKAGE}_{CODE}");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("{PACKAGE}_{CODE}", Settings.getString(app, "apk_name_tpl", ""));
        assertEquals("[{PACKAGE}_{CODE}]", new InputHistory(app, "apk_name").getItems().toString());
    }

    @Test
    public void errorsPageSettingShowsTheErrorsOfAFailedJob() throws Exception {
        // Turning on show_errors_tab gives the main pager a fourth page for errors.
        tap(open(PreferenceApplicationFragment.class).get(), "show_errors_tab");
        // An empty no.apk is not a valid zip, so the packages action fails with a ZipException.
        new File(tmp.getRoot(), "no.apk").createNewFile();
        TabContent tab = TestUtil.openTab(tmp.getRoot(), "no.apk");
        TestUtil.pickAction(tab, R.string.packages);
        AlertDialog job = latestDialog();
        // The job dialog's positive button becomes enabled only when the job has ended, so waiting
        // for it waits for the failure.
        TestUtil.waitFor(() -> job.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        ViewPager pager = MainActivity.getInstance().findViewById(R.id.pager);
        // Page index 3 is the errors tab; its first entry names the action and its second holds
        // the error.
        pager.setCurrentItem(3);
        assertEquals(4, pager.getAdapter().getCount());
        ListAdapter errors = ((ListView) MainActivity.getInstance().findViewById(R.id.errors)).getAdapter();
        assertEquals("Packages", ((ErrorsItem) errors.getItem(0)).text);
        assertTrue(((ErrorsItem) errors.getItem(1)).text.startsWith("Error: java.util.zip.ZipException"));
    }

    @Test
    public void menuClearsPreviewsResetsRemindersAndOpensFileAccess() throws Exception {
        // previewDir comes from the Settings load in loadSettings.
        File preview = new File(Settings.previewDir, "old.png");
        preview.getParentFile().mkdirs();
        preview.createNewFile();
        Settings.putBoolean(app, "accessibility_info", true);
        SettingActivity activity = open(null).get();
        Toolbar toolbar = toolbar(activity);
        // clear_preview deletes the files but keeps the preview folder itself.
        toolbar.getMenu().performIdentifierAction(R.id.clear_preview, 0);
        assertFalse(preview.exists());
        assertTrue(preview.getParentFile().isDirectory());
        toolbar.getMenu().performIdentifierAction(R.id.reset_remind, 0);
        // reset_remind clears reminder flags such as accessibility_info.
        assertFalse(Settings.getBoolean(app, "accessibility_info", false));
        toolbar.getMenu().performIdentifierAction(R.id.scoped, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // scoped opens the system page for all-files access for this app's package.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void createLogcatWritesTheAppLog() throws Exception {
        Settings.putString(app, "output_directory", tmp.getRoot().getPath());
        Settings.load(app);
        // A line logged under the tag Apktool must appear in brief form in the single file written
        // to the output folder.
        Log.i("Apktool", "a line of the app");
        toolbar(open(null).get()).getMenu().performIdentifierAction(R.id.create_logcat, 0);
        File[] logs = tmp.getRoot().listFiles();
        assertEquals(1, logs.length);
        assertTrue(java.nio.file.Files.readString(logs[0].toPath()).contains("I/Apktool: a line of the app\n"));
    }

    /** A backup goes into the output folder just picked on the Build and decode page. */
    @Test
    public void backupGoesToTheOutputFolderJustPicked() {
        // The picker starts in the temporary root, where out is a row to long-press.
        new File(tmp.getRoot(), "out").mkdir();
        Settings.putString(app, "picker_path_output", tmp.getRoot().getPath());
        SettingActivity activity = open(PreferenceCompilerFragment.class).get();
        tap(activity, "output_directory");
        FilePickerTest.row(MainScreenTest.find(latestDialog().getWindow().getDecorView(), FilePickerView.class), "out").performLongClick();
        // No Settings.load runs between the pick and the backup, so the pick must update the
        // running Settings as well as the stored preference.
        toolbar(activity).getMenu().performIdentifierAction(R.id.backup, 0);
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(tmp.getRoot(), "out/Apktool_M.backup").exists());
    }
}
