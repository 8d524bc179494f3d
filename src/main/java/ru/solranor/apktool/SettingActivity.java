/*
 * Runs the app's settings screen on top of PreferenceActivity: headers come from R.xml.preference,
 * are wrapped in a HeaderAdapter, and a toolbar inflated in onPostCreate carries a menu for
 * backup, restore, resets, logcat export, update check and heap info. Backup goes from buildBackup
 * (default SharedPreferences, favorites and input history as JSON) plus dictionary files into the
 * zip at backupFile. Restore extracts that zip to the cache directory, copies dictionary files and
 * feeds each JSON file to restoreBackup, then recreates the activity. onCreate must set backupFile
 * before onPostCreate reads it. One checked array is shared by the backup and restore dialogs,
 * with index 0 settings, 1 favorites, 2 history and 3 dictionaries.
 */
package ru.solranor.apktool;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import core.util.DirUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.BaseFragment;
import ru.solranor.apktool.preference.HeaderAdapter;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.ArchiveUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FavoritesStore;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.MemoryInfo;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.history.InputHistory;
import ru.solranor.apktool.util.updates.UpdateChecker;
import ru.solranor.apktool.util.xml.ResXmlUtil;

public class SettingActivity extends PreferenceActivity {

    /**
     * Source and target of the favorites list; its getKey() is also the JSON key under which
     * favorites are stored in a backup.
     */
    private FavoritesStore favorites;
    /**
     * Archive read by restore and written by backup. onCreate takes it from the backup_file extra,
     * else the output directory, else external storage; cancelling the restore dialog puts it back
     * to the default.
     */
    public File backupFile;
    /**
     * Same list object that onBuildHeaders filled, so setListAdapter can wrap it instead of
     * copying from the framework adapter.
     */
    private List<PreferenceActivity.Header> headers;
    /**
     * Static, so shared by every instance; lifecycle callbacks set them, and below API 17
     * isDestroyed answers from started alone.
     */
    public static boolean started, created;
    /**
     * Set when the launching intent named a backup file; onPostCreate then opens the restore
     * dialog straight away.
     */
    private boolean restoreRequested = false;
    private Toolbar toolbar;
    /**
     * String resource id of the shown page's title, 0 when none; recreate carries it over in the
     * FRAGMENT_TITLE extra.
     */
    private int fragmentTitle = 0;
    /**
     * Top-level JSON key for input history; buildBackup puts it in the same object as preference
     * keys, so a preference with this name would be replaced.
     */
    private final String historyKey = "history";

    /**
     * InputHistory set names that are saved in a backup, and the only set names restoreBackup
     * accepts through isHistoryKey.
     */
    private final String[] historyPrefs = new String[] { "translate", "colors", "editor_search", "editor_replace", "apps",
	"global", "global_replace", "rename_template", "rename_search", "rename_replace", "favorites_colors",
	"aapt2_densities", "aapt2_configurations", "apk_name", "soeditor", "diff_text", "search_filter_files", "axml_editor" };

    /**
     * Preference keys removed by the reset_remind menu item, so the dialogs they guard can show
     * again.
     */
    private final String[] dialogKeys = new String[] { "plugin_mod_nrm", "scoped_storage_dialog", "new_scoped_storage_dialog",
	"optimization_dialog", "new_optimization_dialog", "load_aapts_dialog", "update_skip", "app_killed_dialog", "encript_notice_dialog",
	"show_miui_dialog", "accessibility_info", "kill_sign_notice" };

    @Override
    public boolean isDestroyed() {
	// Activity.isDestroyed exists only from API 17; on older devices a stopped activity counts as
	// destroyed here.
	return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? !started : super.isDestroyed();
    }

    public boolean isNotCreated() {
	return !created;
    }

    @Override
    protected void onStart() {
	started = true;
	super.onStart();
    }

    @Override
    protected void onStop() {
	started = false;
	super.onStop();
    }

