/*
 * Loads a project's translatable entries, shows them in a filterable, checkable list and writes
 * edits back. In resource mode entries come from res/<folder>/<type>.xml, picked by two spinners
 * and read and saved through StringsWriter. In smali or xml mode a background load task is
 * started, showEntries accepts the loaded list and a save task writes it. The activity owns the
 * master entries list, while EntryAdapter keeps its own list of the same objects plus a visible
 * subset; most edits end in setEntries or notifyDataSetChanged, which re-sort, hide and retitle.
 * The modified flag gates saving, leaving and switching files, and suppressSelect makes the
 * spinner listeners skip one programmatic selection.
 */
package ru.solranor.apktool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;

import com.g.a.b.h;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.lexer.LexTask;
import ru.solranor.apktool.lexer.SmaliLexTask;
import ru.solranor.apktool.lexer.XmlLexTask;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.PublicEntry;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.history.InputHistory;
import ru.solranor.apktool.util.translate.AddStringsAdapter;
import ru.solranor.apktool.util.translate.CreateDictTask;
import ru.solranor.apktool.util.translate.DictTranslateTask;
import ru.solranor.apktool.util.translate.Dictionaries;
import ru.solranor.apktool.util.translate.ResourceString;
import ru.solranor.apktool.util.translate.SaveDictTask;
import ru.solranor.apktool.util.translate.SmaliLoadTask;
import ru.solranor.apktool.util.translate.SmaliSaveTask;
import ru.solranor.apktool.util.translate.StringsWriter;
import ru.solranor.apktool.util.translate.TextTranslator;
import ru.solranor.apktool.util.translate.TranslatorInitTask;
import ru.solranor.apktool.util.translate.XmlLoadTask;
import ru.solranor.apktool.util.translate.XmlSaveTask;
import ru.solranor.apktool.util.xml.ResXmlUtil;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktool.view.Editor;

public class TranslateActivity extends BaseActivity {
	/**
	 * Set in onCreate once the input checks pass and returned by getInstance; nothing in this
	 * class clears it, so it refers to the most recently created instance.
	 */
	private static TranslateActivity instance;
	private File projectDir;
	/**
	 * Master list for the current folder and type. EntryAdapter gets its own list holding the same
	 * ResourceString objects, so an edit to an entry shows in both, while additions and removals
	 * are applied to each list separately (see removeAt and refresh).
	 */
	private List<ResourceString> entries;
	/**
	 * modified marks unsaved edits and drives the title star, menu enabling and the save prompts;
	 * cancelled is raised by the progress dialog's cancel button and read by the auto-translate
	 * loop to stop issuing requests.
	 */
	public boolean modified, cancelled;
	private String[] fileNames, typeNames;
	private Spinner fileSpinner, typeSpinner;
	private EntryAdapter adapter;
	private Context context;
	private boolean caseSensitive, exactMatch;
	private CheckBox exactCheck, caseCheck;
	/**
	 * currentFile is a res subfolder name such as values-ru and currentType a file name without
	 * .xml such as strings; langSuffix is the part of the folder name after its first dash and
	 * seeds the save dialog's folder name; lastFilter is the last search text, reapplied after
	 * reordering or mode changes.
	 */
	private String currentFile, currentType, defaultLang, langSuffix, lastFilter;
	private LinearLayout searchLayout;
	private EditText searchEdit;
	private CustomListView listView;
	private boolean showLineNumbers, sortStrings, firstUntranslated, oldLayout, hideTranslated;
	private List<PublicEntry> publicEntries;
	private Comparator comparator;
	/**
	 * isSmali and isXml come from intent extras and switch to a single pseudo-file mode with no
	 * spinners, adding or deleting. suppressSelect is raised before each programmatic spinner
	 * change and consumed by the next onItemSelected call, so that change neither reloads nor
	 * prompts.
	 */
	private boolean isSmali, isXml, suppressSelect;
	/**
	 * Time of the last back press that showed the press-again toast; exit finishes only if the
	 * next press comes within 2000 ms of it.
	 */
	private long lastBackPress = 0;

	/**
	 * Only the project directory path is kept; onRestoreInstanceState, which runs after onCreate,
	 * sets projectDir back from this path.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (projectDir != null) {
			outState.putString("PROJECT_DIRECTORY", projectDir.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String data = savedInstanceState.getString("PROJECT_DIRECTORY", null);
		if (data != null) {
			projectDir = new File(data);
		}
	}


	public static TranslateActivity getInstance() {
		return instance;
	}

	@Override
	protected void initActivity(Bundle savedInstanceState) {

	}
	/**
	 * Validates the intent, then builds the UI. The data extra is the project directory; in
	 * resource mode at least one values folder must exist or an error is shown and the activity
	 * finishes, while smali or xml mode hides the spinner rows. Index y picks the first folder and
	 * the first type. Resource entries are read synchronously here, smali and xml entries by a
	 * task on the thread-pool executor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translate);
		Intent intent = getIntent();
		int y = 0;
		if (intent != null && intent.hasExtra("data")) {
			try {
				isSmali = intent.getBooleanExtra("smali", false);
				isXml = intent.getBooleanExtra("xml", false);
				projectDir = new File(intent.getStringExtra("data"));
				if (!isSmali && !isXml) {
					fileNames = StringsWriter.listValuesDirs(projectDir.getAbsolutePath());
					if (fileNames == null || fileNames.length == 0) throw new FileNotFoundException(getString(R.string.not_found));
				} else {
					findViewById(R.id.translateLinearLayout2).setVisibility(View.GONE);
					findViewById(R.id.translateView1).setVisibility(View.GONE);
					// A one-element array keeps fileNames[0], currentFile and the spinner adapters
					// usable in smali and xml mode.
					fileNames = new String[] {""};
				}
			} catch (Exception err) {
				Toaster.showMessage(this, getString(R.string.errorf, err.getMessage()));
				finish();
				return;
			}
			// Shared state is set only after the input has been accepted; the error paths above
			// return before touching it.
			context = this;
			instance = this;
			cancelled = false;
			modified = false;
			exactMatch = false;
			caseSensitive = false;
			lastFilter = "";
			defaultLang = AppUtils.getLanguage(this);
			currentFile = fileNames[y];
			// The suffix is everything after the first dash: values-ru gives ru, values-zh-rCN
			// gives zh-rCN because the split limit is 2, and plain values gives an empty suffix.
			if (currentFile.contains("-")) {
				langSuffix = currentFile.split("\\-", 2)[1];
			} else {
				langSuffix = "";
			}
			ImageView clearText1 = (ImageView) findViewById(R.id.clearText1);	
			if (Settings.darkTheme) {
				clearText1.setImageResource(R.drawable.ic_close);
			} else {
				clearText1.setImageResource(R.drawable.ic_close_dark);
			}
			searchLayout = (LinearLayout) findViewById(R.id.translateLinearLayout1);
			searchEdit = (EditText) findViewById(R.id.translateEditText1);
			exactCheck = (CheckBox) findViewById(R.id.translateCheckBox1);
			exactCheck.setOnClickListener(new ExactClickListener());
			caseCheck = (CheckBox) findViewById(R.id.translateCheckBox2);
			caseCheck.setOnClickListener(new CaseClickListener());
			clearText1.setOnClickListener(new ClearClickListener());
			// The clear button is visible only while the search box has text; SearchWatcher keeps
			// it in step as the text changes.
			if (searchEdit.getText().length() == 0) {
				clearText1.setVisibility(View.GONE);
			}
			searchEdit.addTextChangedListener(new SearchWatcher(clearText1));
			// Searches are stored under the key translate; the history button stays hidden until
			// the history has items and is shown again when a search adds one.
			final InputHistory searchHistory = new InputHistory(this, "translate");
			final ImageView historyButton = (ImageView) findViewById(R.id.translateImageView1);
			if (Settings.darkTheme) {
				historyButton.setImageResource(R.drawable.ic_collapse);
			} else {
				historyButton.setImageResource(R.drawable.ic_collapse_dark);
			}
			if (searchHistory.getItems().isEmpty()) {
				historyButton.setVisibility(View.GONE);
			}
			historyButton.setOnClickListener(new HistoryClickListener(searchHistory, historyButton));
			historyButton.setOnLongClickListener(new HistoryLongClickListener(searchHistory, historyButton));
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			searchEdit.setOnEditorActionListener(new SearchEditorListener(searchHistory, historyButton));
			listView = (CustomListView) findViewById(R.id.translateListView1);
			fileSpinner = (Spinner) findViewById(R.id.translateSpinner1);
			typeSpinner = (Spinner) findViewById(R.id.translateSpinner2);
			typeSpinner.setVisibility(View.VISIBLE);
			// Type names are the XML files listed for the chosen res folder; the first becomes
			// currentType and names the file to read.
			if (!isSmali && !isXml) {
				typeNames = StringsWriter.listResourceTypes(new File(projectDir, "/res/" + currentFile));
			} else {
				typeNames = new String[] {""};
			}
			currentType = typeNames[y];
			// Each programmatic adapter or selection change is preceded by raising the flag; the
			// listeners are attached afterwards, and the first callback they receive clears the
			// flag instead of reloading. Repeated assignments still leave a single flag, so only
			// one callback is swallowed.
			suppressSelect = true;
			fileSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, fileNames));
			suppressSelect = true;
			fileSpinner.setSelection(y);
			suppressSelect = true;
			typeSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, typeNames));
			suppressSelect = true;
			typeSpinner.setSelection(y);
			fileSpinner.setOnItemSelectedListener(new FileSelectListener());
			typeSpinner.setOnItemSelectedListener(new TypeSelectListener());
			// Display and ordering preferences are read once here; the menu toggles update both
			// these fields and the stored settings.
			showLineNumbers = Settings.getBoolean(this, "mtr_line_num", true);
			sortStrings = Settings.getBoolean(this, "mtr_sort_strings", true);
			firstUntranslated = Settings.getBoolean(this, "mtr_first_notrans", false);
			oldLayout = Settings.getBoolean(this, "mtr_old_layout", false);
			hideTranslated = Settings.getBoolean(this, "mtr_hide_trans", false);
			comparator = new EntryComparator();
			if (!isSmali && !isXml) {
				// public.xml in the default values folder lists resource ids; findPublicId
				// searches it so the long-press menu can offer copying an id. A missing file
				// leaves an empty list and no copy-id item.
				final File publicFile = new File(projectDir.getAbsolutePath() + "/res/values/public.xml");
				if (publicFile.isFile()) {
					publicEntries = ResXmlUtil.readPublicEntries(publicFile);
				} else {
					publicEntries = new ArrayList();
				}
				entries = StringsWriter.readEntries(projectDir.getAbsolutePath() + "/res/" + currentFile + "/" + currentType + ".xml");
				// The adapter starts with its own empty list; setEntries then copies the read
				// entries into it, sorts and filters them.
				adapter = new EntryAdapter(new ArrayList());
				listView.setAdapter(adapter);
				setEntries(entries, modified);
			} else {
				publicEntries = new ArrayList();
				// Smali and xml entries are loaded off the main thread. If the executor rejects
				// the task only a toast is shown and the list stays empty.
				try {
					if (isSmali) {
						new SmaliLoadTask(this, projectDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {null});
					} else {
						new XmlLoadTask(this, projectDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {null});
					}
				} catch (RejectedExecutionException err) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
		} else {
			Toaster.showMessage(this, getString(R.string.errorf, getString(R.string.no_data)));
			finish();
		}
	}

	/**
	 * The title is set 100 ms later on the main thread by UpdateTitleRunnable;
	 * EntryAdapter.notifyDataSetChanged calls this on every refresh, so the star follows modified.
	 */
	public void updateTitle() {
		new Handler().postDelayed(new UpdateTitleRunnable(), 100L);
	}

	/**
	 * Returns the public id for key in the current type by scanning the entries read from
	 * public.xml; the long-press menu adds a copy-id item only when this is non-null.
	 */
	public String findPublicId(String key) {
		if (isSmali || isXml) return null;
		// The resource type is the file name minus its last letter: "strings" becomes "string",
		// "arrays" becomes "array"; "plurals" is a type name itself. Returns null in smali or xml
		// mode, or when no public entry matches.
		String type = currentType.equals("plurals") ? currentType : currentType.substring(0, currentType.length() - 1);
		for (PublicEntry pe : publicEntries) {
			if (pe.getType().equals(type) && key.equals(pe.getName())) {
				return pe.getId();
			}
		}
		return null;
	}

	/**
	 * Receives a loaded list: an empty one ends the activity with a not-found toast; otherwise the
	 * list is copied into a fresh master list and shown through a new adapter, keeping the current
	 * modified flag.
	 */
	public void showEntries(List<ResourceString> list) {
		if (list.isEmpty()) {
			Toaster.showToast(this, R.string.not_found);
			finish();
		} else {
			entries = new ArrayList();
			entries.addAll(list);
			adapter = new EntryAdapter(new ArrayList());
			listView.setAdapter(adapter);
			setEntries(entries, modified);
		}
	}