    @Override
    protected void onDestroy() {
	created = false;
	super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle b) {
	// The theme is set before super.onCreate so the views PreferenceActivity builds use it.
	applyTheme();
	super.onCreate(b);
	created = true;
	// Orientation setting "1" locks to sensor landscape, "2" to sensor portrait; any other value
	// leaves orientation free.
	if (Settings.orientation.equals("1"))
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	else if (Settings.orientation.equals("2"))
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	else
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	applyLocale(this);
	// The extra is removed after reading so a recreate with the same intent does not open restore
	// again.
	if (getIntent() != null && getIntent().hasExtra("backup_file")) {
	    backupFile = new File(getIntent().getStringExtra("backup_file"));
	    getIntent().removeExtra("backup_file");
	    restoreRequested = true;
	} else if (Settings.outputDir != null)
	    backupFile = new File(new File(Settings.outputDir), "Apktool_M.backup");
	else
	    backupFile = new File(Environment.getExternalStorageDirectory(), "Apktool_M.backup");
	favorites = new FavoritesStore(this, null);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
	super.onConfigurationChanged(config);
	// With system theme on, a change between dark and light mode can recreate the activity here.
	updateTheme(config);
    }

    @Override
    public void setTitle(CharSequence title) {
	super.setTitle(title);
	if (toolbar != null)
	    toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int id) {
	// 0 is ignored, so setTitle(fragmentTitle) with no stored title keeps whatever title is
	// showing.
	if (id != 0) {
	    super.setTitle(id);
	    if (toolbar != null)
		toolbar.setTitle(id);
	}
    }