	/**
	 * Shows file read-only in a full-screen dialog with the smali or XML lexer matching the mode.
	 * The word-wrap state sits in a one-element array so ShowEditorListener and its button
	 * listener can flip it and store it under preview_word_wrap. ShowEditorListener jumps to line
	 * once the dialog is shown.
	 */
	private void openEditor(File file, int line) {
		final LexTask lta = isSmali ? new SmaliLexTask(null) : new XmlLexTask(null);
		final boolean[] wordWrap = new boolean[] { Settings.getBoolean(this, "preview_word_wrap", false) };
		h dp = new h();
		String srcCode = ResXmlUtil.readFile(file);
		Editor editor = new Editor(this);
		editor.setLexTask(lta);
		editor.setDocumentProvider(dp);
		editor.setAutoIndent(false);
		editor.setCharset("UTF-8");
		editor.setEditable(false);
		editor.setWordWrap(wordWrap[0]);
		editor.setTabSpaces(2);
		dp.a(srcCode);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(file.getName()).setView(editor).setPositiveButton(R.string.close_cur, null).setNeutralButton(R.string.editor_wordwrap, null).create();
		dialog.setOnShowListener(new ShowEditorListener(dialog, wordWrap, editor, line));
		dialog.show();
		// The window is resized after show(), when the dialog window and its attributes exist, by
		// copying the current attributes and overriding width and height with MATCH_PARENT.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * Rebuilt through invalidateOptionsMenu whenever modified or a toggle changes. Sorting and
	 * untranslated-first apply only to strings, and untranslated-first is enabled only while
	 * sorting is on. Adding and deleting the file are resource-mode only; deleting arrays is also
	 * hidden for strings.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.translate, menu);
		final boolean hasStrings = currentType.equals("strings");
		menu.findItem(R.id.line_num).setChecked(showLineNumbers);
		menu.findItem(R.id.sorting).setChecked(sortStrings);
		menu.findItem(R.id.sorting).setVisible(hasStrings);
		menu.findItem(R.id.first_notrans).setChecked(firstUntranslated);
		menu.findItem(R.id.first_notrans).setEnabled(sortStrings);
		menu.findItem(R.id.first_notrans).setVisible(hasStrings);
		menu.findItem(R.id.add).setVisible(!isSmali && !isXml);
		menu.findItem(R.id.delete).setVisible(!isSmali && !isXml);
		menu.findItem(R.id.hide_trans).setChecked(hideTranslated);
		menu.findItem(R.id.delete_array).setVisible(!hasStrings && !isSmali && !isXml);
		menu.findItem(R.id.old_layout).setChecked(oldLayout);
		// In smali or xml mode saving needs pending edits; in resource mode save stays enabled,
		// and its dialog also offers a target folder and a reset. Saving to a dictionary always
		// needs edits, and creating one needs at least two folders and the strings type.
		menu.findItem(R.id.save).setEnabled(isSmali || isXml ? modified : true);
		menu.findItem(R.id.save_to_dict).setEnabled(modified);
		menu.findItem(R.id.create_dict).setVisible(fileNames.length > 1 && hasStrings);
		return true;
	}

	/**
	 * Checkable menu items are not toggled by the platform, so each toggle computes its new state
	 * from item.isChecked(), stores it in Settings and calls invalidateOptionsMenu to redraw the
	 * check mark.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.save:
				save(false);
				break;
			case R.id.exit:
				exit(true);
				break;
			case R.id.search:
				// Opening the search bar focuses it and shows the keyboard 100 ms later through
				// ShowKeyboardRunnable; closing it clears the filter with an empty string, which
				// restores the full list.
				if (searchLayout.getVisibility() == View.GONE) {
					searchLayout.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new ShowKeyboardRunnable(), 100);
				} else {
					searchLayout.setVisibility(View.GONE);
					filter("");
				}
				break;
			case R.id.line_num:
				showLineNumbers = !item.isChecked();
				Settings.putBoolean(this, "mtr_line_num", showLineNumbers);
				invalidateOptionsMenu();
				adapter.notifyDataSetChanged();
				break;
			case R.id.prop:
				showProperties();
				break;
			case R.id.save_to_dict:
				saveToDict(false, entries);
				break;
			case R.id.create_dict:
				// Building a dictionary reads strings.xml files from disk, so with pending edits
				// the user is first asked whether to save; No goes straight to the dictionary
				// dialog and Cancel does nothing.
				if (modified) {
					new AlertDialog.Builder(this).setMessage(R.string.save_file_msg).setPositiveButton(R.string.yes, new YesSaveListener()).setNegativeButton(R.string.no, new NoSaveListener()).setNeutralButton(R.string.cancel, null).create().show();
				} else {
					showCreateDict();
				}
				break;
			case R.id.auto_trans:
				showAutoTranslate();
				break;
			case R.id.hide_trans:
				hideTranslated = !item.isChecked();
				Settings.putBoolean(this, "mtr_hide_trans", hideTranslated);
				invalidateOptionsMenu();
				adapter.notifyDataSetChanged();
				break;
			case R.id.add:
				showAddDialog();
				break;
			case R.id.delete:
				confirmDelete();
				break;
			case R.id.delete_array:
				showDeleteArray();
				break;
			case R.id.sorting:
				sortStrings = !item.isChecked();
				Settings.putBoolean(this, "mtr_sort_strings", sortStrings);
				applyOrder(sortStrings);
				break;
			case R.id.first_notrans:
				firstUntranslated = !item.isChecked();
				Settings.putBoolean(this, "mtr_first_notrans", firstUntranslated);
				applyOrder(sortStrings);
				break;
			case R.id.old_layout:
				// Switching layouts goes through recreate, which restarts from the intent and
				// rereads the files, so with unsaved edits the user confirms first; the new
				// setting is the inverse of the current check.
				if (modified) {
					new AlertDialog.Builder(this).setMessage(R.string.mtr_sure_continue).setPositiveButton(R.string.yes, new OldLayoutDialogListener(item)).setNegativeButton(R.string.no, null).create().show();
				} else {
					Settings.putBoolean(this, "mtr_old_layout", !item.isChecked());
					recreate();
				}
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Unlike the platform recreate, this finishes and starts a fresh instance with the same
	 * intent, so entries are reread from disk and unsaved edits, filters and selections are
	 * dropped.
	 */
	@Override
	public void recreate() {
		finish();
		startActivity(getIntent());
	}


	/**
	 * Counts translated entries and fills R.string.mtr_properties with project path, folder count,
	 * file description, size, entry count and translated count; smali and xml mode put a dash in
	 * the folder count and size slots. In resource mode a missing file shows an error and no
	 * dialog.
	 */
	public void showProperties() {
		int translated = 0;
		for (ResourceString entry : entries) {
			if (entry.isTranslated()) translated++;
		}
		String stats;
		if (isSmali) {
			stats = getString(R.string.mtr_properties, projectDir.getAbsolutePath(), "-", "smali", "-", String.valueOf(entries.size()), String.valueOf(translated));
		} else if (isXml) {
			stats = getString(R.string.mtr_properties, projectDir.getAbsolutePath(), "-", "xml", "-", String.valueOf(entries.size()), String.valueOf(translated));
		} else {
			File file = new File(projectDir.getAbsolutePath() + "/res/" + currentFile + "/" + currentType + ".xml");
			if (!file.exists()) {
				Toaster.showMessage(this, getString(R.string.error));
				return;
			}
			String size = SizeFormat.format(file.length(), Settings.sizeFormat);
			stats = getString(R.string.mtr_properties, projectDir.getAbsolutePath(), String.valueOf(fileNames.length), currentFile + " (" + currentType + ".xml)", size, String.valueOf(entries.size()), String.valueOf(translated));
		}
		new AlertDialog.Builder(context).setMessage(stats).setCancelable(true).setPositiveButton(R.string.close_cur, null).create().show();
	}

	/**
	 * Returns the index of the first folder whose name starts with values- plus lang, 0 for a null
	 * or empty lang, and -1 when nothing matches. The match is a prefix: ru finds values-ru, but
	 * also values-ru-rRU if that is listed first.
	 */
	private int indexOfFile(String[] fn, String lang) {
		if (lang == null || lang.isEmpty()) return 0;
		for (int i = 0; i < fn.length; i++) {
			if (fn[i].startsWith("values-" + lang)) return i;
		}
		return -1;
	}

	private void showCreateDict() {
		String srcLang = Settings.getString(context, "dict_language_src", null);
		String targetLang = Settings.getString(context, "dict_language_target", defaultLang);
		// Clamping picks the first folder for an unknown source and the second for an unknown
		// target: with target de absent, indexOfFile gives -1 and the target spinner starts at 1.
		// The menu item only appears with two or more folders, so index 1 exists.
		final int srcFile = Math.max(0, indexOfFile(fileNames, srcLang));
		final int targetFile = Math.max(1, indexOfFile(fileNames, targetLang));
		View view = getLayoutInflater().inflate(R.layout.create_dict, null);
		ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, fileNames);
		Spinner spinner1 = (Spinner) view.findViewById(R.id.createdictSpinner1);
		Spinner spinner2 = (Spinner) view.findViewById(R.id.createdictSpinner2);
		spinner1.setAdapter(adapter);
		spinner1.setSelection(srcFile);
		spinner2.setAdapter(adapter);
		spinner2.setSelection(targetFile);
		// One listener serves both spinners and stores the picked language under the source or the
		// target key depending on which spinner fired.
		DictLanguageListener item = new DictLanguageListener();
		spinner1.setOnItemSelectedListener(item);
		spinner2.setOnItemSelectedListener(item);
		new AlertDialog.Builder(context).setCancelable(true).setView(view).setTitle(R.string.mtr_create_dict).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.mtr_create, new CreateDictListener(spinner1, spinner2)).create().show();
	}

	/**
	 * Writes list to a dictionary. When create is set or Dictionaries.list() returns null, a
	 * dialog asks for a new name and an extension (.amd or .mtd) and SaveNewDictListener starts
	 * the save; otherwise the user picks an existing dictionary, or switches to the new-dictionary
	 * dialog through the neutral button.
	 */
	public void saveToDict(boolean create, final List<ResourceString> list) {
		final String[] dicts = Dictionaries.list();
		if (create || dicts == null) {
			String name = getString(R.string.new_dict);
			final String[] exts = new String[] {".amd", ".mtd"};
			View view = getLayoutInflater().inflate(R.layout.dictionary, null);
			ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, exts);
			Spinner spinner = (Spinner) view.findViewById(R.id.dictionarySpinner1);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			EditText editText = (EditText) view.findViewById(R.id.dictionaryEditText1);
			editText.setHint(name);
			editText.setText(name);
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.mtr_create_dict).setView(view).setPositiveButton(R.string.save, new SaveNewDictListener(list, editText, exts, spinner)).setNegativeButton(R.string.cancel, null).create();
			// The keyboard is asked to appear with the dialog, and FocusNameListener selects the
			// prefilled name so typing replaces it.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.setOnShowListener(new FocusNameListener(editText));
			dialog.show();
		} else {
			// chosen starts at dicts[0] to match item 0 being checked, and DictChoiceListener
			// updates it on each pick.
			String[] chosen = new String[] { dicts[0] };
			new AlertDialog.Builder(context).setSingleChoiceItems(dicts, 0, new DictChoiceListener(chosen, dicts)).setCancelable(true).setTitle(R.string.mtr_save_to_dict).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.mtr_create, new CreateNewDictListener(list)).setPositiveButton(R.string.save, new SaveToExistingDictListener(list, chosen)).create().show();
		}
	}

	/**
	 * Offers the four online services at spinner positions 0 to 3, followed by one item per local
	 * dictionary. For each service StringsWriter.getLanguages returns a code array (false) and a
	 * label array (true); the source spinner shows all labels and the target spinner the labels
	 * without the first element. Saved codes are mapped back to spinner positions, and
	 * AutoServiceListener swaps adapters when the service changes.
	 */
	private void showAutoTranslate() {
		int len = 0;
		final String[] dicts = Dictionaries.list();
		if (dicts != null) len = dicts.length;
		final String[] yandex1 = StringsWriter.getLanguages(context, 0, false);
		final String[] yandex2 = StringsWriter.getLanguages(context, 0, true);
		final String[] bing1 = StringsWriter.getLanguages(context, 1, false);
		final String[] bing2 = StringsWriter.getLanguages(context, 1, true);
		final String[] google1 = StringsWriter.getLanguages(context, 2, false);
		final String[] google2 = StringsWriter.getLanguages(context, 2, true);
		final String[] web1 = StringsWriter.getLanguages(context, 3, false);
		final String[] web2 = StringsWriter.getLanguages(context, 3, true);
		// Codes and labels are matched by position, so lists of unequal length would pair the
		// wrong codes; the dialog is refused with an error instead.
		if (yandex1.length != yandex2.length || bing1.length != bing2.length || google1.length != google2.length) {
			Toaster.showMessage(context, getString(R.string.error));
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.translate_auto, null);
		final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.translateautoLinearLayout1);
		int selected = Settings.getInt(context, "auto_translate_service", 0);
		// A stored index beyond the current range, for example one pointing at a dictionary no
		// longer listed, falls back to position 0; selected2 is the online service whose language
		// lists are shown, 0 when a dictionary is chosen.
		if (selected < 0 || selected > len + 3) selected = 0;
		final int selected2;
		if (selected > 3) { //локальный словарь
			selected2 = 0;
		} else {
			selected2 = selected;
		}
		final boolean[] localDict = new boolean[] { selected > 3 }; // если более 3, значит используется локальный словарь
		if (localDict[0]) linearLayout.setVisibility(View.GONE);
		// Dictionary entries get a leading "#", which AutoTranslateListener strips with
		// substring(1).
		String[] serviceNames = new String[len + 4];
		serviceNames[0] = context.getString(R.string.mtr_yandex);
		serviceNames[1] = context.getString(R.string.mtr_bing);
		serviceNames[2] = context.getString(R.string.mtr_google);
		serviceNames[3] = context.getString(R.string.mtr_google_web);
		for (int i = 4; i < len + 4; i++) {
			serviceNames[i] = "#" + dicts[i - 4];
		}
		final Spinner spinner0 = (Spinner) view.findViewById(R.id.translateautoSpinner0);
		spinner0.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, serviceNames));
		spinner0.setSelection(selected);
		final Spinner spinner1 = (Spinner) view.findViewById(R.id.translateautoSpinner1);
		final Spinner spinner2 = (Spinner) view.findViewById(R.id.translateautoSpinner2);
		final CheckBox skip = (CheckBox) view.findViewById(R.id.translateautoCheckBox1);
		final CheckBox fix = (CheckBox) view.findViewById(R.id.translateautoCheckBox2);
		skip.setChecked(Settings.getBoolean(context, "auto_translate_skip_transl", true));
		fix.setChecked(Settings.getBoolean(context, "auto_translate_fix_transl", true));
		String ys = Settings.getString(context, "auto_translate_ysource_code", "auto");
		String yt = Settings.getString(context, "auto_translate_ytarget_code", defaultLang);
		String bs = Settings.getString(context, "auto_translate_bsource_code", "auto");
		String bt = Settings.getString(context, "auto_translate_btarget_code", defaultLang);
		String gs = Settings.getString(context, "auto_translate_gsource_code", "auto");
		String gt = Settings.getString(context, "auto_translate_gtarget_code", defaultLang);
		String sw = Settings.getString(context, "auto_translate_gwsource_code", "auto");
		String tw = Settings.getString(context, "auto_translate_gwtarget_code", defaultLang);
		// Saved spinner positions per service, in serviceNames order. A target position is the
		// code index minus one because the target list drops the first element. Example: codes
		// [c0, en, ru] with saved target ru at index 2 give target position 1, which
		// AutoTranslateListener maps back with +1 to codes[2].
		int[] csource = new int[] {0,0,0,0};
		int[] ctarget = new int[] {0,0,0,0};
		// The loops start at 1, so a saved code equal to element 0 keeps position 0; when the
		// saved source and target are the same code, the else-if sets only the target position.
		for (int i = 1; i < yandex1.length; i++) {
			if (yandex1[i].equals(yt)) {
				ctarget[0] = i - 1;
			} else if (yandex1[i].equals(ys)) {
				csource[0] = i;
			}
		}
		for (int i = 1; i < bing1.length; i++) {
			if (bing1[i].equals(bt)) {
				ctarget[1] = i - 1;
			} else if (bing1[i].equals(bs)) {
				csource[1] = i;
			}
		}
		for (int i = 1; i < google1.length; i++) {
			if (google1[i].equals(gt)) {
				ctarget[2] = i - 1;
			} else if (google1[i].equals(gs)) {
				csource[2] = i;
			}
		}
		for (int i = 1; i < web1.length; i++) {
			if (web1[i].equals(tw)) {
				ctarget[3] = i - 1;
			} else if (web1[i].equals(sw)) {
				csource[3] = i;
			}
		}
		ArrayAdapter srcYandex = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, yandex2);
		ArrayAdapter trgYandex = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(yandex2, 1, yandex2.length));
		ArrayAdapter srcBing = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bing2);
		ArrayAdapter trgBing = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(bing2, 1, bing2.length));
		ArrayAdapter srcGoogle = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, google2);
		ArrayAdapter trgGoogle = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(google2, 1, google2.length));
		ArrayAdapter srcWeb = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, web2);
		ArrayAdapter trgWeb = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(web2, 1, web2.length));
		switch (selected2) {
			case 0:
				spinner1.setAdapter(srcYandex);
				spinner2.setAdapter(trgYandex);
				break;
			case 1:
				spinner1.setAdapter(srcBing);
				spinner2.setAdapter(trgBing);
				break;
			case 2:
				spinner1.setAdapter(srcGoogle);
				spinner2.setAdapter(trgGoogle);
				break;
			case 3:
				spinner1.setAdapter(srcWeb);
				spinner2.setAdapter(trgWeb);
				break;
		}
		spinner1.setSelection(csource[selected2]);
		spinner2.setSelection(ctarget[selected2]);
		// The adapters, position arrays and the one-element localDict flag are shared with both
		// listeners, so AutoTranslateListener reads the mode last chosen through
		// AutoServiceListener.
		spinner0.setOnItemSelectedListener(new AutoServiceListener(linearLayout, localDict, spinner1, srcYandex, spinner2, trgYandex, srcBing, trgBing, srcGoogle, trgGoogle, srcWeb, trgWeb, csource, ctarget));
		new AlertDialog.Builder(context).setView(view).setCancelable(true).setTitle(R.string.mtr_auto).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.translate, new AutoTranslateListener(skip, fix, localDict, serviceNames, spinner0, yandex1, spinner1, spinner2, bing1, google1, web1)).create().show();
	}

	/**
	 * Needs a network connection. Works on the checked rows or, without a selection, every visible
	 * row, and clears the selection first. TranslatorInitTask prepares the chosen service and
	 * TranslatorInitCallback then issues one TextTranslator per entry. skipNonText receives the
	 * fix check box and also turns on normalizeTranslation for the results.
	 */
	private void autoTranslate(final String source, final String target, final boolean skipTranslated, final boolean skipNonText, final int service) {
		if (!AppUtils.isOnline(context)) {
			Toaster.showMessage(context, getString(R.string.errorf, getString(R.string.mtr_net_err)));
			return;
		}
		List<ResourceString> list = adapter.getSelectedOrAll();
		adapter.clearChecked();
		if (list.isEmpty()) {
			Toaster.showToast(context, R.string.not_found);
			return;
		}
		cancelled = false;
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		TextView textView = (TextView) view.findViewById(R.id.searchprogressTextView1);
		textView.setText(R.string.mplease_wait);
		// setCancelable(false) blocks back and outside taps, so the button is the only way to
		// stop; it just raises cancelled, which the request loop checks before each entry.
		AlertDialog dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).setPositiveButton(R.string.cancel, new CancelTranslateListener()).create();
		dialog.show();
		TranslatorInitTask initTask = new TranslatorInitTask(this, Settings.translateConfig);
		initTask.setService(service);
		initTask.setCallback(new TranslatorInitCallback(dialog, list, skipTranslated, skipNonText, source, target, service, textView));
		try {
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} catch (RejectedExecutionException err) {
			Toaster.showToast(context, R.string.error_try_again);
		}
	}

	/**
	 * Sticky OR: once modified is true a later false leaves it true, and false followed by true
	 * gives true. The list and menu are refreshed either way.
	 */
	public void setModified(boolean mod) {
		this.modified = !modified ? mod : modified;
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	/**
	 * Repairs common damage in machine-translated text: escapes split by spaces, spaced or
	 * Cyrillic-lettered format specifiers, word endings glued after positional specifiers and
	 * missing spaces before %. Returns null for null.
	 */
	public String normalizeTranslation(String text) {
		if (text == null) {
			return null;
		}
		// \ ' -> \' | \ " -> \"
		text = text.replaceAll("\\\\\\s{1,2}\"", "\\\\\"").replaceAll("\\\\\\s{1,2}'", "\\\\'");
		// Specifier repairs run only when the text has % or $; only otherwise is a space before a
		// trailing ellipsis removed, so text with both keeps that space.
		if (text.contains("%") || text.contains("$")) {
			// лишние пробелы внутри спецификаторов формата, кириллические буквы вместо d и s
			text = text.replaceAll("%\\s{0,2}(\\d)\\s{0,2}\\$\\s{0,2}([dDsSдДсС])", "%$1\\$$2").replaceAll("%\\s{0,2}(\\d)\\s{0,2}\\$\\s{0,2}(\\d+)([dDsSдДсС])", "%$1\\$$2$3").replaceAll("%\\s{0,2}(\\d|\\w)", "%$1").replaceAll("%\\s{0,2}([dDдД])", "%d").replaceAll("%\\s{0,2}([sSсС])", "%s").replaceAll("\\$\\s{0,2}([dDдД])", "\\$d").replaceAll("\\$\\s{0,2}(\\d+)([dDдД])", "\\$$1d").replaceAll("\\$\\s{0,2}([sSсС])", "\\$s");
			// окончания после позиционного спецификатора -> %N$s
			text = text.replaceAll("%\\s{0,2}(\\d)\\$(ов|ы)", "%$1\\$s").replaceAll("%(\\d)\\$s\\sв$", "%$1\\$s");
			// word%d -> word %d | %d %% -> %d%%
			text = text.replaceAll("([a-zA-Zа-яА-Я:/.,])%(\\d|\\w)", "$1 %$2").replaceAll("%d\\s{1,2}%%", "%d%% ");
		} else if (text.contains("...")) {
			// " ..." в конце -> "..."
			text = text.replaceAll("\\s\\.{3}$", "...");
		}
		return text;
	}

	public boolean isSkippable(String text) {
		if (Pattern.compile("^M[\\d\\.]+,[\\d\\.]+").matcher(text).find()) return true;
		String[] types = new String[] {"string", "color", "dimen", "attr", "style", "drawable", "anim", "layout", "raw", "xml"};
		for (int i = 0; i < types.length; i++) {
			String type = types[i];
			if (text.startsWith("@android:" + type + "/") || text.startsWith("@" + type + "/")) return true;
		}
		String[] nonstr = new String[] { "", "true", "false", "null", "%1$d of %2$d", "%b %-e, %Y, %-l:%M:%S %p", "%1$d P", "MMMM d", "ccc, dd MMM yyyy", "MM/dd HH:mm:ss", "yy/MM/dd HH:mm:ss", "sans-serif", "sans-serif-light", "sans-serif-condensed", "sans-serif-black", "sans-serif-thin", "sans-serif-medium" };
		for (int i = 0; i < nonstr.length; i++) {
			if (text.equals(nonstr[i])) return true;
		}
		return false;
	}


	/**
	 * Stores the text in lastFilter so reordering and check-box changes can reapply it, then shows
	 * entries whose name, value or translation contains the text, or equals it when exactMatch is
	 * set. Without caseSensitive both sides are lowercased. Empty text restores the full list
	 * through refresh.
	 */
	private void filter(String filter) {
		lastFilter = filter;
		if (Toaster.isEmpty(filter)) {
			refresh(modified);
			return;
		}
		if (!caseSensitive) {
			filter = filter.toLowerCase();
		}
		List<ResourceString> list = new ArrayList();
		for (ResourceString entry : entries) {
			String key = entry.getName();
			String orig = entry.getValue();
			// A missing translation counts as empty, so untranslated rows match only on name or
			// value; in exact mode the empty string never equals a non-empty filter.
			String trans = entry.getTranslation() != null ? entry.getTranslation() : "";
			if (!caseSensitive) {
				orig = orig.toLowerCase();
				trans = trans.toLowerCase();
				key = key.toLowerCase();
			}
			if (exactMatch) {
				if (orig.equals(filter) || trans.equals(filter) || key.equals(filter)) {
					list.add(entry);
				}
			} else {
				if (orig.contains(filter) || trans.contains(filter) || key.contains(filter)) {
					list.add(entry);
				}
			}
		}
		setEntries(list, modified);
	}

	/**
	 * When mod is set, each entry of the adapter's list is written over the master list at the
	 * position indexOf finds; then the whole master list is shown again, which drops any filter
	 * from the adapter.
	 */
	private void refresh(boolean mod) {
		if (mod) {
			for (ResourceString entry: getSourceEntries()) {
				int p = indexOf(entry);
				if (p >= 0) {
					entries.set(p, entry);
				}
			}
		}
		setEntries(entries, modified);
	}

	/**
	 * Collects the entries of files/strings.xml whose names are absent from the master list,
	 * presets each translation to its own value, and lets the user tick which to add;
	 * AddSelectedListener appends the ticked ones.
	 */
	private void showAddFromStrings(String files) {
		List<ResourceString> list = new ArrayList();
		List<ResourceString> strings = StringsWriter.readStrings(projectDir.getAbsolutePath() + "/res/" + files + "/strings.xml");
		for (ResourceString entry : strings) {
			if (indexOf(entry) == -1) {
				entry.setTranslation(entry.getValue());
				list.add(entry);
			}
		}
		if (list.isEmpty()) {
			Toaster.showToast(context, R.string.not_found);
		} else {
			CustomListView listView = new CustomListView(this);
			listView.setFastScrollEnabled(true);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			AddStringsAdapter addAdapter = new AddStringsAdapter(this, list);
			listView.setAdapter(addAdapter);
			AlertDialog dialog = new AlertDialog.Builder(this).setView(listView).setTitle(getString(R.string.madd) + " (" + files + ")").setPositiveButton(R.string.madd, new AddSelectedListener(addAdapter)).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.mselect_inv, null).create();
			dialog.setOnShowListener(new AddDialogShowListener(dialog, addAdapter));
			dialog.show();
		}
	}

	/**
	 * Restores file order when enabled is false, then shows the list again, reapplying lastFilter
	 * if set. With sorting on nothing is reordered here, because EntryAdapter.notifyDataSetChanged
	 * sorts its own list on each refresh.
	 */
	private void applyOrder(boolean enabled) {
		if (!enabled) {
			List<ResourceString> list = StringsWriter.readEntries(projectDir.getAbsolutePath() + "/res/" + currentFile + "/" + currentType + ".xml");
			List<ResourceString> toRemove = new ArrayList();
			// The file is reread; each read entry found in memory takes that entry's translation
			// and the in-memory one is removed; read entries not in memory are dropped; what
			// remains in memory is appended. Example: file [a, b, c] and memory [c, a, x] give [a,
			// c, x].
			for (ResourceString entry : list) {
				int p = indexOf(entry);
				if (p >= 0) {
					entry.setTranslation(entries.get(p).getTranslation());
					entries.remove(p);
				} else {
					toRemove.add(entry);
				}
			}
			list.removeAll(toRemove);
			list.addAll(entries);
			entries.clear();
			entries.addAll(list);
			if (!lastFilter.equals("")) {
				filter(lastFilter);
			} else {
				setEntries(entries, modified);
			}
		} else {
			if (!lastFilter.equals("")) {
				filter(lastFilter);
			} else {
				setEntries(entries, modified);
			}
		}
	}

	/**
	 * Finds an entry by name; for strings the name is unique, but array and plural items share
	 * their parent's name, so for other types the value must match too. Returns -1 when absent.
	 */
	private int indexOf(ResourceString entry) {
		for (int i = 0; i < entries.size(); i++) {
			ResourceString en = entries.get(i);
			if (en.getName().equals(entry.getName()) && (currentType.equals("strings") || en.getValue().equals(entry.getValue()))) return i;
		}
		return -1;
	}

	/**
	 * Name-only lookup, used by the edit dialog to spot a rename onto an existing strings name.
	 */
	private int indexOfName(String name) {
		for (int i = 0; i < entries.size(); i++) {
			ResourceString en = entries.get(i);
			if (en.getName().equals(name)) return i;
		}
		return -1;
	}

	/**
	 * In resource mode asks which values folder to write, defaulting to the current one, with two
	 * check boxes, the second shown only for strings. Save goes to SaveConfirmListener; the
	 * neutral button exits when exit is set, otherwise rereads the file and drops edits. Smali and
	 * xml mode only confirm.
	 */
	private void save(boolean exit) {
		if (!isSmali && !isXml) {
			View layout = getLayoutInflater().inflate(R.layout.translate_save, null);
			final EditText name = (EditText) layout.findViewById(R.id.translatesaveEditText1);
			// The name is values plus the locale suffix StringsWriter derives from langSuffix;
			// auto-translation sets langSuffix from its target code, so the suggestion follows the
			// last target language.
			String hint = "values" + (langSuffix.equals("") ? "" : "-" + StringsWriter.toLocaleSuffix(langSuffix));
			name.setText(hint);
			name.setHint(hint);
			ImageView menu = (ImageView) layout.findViewById(R.id.translatesaveImageView1);
			if (Settings.darkTheme) {
				menu.setImageResource(R.drawable.ic_collapse);
			} else {
				menu.setImageResource(R.drawable.ic_collapse_dark);
			}
			menu.setOnClickListener(new FileChooserClickListener(name));
			CheckBox xliff = (CheckBox) layout.findViewById(R.id.translatesaveCheckBox1);
			CheckBox arrays = (CheckBox) layout.findViewById(R.id.translatesaveCheckBox2);
			if (!currentType.equals("strings")) {
				arrays.setVisibility(View.GONE);
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(context).setView(layout).setCancelable(false).setTitle(getString(R.string.save) + " (" + currentType + ".xml)").setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, new SaveConfirmListener(name, xliff, arrays, exit));
			if (exit) {
				ad.setNeutralButton(R.string.exit, new ExitListener());
			} else {
				ad.setNeutralButton(R.string.search_reset, new ResetClickListener());
			}
			AlertDialog dialog = ad.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.setOnShowListener(new EditTextShowListener(hint, name));
			dialog.show();
		} else {
			confirmSave(exit);
		}
	}

	/**
	 * Smali and xml mode have no folder choice; Save starts the mode's save task, and the neutral
	 * button either exits or recreates, which rereads the entries.
	 */
	private void confirmSave(boolean exit) {
		AlertDialog.Builder mad = new AlertDialog.Builder(context).setMessage(R.string.save_file_msg).setCancelable(false).setTitle(R.string.save).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, new SaveFileListener(exit));
		if (exit) {
			mad.setNeutralButton(R.string.exit, new ExitDialogListener());
		} else {
			mad.setNeutralButton(R.string.search_reset, new RecreateListener());
		}
		mad.create().show();
	}


	/**
	 * Rereads the folder list after a save or deletion, since either can change which folders and
	 * files exist, keeps the current folder and type when still present and falls back to index 0
	 * otherwise. Spinners are rebuilt under suppressSelect and entries are reread and shown as
	 * unmodified. Finding no folders finishes the activity.
	 */
	private void reloadFile() {
		int i, x;
		try {
			fileNames = StringsWriter.listValuesDirs(projectDir.getAbsolutePath());
			if (fileNames == null || fileNames.length == 0) throw new FileNotFoundException("Files not found!");
		} catch (Exception err) {
			Toaster.showMessage(context, getString(R.string.errorf, err.getMessage()));
			finish();
			return;
		}
		x = 0;
		for (i = 0; i < fileNames.length; i++) {
			if (fileNames[i].equals(currentFile)) {
				x = i;
				break;
			}
		}
		currentFile = fileNames[x];
		typeNames = StringsWriter.listResourceTypes(new File(projectDir, "/res/" + currentFile));
		int y = 0;
		for (i = 0; i < typeNames.length; i++) {
			if (typeNames[i].equals(currentType)) {
				y = i;
				break;
			}
		}
		currentType = typeNames[y];
		suppressSelect = true;
		fileSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, fileNames));
		suppressSelect = true;
		fileSpinner.setSelection(x);
		suppressSelect = true;
		typeSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, typeNames));
		suppressSelect = true;
		typeSpinner.setSelection(y);
		entries = StringsWriter.readEntries(projectDir.getAbsolutePath() + "/res/" + currentFile + "/" + currentType + ".xml");
		setEntries(entries, false);
	}

	/**
	 * The message names the current folder and type; DeleteFileListener does the deletion.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(context).setCancelable(true).setTitle(R.string.confirmation).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DeleteFileListener()).setMessage(getString(R.string.mtr_confirmation, currentFile, currentType)).create().show();
	}


	/**
	 * Back first clears a row selection, then closes an open search bar and clears its filter, and
	 * only then goes to exit.
	 */
	@Override
	public void onBackPressed() {
		if (adapter.hasChecked()) {
			adapter.clearChecked();
		} else {
			if (searchLayout.getVisibility() == View.GONE) {
				exit(false);
			} else {
				searchLayout.setVisibility(View.GONE);
				filter("");
			}
		}
	}

	/**
	 * With edits, opens the save dialog in exit mode instead of leaving. Otherwise leaves at once
	 * when disableConfirm is set by the menu, and on back needs a second press within 2000 ms: a
	 * press at 10000 and one at 11500 finish; one at 12500 shows the toast again and restarts the
	 * window.
	 */
	public void exit(boolean disableConfirm) {
		if (modified) {
			save(true);
		} else {
			long curTime = System.currentTimeMillis();
			if (!disableConfirm && curTime - lastBackPress > 2000) {
				Toaster.showToast(this, R.string.click_once_more);
				lastBackPress = curTime;
			} else {
				finish();
			}
		}
	}


	/**
	 * Replaces the adapter's rows with newEntries: clearAll empties selection and lists, and
	 * addEntries copies and refreshes, which sorts, hides and retitles. Unlike setModified this
	 * overwrites modified, so callers pass the state they want, often the current one.
	 */
	public void setEntries(List<ResourceString> newEntries, boolean modified) {
		adapter.clearAll();
		adapter.addEntries(newEntries);
		this.modified = modified;
		invalidateOptionsMenu();
	}

	/**
	 * Returns a new list of untranslated entries when hideTranslated is on; otherwise returns list
	 * itself, not a copy.
	 */
	public List<ResourceString> applyHidden(List<ResourceString> list) {
		if (hideTranslated) {
			List<ResourceString> nlist = new ArrayList();
			for (ResourceString entry : list) {
				if (!entry.isTranslated()) {
					nlist.add(entry);
				}
			}
			return nlist;
		}
		return list;
	}

	/**
	 * Returns the adapter's own list, which holds every row before hiding, in the adapter's sorted
	 * order.
	 */
	public List<ResourceString> getSourceEntries() {
		return adapter.getAllEntries();
	}


	/**
	 * Edits one entry. In resource mode the name can be changed and, for non-strings types, picked
	 * from existing array names; entries with a quantity get a quantity spinner. In smali or xml
	 * mode the file path and line are shown instead. The Save button's listener is set in
	 * EditDialogShowListener so a refused name keeps the dialog open.
	 */
	private void showEditDialog(ResourceString entry) {
		final boolean hasStrings = currentType.equals("strings");
		View layout = getLayoutInflater().inflate(R.layout.translate_dialog, null);
		final LinearLayout linearLayout1 = (LinearLayout) layout.findViewById(R.id.translatedialogLinearLayout1);
		final LinearLayout linearLayout2 = (LinearLayout) layout.findViewById(R.id.translatedialogLinearLayout2);
		final TextView textView1 = (TextView) layout.findViewById(R.id.translatedialogTextView3);
		final TextView textView2 = (TextView) layout.findViewById(R.id.translatedialogTextView4);
		// The extra notice appears only for strings whose isInDefault is false.
		if (!hasStrings || entry.isInDefault()) {
			textView2.setVisibility(View.GONE);
		} else {
			textView2.setVisibility(View.VISIBLE);
		}
		final Spinner spinner = (Spinner) layout.findViewById(R.id.translatedialogSpinner1);
		linearLayout1.setVisibility(View.VISIBLE);
		final EditText nameEdit = (EditText) layout.findViewById(R.id.translatedialogEditText3);
		nameEdit.setSingleLine(true);
		nameEdit.setText(entry.getName());
		final EditText valueEdit = (EditText) layout.findViewById(R.id.translatedialogEditText1);
		valueEdit.setText(entry.getValue());
		final EditText translationEdit = (EditText) layout.findViewById(R.id.translatedialogEditText2);
		// Without a translation the box starts with the value, so saving unchanged text stores the
		// value as translation.
		translationEdit.setText(entry.getTranslation() == null ? entry.getValue() : entry.getTranslation());
		final CheckBox cdata = (CheckBox) layout.findViewById(R.id.translatedialogCheckBox1);
		// cdata is checked for entries that are not translatable; saving stores the inverse back
		// with setTranslatable.
		cdata.setChecked(!entry.isTranslatable());
		ImageView searchImage = (ImageView) layout.findViewById(R.id.translatedialogImageView2);
		final String[] items = getResources().getStringArray(R.array.quantity_items);
		if (!hasStrings && !isSmali && !isXml) {
			cdata.setVisibility(View.GONE);
			List<String> keys = StringsWriter.getArrayNames(entries);
			if (!keys.isEmpty()) {
				searchImage.setVisibility(View.VISIBLE);
				if (Settings.darkTheme) {
					searchImage.setImageResource(R.drawable.ic_collapse);
				} else {
					searchImage.setImageResource(R.drawable.ic_collapse_dark);
				}
				String[] chosen = keys.toArray(new String[keys.size()]);
				searchImage.setOnClickListener(new ArrayChooserClickListener(chosen, nameEdit));
			}
			if (entry.getQuantity() != null) {
				linearLayout2.setVisibility(View.VISIBLE);
				spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items));
				int x = 0;
				// The spinner starts at the item equal to the entry's quantity, or at the first
				// item when none matches.
				for (int i = 0; i < items.length; i++) {
					if (items[i].equals(entry.getQuantity())) {
						x = i;
						break;
					}
				}
				spinner.setSelection(x);
			}
		}
		if (isSmali || isXml) {
			cdata.setVisibility(View.GONE);
			nameEdit.setVisibility(View.GONE);
			// The path is shown relative to the project folder by cutting its prefix, and the line
			// as getLine()+1; a tap opens the viewer at that same number and a long press copies
			// the absolute path.
			Toaster.setText(textView1, getString(R.string.filef, entry.getFile().getAbsolutePath().substring(projectDir.getAbsolutePath().length()) + " (" + (entry.getLine() + 1) + ")"));
			textView1.setOnClickListener(new OpenFileClickListener(entry));
			textView1.setOnLongClickListener(new OpenFileLongClickListener(entry));
		}
		String title = isSmali || isXml ? entry.getName().trim() : entry.getName();
		// Save is created with a null listener and replaced in onShow, because a builder button
		// always dismisses the dialog; the replacement closes it only after validation. Reset is
		// offered only for translated entries.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(true).setTitle(title + (isSmali || isXml ? "" : " (" + currentType + ".xml)")).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null);
		if (entry.isTranslated()) {
			dialog.setNeutralButton(R.string.search_reset, new ResetEntryListener(entry));
		}
		AlertDialog ad = dialog.create();
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		ad.setOnShowListener(new EditDialogShowListener(translationEdit, ad, entry, valueEdit, nameEdit, hasStrings, cdata, items, spinner));
		ad.show();
	}

	/**
	 * For strings there is nothing to delete and only the menu is refreshed. Otherwise lists array
	 * names with multi-choice; Delete starts disabled, SelectDialogShowListener enables it once
	 * something is checked, and DeleteCheckedListener removes the checked names.
	 */
	private void showDeleteArray() {
		if (currentType.equals("strings")) {
			invalidateOptionsMenu();
		} else {
			List<String> keys = StringsWriter.getArrayNames(entries);
			if (keys.isEmpty()) {
				Toaster.showToast(this, R.string.empty);
			} else {
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.mtr_del_array).setMultiChoiceItems(keys.toArray(new String[keys.size()]), null, null).setPositiveButton(R.string.delete, new DeleteCheckedListener()).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.mselect_inv, null).create();
				dialog.setOnShowListener(new SelectDialogShowListener(dialog));
				dialog.show();
			}
		}
	}

	/**
	 * Adds an entry to the current type. Non-strings types hide cdata and offer existing names;
	 * plurals also get a quantity spinner starting at its first item. The neutral button copies
	 * strings from another folder and is enabled in onShow only for strings with at least two
	 * folders.
	 */
	private void showAddDialog() {
		final boolean hasStrings = currentType.equals("strings");
		View layout = getLayoutInflater().inflate(R.layout.translate_dialog, null);
		final LinearLayout linearLayout2 = (LinearLayout) layout.findViewById(R.id.translatedialogLinearLayout2);
		final TextView textView1 = (TextView) layout.findViewById(R.id.translatedialogTextView1);
		final TextView textView2 = (TextView) layout.findViewById(R.id.translatedialogTextView2);
		// The shared dialog layout is relabelled so its first text box holds the name and its
		// second the value.
		textView1.setText(R.string.name);
		textView2.setText(R.string.value);
		final EditText nameEdit = (EditText) layout.findViewById(R.id.translatedialogEditText1);
		nameEdit.setSingleLine(true);
		final EditText valueEdit = (EditText) layout.findViewById(R.id.translatedialogEditText2);
		final Spinner spinner = (Spinner) layout.findViewById(R.id.translatedialogSpinner1);
		ImageView searchImage = (ImageView) layout.findViewById(R.id.translatedialogImageView1);
		final CheckBox cdata = (CheckBox) layout.findViewById(R.id.translatedialogCheckBox1);
		final String[] items = getResources().getStringArray(R.array.quantity_items);
		if (!hasStrings) {
			cdata.setVisibility(View.GONE);
			List<String> keys = StringsWriter.getArrayNames(entries);
			if (!keys.isEmpty()) {
				searchImage.setVisibility(View.VISIBLE);
				if (Settings.darkTheme) {
					searchImage.setImageResource(R.drawable.ic_collapse);
				} else {
					searchImage.setImageResource(R.drawable.ic_collapse_dark);
				}
				String[] chosen = keys.toArray(new String[keys.size()]);
				searchImage.setOnClickListener(new PluralsChooserClickListener(chosen, nameEdit));
			}
			if (currentType.equals("plurals")) {
				linearLayout2.setVisibility(View.VISIBLE);
				spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items));
				spinner.setSelection(0);
			}
		}
		// Add and Add from get null listeners here and are bound in AddEntryShowListener, so a
		// refused name keeps the dialog open.
		AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(true).setTitle(getString(R.string.madd) + " (" + currentType + ".xml)").setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.madd, null).setNeutralButton(R.string.add_from, null).create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(new AddEntryShowListener(nameEdit, dialog, valueEdit, hasStrings, items, spinner, cdata));
		dialog.show();
	}


	// слушатель изменения режима совпадения
	class ExactClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(View view) {
			// Changing the match mode reapplies the current search text.
			activity.exactMatch = activity.exactCheck.isChecked();
			activity.filter(activity.lastFilter);
		}
	}

	// слушатель изменения режима чувствительности к регистру символов
	class CaseClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(View view) {
			activity.caseSensitive = activity.caseCheck.isChecked();
			activity.filter(activity.lastFilter);
		}
	}

	// слушатель нажатия на кнопку сброса фильтра
	class ClearClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(View view) {
			// Clearing the text triggers SearchWatcher, which hides this button and shows the full
			// list.
			activity.searchEdit.requestFocus();
			activity.searchEdit.setText("");
		}
	}

	// слушатель изменения текста для поиска
	class SearchWatcher implements TextWatcher {
		private final TranslateActivity activity = TranslateActivity.this;
		private final ImageView clearButton;

		SearchWatcher(ImageView cbutton) {
			this.clearButton = cbutton;
		}

		@Override
		public void afterTextChanged(Editable text) {
			if (text.length() == 0) {
				clearButton.setVisibility(View.GONE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
			activity.filter(text.toString());
			activity.searchEdit.requestFocus();
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {

		}
	}

	// слушатель нажатия на кнопку открытия истории
	class HistoryClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final InputHistory history;
		private final ImageView historyButton;

		HistoryClickListener(InputHistory history, ImageView hbutton) {
			this.history = history;
			this.historyButton = hbutton;
		}

		@Override
		public void onClick(View view) {
			history.showPopup(historyButton, activity.searchEdit);
		}
	}

	// слушатель долгого нажатия на кнопку истории для её очистки
	class HistoryLongClickListener implements View.OnLongClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final InputHistory history;
		private final ImageView historyButton;

		HistoryLongClickListener(InputHistory history, ImageView hbutton) {
			this.history = history;
			this.historyButton = hbutton;
		}

		@Override
		public boolean onLongClick(View view) {
			// A long press asks before clearing; ClearHistoryAction empties the history and hides
			// the button, which is shown again only when a search is added.
			ClearHistoryAction action = new ClearHistoryAction(history, historyButton);
			new DialogHelper(activity.context).setMessage(R.string.clear_history).setPositiveButton(R.string.yes, action).setNegativeButton(R.string.cancel).show();
			return true;
		}

		// запуск очистки истории
		class ClearHistoryAction implements Runnable {
			private final InputHistory history;
			private final ImageView historyButton;

			ClearHistoryAction(InputHistory history, ImageView hbutton) {
				this.history = history;
				this.historyButton = hbutton;
			}

			@Override
			public void run() {
				history.clear();
				historyButton.setVisibility(View.GONE);
			}
		}
	}

	// слушатель нажатия Enter для поиска
	class SearchEditorListener implements TextView.OnEditorActionListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final InputHistory history;
		private final ImageView historyButton;

		SearchEditorListener(InputHistory history, ImageView hbutton) {
			this.history = history;
			this.historyButton = hbutton;
		}

		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
			boolean flag = false;
			// The search key both filters and records the text; history.add returning true makes
			// the button visible again after the history was empty.
			if (id == EditorInfo.IME_ACTION_SEARCH) {
				activity.filter(activity.searchEdit.getText().toString());
				if (history.add(activity.searchEdit.getText().toString())) {
					historyButton.setVisibility(View.VISIBLE);
				}
				flag = true;
			}
			return flag;
		}
	}

	// слушатель изменения файла
	class FileSelectListener implements AdapterView.OnItemSelectedListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Consumes the flag raised before a programmatic selection, so that selection neither
			// reloads nor prompts.
			if (activity.suppressSelect) {
				activity.suppressSelect = false;
				return;
			}
			// With unsaved edits the switch is refused: the save dialog opens and the spinner is
			// set back to the current folder, with the flag raised so that reset is ignored here.
			if (activity.modified) {
				activity.suppressSelect = true;
				activity.save(false);
				int s0 = 0;
				for (int i = 0; i < activity.fileNames.length; i++) {
					if (activity.fileNames[i].equals(activity.currentFile)) {
						s0 = i;
						break;
					}
				}
				activity.fileSpinner.setSelection(s0);
			} else {
				// Switching folders recomputes langSuffix the same way onCreate does, lists the
				// folder's types, takes the first and reads its entries as unmodified.
				activity.currentFile = activity.fileNames[position];
				if (activity.currentFile.contains("-")) {
					activity.langSuffix = activity.currentFile.split("\\-", 2)[1];
				} else {
					activity.langSuffix = "";
				}
				activity.typeNames = StringsWriter.listResourceTypes(new File(activity.projectDir, "/res/" + activity.currentFile));
				activity.currentType = activity.typeNames[0];
				activity.typeSpinner.setAdapter(new ArrayAdapter(activity.context, android.R.layout.simple_spinner_dropdown_item, activity.typeNames));
				activity.typeSpinner.setSelection(0);
				activity.entries = StringsWriter.readEntries(activity.projectDir.getAbsolutePath() + "/res/" + activity.currentFile + "/" + activity.currentType + ".xml");
				activity.setEntries(activity.entries, false);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	// слушатель изменения типа ресурсов
	class TypeSelectListener implements AdapterView.OnItemSelectedListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (activity.suppressSelect) {
				activity.suppressSelect = false;
				return;
			}
			// Same guard as for folders: edits open the save dialog and the spinner returns to the
			// current type.
			if (activity.modified) {
				activity.suppressSelect = true;
				activity.save(false);
				int s1 = 0;
				for (int i = 0; i < activity.typeNames.length; i++) {
					if (activity.typeNames[i].equals(activity.currentType)) {
						s1 = i;
						break;
					}
				}
				activity.typeSpinner.setSelection(s1);
			} else {
				activity.currentType = activity.typeNames[position];
				activity.entries = StringsWriter.readEntries(activity.projectDir.getAbsolutePath() + "/res/" + activity.currentFile + "/" + activity.currentType + ".xml");
				activity.setEntries(activity.entries, false);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	// сортировщик строк
	class EntryComparator implements Comparator {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public int compare(Object ofirst, Object osecond) {
			return compareEntries((ResourceString)ofirst, (ResourceString)osecond);
		}

		/**
		 * With untranslated-first on, for strings and while translated rows are shown,
		 * untranslated entries come before translated ones; ties and every other case fall back to
		 * String.compareTo on the names, which is case-sensitive. Example: b translated, c and a
		 * untranslated sort to a, c, b.
		 */
		public int compareEntries(ResourceString entry1, ResourceString entry2) {
			if (activity.firstUntranslated && !activity.hideTranslated && activity.currentType.equals("strings")) {
				if (entry1.isTranslated() && !entry2.isTranslated()) return 1;
				if (!entry1.isTranslated() && entry2.isTranslated()) return -1;
			}
			return entry1.getName().compareTo(entry2.getName());
		}
	}

	private class EntryAdapter extends BaseAdapter {
		private final TranslateActivity activity = TranslateActivity.this;
		/**
		 * entries is the adapter's copy of the rows and is the one sorted on refresh; visible is
		 * entries after applyHidden; checked holds positions in visible, so it is cleared whenever
		 * hideTranslated changes the rows those positions point at.
		 */
		private List<ResourceString> visible, entries;
		private List<Integer> checked;
		/**
		 * Minimum width of the number column; reset to 0 on every refresh and measured again by
		 * the first row bound afterwards.
		 */
		private int numberWidth;
		/**
		 * hideTranslated as of the last refresh; a difference tells notifyDataSetChanged that the
		 * hidden set changed.
		 */
		private boolean lastHide;

		public EntryAdapter(List<ResourceString> list) {
			visible = null;
			entries = null;
			numberWidth = 0;
			visible = applyHidden(list);
			entries = list;
			lastHide = hideTranslated;
			checked = new ArrayList();
		}

		@Override
		public int getCount() {
			return visible != null ? visible.size() : 0;
		}

		@Override
		public long getItemId(int pos) {
			return 7 * pos;
		}

		@Override
		public Object getItem(int pos) {
			return entryAt(pos);
		}

		/**
		 * Returns null for a position past the visible list, so callers holding stale positions
		 * skip them.
		 */
		public ResourceString entryAt(int pos) {
			if (visible != null && pos < visible.size()) {
				return visible.get(pos);
			} else {
				return null;
			}
		}

		/**
		 * Appends and refreshes; setEntries calls clearAll first, so this normally fills an empty
		 * list.
		 */
		public void addEntries(List<ResourceString> newList) {
			entries.addAll(newList);
			notifyDataSetChanged();
		}

		/**
		 * Does not notify; setEntries follows it with addEntries, which does.
		 */
		public void clearAll() {
			checked.clear();
			visible.clear();
			entries.clear();
		}

		/**
		 * Removes the row at a visible position from the adapter's list, and through indexOf the
		 * matching entry from the activity's list. In resource mode this marks the data modified;
		 * in smali or xml mode, where a removed row changes no file, the flag stays as it was.
		 */
		public void removeAt(int pos) {
			ResourceString entry = entryAt(pos);
			if (entry != null) {
				int p = activity.indexOf(entry);
				entries.remove(entry);
				if (p >= 0) {
					activity.entries.remove(p);
				}
				activity.modified = activity.isSmali || activity.isXml ? activity.modified : true;
			}
			notifyDataSetChanged();
		}

		public boolean hasChecked() {
			return !checked.isEmpty();
		}

		/**
		 * Positions are boxed so that remove takes the Object overload and removes the value, not
		 * the element at that index.
		 */
		public void toggleChecked(int pos) {
			if (checked.contains(new Integer(pos))) {
				checked.remove(new Integer(pos));
			} else {
				checked.add(new Integer(pos));
			}
			notifyDataSetChanged();
		}

		/**
		 * Replaces the selection with every visible translated row; used by the select-modified
		 * menu item.
		 */
		public void checkTranslated() {
			checked.clear();
			for (int i = 0; i < visible.size(); i++) {
				if (visible.get(i).isTranslated()) {
					toggleChecked(i);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * With invert false the selection is cleared first, so toggling every row checks them all;
		 * with invert true each row is toggled, flipping the selection.
		 */
		public void selectAll(boolean invert) {
			if (!invert) {
				checked.clear();
			}
			for (int i = 0; i < visible.size(); i++) {
				toggleChecked(i);
			}
			notifyDataSetChanged();
		}

		/**
		 * Extends the selection to position from the nearest checked row. With checked 2 and 5:
		 * position 8 toggles 6 to 8, position 3 toggles 3, and position 0 toggles 0 and 1. Without
		 * a selection it does nothing.
		 */
		public void checkRange(int position) {
			if (!hasChecked()) return;
			Collections.sort(checked);
			int stop = -1;
			for (int i = 0; i < checked.size(); i++) {
				final int p = checked.get(i);
				if (i == 0 && position < p) {
					for (int y = position; y < p; y++) toggleChecked(y);
					break;
				} else if (p < position) {
					stop = p;
				} else {
					break;
				}
			}
			if (stop >= 0) {
				for (int i = stop; i < position; i++) toggleChecked(i + 1);
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes from the highest position down so earlier removals do not shift positions still
		 * to be removed: checked 1 and 4 remove 4, then 1.
		 */
		public void removeChecked() {
			if (!hasChecked()) return;
			Collections.sort(checked);
			for (int i = checked.size(); i > 0; i--) {
				removeAt(checked.get(i - 1));
			}
			clearChecked();
		}

		/**
		 * Clears the translations of checked rows and restores their original translatable state;
		 * modified becomes true only if at least one row had a translation. Positions past the
		 * visible list are skipped.
		 */
		public void resetChecked() {
			if (!hasChecked()) return;
			int j = 0;
			for (Integer el : checked) {
				if (el < visible.size()) {
					ResourceString tmp = visible.get(el);
					if (tmp.isTranslated()) {
						visible.get(el).setTranslation(null);
						visible.get(el).setTranslatable(tmp.wasTranslatable());
						j++;
					}
				}
			}
			if (!activity.modified) activity.modified = j > 0;
			clearChecked();
		}

		public void clearChecked() {
			checked.clear();
			notifyDataSetChanged();
		}

		public List<ResourceString> getAllEntries() {
			return entries;
		}

		/**
		 * Returns the checked rows in selection order, or the visible list itself when nothing is
		 * checked.
		 */
		public List<ResourceString> getSelectedOrAll() {
			if (hasChecked()) {
				List<ResourceString> list = new ArrayList();
				for (Integer el : checked) {
					ResourceString entry = entryAt(el);
					if (entry != null) list.add(entry);
				}
				return list;
			}
			return visible;
		}

		/**
		 * Refresh path for every change: resets the number width, sorts strings when sorting is
		 * on, recomputes visible and retitles. If hideTranslated changed since the last call it
		 * records the new value and calls clearChecked, which calls back in once with equal flags
		 * and runs the refresh.
		 */
		@Override
		public void notifyDataSetChanged() {
			numberWidth = 0;
			if (lastHide ? !hideTranslated : hideTranslated) {
				lastHide = hideTranslated;
				clearChecked();
				return;
			}
			if (sortStrings && currentType.equals("strings")) Collections.sort(entries, comparator);
			visible = applyHidden(entries);
			updateTitle();
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup vgroup) {
			final ResourceString entry = visible.get(position);
			ViewHolder viewHolder;
			// Rows are inflated from the old or new layout and their views cached in a ViewHolder
			// tag; oldLayout changes only through recreate, so a recycled row always has the
			// matching layout.
			if (view == null) {
				final LayoutInflater liflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (oldLayout) {
					view = liflater.inflate(R.layout.translate_item_old, null);
				} else {
					view = liflater.inflate(R.layout.translate_item, null);
				}
				viewHolder = new ViewHolder();
				viewHolder.position = position;
				viewHolder.valueView = (TextView) view.findViewById(R.id.itemValue);
				viewHolder.numberView = (TextView) view.findViewById(R.id.itemNumber);
				if (oldLayout) {
					viewHolder.nameView = null;
					viewHolder.numberWrap = (LinearLayout) view.findViewById(R.id.itemNumberWrap);
					viewHolder.transView = (TextView) view.findViewById(R.id.itemValueTrans);
				} else {
					viewHolder.nameView = (TextView) view.findViewById(R.id.itemName);
					viewHolder.numberWrap = null;
					viewHolder.transView = null;
				}
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			if (showLineNumbers) {
				viewHolder.numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.fontSize);
				if (oldLayout) {
					viewHolder.numberWrap.setVisibility(View.VISIBLE);
				} else {
					viewHolder.numberView.setVisibility(View.VISIBLE);
				}
				if (numberWidth == 0) {
					// Width is the text width of the row count plus 6, times the display density
					// times 0.5; with 120 rows the string 120 is measured.
					numberWidth = (int) ((viewHolder.numberView.getPaint().measureText(String.valueOf(visible.size())) + 6) * context.getResources().getDisplayMetrics().density * 0.5F);
				}
				viewHolder.numberView.setMinimumWidth(numberWidth);
				viewHolder.numberView.setText(String.valueOf(position + 1));
			} else {
				if (oldLayout) viewHolder.numberWrap.setVisibility(View.GONE);
				else viewHolder.numberView.setVisibility(View.GONE);
				viewHolder.numberView.setText("0");
			}
			// Checked rows get the selection colour; otherwise translated rows get a
			// theme-dependent grey and untranslated ones stay transparent.
			boolean ischecked = checked.contains(new Integer(position));
			if (ischecked) {
				view.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
			} else {
				if (entry.isTranslated()) {
					view.setBackgroundColor(ColorUtils.getColor(context, Settings.darkTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			view.setMinimumHeight(0);
			viewHolder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.fontSize);
			// The old layout shows value and translation in separate views; the new one shows the
			// name above a single box holding the translation or, when there is none, the value.
			if (oldLayout) {
				viewHolder.valueView.setText(entry.getValue());
				viewHolder.transView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.fontSize);
				if (entry.getTranslation() != null) {
					viewHolder.transView.setText(entry.getTranslation());
				} else {
					viewHolder.transView.setText("");
				}
			} else {
				if (isSmali || isXml) {
					viewHolder.nameView.setText(entry.getName().trim());
				} else {
					viewHolder.nameView.setText(entry.getName());
				}
				viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.fontSize - 2);
				if (Settings.darkTheme) {
					viewHolder.valueView.setBackgroundResource(R.drawable.border);
				} else {
					viewHolder.valueView.setBackgroundResource(R.drawable.border_dark);
				}
				if (entry.getTranslation() != null) {
					viewHolder.valueView.setText(entry.getTranslation());
				} else {
					viewHolder.valueView.setText(entry.getValue());
				}
			}
			// Listeners are created on each bind so they carry this row's current position and
			// entry.
			view.setOnClickListener(new ItemClickListener(position, entry));
			view.setOnLongClickListener(new ItemLongClickListener(ischecked, position, entry));
			return view;
		}

		// слушатель нажатия на элемент
		class ItemClickListener implements View.OnClickListener {
			private final EntryAdapter adapter = EntryAdapter.this;
			private final int position;
			private final ResourceString entry;

			ItemClickListener(int pos, ResourceString rs) {
				this.position = pos;
				this.entry = rs;
			}

			@Override
			public void onClick(View view) {
				// Taps toggle rows while a selection exists and open the edit dialog otherwise.
				if (adapter.hasChecked()) {
					adapter.toggleChecked(position);
				} else {
					adapter.activity.showEditDialog(entry);
				}
			}
		}

		// слушатель долгого нажатия на элемент
		class ItemLongClickListener implements View.OnLongClickListener {
			private final EntryAdapter adapter = EntryAdapter.this;
			private final boolean ischecked;
			private final int position;
			private final ResourceString entry;

			ItemLongClickListener(boolean ischecked, int pos, ResourceString rs) {
				this.ischecked = ischecked;
				this.position = pos;
				this.entry = rs;
			}

			@Override
			public boolean onLongClick(View view) {
				TranslateActivity activity = adapter.activity;
				PopupMenu pop = new PopupMenu(activity.context, view);
				pop.setGravity(Settings.getString(activity.context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				// With a selection, a long press on an unchecked row only offers select-to.
				// Otherwise ids count up from 1900: auto-translate, delete in resource mode, reset
				// for a translated row or a selection, then copy name, select, select modified and
				// copy id without a selection or invert with one, and finally select all.
				if (adapter.hasChecked() && !ischecked) {
					pop.getMenu().add(0, 1900, 0, activity.context.getString(R.string.mselect_to)).setOnMenuItemClickListener(new SelectToListener(position));
					pop.show();
				} else {
					pop.getMenu().add(0, 1900, 0, activity.context.getString(R.string.mtr_auto)).setOnMenuItemClickListener(new AutoTransListener(position));
					int itemId;
					if (!activity.isSmali && !activity.isXml) {
						itemId = 1902;
						pop.getMenu().add(0, 1901, 0, activity.context.getString(R.string.delete)).setOnMenuItemClickListener(new DeleteListener(position));
					} else {
						itemId = 1901;
					}
					if (entry.isTranslated() || adapter.hasChecked()) {
						pop.getMenu().add(0, itemId, 0, activity.context.getString(R.string.search_reset)).setOnMenuItemClickListener(new ResetListener(entry));
						itemId++;
					}
					if (!adapter.hasChecked()) {
						pop.getMenu().add(0, itemId++, 0, activity.context.getString(R.string.cp_name)).setOnMenuItemClickListener(new CopyNameListener(entry));
						pop.getMenu().add(0, itemId++, 0, activity.context.getString(R.string.mselect)).setOnMenuItemClickListener(new SelectListener(position));
						if (activity.modified) {
							pop.getMenu().add(0, itemId++, 0, activity.context.getString(R.string.select_mod)).setOnMenuItemClickListener(new SelectModListener());
						}
						String publicId = activity.findPublicId(entry.getName());
						if (publicId != null) {
							pop.getMenu().add(0, itemId++, 0, activity.context.getString(R.string.copy_id)).setOnMenuItemClickListener(new CopyIdListener(publicId));
						}
					} else {
						pop.getMenu().add(0, itemId++, 0, activity.context.getString(R.string.mselect_inv)).setOnMenuItemClickListener(new InvertListener());
					}
					pop.getMenu().add(0, itemId, 0, activity.context.getString(R.string.mselect_all)).setOnMenuItemClickListener(new SelectAllListener());
					pop.show();
				}
				return true;
			}

			// вспомогательный слушатель для выделения диапазона строк
			class SelectToListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final int position;

				SelectToListener(int pos) {
					this.position = pos;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					parent.adapter.checkRange(position);
					return true;
				}
			}

			// вспомогательный слушатель для авто-перевода
			class AutoTransListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final int position;

				AutoTransListener(int pos) {
					this.position = pos;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Without a selection the pressed row is checked first, so the auto-translate
					// dialog works on that row alone.
					if (!parent.adapter.hasChecked()) {
						parent.adapter.toggleChecked(position);
					}
					parent.adapter.activity.showAutoTranslate();
					return true;
				}
			}

			// вспомогательный слушатель для удаления выделенных или текущей строки
			class DeleteListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final int position;

				DeleteListener(int pos) {
					this.position = pos;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (parent.adapter.hasChecked()) {
						parent.adapter.removeChecked();
					} else {
						parent.adapter.removeAt(position);
					}
					return true;
				}
			}

			// вспомогательный слушатель для сброса перевода для выделенных или текущего
			class ResetListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final ResourceString entry;

				ResetListener(ResourceString rs) {
					this.entry = rs;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A single reset restores the entry and refreshes the list; modified is left
					// as it is here.
					if (parent.adapter.hasChecked()) {
						parent.adapter.resetChecked();
					} else {
						entry.setTranslation(null);
						entry.setTranslatable(entry.wasTranslatable());
						parent.adapter.notifyDataSetChanged();
					}
					return true;
				}
			}

			// вспомогательный слушатель для копирования имени ресурса текущего
			class CopyNameListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final ResourceString entry;

				CopyNameListener(ResourceString rs) {
					this.entry = rs;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Toaster.copyToClipboard(parent.adapter.activity.context, entry.getName());
					return true;
				}
			}

			// вспомогательный слушатель для выделения текущей
			class SelectListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final int position;

				SelectListener(int pos) {
					this.position = pos;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Starts a selection at this row, which switches taps to toggling.
					parent.adapter.toggleChecked(position);
					return true;
				}
			}

			// вспомогательный слушатель для выделения изменённых
			class SelectModListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Selects every visible translated row; the item is offered only while
					// modified is set.
					parent.adapter.checkTranslated();
					return true;
				}
			}

			// вспомогательный слушатель для копирования идентификатора строки
			class CopyIdListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;
				private final String id;

				CopyIdListener(String id) {
					this.id = id;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Toaster.copyToClipboard(parent.adapter.activity.context, id);
					return true;
				}
			}

			// вспомогательный слушатель для инвертирования выделения
			class InvertListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					parent.adapter.selectAll(true);
					return true;
				}
			}

			// вспомогательный слушатель для выделения всех
			class SelectAllListener implements MenuItem.OnMenuItemClickListener {
				private final ItemLongClickListener parent = ItemLongClickListener.this;

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					parent.adapter.selectAll(false);
					return true;
				}
			}
		}
	}

	// обновление заголовка
	class UpdateTitleRunnable implements Runnable {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void run() {
			// Reads modified when it runs, so the state at that moment decides the star.
			String title = activity.projectDir.getName();
			if (activity.modified) {
				title = "*" + title;
			}
			activity.getSupportActionBar().setTitle(title);
		}
	}

	// запуск редактора для просмотра файла
	class ShowEditorListener implements DialogInterface.OnShowListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final AlertDialog dialog;
		private final boolean[] wrapState;
		private final Editor editor;
		private final int line;

		ShowEditorListener(AlertDialog dia, boolean[] wst, Editor ed, int line) {
			this.dialog = dia;
			this.wrapState = wst;
			this.editor = ed;
			this.line = line;
		}

		@Override
		public void onShow(DialogInterface p1) {
			// The neutral button gets its own listener so toggling word wrap keeps the dialog
			// open; the editor is laid out and highlighted before going to line.
			Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button.setOnClickListener(new WordWrapClickListener(wrapState, editor));
			editor.refreshLayout();
			editor.rehighlight();
			editor.invalidate();
			editor.goToLine(line);
			editor.requestFocus();
		}

		// переключение режима переноса по словам
		class WordWrapClickListener implements View.OnClickListener {
			private final ShowEditorListener parent = ShowEditorListener.this;
			private final boolean[] wrapState;
			private final Editor editor;

			WordWrapClickListener(boolean[] wst, Editor ed) {
				this.wrapState = wst;
				this.editor = ed;
			}

			@Override
			public void onClick(View view) {
				int caret = 0;
				// Flips and stores the wrap setting, relayouts and rehighlights, and puts the
				// caret back 100 ms later through CaretRestoreRunnable.
				wrapState[0] = !wrapState[0];
				Settings.putBoolean(parent.activity, "preview_word_wrap", wrapState[0]);
				caret = editor.getCaretPosition();
				editor.setWordWrap(wrapState[0]);
				editor.refreshLayout();
				editor.rehighlight();
				editor.invalidate();
				editor.requestFocus();
				editor.postDelayed(new CaretRestoreRunnable(editor, caret), 100);
			}

			// восстановление курсора
			class CaretRestoreRunnable implements Runnable {
				private final Editor editor;
				private final int caret;

				CaretRestoreRunnable(Editor ed, int pos) {
					this.editor = ed;
					this.caret = pos;
				}

				@Override
				public void run() {
					editor.setCaretVisible(true);
					editor.moveCaret(caret);
				}
			}
		}
	}

	// слушатель для подтверждения сохранения
	class YesSaveListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only opens the save dialog; the dictionary has to be requested again from the menu
			// afterwards.
			dialog.dismiss();
			activity.save(false);
		}
	}

	// слушатель для создания словаря без сохранения
	class NoSaveListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Builds the dictionary from the files on disk, leaving the edits unsaved.
			dialog.dismiss();
			activity.showCreateDict();
		}
	}

	// переключение старого интерфейса
	class OldLayoutDialogListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final MenuItem item;

		OldLayoutDialogListener(MenuItem mitem) {
			this.item = mitem;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Settings.putBoolean(activity, "mtr_old_layout", !item.isChecked());
			activity.recreate();
		}
	}

	// запуск показа клавиатуры для поиска
	class ShowKeyboardRunnable implements Runnable {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void run() {
			// Focuses the search box, asks for the soft keyboard and selects any old text so
			// typing replaces it.
			activity.searchEdit.requestFocus();
			((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activity.searchEdit, InputMethodManager.SHOW_IMPLICIT);
			activity.searchEdit.selectAll();
		}
	}

	// слушатель изменения языка в списке для создания словаря
	class DictLanguageListener implements AdapterView.OnItemSelectedListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Stores the part after the first dash; split without a limit keeps only that part, so
			// values-zh-rCN stores zh and values stores an empty string, which indexOfFile maps
			// back to index 0.
			String[] parts = activity.fileNames[position].split("-");
			String lang = parts.length > 1 ? parts[1] : "";
			switch (parent.getId()) {
				case R.id.createdictSpinner1:
					Settings.putString(activity.context, "dict_language_src", lang);
					break;
				case R.id.createdictSpinner2:
					Settings.putString(activity.context, "dict_language_target", lang);
					break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	// слушатель для начала создания словаря
	class CreateDictListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final Spinner sourceSpinner, targetSpinner;

		CreateDictListener(Spinner source, Spinner target) {
			this.sourceSpinner = source;
			this.targetSpinner = target;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Source and target are the strings.xml files of the two picked folders; the task runs
			// on the thread-pool executor.
			try {
				new CreateDictTask(activity, 
						activity.projectDir.getAbsolutePath() + "/res/" + activity.fileNames[sourceSpinner.getSelectedItemPosition()] + "/strings.xml",
						activity.projectDir.getAbsolutePath() + "/res/" + activity.fileNames[targetSpinner.getSelectedItemPosition()] + "/strings.xml"
						).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} catch (RejectedExecutionException err) {
				Toaster.showToast(activity.context, R.string.error_try_again);
			}
			dialog.dismiss();
		}
	}

	// вспомогательный слушатель для отображения фокуса в поле ввода имени
	class FocusNameListener implements DialogInterface.OnShowListener{
		private final EditText nameEdit;

		FocusNameListener(EditText etext) {
			this.nameEdit = etext;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			nameEdit.requestFocus();
			nameEdit.selectAll();
		}
	}

	// вспомогательный слушатель для выбора словаря
	class DictChoiceListener implements DialogInterface.OnClickListener {
		private final String[] chosen, dicts;

		DictChoiceListener(String[] chosenA, String[] dictsA) {
			this.chosen = chosenA;
			this.dicts = dictsA;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Keeps the picked name in the shared array that SaveToExistingDictListener passes to
			// SaveDictTask.
			chosen[0] = dicts[which];
		}
	}

	// вспомогательный слушатель для создания нового словаря
	class CreateNewDictListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final List entries;

		CreateNewDictListener(List entries) {
			this.entries = entries;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reopens saveToDict in create mode with the same list.
			activity.saveToDict(true, entries);
			dialog.dismiss();
		}
	}

	// вспомогательный слушатель для сохранения в словарь
	class SaveToExistingDictListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final List entries;
		private final String[] chosen;

		SaveToExistingDictListener(List entries, String[] chosenA) {
			this.entries = entries;
			this.chosen = chosenA;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The chosen array is passed as the task's parameters, so the task receives the picked
			// dictionary name.
			SaveDictTask task = new SaveDictTask(activity.context, entries);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chosen);
			} catch (RejectedExecutionException err) {
				Toaster.showToast(activity.context, R.string.error_try_again);
			}
			dialog.dismiss();
		}
	}

	// вспомогательный слушатель для сохранения в новый словарь
	class SaveNewDictListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final List entries;
		private final EditText nameEdit;
		private final String[] exts;
		private final Spinner extSpinner;

		SaveNewDictListener(List entries, EditText etext, String[] strs, Spinner spin) {
			this.entries = entries;
			this.nameEdit = etext;
			this.exts = strs;
			this.extSpinner = spin;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SaveDictTask task = new SaveDictTask(activity.context, entries);
			try {
				// The file name is the typed name plus the extension at the spinner position, such
				// as mydict plus .amd.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nameEdit.getText().toString() + exts[extSpinner.getSelectedItemPosition()]});
			} catch (RejectedExecutionException err) {
				Toaster.showToast(activity.context, R.string.error_try_again);
			}
		}
	}

	// вспомогательный слушатель для переключения сервиса автоперевода
	class AutoServiceListener implements AdapterView.OnItemSelectedListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final LinearLayout layout;
		private final boolean[] hideFlag;
		private final Spinner sourceSpinner;
		private final ArrayAdapter yandexSources;
		private final Spinner targetSpinner;
		private final ArrayAdapter yandexTargets;
		private final ArrayAdapter bingSources;
		private final ArrayAdapter bingTargets;
		private final ArrayAdapter googleSources;
		private final ArrayAdapter googleTargets;
		private final ArrayAdapter webSources;
		private final ArrayAdapter webTargets;
		private final int[] sourceSel;
		private final int[] targetSel;

		AutoServiceListener(LinearLayout ll, boolean[] flag, Spinner spin1, ArrayAdapter srcYa, Spinner spin2, ArrayAdapter trgYa, ArrayAdapter srcBing, ArrayAdapter trgBing, ArrayAdapter srcGoo, ArrayAdapter trgGoo, ArrayAdapter srcWeb, ArrayAdapter trgWeb, int[] sarr, int[] tarr) {
			this.layout = ll;
			this.hideFlag = flag;
			this.sourceSpinner = spin1;
			this.yandexSources = srcYa;
			this.targetSpinner = spin2;
			this.yandexTargets = trgYa;
			this.bingSources = srcBing;
			this.bingTargets = trgBing;
			this.googleSources = srcGoo;
			this.googleTargets = trgGoo;
			this.webSources = srcWeb;
			this.webTargets = trgWeb;
			this.sourceSel = sarr;
			this.targetSel = tarr;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Stores the position at once, so the dialog reopens on this service even if
			// cancelled. Dictionaries hide the language row and raise the shared flag; online
			// services swap both adapters and restore their saved positions.
			Settings.putInt(activity.context, "auto_translate_service", position);
			if (position > 3) { // словарь
				layout.setVisibility(View.GONE);
				hideFlag[0] = true;
			} else {
				layout.setVisibility(View.VISIBLE);
				hideFlag[0] = false;
				switch (position) {
					case 0:
						sourceSpinner.setAdapter(yandexSources);
						targetSpinner.setAdapter(yandexTargets);
						break;
					case 1:
						sourceSpinner.setAdapter(bingSources);
						targetSpinner.setAdapter(bingTargets);
						break;
					case 2:
						sourceSpinner.setAdapter(googleSources);
						targetSpinner.setAdapter(googleTargets);
						break;
					case 3:
						sourceSpinner.setAdapter(webSources);
						targetSpinner.setAdapter(webTargets);
						break;
				}
				sourceSpinner.setSelection(sourceSel[position]);
				targetSpinner.setSelection(targetSel[position]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	// слушатель нажатия для начала автоперевода
	class AutoTranslateListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final CheckBox skipBox;
		private final CheckBox fixBox;
		private final boolean[] hideFlag;
		private final Spinner serviceSpinner;
		private final Spinner sourceSpinner;
		private final Spinner targetSpinner;
		private final String[] serviceNames;
		private final String[] yandexCodes;
		private final String[] bingCodes;
		private final String[] googleCodes;
		private final String[] webCodes;

		AutoTranslateListener(CheckBox skp, CheckBox fix, boolean[] flag, String[] snames, Spinner ss, String[] yaCodes, Spinner lister1, Spinner lister2, String[] bCodes, String[] goCodes, String[] webCodes) {
			this.skipBox = skp;
			this.fixBox = fix;
			this.hideFlag = flag;
			this.serviceNames = snames;
			this.serviceSpinner = ss;
			this.yandexCodes = yaCodes;
			this.sourceSpinner = lister1;
			this.targetSpinner = lister2;
			this.bingCodes = bCodes;
			this.googleCodes = goCodes;
			this.webCodes = webCodes;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Settings.putBoolean(activity.context, "auto_translate_skip_transl", skipBox.isChecked());
			Settings.putBoolean(activity.context, "auto_translate_fix_transl", fixBox.isChecked());
			// With a dictionary chosen, the checked or visible rows go to DictTranslateTask with
			// the dictionary name; otherwise the spinner positions become codes, are stored per
			// service and passed to autoTranslate.
			if (hideFlag[0]) {
				DictTranslateTask task = new DictTranslateTask(activity, activity.adapter.getSelectedOrAll(), skipBox.isChecked(), fixBox.isChecked());
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{serviceNames[serviceSpinner.getSelectedItemPosition()].substring(1)});
					activity.adapter.clearChecked();
				} catch (RejectedExecutionException err) {
					Toaster.showToast(activity.context, R.string.error_try_again);
				}
			} else {
				String ffrom;
				String tto;
				switch (serviceSpinner.getSelectedItemPosition()) {
					case 1:
						ffrom = bingCodes[sourceSpinner.getSelectedItemPosition()];
						// The +1 undoes the dropped first element of the target list: target
						// position 1 reads codes[2].
						tto = bingCodes[targetSpinner.getSelectedItemPosition() + 1];
						Settings.putString(activity.context, "auto_translate_bsource_code", ffrom);
						Settings.putString(activity.context, "auto_translate_btarget_code", tto);
						break;
					case 2:
						ffrom = googleCodes[sourceSpinner.getSelectedItemPosition()];
						tto = googleCodes[targetSpinner.getSelectedItemPosition() + 1];
						Settings.putString(activity.context, "auto_translate_gsource_code", ffrom);
						Settings.putString(activity.context, "auto_translate_gtarget_code", tto);
						break;
					case 3:
						ffrom = webCodes[sourceSpinner.getSelectedItemPosition()];
						tto = webCodes[targetSpinner.getSelectedItemPosition() + 1];
						Settings.putString(activity.context, "auto_translate_gwsource_code", ffrom);
						Settings.putString(activity.context, "auto_translate_gwtarget_code", tto);
						break;
					default:
						ffrom = yandexCodes[sourceSpinner.getSelectedItemPosition()];
						tto = yandexCodes[targetSpinner.getSelectedItemPosition() + 1];
						Settings.putString(activity.context, "auto_translate_ysource_code", ffrom);
						Settings.putString(activity.context, "auto_translate_ytarget_code", tto);
						break;
				}
				// The target code up to its first dash becomes langSuffix, which sets the default
				// folder name of the next save dialog; zh-CN gives zh.
				activity.langSuffix = tto.contains("-") ? tto.split("-")[0] : tto;
				activity.autoTranslate(ffrom, tto, skipBox.isChecked(), fixBox.isChecked(), serviceSpinner.getSelectedItemPosition());
			}
		}
	}

	// слушатель отмены автоперевода
	class CancelTranslateListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only raises the flag; the button also closes the dialog, and requests already sent
			// still report back.
			activity.cancelled = true;
		}
	}

	// результаты автоперевода
	class TranslatorInitCallback implements TranslatorInitTask.Callback {
		private final TranslateActivity activity = TranslateActivity.this;
		private final AlertDialog dialog;
		private final List<ResourceString> entries;
		private final boolean skipTranslated, skipNonText;
		private final String sourceCode, targetCode;
		private final int service;
		private final TextView progress;

		TranslatorInitCallback(AlertDialog dia, List<ResourceString> entries, boolean st, boolean snt, String ffrom, String tto, int service, TextView ptext) {
			this.dialog = dia;
			this.entries = entries;
			this.skipTranslated = st;
			this.skipNonText = snt;
			this.sourceCode = ffrom;
			this.targetCode = tto;
			this.service = service;
			this.progress = ptext;
		}

		@Override
		public void onCancelled() {
			try {
				if (dialog != null && dialog.isShowing()) dialog.cancel();
			} catch (Exception err) {}
		}

		@Override
		public void onReady(Map<String, String> params) {
			// counters[0] counts processed entries (skipped, translated or failed) and counters[1]
			// successful translations. Whichever branch brings counters[0] to the list size shows
			// the summary and closes the dialog. Example: 5 entries with 2 already translated skip
			// two, issue three requests and finish when the third result arrives.
			int[] counters = new int[] {0,0};
			for (ResourceString entry : entries) {
				// Cancelling stops new requests only; requests already issued still call back and
				// update their entries.
				if (activity.cancelled) break;
				if (skipTranslated && entry.getTranslation() != null) {
					counters[0]++;
					if (counters[0] >= entries.size()) {
						Toaster.showMessage(activity.context, activity.getString(R.string.mtr_success_count, counters[1]));
						try {
							if (dialog != null && dialog.isShowing()) dialog.cancel();
						} catch (Exception err) {}
					}
					continue;
				}
				// skipNonText carries the fix check box; values accepted by isSkippable are
				// counted but left untranslated.
				if (skipNonText && activity.isSkippable(entry.getValue())) {
					counters[0]++;
					if (counters[0] >= entries.size()) {
						Toaster.showMessage(activity.context, activity.getString(R.string.mtr_success_count, counters[1]));
						try {
							if (dialog != null && dialog.isShowing()) dialog.cancel();
						} catch (Exception err) {}
					}
					continue;
				}
				// Each request gets the shared params from initialisation and a callback holding
				// this entry and the shared counters.
				TextTranslator task = new TextTranslator(activity, sourceCode, targetCode, entry.getValue());
				task.setConfig(Settings.translateConfig);
				task.setIndex(counters[1] + 1);
				task.setParams(params);
				task.setService(service);
				task.setCallback(new TranslateCallback(skipNonText, entry, counters, progress, entries, dialog));
				task.translate();
			}
		}

		@Override
		public void onError(final String err) {
			Toaster.showMessage(activity.context, activity.context.getString(R.string.errorf, err));
			try {
				if (dialog != null && dialog.isShowing()) dialog.cancel();
			} catch (Exception err2) {}
		}

		// обработка результата перевода одной строки
		class TranslateCallback implements TextTranslator.Callback {
			private final TranslatorInitCallback parent = TranslatorInitCallback.this;
			private final boolean skipNonText;
			private final ResourceString entry;
			private final int[] counters;
			private final TextView progress;
			private final List entries;
			private final AlertDialog dialog;

			TranslateCallback(boolean snt, ResourceString rs, int[] cs, TextView ptext, List entries, AlertDialog dia) {
				this.skipNonText = snt;
				this.entry = rs;
				this.counters = cs;
				this.progress = ptext;
				this.entries = entries;
				this.dialog = dia;
			}

			@Override
			public void onComplete() {

			}

			@Override
			public void onTranslated(String text) {
				// Normalization follows the same check box as skipping; the result becomes the
				// translation, and the menu is refreshed only on the first change that sets
				// modified.
				String result = skipNonText ? parent.activity.normalizeTranslation(text) : text;
				entry.setTranslation(result);
				parent.activity.adapter.notifyDataSetChanged();
				if (!parent.activity.modified) {
					parent.activity.modified = true;
					parent.activity.invalidateOptionsMenu();
				}
				counters[0]++;
				counters[1]++;
				progress.setText(parent.activity.getString(R.string.mtr_translating, counters[0], entries.size()));
				if (counters[0] >= entries.size()) {
					Toaster.showMessage(parent.activity.context, parent.activity.getString(R.string.mtr_success_count, counters[1]));
					try {
						if (dialog != null && dialog.isShowing()) dialog.cancel();
					} catch (Exception err2) {}
				}
			}

			@Override
			public void onError(final String err) {
				// A failed entry still counts as processed, so the summary appears once every
				// entry has an outcome; counters[1] is not raised.
				Toaster.showMessage(parent.activity.context, parent.activity.context.getString(R.string.errorf, err));
				counters[0]++;
				progress.setText(parent.activity.getString(R.string.mtr_translating, counters[0], entries.size()));
				if (counters[0] >= entries.size()) {
					Toaster.showMessage(parent.activity.context, parent.activity.getString(R.string.mtr_success_count, counters[1]));
					try {
						if (dialog != null && dialog.isShowing()) dialog.cancel();
					} catch (Exception err2) {}
				}
			}
		}
	}

	// вспомогательный слушатель для добавления выделенных строк
	class AddSelectedListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final AddStringsAdapter addAdapter;

		AddSelectedListener(AddStringsAdapter adapter) {
			this.addAdapter = adapter;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Appends the ticked entries to the master list and shows it; modified is set only
			// when something was added.
			final List<ResourceString> selected = addAdapter.getSelected();
			activity.entries.addAll(selected);
			activity.setEntries(activity.entries, selected.size() > 0);
			Toaster.showMessage(activity.context, activity.getString(R.string.mtr_added, selected.size()));
			dialog.dismiss();
		}
	}

	// настройка кнопок диалога добавления строк
	class AddDialogShowListener implements DialogInterface.OnShowListener{
		private final AlertDialog dialog;
		private final AddStringsAdapter addAdapter;

		AddDialogShowListener(AlertDialog dia, AddStringsAdapter adapter) {
			this.dialog = dia;
			this.addAdapter = adapter;
		}

		@Override
		public void onShow(DialogInterface di) {
			// Add starts disabled and the adapter is handed the button; the neutral button is
			// rebound so invert and select-all keep the dialog open.
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setEnabled(false);
			addAdapter.setAddButton(button);
			Button button1 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button1.setOnClickListener(new InvertAddListener(addAdapter));
			button1.setOnLongClickListener(new SelectAllAddListener(addAdapter));
		}

		// вспомогательный слушатель для инвертирования выделения
		class InvertAddListener implements View.OnClickListener {
			private final AddStringsAdapter addAdapter;

			InvertAddListener(AddStringsAdapter adapter) {
				this.addAdapter = adapter;
			}

			@Override
			public void onClick(View view) {
				addAdapter.invertSelection();
			}
		}

		// вспомогательный слушатель для выделения всех
		class SelectAllAddListener implements View.OnLongClickListener {
			private final AddStringsAdapter addAdapter;

			SelectAllAddListener(AddStringsAdapter adapter) {
				this.addAdapter = adapter;
			}

			@Override
			public boolean onLongClick(View view) {
				addAdapter.selectAll();
				return true;
			}
		}
	}

	// слушатель для выбора папки перевода в списке
	class FileChooserClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final EditText nameEdit;

		FileChooserClickListener(EditText edit) {
			this.nameEdit = edit;
		}

		@Override
		public void onClick(View view) {
			// Picking a folder writes its name into the box and moves the caret to the end.
			final ListPopupWindow popup = new ListPopupWindow(activity.context);
			popup.setAdapter(new ArrayAdapter(activity.context, android.R.layout.simple_list_item_1, activity.fileNames));
			popup.setAnchorView(nameEdit);
			popup.setOnItemClickListener(new FileItemClickListener(popup, nameEdit));
			popup.show();
		}

		class FileItemClickListener implements AdapterView.OnItemClickListener {
			private final FileChooserClickListener parent = FileChooserClickListener.this;
			private final ListPopupWindow popup;
			private final EditText nameEdit;

			FileItemClickListener(ListPopupWindow popup, EditText name) {
				this.popup = popup;
				this.nameEdit = name;
			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				popup.dismiss();
				String file = parent.activity.fileNames[position];
				nameEdit.setText(file);
				nameEdit.requestFocus();
				nameEdit.setSelection(file.length());
			}
		}
	}

	// слушатель для запуска сохранения строк в указанную папку
	class SaveConfirmListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final EditText nameEdit;
		private final CheckBox firstBox, secondBox;
		private final boolean exit;

		SaveConfirmListener(EditText edit, CheckBox xcheck, CheckBox arrays, boolean ex) {
			this.nameEdit = edit;
			this.firstBox = xcheck;
			this.secondBox = arrays;
			this.exit = ex;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String name = nameEdit.getText().toString();
			// The folder name must start with values, such as values-de; anything else shows an
			// error and the dialog closes without saving.
			if (!name.startsWith("values")) {
				Toaster.showMessage(activity.context, activity.getString(R.string.error));
			} else {
				// Fewer adapter rows than master entries means a filter or hiding is active;
				// refresh(true) merges the adapter's entries back and shows all of them before
				// writing.
				if (activity.adapter.getCount() < activity.entries.size()) {
					activity.refresh(true);
				}
				try {
					// The writer follows the current type; the first check box is passed inverted
					// to each writer and the second only to saveStrings.
					if (activity.currentType.equals("arrays")) {
						StringsWriter.saveArrays(activity.projectDir.getAbsolutePath(), name, activity.entries, !firstBox.isChecked());
					} else if (activity.currentType.equals("plurals")) {
						StringsWriter.savePlurals(activity.projectDir.getAbsolutePath(), name, activity.entries, !firstBox.isChecked());
					} else {
						StringsWriter.saveStrings(activity.projectDir.getAbsolutePath(), name, activity.entries, !firstBox.isChecked(), secondBox.isChecked());
					}
					Toaster.showMessage(activity.context, activity.getString(R.string.success));
				} catch (Exception err) {
					Toaster.showMessage(activity.context, activity.getString(R.string.errorf, err.getMessage()));
				}
				// Exit mode finishes even after a write error; otherwise reloadFile rereads from
				// disk and clears modified.
				if (exit) {
					activity.finish();
				} else {
					activity.reloadFile();
				}
			}
		}
	}

	// слушатель для завершения
	class ExitListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	// сброс изменений и повторная загрузка строк из файла
	class ResetClickListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reset rereads the current file and discards every in-memory edit.
			activity.entries = StringsWriter.readEntries(activity.projectDir.getAbsolutePath() + "/res/" + activity.currentFile + "/" + activity.currentType + ".xml");
			activity.setEntries(activity.entries, false);
		}
	}

	// вспомогательный слушатель для установки фокуса на поле и выделения суффикса в имени папки
	class EditTextShowListener implements DialogInterface.OnShowListener{
		private final String name;
		private final EditText nameEdit;

		EditTextShowListener(String name1, EditText nameEdit1) {
			this.name = name1;
			this.nameEdit = nameEdit1;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Selects the text after the first dash so typing replaces the locale: values-ru
			// selects ru; without a dash the caret goes to the end.
			final int p = name.indexOf('-');
			this.nameEdit.requestFocus();
			if (p > 0) {
				nameEdit.setSelection(p + 1, name.length());
			} else {
				nameEdit.setSelection(name.length());
			}
		}
	}

	// запуск сохранения
	class SaveFileListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final boolean exit;

		SaveFileListener(boolean ex) {
			this.exit = ex;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The save task runs in the background while the activity finishes or recreates at
				// once; a rejected task shows a toast and keeps the activity open.
				if (activity.isSmali) {
					new SmaliSaveTask(activity, activity.entries).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				} else {
					new XmlSaveTask(activity, activity.entries).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				}
				if (exit) {
					activity.finish();
				} else {
					activity.recreate();
				}
			} catch (RejectedExecutionException err2) {
				Toaster.showToast(activity.context, R.string.error_try_again);
			}
		}
	}

	// запуск завершения
	class ExitDialogListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	// пересоздание списка
	class RecreateListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.recreate();
		}
	}

	// удаление файла
	class DeleteFileListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletes the current type's XML in the current folder; a missing path, a non-file or
			// a failed delete reports an error. reloadFile then rebuilds folders and types from
			// disk.
			File file = new File(activity.projectDir.getAbsolutePath() + "/res/" + activity.currentFile + "/" + activity.currentType + ".xml");
			if (!file.exists() || !file.isFile() || !file.delete()) {
				Toaster.showMessage(activity.context, activity.getString(R.string.error));
			} else {
				Toaster.showMessage(activity.context, activity.getString(R.string.success));
			}
			activity.reloadFile();
		}
	}

	// вывод списка ключей для выбора массива
	class ArrayChooserClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final String[] names;
		private final EditText nameEdit;

		ArrayChooserClickListener(String[] names, EditText edit) {
			this.names = names;
			this.nameEdit = edit;
		}

		@Override
		public void onClick(View view) {
			// Picking a name writes it into the name box with the caret at its end.
			final ListPopupWindow popup = new ListPopupWindow(activity.context);
			popup.setAdapter(new ArrayAdapter(activity.context, android.R.layout.simple_list_item_1, names));
			popup.setAnchorView(nameEdit);
			popup.setOnItemClickListener(new ArrayItemClickListener(popup, names, nameEdit));
			popup.show();
		}

		class ArrayItemClickListener implements AdapterView.OnItemClickListener {
			private final ListPopupWindow popup;
			private final String[] names;
			private final EditText nameEdit;

			ArrayItemClickListener(ListPopupWindow popup, String[] names, EditText name) {
				this.popup = popup;
				this.names = names;
				this.nameEdit = name;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				String name = names[position];
				nameEdit.setText(name);
				nameEdit.requestFocus();
				nameEdit.setSelection(name.length());
			}
		}
	}

	// открытие файла с строкой
	class OpenFileClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final ResourceString entry;

		OpenFileClickListener(ResourceString rs) {
			this.entry = rs;
		}

		@Override
		public void onClick(View view) {
			try {
				// getLine()+1 is the same number the edit dialog shows; any failure while reading
				// or showing the file becomes an error toast.
				activity.openEditor(entry.getFile(), entry.getLine() + 1);
			} catch (Exception err) {
				Toaster.showToast(activity, R.string.error);
			}
		}
	}

	// копирование пути к файлу со строкой
	class OpenFileLongClickListener implements View.OnLongClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final ResourceString entry;

		OpenFileLongClickListener(ResourceString rs) {
			this.entry = rs;
		}

		@Override
		public boolean onLongClick(View view) {
			Toaster.copyToClipboard(activity, entry.getFile().getAbsolutePath());
			return true;
		}
	}

	// слушатель для сброса перевода строки
	class ResetEntryListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final ResourceString entry;

		ResetEntryListener(ResourceString entry) {
			this.entry = entry;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the translation; resource mode also restores quantity and translatable state.
			// modified is not changed here.
			entry.setTranslation(null);
			if (!activity.isSmali && !activity.isXml) {
				entry.setQuantity(entry.getOriginalQuantity());
				entry.setTranslatable(entry.wasTranslatable());
			}
			activity.adapter.notifyDataSetChanged();
		}
	}

	// вспомогательный слушатель для фокуса, выделения и сохранения перевода
	class EditDialogShowListener implements DialogInterface.OnShowListener{
		private final EditText translationEdit, valueEdit, nameEdit;
		private final AlertDialog dialog;
		private final ResourceString entry;
		private final boolean hasStrings;
		private final CheckBox cdata;
		private final String[] items;
		private final Spinner spinner;

		EditDialogShowListener(EditText translationEdit, AlertDialog ad, ResourceString rs, EditText valueEdit, EditText nameEdit, boolean hs, CheckBox cbox, String[] indices, Spinner spin) {
			this.translationEdit = translationEdit;
			this.dialog = ad;
			this.entry = rs;
			this.valueEdit = valueEdit;
			this.nameEdit = nameEdit;
			this.hasStrings = hs;
			this.cdata = cbox;
			this.items = indices;
			this.spinner = spin;
		}

		@Override
		public void onShow(final DialogInterface di) {
			// Focus and selection go to the translation box so typing replaces it, and Save is
			// rebound so it validates before closing.
			translationEdit.requestFocus();
			translationEdit.selectAll();
			Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button1.setOnClickListener(new EditSaveClickListener(entry, valueEdit, translationEdit, dialog, nameEdit, hasStrings, cdata, items, spinner));
		}

		// вспомогательный слушатель для сохранения перевода
		class EditSaveClickListener implements View.OnClickListener {
			private final TranslateActivity activity = TranslateActivity.this;
			private final ResourceString entry;
			private final EditText translationEdit, valueEdit, nameEdit;
			private final AlertDialog dialog;
			private final boolean hasStrings;
			private final CheckBox cdata;
			private final String[] items;
			private final Spinner spinner;

			EditSaveClickListener(ResourceString rs, EditText valueEdit, EditText translationEdit, AlertDialog ad, EditText nameEdit, boolean hs, CheckBox cbox, String[] indices, Spinner spin) {
				this.entry = rs;
				this.valueEdit = valueEdit;
				this.translationEdit = translationEdit;
				this.dialog = ad;
				this.nameEdit = nameEdit;
				this.hasStrings = hs;
				this.cdata = cbox;
				this.items = indices;
				this.spinner = spin;
			}

			@Override
			public void onClick(View view) {
				if (!activity.isSmali && !activity.isXml) {
					// Characters other than digits, word characters, $ and _ become underscores:
					// my-key.name becomes my_key_name.
					String name = nameEdit.getText().toString().replaceAll("[^\\d\\w\\$_]", "_");
					// A changed name must not already belong to another entry when editing
					// strings; keeping the same name, or any non-strings type where names repeat,
					// passes.
					if (!entry.getName().equals(name) && activity.indexOfName(name) != -1 && hasStrings) {
						Toaster.showMessage(activity.context, activity.getString(R.string.string_exists));
						nameEdit.requestFocus();
						nameEdit.selectAll();
					} else {
						entry.setName(name);
						entry.setValue(valueEdit.getText().toString());
						entry.setTranslation(translationEdit.getText().toString());
						entry.setTranslatable(!cdata.isChecked());
						// The quantity is replaced only for entries that already have one.
						if (entry.getQuantity() != null) {
							entry.setQuantity(items[spinner.getSelectedItemPosition()]);
						}
						activity.adapter.notifyDataSetChanged();
						activity.modified = true;
						activity.invalidateOptionsMenu();
						dialog.cancel();
					}
				} else {
					// Smali and xml entries keep their name and translatable state; only value and
					// translation change.
					entry.setValue(valueEdit.getText().toString());
					entry.setTranslation(translationEdit.getText().toString());
					activity.adapter.notifyDataSetChanged();
					activity.modified = true;
					activity.invalidateOptionsMenu();
					dialog.cancel();
				}
			}
		}
	}

	// вспомогательный слушатель для удаления выбранных из списка
	class DeleteCheckedListener implements DialogInterface.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Collects the checked names from the dialog's list; nothing checked just closes it.
			final List<String> checked = new ArrayList();
			final ListView listView = ((AlertDialog)dialog).getListView();
			for (int i = 0; i < listView.getCount(); i++) {
				if (listView.isItemChecked(i)) {
					checked.add((String) listView.getItemAtPosition(i));
				}
			}
			if (checked.isEmpty()) {
				dialog.dismiss();
				return;
			}
			// Removes every item of the checked arrays from the master list, marks modified and
			// reshows it through applyOrder, which reapplies the filter.
			activity.entries = StringsWriter.removeArrays(activity.entries, checked);
			activity.modified = true;
			activity.applyOrder(activity.sortStrings);
			dialog.dismiss();
		}
	}

	// вспомогательный слушатель для выделения и инвертирования выделения записей в диалоге
	class SelectDialogShowListener implements DialogInterface.OnShowListener{
		private final AlertDialog dialog;

		SelectDialogShowListener(AlertDialog dialog1) {
			this.dialog = dialog1;
		}

		@Override
		public void onShow(DialogInterface di) {
			final Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button1.setEnabled(false);
			final ListView listView = dialog.getListView();
			listView.setOnItemClickListener(new ItemToggleListener(listView, button1));
			final Button button2 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button2.setOnClickListener(new ToggleAllListener(listView, button1));
			button2.setOnLongClickListener(new SelectAllLongListener(listView, button1));
		}

		// слушатель нажатия на элемент списка для включения возможности нажатия на кнопку Удалить
		class ItemToggleListener implements AdapterView.OnItemClickListener {
			private final ListView listView;
			private final Button button;

			ItemToggleListener(ListView listView1, Button button1) {
				this.listView = listView1;
				this.button = button1;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Delete stays enabled only while at least one item is checked.
				boolean flag = false;
				for (int i = 0; i < listView.getCount(); i++) {
					if (listView.isItemChecked(i)) {
						flag = true;
						break;
					}
				}
				button.setEnabled(flag);
			}
		}

		// слушатель для нажатия на кнопку инверсировать выделение в диалоге удаления
		class ToggleAllListener implements View.OnClickListener {
			private final ListView listView;
			private final Button button;

			ToggleAllListener(ListView listView1, Button button1) {
				this.listView = listView1;
				this.button = button1;
			}

			@Override
			public void onClick(View view) {
				// Inverts every item; Delete is enabled when at least one item ends up checked.
				boolean flag = false;
				boolean state = false;
				for (int i = 0; i < listView.getCount(); i++) {
					state = !listView.isItemChecked(i);
					if (state && !flag) flag = true;
					listView.setItemChecked(i, state);
				}
				button.setEnabled(flag);
			}
		}

		// слушатель выделения всех элементов в диалоге удаления
		class SelectAllLongListener implements View.OnLongClickListener {
			private final ListView listView;
			private final Button button;

			SelectAllLongListener(ListView listView1, Button button1) {
				this.listView = listView1;
				this.button = button1;
			}

			@Override
			public boolean onLongClick(View view) {
				// A long press checks every item and enables Delete.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				button.setEnabled(true);
				return true;
			}
		}
	}

	// вывод списка имён массивов для выбора
	class PluralsChooserClickListener implements View.OnClickListener {
		private final TranslateActivity activity = TranslateActivity.this;
		private final String[] names;
		private final EditText nameEdit;

		PluralsChooserClickListener(String[] names, EditText edit) {
			this.names = names;
			this.nameEdit = edit;
		}

		@Override
		public void onClick(View view) {
			// Picking a name writes it into the name box with the caret at its end.
			final ListPopupWindow popup = new ListPopupWindow(activity.context);
			popup.setAdapter(new ArrayAdapter(activity.context, android.R.layout.simple_list_item_1, names));
			popup.setAnchorView(nameEdit);
			popup.setOnItemClickListener(new PluralsItemClickListener(popup, names, nameEdit));
			popup.show();
		}

		// слушатель для выбора
		class PluralsItemClickListener implements AdapterView.OnItemClickListener {
			private final ListPopupWindow popup;
			private final String[] names;
			private final EditText nameEdit;

			PluralsItemClickListener(ListPopupWindow popup, String[] names, EditText name) {
				this.popup = popup;
				this.names = names;
				this.nameEdit = name;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				String name = names[position];
				nameEdit.setText(name);
				nameEdit.requestFocus();
				nameEdit.setSelection(name.length());
			}
		}
	}

	// добавление новой строки
	class AddEntryShowListener implements DialogInterface.OnShowListener{
		private final TranslateActivity activity = TranslateActivity.this;
		private final EditText nameEdit, valueEdit;
		private final AlertDialog dialog;
		private final boolean hasStrings;
		private final String[] items;
		private final Spinner spinner;
		private final CheckBox cdata;

		AddEntryShowListener(EditText nameEdit1, AlertDialog ad, EditText valueEdit, boolean hs, String[] items1, Spinner spin, CheckBox cbox) {
			this.nameEdit = nameEdit1;
			this.dialog = ad;
			this.valueEdit = valueEdit;
			this.hasStrings = hs;
			this.items = items1;
			this.spinner = spin;
			this.cdata = cbox;
		}

		@Override
		public void onShow(final DialogInterface dialog1) {
			nameEdit.requestFocus();
			Button button1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button1.setOnClickListener(new AddEntryClickListener(nameEdit, valueEdit, hasStrings, items, spinner, cdata, dialog));
			Button button2 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			// Add from is enabled only for strings with another folder to copy from.
			button2.setEnabled(activity.fileNames.length > 1 && hasStrings);
			button2.setOnClickListener(new CopyFileClickListener(dialog));
		}

		// слушатель для добавления новой строки
		class AddEntryClickListener implements View.OnClickListener {
			private final AddEntryShowListener parent = AddEntryShowListener.this;
			private final EditText nameEdit, valueEdit;
			private final boolean hasStrings;
			private final String[] items;
			private final Spinner spinner;
			private final CheckBox cdata;
			private final AlertDialog dialog;

			AddEntryClickListener(EditText et1, EditText et2, boolean hs, String[] ss, Spinner spin, CheckBox cbox, AlertDialog ad) {
				this.nameEdit = et1;
				this.valueEdit = et2;
				this.hasStrings = hs;
				this.items = ss;
				this.spinner = spin;
				this.cdata = cbox;
				this.dialog = ad;
			}

			@Override
			public void onClick(View view) {
				// Same sanitising as in the edit dialog; the new entry takes the typed value as
				// both value and translation.
				String name = nameEdit.getText().toString().replaceAll("[^\\d\\w\\$_]", "_");
				ResourceString entry = new ResourceString(name, valueEdit.getText().toString(), valueEdit.getText().toString());
				// For strings indexOf matches by name, so an existing name is refused; arrays and
				// plurals accept repeated names.
				if (parent.activity.indexOf(entry) != -1 && hasStrings) {
					Toaster.showMessage(parent.activity.context, parent.activity.getString(R.string.string_exists));
					nameEdit.requestFocus();
					nameEdit.selectAll();
				} else {
					if (parent.activity.currentType.equals("plurals")) {
						entry.setQuantity(items[spinner.getSelectedItemPosition()]);
					}
					entry.setTranslatable(!cdata.isChecked());
					parent.activity.entries.add(entry);
					parent.activity.modified = true;
					// applyOrder reshows the master list, sorted or in file order with the new
					// entry after the file's entries, and reapplies any filter.
					parent.activity.applyOrder(parent.activity.sortStrings);
					dialog.cancel();
				}
			}
		}

		// слушатель для копирования из другого файла
		class CopyFileClickListener implements View.OnClickListener {
			private final AddEntryShowListener parent = AddEntryShowListener.this;
			private final AlertDialog dialog;

			CopyFileClickListener(AlertDialog dialog1) {
				this.dialog = dialog1;
			}

			@Override
			public void onClick(View view) {
				// Offers every folder except the current one; a pick opens showAddFromStrings and
				// closes both the picker and the add dialog.
				List<String> addlist = new ArrayList();
				String[] files = parent.activity.fileNames;
				for (int i = 0; i < files.length; i++) {
					String file = files[i];
					if (!file.equals(parent.activity.currentFile)) {
						addlist.add(file);
					}
				}
				new AlertDialog.Builder(parent.activity.context).setCancelable(true).setItems(addlist.toArray(new String[addlist.size()]), new PickFileListener(addlist, dialog)).create().show();
			}

			class PickFileListener implements DialogInterface.OnClickListener {
				private final CopyFileClickListener parent = CopyFileClickListener.this;
				private final List names;
				private final AlertDialog dialog;

				PickFileListener(List names, AlertDialog dialog1) {
					this.names = names;
					this.dialog = dialog1;
				}

				@Override
				public void onClick(DialogInterface dialog1, int which) {
					parent.parent.activity.showAddFromStrings((String) names.get(which));
					dialog1.dismiss();
					dialog.cancel();
				}
			}
		}
	}


	/**
	 * Views of one row, cached in the row's tag; nameView exists only in the new layout,
	 * numberWrap and transView only in the old one.
	 */
	private class ViewHolder {
		public TextView valueView, numberView, nameView, transView;
		public LinearLayout numberWrap;
		public int position;
	}

}