    @Override
    protected void onPostCreate(Bundle b) {
	super.onPostCreate(b);
	// The list's third parent is cast to LinearLayout, and the toolbar goes in at index 0 so it
	// sits above the list and fragment area.
	LinearLayout layout = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
	toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, layout, false);
	toolbar.inflateMenu(R.menu.settings);
	// Indexes follow the item order in R.menu.settings; item 1 is the restore entry, enabled only
	// while the backup file exists and checked again after each backup.
	MenuItem item = toolbar.getMenu().getItem(1);
	item.setEnabled(backupFile.exists());
	// Item 3 shows only above Android 10 (Q) and item 4 from Android 6 (M).
	toolbar.getMenu().getItem(3).setVisible(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q);
	toolbar.getMenu().getItem(4).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	String[] restore = getResources().getStringArray(R.array.backup_values);
	// One flag per backup_values label; the listener below and every dialog it opens write into
	// this same array, and 3 is passed as the dictionary index.
	boolean[] checked = new boolean[restore.length];
	toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(checked, 3, restore, item));
	layout.addView(toolbar, 0);
	toolbar.setNavigationOnClickListener(new BackClickListener());
	// Runs only after the menu listener is set, since the restore action goes through that
	// listener.
	if (restoreRequested)
	    toolbar.getMenu().performIdentifierAction(R.id.restore, 0);
	if (getIntent() != null) {
	    // A title saved by recreate() is restored here, else the shown page's title goes onto the
	    // toolbar; 0 leaves the current title, since setTitle(int) ignores 0.
	    fragmentTitle = getIntent().getIntExtra("FRAGMENT_TITLE", fragmentTitle);
	    setTitle(fragmentTitle);
	}
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> list) {
	// Keeps the list so setListAdapter can find it already filled.
	headers = list;
	loadHeadersFromResource(R.xml.preference, list);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
	// A fragment is accepted if a header in R.xml.preference names it, or if its class extends
	// BaseFragment; Class.forName is called with initialize=false, so static initializers do not
	// run during the check.
	if (fragmentName == null)
	    return false;
	List<PreferenceActivity.Header> list = new ArrayList<PreferenceActivity.Header>();
	loadHeadersFromResource(R.xml.preference, list);
	for (PreferenceActivity.Header header: list) {
	    if (fragmentName.equals(header.fragment))
		return true;
	}
	try {
	    return BaseFragment.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
	} catch (ClassNotFoundException e) {
	    return false;
	}
    }

    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int position) {
	super.onHeaderClick(header, position);
    }

    @Override
    public void onAttachFragment(Fragment fr) {
	super.onAttachFragment(fr);
	// Stores the page's title so recreate can carry it in the intent.
	if (fr != null && fr instanceof BaseFragment) {
	    fragmentTitle = ((BaseFragment)fr).getTitleRes();
	    setTitle(fragmentTitle);
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	AppUtils.applyStatusBarColor(this, Settings.statusBarColor);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
	// When onBuildHeaders has not run, the headers are rebuilt from the given adapter's items; in
	// both cases the list is shown through HeaderAdapter.
	if (headers == null) {
	    headers = new ArrayList<PreferenceActivity.Header>();
	    int N = adapter.getCount();
	    for (int i = 0; i < N; i++)
		headers.add((PreferenceActivity.Header) adapter.getItem(i));
	}
	super.setListAdapter(new HeaderAdapter(this, headers, R.layout.preference_header_item, true));
    }

    @Override
    protected void onSaveInstanceState(Bundle saveState) {
	super.onSaveInstanceState(saveState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
	super.onRestoreInstanceState(savedState);
    }

    @Override
    public void recreate() {
	// Settings and locale are reloaded before the new instance is built, and the title id goes
	// into the intent for onPostCreate to read back.
	Settings.load(this);
        applyLocale(this);
	if (getIntent() != null)
	    getIntent().putExtra("FRAGMENT_TITLE", fragmentTitle);
	super.recreate();
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	// Leaving a page shows the main settings title again.
	setTitle(R.string.settings);
    }

    private void applyTheme() {
	// Theme index 1 picks AppTheme, 2 AppThemeBlack, anything else the light theme; on Android 8+
	// only index 0 keeps the light navigation bar flag.
	int themeIndex = AppUtils.getThemeIndex(this);
	switch (themeIndex) {
	    case 1:
		setTheme(R.style.AppTheme);
		break;
	    case 2:
		setTheme(R.style.AppThemeBlack);
		break;
	    default:
		setTheme(R.style.AppThemeLight);
		break;
	}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    View decorView = getWindow().getDecorView();
	    int flags = decorView.getSystemUiVisibility();
	    if (themeIndex != 0)
		flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
	    else
		flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
	    decorView.setSystemUiVisibility(flags);
	}
    }

    public boolean updateTheme(Configuration config) {
	boolean changed = false;
	// Acts only when system_theme is on (default true) and config is present. If the
	// configuration's dark mode differs from Settings.darkTheme, it stores the new app_theme,
	// flags themeChanged, recreates and returns true; toThemeValue gets true when moving to light
	// and false when moving to dark. In every other case it just reapplies the locale and returns
	// false.
	if (Settings.getBoolean(this, "system_theme", true) && config != null) {
	    boolean dark = AppUtils.isDarkConfiguration(config);
	    if (Settings.darkTheme != dark) {
		if (!dark)
		    changed = true;
		Settings.putString(this, "app_theme", String.valueOf(AppUtils.toThemeValue(this, changed)));
		Settings.themeChanged = true;
		recreate();
		changed = true;
	    } else
		applyLocale(this);
	} else
	    applyLocale(this);
	return changed;
    }

    private void applyLocale(Context ctx) {
	String language = AppUtils.getLanguage(ctx);
	// "en" maps to Locale.ROOT; any other code becomes a locale for that language.
	Locale locale = language.equals("en") ? Locale.ROOT : new Locale(language);
	Locale.setDefault(locale);
	Configuration conf;
	// Above Android 7 a copy of the configuration is changed; on older versions the live
	// configuration is changed in place, with layout direction set only from API 17.
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
	    conf = new Configuration(ctx.getResources().getConfiguration());
	    conf.setLocale(locale);
	    conf.setLayoutDirection(locale);
	} else {
	    conf = ctx.getResources().getConfiguration();
	    conf.locale = locale;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		conf.setLayoutDirection(locale);
	}
	ctx.getResources().updateConfiguration(conf, ctx.getResources().getDisplayMetrics());
    }

    private void resetSettings() {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// commit() writes synchronously and removes every key in the default preferences; recreate
	// then reloads Settings from the empty store.
	prefs.edit().clear().commit();
	Toaster.showToast(this, R.string.completed_success);
	recreate();
    }

    class BackClickListener implements View.OnClickListener {

	/**
	 * The toolbar's back arrow goes through onBackPressed, which also resets the title.
	 */
	private final SettingActivity activity = SettingActivity.this;

	@Override
	public void onClick(View v) {
	    activity.onBackPressed();
	}
    }

    /**
     * Every default preference key plus the favorites and history keys are collected, sorted and
     * put with their values, the two extra keys as JSONObject.NULL. Those two are then replaced
     * with real data or removed. With favorites empty and history not chosen, the result holds
     * only preference entries.
     */
    private JSONObject buildBackup(boolean backupFav, boolean backupHistory) throws JSONException {
	JSONObject backup = new JSONObject();
	SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
	Map<String, ?> all = spref.getAll();
	List<String> keys = new ArrayList<String>(all.keySet());
	keys.add(favorites.getKey());
	keys.add(historyKey);
	Collections.sort(keys);
	for (String key: keys) {
	    if (key.equals(favorites.getKey()) || key.equals(historyKey))
		backup.put(key, JSONObject.NULL);
	    else
		backup.put(key, all.get(key));
	}
	// Favorites are written only when chosen and non-empty. Otherwise the favorites key goes
	// through backup.remove, the same as history when it is not chosen.
	if (backupFav && !favorites.isEmpty()) {
	    JSONArray favs = new JSONArray();
	    for (String s: favorites.getItems())
		favs.put(s);
	    backup.put(favorites.getKey(), favs);
	} else
	    backup.remove(favorites.getKey());
	// Each set in historyPrefs with at least one item becomes an array under its own name; empty
	// sets are skipped, and if all are empty the history key is removed.
	if (backupHistory) {
	    JSONObject history = new JSONObject();
	    for (String setKey: historyPrefs) {
		List<String> items = new InputHistory(this, setKey).getItems();
		if (!items.isEmpty()) {
		    JSONArray entries = new JSONArray();
		    for (String item: items)
			entries.put(item);
		    history.put(setKey, entries);
		}
	    }
	    if (history.length() > 0)
		backup.put(historyKey, history);
	    else
		backup.remove(historyKey);
	} else
	    backup.remove(historyKey);
	return backup;
    }

    /**
     * selected[0] restores settings, [1] favorites, [2] history. Favorites and history entries are
     * added through favorites.add and InputHistory.add; the stores are not cleared here. When a
     * favorites or history key's option is off, that key falls through to the settings branch,
     * where its array or object value matches no setter and is skipped.
     */
    private void restoreBackup(File file, boolean[] selected) throws JSONException {
	String content = ResXmlUtil.readFile(file);
	JSONObject backup = new JSONObject(content);
	Iterator<String> iter = backup.keys();
	while (iter.hasNext()) {
	    String k = iter.next();
	    if (selected[1] && k.equals(favorites.getKey())) {
		if (!backup.isNull(k)) {
		    JSONArray favs = backup.getJSONArray(k);
		    for (int i = 0; i < favs.length(); i++)
			favorites.add(favs.getString(i));
		}
	    } else if (selected[2] && k.equals(historyKey)) {
		if (!backup.isNull(k)) {
		    JSONObject history = backup.getJSONObject(k);
		    Iterator<String> it = history.keys();
		    while (it.hasNext()) {
			String setKey = it.next();
			// Only set names listed in historyPrefs are written; other names in the file are
			// ignored.
			if (isHistoryKey(setKey)) {
			    InputHistory setHistory = new InputHistory(this, setKey);
			    JSONArray entries = history.getJSONArray(setKey);
			    for (int i = 0; i < entries.length(); i++)
				setHistory.add(entries.getString(i));
			}
		    }
		}
	    } else if (selected[0]) {
		// The value's runtime type picks the typed setter; values of any other type, such as
		// arrays, nested objects or NULL, are skipped.
		Object v = backup.get(k);
		if (v instanceof String)
		    Settings.putString(this, k, (String)v);
		else if (v instanceof Boolean)
		    Settings.putBoolean(this, k, (Boolean)v);
		else if (v instanceof Integer)
		    Settings.putInt(this, k, (Integer)v);
		else if (v instanceof Long)
		    Settings.putLong(this, k, (Long)v);
		else if (v instanceof Float)
		    Settings.putFloat(this, k, (Float)v);
	    }
	}
    }

    /**
     * Linear search over historyPrefs with exact, case-sensitive matching.
     */
    private boolean isHistoryKey(String k) {
	for (String key: historyPrefs) {
	    if (key.equals(k))
		return true;
	}
	return false;
    }

    /**
     * Handles every toolbar menu item. It holds the shared checked array, the backup_values labels
     * and the restore menu item so the restore item can be re-enabled after a backup.
     */
    class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
	private final SettingActivity activity;
	private final String[] restore;
	private final MenuItem restoreItem;
	private final int dictionaryIndex;
	private final boolean[] checked;

	ToolbarMenuListener(boolean[] checked, int index, String[] restore, MenuItem restoreItem) {
	    activity = SettingActivity.this;
	    this.checked = checked;
	    dictionaryIndex = index;
	    this.restore = restore;
	    this.restoreItem = restoreItem;
	}

	class RestoreClickListener implements DialogInterface.OnClickListener {
	    private final boolean[] checked;
	    private final int dictionaryIndex;

	    RestoreClickListener(boolean[] checked, int index) {
		this.checked = checked;
		dictionaryIndex = index;
	    }

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// A folder named with the current time in the cache directory; the finally block deletes
		// it whether restore succeeds or fails.
		File tmp = new File(activity.getCacheDir(), ".AM_restore_" + System.currentTimeMillis());
		try {
		    tmp.mkdirs();
		    ArchiveUtils.extract(activity, backupFile, tmp, null, false);
		    File[] list = tmp.listFiles();
		    if (list != null) {
			for (int i = 0; i < list.length; i++) {
			    File f = list[i];
			    // Dictionary files ending in .amd or .mtd (case-insensitive) are copied only when
			    // the dictionary option is on and an output directory is set. The last four
			    // characters are cut off, so "words.mtd" gives "words", which FileUtils.uniqueName
			    // resolves with ".amd" inside the dictionary folder.
			    if (checked[dictionaryIndex] && (f.getName().toLowerCase().endsWith(".amd") || f.getName().toLowerCase().endsWith(".mtd"))) {
				if (Settings.outputDir != null) {
				    File dir = new File(Settings.outputDir, "dictionary");
				    if (!dir.exists() || !dir.isDirectory())
					dir.mkdir();
				    String newName = f.getName().substring(0, f.getName().length() - 4);
				    newName = FileUtils.uniqueName(activity, dir.getAbsolutePath(), newName, ".amd", 0);
				    FileUtils.copy(f, new File(dir, newName));
				}
			    } else if (f.getName().endsWith(".json")) {
				activity.restoreBackup(f, checked);
			    }
			}
		    }
		    Toaster.showToast(activity, R.string.completed_success);
		    // recreate reloads Settings so the restored values take effect.
		    activity.recreate();
		} catch (Exception e) {
		    Toaster.showMessage(activity, activity.getString(R.string.errorf, e.getMessage()));
		} finally {
		    if (tmp.exists())
			DirUtils.deleteRecursive(tmp);
	    }
	    }
	}

	class BackupChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	    private final boolean[] checked;

	    BackupChoiceListener(boolean[] checked) {
		this.checked = checked;
	    }

	    @Override
	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Only stores the toggle; BackupClickListener reads the array when the backup button is
		// pressed.
		checked[which] = isChecked;
	    }
	}

	class BackupClickListener implements DialogInterface.OnClickListener {
	    private final boolean[] checked;
	    private final int dictionaryIndex;
	    private final MenuItem restoreItem;

	    BackupClickListener(boolean[] checked, int index, MenuItem restoreItem) {
		this.checked = checked;
		dictionaryIndex = index;
		this.restoreItem = restoreItem;
	    }

	    class BackupFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File f, String name) {
		    // Matches dictionary files by extension regardless of case.
		    return name.toLowerCase().endsWith(".amd") || name.toLowerCase().endsWith(".mtd");
		}
	    }

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
		    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		    // The JSON file name includes the version code and is written with two-space
		    // indentation to the cache directory. Dictionary files are copied beside it, all of
		    // them are zipped into backupFile, and then the cache copies are deleted.
		    JSONObject backup = activity.buildBackup(checked[1], checked[2]);
		    File json = new File(activity.getCacheDir(), "backup_" + pInfo.versionCode + ".json");
		    ResXmlUtil.writeFile(json, backup.toString(2));
		    List<File> files = new ArrayList<File>();
		    files.add(json);
		    if (checked[dictionaryIndex] && Settings.outputDir != null) {
			File dir = new File(Settings.outputDir, "dictionary");
			if (dir.exists() || dir.isDirectory()) {
			    File[] list = dir.listFiles(new BackupFileFilter());
			    if (list != null) {
				for (int i = 0; i < list.length; i++) {
				    File f = list[i];
				    File to = new File(activity.getCacheDir(), f.getName());
				    FileUtils.copy(f, to);
				    files.add(to);
				}
			    }
			}
		    }
		    ArchiveUtils.zip(files.toArray(new File[files.size()]), backupFile.getAbsolutePath(), 5);
		    for (File f: files)
			f.delete();
		    Toaster.showMessage(activity, activity.getString(R.string.extraction, backupFile.getAbsolutePath()));
		} catch (Exception e) {
		    Toaster.showMessage(activity, activity.getString(R.string.err_save, e.getMessage()));
		}
		// Runs after success and after failure, so the restore item tracks whether an archive now
		// exists.
		restoreItem.setEnabled(backupFile.exists());
	    }

	}

	class EnableRestoreButtonListener implements DialogInterface.OnShowListener {
	    private final Button[] buttons;
	    private final AlertDialog dialog;

	    EnableRestoreButtonListener(Button[] buttons, AlertDialog dialog) {
		this.buttons = buttons;
		this.dialog = dialog;
	    }

	    @Override
	    public void onShow(DialogInterface dialog) {
		// getButton returns the button only once the dialog is shown, so it is stored here for
		// RestoreChoiceListener; until then buttons[0] stays null and the listener skips it.
		buttons[0] = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    }
	}

	class RestoreChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	    private final boolean[] checked;
	    private final Button[] buttons;

	    RestoreChoiceListener(boolean[] checked, Button[] buttons) {
		this.checked = checked;
		this.buttons = buttons;
	    }

	    @Override
	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
		// The restore button is enabled only while at least one option is checked; for example,
		// unchecking all four disables it.
		boolean anyChecked = false;
		for (int i = 0; i < checked.length; i++) {
		    if (checked[i]) {
			anyChecked = true;
			break;
		    }
		}
		if (buttons[0] != null)
		    buttons[0].setEnabled(anyChecked);
	    }
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	    }
	}

	/**
	 * Fires when the restore dialog is cancelled, including through the cancel button; it drops
	 * any backup file given by the intent and returns to the default path.
	 */
	class ResetBackupFileListener implements DialogInterface.OnCancelListener {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		if (Settings.outputDir != null)
		    backupFile = new File(new File(Settings.outputDir), "Apktool_M.backup");
		else
		    backupFile = new File(Environment.getExternalStorageDirectory(), "Apktool_M.backup");
		restoreRequested = false;
	    }
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
	    switch (item.getItemId()) {
		case R.id.optimize:
		    try {
			Settings.optimize(activity, true);
		    } catch (Exception e) {
			Toaster.showToast(activity, R.string.error);
		    }
		    break;
		case R.id.restore:
		    // Restore needs an existing archive; every option starts checked.
		    if (!backupFile.exists()) {
			Toaster.showMessage(activity, activity.getString(R.string.file_not_found, backupFile.getAbsolutePath()));
			return false;
		    }
		    for (int i = 0; i < checked.length; i++)
			checked[i] = true;
		    Button[] buttons = new Button[1];
		    AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.restore)
			.setMultiChoiceItems(restore, checked, new RestoreChoiceListener(checked, buttons))
			.setPositiveButton(R.string.restore, new RestoreClickListener(checked, dictionaryIndex))
			.setNegativeButton(R.string.cancel, new CancelClickListener()).create();
		    dialog.setOnShowListener(new EnableRestoreButtonListener(buttons, dialog));
		    dialog.setOnCancelListener(new ResetBackupFileListener());
		    dialog.show();
		    break;
		case R.id.backup:
		    // Backup needs an output directory; every option except dictionaries starts checked.
		    if (Settings.outputDir == null) {
			Toaster.showToast(activity, R.string.output_directory_not_set);
			return false;
		    }
		    for (int i = 0; i < checked.length; i++)
			checked[i] = i != dictionaryIndex;
		    dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.backup)
			.setMultiChoiceItems(restore, checked, new BackupChoiceListener(checked))
			.setPositiveButton(R.string.backup, new BackupClickListener(checked, dictionaryIndex, restoreItem))
			.setNegativeButton(R.string.cancel, null)
			.create();
		    // DisableFirstItemListener locks the first row, so settings stay in every backup.
		    dialog.setOnShowListener(new DisableFirstItemListener(dialog));
		    dialog.show();
		    break;
		case R.id.exit:
		    activity.finish();
		    return true;
		case R.id.check_update:
		    // The update check runs on the shared thread pool, away from the UI thread.
		    new UpdateChecker(activity, AppUtils.getBuild(activity), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    break;
		case R.id.current_activity:
		    activity.startActivity(new Intent(activity, ActivityList.class));
		    break;
		case R.id.create_logcat:
		    try {
			// The file goes to the output directory, else external storage, named with the version
			// code and the current time as yyyyMMdd_HHmmss.
			String path = Settings.outputDir != null ? Settings.outputDir : Environment.getExternalStorageDirectory().getAbsolutePath();
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String out = String.format("%s/Apktool_M_LogCat_%d_%s.txt", path, pInfo.versionCode, Toaster.formatNow("yyyyMMdd_HHmmss"));
			boolean success = AppUtils.writeLogcat(new File(out));
			if (success)
			    Toaster.showMessage(activity, activity.getString(R.string.extraction, out));
			else
			    Toaster.showToast(activity, R.string.error);
		    } catch (Exception e) {
			Toaster.showToast(activity, R.string.error);
		    }
		    break;
		case R.id.clear_preview:
		    // The preview folder is emptied by deleting it whole and creating it again.
		    DirUtils.deleteRecursive(new File(Settings.previewDir));
		    new File(Settings.previewDir).mkdir();
		    Toaster.showToast(activity, R.string.success);
		    break;
		case R.id.reset_remind:
		    for (String key: dialogKeys)
			Settings.remove(activity, key);
		    Toaster.showToast(activity, R.string.success);
		    break;
		case R.id.reset_settings:
		    new DialogHelper(activity)
			.setTitle(R.string.reset_settings)
			.setMessage(R.string.mreset_app_settings)
			.setPositiveButton(R.string.search_reset, new ResetSettingsTask())
			.setNegativeButton(R.string.cancel)
			.show();
		    break;
		case R.id.reset_files:
		    new DialogHelper(activity)
			.setTitle(R.string.reset_files)
			.setMessage(R.string.mreset_app_files)
			.setPositiveButton(R.string.search_reset, new ResetFilesTask())
			.setNegativeButton(R.string.cancel)
			.show();
		    break;
		case R.id.scoped:
		    // Tries the first action with a package: URI for this app; if that throws, tries the
		    // second action with no data; if both fail, shows an error toast.
		    String[] actions = AppUtils.getScopedIntents();
		    try {
			Intent intent = new Intent(actions[0]);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
			activity.startActivity(intent);
		    } catch (Exception e) {
			try {
			    Intent intent = new Intent();
			    intent.setAction(actions[1]);
			    activity.startActivity(intent);
			} catch (Exception e1) {
			    Toaster.showToast(activity, R.string.error);
			}
		    }
		    break;
		case R.id.heap:
		    MemoryInfo mi = new MemoryInfo();
		    String text = activity.getString(R.string.heap_info, mi.getMaxMemory(), mi.getTotalMemory(), mi.getFreeMemory());
		    dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.heap_memory)
			.setMessage(text)
			.setPositiveButton(R.string.close_cur, null)
			.setNeutralButton(R.string.minfo, null)
			.create();
		    dialog.setOnShowListener(new HeapDialogListener(dialog));
		    dialog.show();
		    break;
		case R.id.license_agreement:
		    Settings.showLicense(activity, (Runnable) null, (Runnable) null, true);
		    break;
		default:
		    return false;
	    }
	    return true;
	}

	class DisableFirstItemListener implements DialogInterface.OnShowListener {
	    private final AlertDialog dialog;

	    DisableFirstItemListener(AlertDialog dialog) {
		this.dialog = dialog;
	    }

	    @Override
	    public void onShow(DialogInterface d) {
		// Row 0 is looked up only after the dialog is shown; it is disabled and its click listener
		// cleared so it cannot be unchecked.
		CheckedTextView textView = (CheckedTextView) dialog.getListView().getChildAt(0);
		textView.setEnabled(false);
		textView.setOnClickListener(null);
	    }
	}

	class HeapDialogListener implements DialogInterface.OnShowListener {
	    private final AlertDialog dialog;

	    HeapDialogListener(AlertDialog dialog) {
		this.dialog = dialog;
	    }

	    @Override
	    public void onShow(DialogInterface dialog) {
		// Putting an OnClickListener on the neutral button directly replaces the dialog's own
		// handling, so pressing it opens help without closing the heap dialog.
		Button neutral = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		neutral.setOnClickListener(new HeapHelpClickListener());
		TextView message = (TextView) this.dialog.findViewById(android.R.id.message);
		// Lets the user select and copy the memory numbers.
		if (message != null)
		    message.setTextIsSelectable(true);
	    }

	    class HeapHelpClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		    new DialogHelper(activity)
			.setMessage(R.string.heap_help)
			.setNegativeButton(R.string.ok)
			.setCancelable(true)
			.show();
		}
	    }
	}

	/**
	 * Run by the DialogHelper confirm button; clears all preferences and recreates the activity.
	 */
	class ResetSettingsTask implements Runnable {
	    @Override
	    public void run() {
		activity.resetSettings();
	    }
	}

	/**
	 * Run by the DialogHelper confirm button; hands the file reset to Settings.resetFiles.
	 */
	class ResetFilesTask implements Runnable {
	    @Override
	    public void run() {
		Settings.resetFiles(activity);
	    }
	}
    }

}
