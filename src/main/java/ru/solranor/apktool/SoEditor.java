/*
 * Edits the replacement strings of a file, either a file given by path or an entry copied out of
 * an APK into a temporary working file. LoadTask parses the working file on a background thread
 * and gathers entries into a map and a sorted list of types. ApplyFilterTask then fills the
 * parallel keys and translations lists for the selected type, and TranslationAdapter shows copies
 * of those lists. An empty translation means the row is untranslated, and the edit dialog's
 * filters keep each translation within the original's byte length. Saving hands the lists to the
 * writer and writes the working file; for an APK entry it also rebuilds, aligns and signs the
 * archive around that file.
 */
package ru.solranor.apktool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.CRC32;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.task.Aligner;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.ApkManifest;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.BufferSizes;
import ru.solranor.apktool.util.Base64Util;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.history.InputHistory;
import ru.solranor.apktool.util.zip.ZipWriter;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.zipalign.ZipAligner;

public class SoEditor extends BaseActivity {
	
	/**
	 * keys and translations are parallel lists: index i of translations holds the replacement for
	 * keys[i], and "" means no replacement. types holds the distinct types found while loading and
	 * is sorted before the spinner is filled, so typeIndex is a position in the sorted list.
	 * matches holds the row indexes that hit the current search.
	 */
	public List<String> types = new ArrayList<>(), keys = new ArrayList<>(), translations = new ArrayList<>();
	public List<Integer> matches = new ArrayList<>();
	private String searchQuery, apkPath, entryName;
	/**
	 * listReady stays false until the first ApplyFilterTask finishes. This stops selection events
	 * fired while the spinner is being filled from starting a second type switch.
	 */
	private boolean caseSensitive, wholeWord, backupEnabled, showLineNumbers, listReady;
	private int matchIndex, typeIndex;
	private LinearLayout searchBar;
	private TranslationAdapter adapter;
	/**
	 * EntryCollector fills this map during loading. It stays null until the first entry arrives,
	 * and ApplyFilterTask checks for that before it rebuilds the lists.
	 */
	private Map<String, g.a.a.c_2> entries;
	/**
	 * Raised when a type switch hands pending translations to the writer. Together with
	 * hasTranslations it drives the title asterisk and the save prompt on exit.
	 */
	public boolean modified;
	private Context context;
	private EditText searchEdit;
	private CustomListView listView;
	private CheckBox wholeWordCheck, caseCheck;
	private Spinner typeSpinner;
	private g.a.a.a_2 writer;
	private File workFile;
	/**
	 * Time of the last back press that only showed the "press again" toast; exitEditor measures
	 * the next press against it.
	 */
	private long lastBackPress = 0L;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translate);
		Intent intent = getIntent();
		// Without the data extra there is nothing to load, so the activity shows an error and
		// closes.
		if (intent != null && intent.hasExtra("data")) {
			try {
				// With apk_path, data names an entry inside that archive. The entry is copied to a
				// temporary file so that edits and writes work on a plain file, and the archive is
				// only rewritten on save. Without apk_path, data is the path of a file edited in
				// place.
				if (intent.hasExtra("apk_path")) {
					apkPath = intent.getStringExtra("apk_path");
					entryName = intent.getStringExtra("data");
					archive.zip.ZipArchive zip = new archive.zip.ZipArchive(apkPath);
					archive.zip.ZipEntry entry = zip.getEntry(entryName);
					workFile = File.createTempFile("APKTOOL_M", null);
					try (OutputStream out = new FileOutputStream(workFile)) {
						// The entry stream is buffered with the app's buffer size and copied in
						// full before the archive is closed.
						IOUtils.copy(new BufferedInputStream(zip.getInputStream(entry), BufferSizes.bufferSize()), out);
					}
					zip.close();
				} else {
					apkPath = null;
					entryName = null;
					workFile = new File(intent.getStringExtra("data"));
				}
			} catch (Exception e) {
				Toaster.showMessage(this, getString(R.string.errorf, e.getMessage()));
				finish();
				return;
			}
			context = this;
			modified = false;
			wholeWord = false;
			caseSensitive = false;
			listReady = false;
			searchQuery = "";
			matchIndex = 0;
			// Restores the chosen type after recreate, which puts typeIndex into the intent; a
			// fresh start uses the first type.
			typeIndex = intent.getIntExtra("type", 0);
			showLineNumbers = Settings.getBoolean(this, "soed_line_num", true);
			backupEnabled = Settings.getBoolean(this, "soed_backup", true);
			TextView readOnlyNote = (TextView) findViewById(R.id.translateTextView1);
			// The note appears when the file a save would overwrite is not writable: the archive
			// for an APK entry, or the working file otherwise. The same test disables Save and
			// skips the save prompt on exit.
			readOnlyNote.setVisibility((apkPath == null ? workFile.canWrite() : new File(apkPath).canWrite()) ? View.GONE : View.VISIBLE);
			ImageView clearText = (ImageView) findViewById(R.id.clearText1);
			if (Settings.darkTheme) clearText.setImageResource(R.drawable.ic_close); else clearText.setImageResource(R.drawable.ic_close_dark);
			searchBar = (LinearLayout) findViewById(R.id.translateLinearLayout1);
			searchEdit = (EditText) findViewById(R.id.translateEditText1);
			wholeWordCheck = (CheckBox) findViewById(R.id.translateCheckBox1);
			wholeWordCheck.setOnClickListener(new WholeWordToggle());
			caseCheck = (CheckBox) findViewById(R.id.translateCheckBox2);
			caseCheck.setOnClickListener(new CaseSensitiveToggle());
			clearText.setOnClickListener(new ClearSearchClick());
			if (searchEdit.getText().length() == 0) clearText.setVisibility(View.GONE);
			searchEdit.addTextChangedListener(new SearchTextWatcher(clearText));
			// Past searches are stored under the "soeditor" key. The history button is hidden
			// while that list is empty and shown again once a search adds an entry.
			final InputHistory savedSearches = new InputHistory(this, "soeditor");
			final ImageView showHistory = (ImageView) findViewById(R.id.translateImageView1);
			if (Settings.darkTheme) showHistory.setImageResource(R.drawable.ic_collapse); else showHistory.setImageResource(R.drawable.ic_collapse_dark);
			if (savedSearches.getItems().isEmpty()) showHistory.setVisibility(View.GONE);
			showHistory.setOnClickListener(new HistoryClickListener(savedSearches, showHistory));
			showHistory.setOnLongClickListener(new HistoryLongClickListener(savedSearches, showHistory));
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			searchEdit.setOnEditorActionListener(new SearchEditorActionListener(savedSearches, showHistory));
			listView = (CustomListView) findViewById(R.id.translateListView1);
			typeSpinner = (Spinner) findViewById(R.id.translateSpinner1);
			typeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
			adapter = new TranslationAdapter(this);
			listView.setAdapter(adapter);
			// readEntries closes the stream once it has been read into memory. Load failures
			// inside the task are reported by its onPostExecute; the catches here only cover
			// opening the file or starting the task.
			try {
				new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FileInputStream(workFile));
			} catch (OutOfMemoryError e) {
				Toaster.showMessage(this, getString(R.string.errorf, e.getMessage()));
			} catch (Exception e) {
				Toaster.showMessage(this, getString(R.string.errorf, e.getMessage()));
			}
		} else {
			Toaster.showMessage(this, getString(R.string.errorf, getString(R.string.no_data)));
			finish();
		}
	}
	
	/**
	 * Runs after a 100 ms delay on the main thread. Every adapter data change calls this, so the
	 * asterisk follows translations as they are added or reset.
	 */
	public void updateTitle() {
		new Handler().postDelayed(new TitleUpdater(), 100);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the working file path across state loss; onRestoreInstanceState reads it back.
		if (workFile != null) outState.putString("PROJECT_FILE", workFile.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String projectFile = savedInstanceState.getString("PROJECT_FILE", null);
		if (projectFile != null) workFile = new File(projectFile);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.soeditor, menu);
		// Uses the same writability test as the read-only note in onCreate. invalidateOptionsMenu
		// runs this method again, so the check marks below always come from the fields.
		boolean canWrite = apkPath == null ? workFile.canWrite() : new File(apkPath).canWrite();
		MenuItem line_num = menu.findItem(R.id.line_num);
		line_num.setChecked(showLineNumbers);
		MenuItem backup = menu.findItem(R.id.backup);
		backup.setChecked(backupEnabled);
		MenuItem save = menu.findItem(R.id.save);
		save.setEnabled(canWrite);
		int resid = Settings.darkTheme ? R.drawable.ic_help_light : R.drawable.ic_help_dark;
		MenuItem info = menu.findItem(R.id.info);
		info.setIcon(resid);
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.info:
			new AlertDialog.Builder(this) 
				.setTitle(R.string.minfo)
				.setMessage(R.string.so_info)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
				break;
			case R.id.save:
			saveFile(false);
			break;
			// Opening the bar focuses the field after a 100 ms delay, once the bar is laid out.
			// Closing the bar clears the filter so no row stays highlighted.
			case R.id.search:
			if (searchBar.getVisibility() == LinearLayout.GONE) {
				searchBar.setVisibility(LinearLayout.VISIBLE);
				new Handler().postDelayed(new FocusSearchRunnable(), 100);
			} else {
				searchBar.setVisibility(LinearLayout.GONE);
				applyFilter("");
			}
			break;
			// item.isChecked still holds the old state, so its negation is the new one. The
			// adapter is refreshed so rows redraw with or without numbers.
			case R.id.line_num:
			showLineNumbers = !item.isChecked();
			Settings.putBoolean(this, "soed_line_num", showLineNumbers);
			invalidateOptionsMenu();
			adapter.update(keys, translations, matches);
			break;
			case R.id.backup:
			backupEnabled = !item.isChecked();
			Settings.putBoolean(this, "soed_backup", backupEnabled);
			invalidateOptionsMenu();
			break;
			case R.id.prop:
			showProperties();
			break;
			case R.id.exit:
			exitEditor(true);
			break;
			default:
			return false;
		}
		return true;
	}
	
	/**
	 * The whole stream is read into a byte array before the writer is built on it. The try block
	 * closes the source even when parsing throws. LoadTask calls this on its background thread.
	 */
	public void readEntries(g.a.a.b_2 collector, InputStream source) throws IOException {
		try (InputStream in = source) {
			writer = new g.a.a.a_2(new ByteArrayInputStream(IOUtils.toByteArray(in)), collector);
		}
	}
	
	/**
	 * Only the current type's lists are handed over here; other types' pending edits were handed
	 * over when the user switched away from them. The whole content is then written to filePath,
	 * which is the working file on both save paths.
	 */
	public void writeTo(String filePath) throws IOException {
		if (currentType().equals("rodata")) {
			writer.a(keys, translations, writer.c);
		} else {
			writer.a(keys, translations, writer.b);
		}
		OutputStream fos = new FileOutputStream(filePath);
		writer.a(fos);
		fos.close();
	}
	
	/**
	 * typeIndex is a position in the sorted types list, so this needs at least one loaded type and
	 * an index inside the list.
	 */
	private String currentType() {
		return types.get(typeIndex);
	}
	
	/**
	 * Returns true as soon as any row holds a non-empty replacement. The title asterisk and the
	 * exit prompt use it.
	 */
	private boolean hasTranslations() {
		for (String translation: translations) {
			if (!translation.equals("")) return true;
		}
		return false;
	}
	
	private void showProperties() {
		String size = SizeFormat.format(workFile.length(), Settings.sizeFormat);
		String text = getString(
			R.string.so_prop, 
			apkPath != null ? apkPath + " (" + entryName + ")" : workFile.getAbsolutePath(), 
			size,
			currentType(),
			String.valueOf(keys.size()),
			String.valueOf(countTranslated())
		);
		new AlertDialog.Builder(this) 
			.setTitle(R.string.properties)
			.setMessage(text)
			.setPositiveButton(R.string.close_cur, null)
			.create()
			.show();
	}
	
	/**
	 * Counts non-empty translations of the current type only, since the lists hold one type at a
	 * time. The properties dialog shows the count beside the row count.
	 */
	private int countTranslated() {
		int n = 0;
		for (String translation: translations) {
			if (!translation.equals("")) n++;
		}
		return n;
	}
	
	/**
	 * Every row stays in the list; matches only marks rows for highlighting and navigation. Whole
	 * word means the whole key or translation equals the query, not a word inside it: query "ok"
	 * matches key "ok" but not "ok go". Without case sensitivity both sides are lowercased first,
	 * so "OK" matches "ok".
	 */
	private void applyFilter(String query) {
		searchQuery = query;
		matches.clear();
		// Each new filter restarts navigation at the first match.
		matchIndex = 0;
		if (!query.equals("")) {
			String key;
			String value;
			if (!caseSensitive) query = query.toLowerCase();
			for (int i = 0; i < keys.size(); i++) {
				key = keys.get(i);
				value = translations.get(i);
				if (!caseSensitive) {
					key = key.toLowerCase();
					value = value.toLowerCase();
				}
				if (wholeWord) {
					if (key.equals(query) || value.equals(query)) matches.add(i);
				} else {
					if (key.contains(query) || value.contains(query)) matches.add(i);
				}
			}
			adapter.update(keys, translations, matches);
			// Jumps to the first match, or shows "not found" when there is none.
			scrollToMatch(matchIndex, true);
		} else {
			adapter.update(keys, translations, matches);
		}
	}
	
	/**
	 * matchNumber is a position in matches, not a row index. The scroll is posted 100 ms later so
	 * the list has redrawn after the adapter update.
	 */
	private void scrollToMatch(int matchNumber, boolean canSelect) {
		if (matches.isEmpty()) {
			Toaster.showToast(this, R.string.not_found);
		} else {
			new Handler().postDelayed(new ScrollToMatchRunnable(matchNumber, canSelect), 100);
		}
	}
	
	/**
	 * With exitAfter, a neutral Exit button drops the changes and closes. Save saves and then
	 * closes, and Cancel keeps the editor open.
	 */
	private void showSaveDialog(boolean exitAfter) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this) 
			.setTitle(R.string.save)
			.setMessage(R.string.file_changed)
			.setPositiveButton(R.string.save, new SaveConfirmListener(exitAfter))
			.setNegativeButton(R.string.cancel, null);
		if (exitAfter) dialog.setNeutralButton(R.string.exit, new ExitConfirmListener());
		dialog.create().show();
	}
	
	/**
	 * A file given by path is written directly by SaveTask. An APK entry first goes through a
	 * permission check, whose runnable starts AlignTask with the first element of mode.
	 */
	private void saveFile(boolean exitAfter) {
		if (apkPath == null) {
			try {
				new SaveTask(exitAfter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workFile.getAbsolutePath());
			} catch (RejectedExecutionException e) {
				Toaster.showToast(this, R.string.error_try_again);
			}
		} else {
			int[] mode = new int[]{ 1, 3, 0 };
			FileUtils.checkPermissions(this, mode, new SaveRunnable(mode, exitAfter), null, false);
		}
	}
	
	/**
	 * Restarting with the type extra makes onCreate reload the file and reopen on the same type,
	 * so a save shows the written content.
	 */
	@Override
	public void recreate() {
		finish();
		startActivity(getIntent().putExtra("type", typeIndex));
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open search bar and clears its filter; only the next back press
		// leads to exit handling.
		if (searchBar.getVisibility() == LinearLayout.VISIBLE) {
			searchBar.setVisibility(LinearLayout.GONE);
			applyFilter("");
		} else {
			exitEditor(false);
		}
	}
	
	@Override
	protected void initActivity(Bundle savedInstanceState) {}
	
	/**
	 * Unsaved work on a writable target opens the save prompt instead of closing. Otherwise
	 * canFinish, set from the menu, closes at once. From back, a second press within 2000 ms is
	 * needed: a press 1000 ms after the toast closes, while one 2500 ms after it shows the toast
	 * again and restarts the window.
	 */
	public void exitEditor(boolean canFinish) {
		if ((apkPath == null ? workFile.canWrite() : new File(apkPath).canWrite()) && (modified || hasTranslations())) {
			showSaveDialog(true);
		} else {
			long time = System.currentTimeMillis();
			if (canFinish || time - lastBackPress <= 2000) {
				finish();
			} else {
				Toaster.showToast(this, R.string.click_once_more);
				lastBackPress = time;
			}
		}
	}
	
	/**
	 * The original text sits in a field that refuses edits. The translation field starts with the
	 * current translation, or with the original when there is none, under a filter that keeps it
	 * within the original's byte length. Unused parts of the shared dialog layout are hidden, and
	 * Reset is offered only when a translation exists.
	 */
	private void showEditDialog(int index) {
		String origin = keys.get(index), translation = translations.get(index);
		View v = getLayoutInflater().inflate(R.layout.translate_dialog, null);
		((LinearLayout) v.findViewById(R.id.translatedialogLinearLayout2)).setVisibility(View.GONE);
		((EditText) v.findViewById(R.id.translatedialogEditText3)).setVisibility(View.GONE);
		EditText value = (EditText) v.findViewById(R.id.translatedialogEditText1);
		value.setText(origin);
		value.setFilters(new InputFilter[]{ new KeepExistingFilter() });
		EditText translated = (EditText) v.findViewById(R.id.translatedialogEditText2);
		translated.setText(translation.equals("") ? origin : translation);
		translated.setFilters(new InputFilter[]{ new ByteLimitFilter(origin) });
		((CheckBox) v.findViewById(R.id.translatedialogCheckBox1)).setVisibility(View.GONE);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
			.setView(v)	
			.setCancelable(true)
			.setTitle(R.string.edit)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.save, new EditSaveListener(translated, origin, index));
		if (!translation.equals("")) dialog.setNeutralButton(R.string.search_reset, new ResetTranslationListener(index));
		final AlertDialog _dialog = dialog.create();
		// Asks for the keyboard as soon as the dialog opens; FocusOnShowListener then focuses the
		// translation and selects it.
		_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		_dialog.setOnShowListener(new FocusOnShowListener(translated));
		_dialog.show();
	}
	
	/**
	 * The empty string returns the row to untranslated, and the adapter update also refreshes the
	 * title.
	 */
	private void clearTranslation(int idx) {
		translations.set(idx, "");
		adapter.update(keys, translations, matches);
	}
	
	// Copies the archive, replacing the edited entry with the working file
	private void rebuildZip(String srcPath, String destPath) throws IOException {
		InputStream in;
		archive.zip.ZipArchive zip;
		Enumeration<archive.zip.ZipEntry> entries;
		ZipWriter writer;
		archive.zip.ZipEntry old;
		zip = new archive.zip.ZipArchive(srcPath);
		entries = zip.getEntries();
		writer = ZipWriter.open(new FileOutputStream(destPath));
		byte[] buffer = new byte[BufferSizes.bufferSize()];
		int read;
		archive.zip.ZipEntry entry;
		CRC32 crc;
		String name;
		long crc32, size;
		while (entries.hasMoreElements()) {
			old = entries.nextElement();
			name = old.getName();
			// Entries without a name, and those that Toaster.isIgnored accepts, are left out of
			// the new archive.
			if (name == null || Toaster.isIgnored(name)) continue;
			entry = new archive.zip.ZipEntry(name);
			// Each entry is rebuilt from its name and time only; its method, sizes and CRC are set
			// below, depending on the case.
			entry.setTime(old.getTime());
			size = old.getSize();
			crc32 = old.getCrc();
			if (name.equals(entryName)) {
				FileInputStream fis = new FileInputStream(workFile);
				in = new BufferedInputStream(fis);
				// A stored entry must carry its size, compressed size and CRC before its data, so
				// these values come from the new working file. A deflated entry gets compressed
				// size -1 so the writer can fill it in after compressing.
				if (old.getMethod() == archive.zip.ZipEntry.STORED) {
					crc = b.d.a_2.a(new BufferedInputStream(new FileInputStream(workFile)));
					entry.setMethod(archive.zip.ZipEntry.STORED);
					entry.setSize(workFile.length());
					entry.setCompressedSize(workFile.length());
					entry.setCrc(crc.getValue());
				} else {
					entry.setMethod(archive.zip.ZipEntry.DEFLATED);
					entry.setCompressedSize(-1);
				}
				writer.putEntry(entry);
				while ((read = in.read(buffer)) != -1) {
					writer.write(buffer, 0, read);
				}
				fis.close();
				in.close();
				writer.flush();
				writer.closeEntry();
			} else {
				in = new BufferedInputStream(zip.getInputStream(old), BufferSizes.bufferSize());
				// Other stored entries reuse their recorded size and CRC when both are known, that
				// is non-negative. Otherwise they are written deflated, which needs neither value
				// in advance.
				if (old.getMethod() == archive.zip.ZipEntry.STORED && crc32 >= 0 && size >= 0) {
					entry.setMethod(archive.zip.ZipEntry.STORED);
					entry.setSize(size);
					entry.setCompressedSize(size);
					entry.setCrc(crc32);
				} else {
					entry.setMethod(archive.zip.ZipEntry.DEFLATED);
					entry.setCompressedSize(-1);
				}
				writer.putEntry(entry);
				while ((read = in.read(buffer)) != -1) {
					writer.write(buffer, 0, read);
				}
				in.close();
				writer.flush();
				writer.closeEntry();
			}
		}
		writer.flush();
		writer.close();
		zip.close();
	}
	
	/**
	 * strings[0] is the type to show. strings[1], the outgoing type, is passed only by the
	 * spinner; on the first load the translations list is empty, so strings[1] is not read. A wait
	 * dialog that cannot be cancelled blocks input while the lists are rebuilt.
	 */
	private class ApplyFilterTask extends AsyncTask<String, Void, Void> {
		
		private AlertDialog dialog;
		
		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			dialog = new AlertDialog.Builder(context) 
				.setView(v)
				.setCancelable(false)
				.create();
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... strings) {
			// Switching type rebuilds keys and translations from scratch. Pending translations of
			// the outgoing type, strings[1], are first handed to the writer's target for that type
			// as writeTo picks it, and modified is raised; without this they would be lost when the
			// lists are cleared.
			if (entries != null) {
				if (hasTranslations()) {
					if (strings[1].equals("rodata")) {
						writer.a(keys, translations, writer.c);
					} else {
						writer.a(keys, translations, writer.b);
					}
					modified = true;
				}
				keys.clear();
				translations.clear();
				g.a.a.c_2 entry;
				String key;
				// Rows follow the map's insertion order.
				for (Iterator<g.a.a.c_2> iter = entries.values().iterator(); iter.hasNext(); ) {
					entry = iter.next();
					key = entry.c;
					// Only entries whose type equals the requested one become rows, and each
					// starts untranslated.
					if (entry.b.equals(strings[0])) {
						keys.add(key);
						translations.add("");
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Marks loading as done so later spinner selections can switch types, then pushes the
			// rebuilt lists to the adapter.
			if (dialog != null && dialog.isShowing()) dialog.cancel();
			listReady = true;
			adapter.update(keys, translations, matches);
		}
		
	}
	
	/**
	 * Holds its own copies of the lists, refreshed by update, so rows are drawn from a snapshot
	 * while the activity's lists are rebuilt in the background.
	 */
	private class TranslationAdapter extends BaseAdapter {
		
		private Context context;
		public List<String> items = new ArrayList<>(), translations = new ArrayList<>();
		public List<Integer> matches = new ArrayList<>();
		private int maxWidth = 0;
		
		public TranslationAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * Copies the lists instead of keeping references, so every change to the activity's lists
		 * needs an update call before it shows.
		 */
		public void update(List<String> items, List<String> translations, List<Integer> matches) {
			this.items.clear();
			this.items.addAll(items);
			this.translations.clear();
			this.translations.addAll(translations);
			this.matches.clear();
			this.matches.addAll(matches);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position >= items.size() ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the row index alone, so a row keeps its id only while the list order
			// stays the same.
			return position * 17;
		}

		/**
		 * Resetting maxWidth makes the next getView measure the number column again for the new
		 * row count. The title refresh keeps the asterisk in step with the data.
		 */
		@Override
		public void notifyDataSetChanged() {
			maxWidth = 0;
			updateTitle();
			super.notifyDataSetChanged();
		}  

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ItemHolder holder;
			if (view == null) {
				view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.translate_item_old, null);
				holder = new ItemHolder();
				holder.position = position;
				holder._value = (TextView) view.findViewById(R.id.itemValue);
				holder._number = (TextView) view.findViewById(R.id.itemNumber);
				holder._wrap = (LinearLayout) view.findViewById(R.id.itemNumberWrap);
				holder._translation = (TextView) view.findViewById(R.id.itemValueTrans);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			// Text sizes are applied on every bind, so a changed Settings.textSize also reaches
			// recycled rows.
			holder._number.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			holder._value.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			holder._translation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			if (showLineNumbers) {
				holder._wrap.setVisibility(LinearLayout.VISIBLE);
				// The width is measured once per data change from the widest number, which is the
				// row count. Example: 250 rows measured at 30 px on a density 2.0 display give (30
				// + 6) * 2.0 * 0.5 = 36.
				if (maxWidth == 0) maxWidth = (int) ((holder._number.getPaint().measureText(String.valueOf(items.size())) + 6) * context.getResources().getDisplayMetrics().density * 0.5f);
				holder._number.setMinimumWidth(maxWidth);
				holder._number.setText(String.valueOf(position + 1));
			} else {
				holder._wrap.setVisibility(LinearLayout.GONE);
				holder._number.setText("0");
			}
			String key = items.get(position);
			String translation = translations.get(position);
			holder._value.setText(key);
			// Highlight translations whose byte length differs from the original
			if (!translation.equals("") && key.getBytes().length != translation.getBytes().length) {
				SpannableString span = new SpannableString(translation);
				span.setSpan(new ForegroundColorSpan(Color.RED), 0, translation.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder._translation.setText(span);
			} else {
				holder._translation.setText(translation);
			}
			// A search hit takes priority over the translated shading. Rows with neither get a
			// transparent background, which clears colors left on recycled views.
			if (matches.contains(position)) {
				view.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
			} else if (!translation.equals("")) {
				view.setBackgroundColor(ColorUtils.getColor(context, Settings.darkTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			// Listeners are replaced on each bind, so a recycled view acts on the row it currently
			// shows.
			view.setOnClickListener(new ItemClickListener(position));
			view.setOnLongClickListener(new ItemLongClickListener(key, translation, position));
			return view;
		}
		
		/**
		 * Opens the edit dialog for the row index this listener was bound to.
		 */
		class ItemClickListener implements View.OnClickListener {
			
			private int position;
			
			public ItemClickListener(int position) {
				this.position = position;
			}		
			
			@Override
			public void onClick(View v) {
				showEditDialog(position);
			}
			
		}
		
		/**
		 * text and translated are captured when the row is bound, so the menu reflects the row as
		 * it was last drawn.
		 */
		class ItemLongClickListener implements View.OnLongClickListener {
			
			private String text;
			private String translated;
			private int position;
			
			public ItemLongClickListener(String text, String translated, int position) {
				this.text = text;
				this.translated = translated;
				this.position = position;
			}
			
			@Override
			public boolean onLongClick(View v) {
				PopupMenu menu = new PopupMenu(context, v);
				String pos_menu = Settings.getString(context, "menu_position", "1");
				menu.setGravity(pos_menu.equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				// All items share id 1700, but each has its own click listener, so the id never
				// tells them apart.
				menu.getMenu().add(Menu.NONE, 1700, 0, context.getString(R.string.copy)).setOnMenuItemClickListener(new CopyMenuAction(text));
				// Decoding is offered only when Toaster.isBase64 accepts the original text.
				if (Toaster.isBase64(text)) {
					menu.getMenu().add(Menu.NONE, 1700, 0, context.getString(R.string.base64_decode)).setOnMenuItemClickListener(new DecodeMenuAction(text));
				}
				if (!translated.equals("")) menu.getMenu().add(Menu.NONE, 1700, 0, context.getString(R.string.search_reset)).setOnMenuItemClickListener(new ResetMenuAction(position));
				menu.show();
				return true;
			}
			
			class CopyMenuAction implements MenuItem.OnMenuItemClickListener{
				
				private String text;
				
				public CopyMenuAction(String text) {
					this.text = text;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Toaster.copyToClipboard(context, text);
					return true;
				}
				
            }
			
			class DecodeMenuAction implements MenuItem.OnMenuItemClickListener{
				
				private String text;
				
				public DecodeMenuAction(String text) {
					this.text = text;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String decoded = Base64Util.decode(text);
					// A null result from Base64Util.decode is reported as an error instead of
					// opening an empty dialog.
					if (decoded != null){
						new AlertDialog.Builder(context) 
							.setTitle(R.string.base64_decode)
							.setMessage(decoded)
							.setPositiveButton(R.string.close_cur, null)
							.setNeutralButton(R.string.copy, new CopyDecodedAction(decoded))
							.create()
							.show();
					} else {
						Toaster.showToast(context, R.string.error);
					}
					return true;
				}
				
				/**
				 * Copies the decoded text and closes the dialog.
				 */
				class CopyDecodedAction implements DialogInterface.OnClickListener {
					
					private String text;
					
					public CopyDecodedAction(String text) {
						this.text = text;
					}
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toaster.copyToClipboard(context, text);
						dialog.cancel();
					}
					
				}
				
            }
			
			/**
			 * Clears the row's translation, the same as the Reset button in the edit dialog.
			 */
			class ResetMenuAction implements MenuItem.OnMenuItemClickListener{
				
				private int position;
				
				public ResetMenuAction(int position) {
					this.position = position;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					clearTranslation(position);
					return true;
				}
				
            }
			
		}
		
	}
	
	/**
	 * Caches a row's views in the view's tag so recycled rows skip the lookups.
	 */
	private class ItemHolder {
		public TextView _value, _number, _translation;
		public LinearLayout _wrap;
		public int position;
	}
	
	/**
	 * Every text change refilters at once, and the clear button shows only while there is text.
	 */
	private class SearchTextWatcher implements TextWatcher {
		
		private ImageView clearText;
		
		public SearchTextWatcher(ImageView clearText) {
			this.clearText = clearText;
		}
		
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			if (editable.length() == 0) clearText.setVisibility(View.GONE); else clearText.setVisibility(View.VISIBLE);
			applyFilter(editable.toString());
			searchEdit.requestFocus();
		}
		
	}
	
	/**
	 * The keyboard's search action saves the query to history and steps to the next match,
	 * wrapping around: with three matches, matchIndex goes 0, 1, 2, 0. With no matches it stays 0
	 * and scrollToMatch reports "not found".
	 */
	private class SearchEditorActionListener implements TextView.OnEditorActionListener {
		
		private InputHistory inputHistory;
		private ImageView showHistory;
		
		public SearchEditorActionListener(InputHistory inputHistory, ImageView showHistory) {
			this.inputHistory = inputHistory;
			this.showHistory = showHistory;
		}
		
		@Override
		public boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (inputHistory.add(searchEdit.getText().toString())) showHistory.setVisibility(View.VISIBLE);
				if (matchIndex + 1 < matches.size()) {
					matchIndex++;
				} else {
					matchIndex = 0;
				}
				scrollToMatch(matchIndex, true);
				handled = true;
			}
			return handled;
		}
		
	}
	
	/**
	 * Refilters with the stored query so the new option takes effect at once.
	 */
	private class WholeWordToggle implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			wholeWord = wholeWordCheck.isChecked();
			applyFilter(searchQuery);
		}
		
	}
	
	private class CaseSensitiveToggle implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			caseSensitive = caseCheck.isChecked();
			applyFilter(searchQuery);
		}
		
	}
	
	/**
	 * Setting empty text fires SearchTextWatcher, which hides this button and clears the filter.
	 */
	private class ClearSearchClick implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			searchEdit.requestFocus();
			searchEdit.setText("");
		}
		
	}
	
	/**
	 * Shows the saved searches anchored on the history button, with searchEdit passed as the
	 * target.
	 */
	private class HistoryClickListener implements View.OnClickListener {

		private InputHistory inputHistory;
		private ImageView showHistory;
		
		public HistoryClickListener(InputHistory inputHistory, ImageView showHistory) {
			this.inputHistory = inputHistory;
			this.showHistory = showHistory;
		}
		
		@Override
		public void onClick(View view) {
			inputHistory.showPopup(showHistory, searchEdit);
		}
		
	}
	
	private class HistoryLongClickListener implements View.OnLongClickListener {

		private InputHistory inputHistory;
		private ImageView showHistory;
		
		public HistoryLongClickListener(InputHistory inputHistory, ImageView showHistory) {
			this.inputHistory = inputHistory;
			this.showHistory = showHistory;
		}
		
		/**
		 * Asks for confirmation before wiping the history. ClearHistoryAction then hides the
		 * button because the list is empty.
		 */
		@Override
		public boolean onLongClick(View view) {
			new DialogHelper(context).setMessage(R.string.clear_history).setPositiveButton(R.string.yes, new ClearHistoryAction(inputHistory, showHistory)).setNegativeButton(R.string.cancel).show();
			return true;
		}
		
		class ClearHistoryAction implements Runnable {
			
			private InputHistory inputHistory;
			private ImageView showHistory;
			
			public ClearHistoryAction(InputHistory inputHistory, ImageView showHistory) {
				this.inputHistory = inputHistory;
				this.showHistory = showHistory;
			}
			
			@Override
			public void run() {
				inputHistory.clear();
				showHistory.setVisibility(View.GONE);
			}
			
		}
		
	}
	
	/**
	 * onPreExecute runs on the main thread and, before parsing starts in the background, creates
	 * the wait dialog and a fresh collector and clears types. readEntries builds the writer around
	 * that collector. EntryCollector fills entries and types, and onPostExecute then reads them.
	 */
	private class LoadTask extends AsyncTask<InputStream, Integer, String> {
		
		private AlertDialog dialog;
		private g.a.a.b_2 collector;
		
		@Override
		protected String doInBackground(InputStream... streams) {
			String error = null;
			try {
				readEntries(collector, streams[0]);
			} catch (Exception e) {
				error = e.getMessage();
			}
			return error;
		}
		
		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			dialog = new AlertDialog.Builder(SoEditor.this) 
				.setView(v)
				.setCancelable(false)
				.create();
			dialog.show();
			types.clear();
			collector = new EntryCollector();
		}
		
		@Override
		protected void onProgressUpdate(Integer... updates) {
			dialog.setMessage(String.valueOf(updates[0]));
		}
		
		@Override
		protected void onPostExecute(String error) {
			if (dialog != null && dialog.isShowing()) dialog.cancel();
			// A read error, or a file with no types, closes the activity after the message, since
			// there is nothing to edit.
			if (error != null) {
				Toaster.showMessage(SoEditor.this, getString(R.string.errorf, error));
				finish();
			} else {
				if (types.isEmpty()) {
					Toaster.showMessage(SoEditor.this, getString(R.string.errorf, "parsing error"));
					finish();
				} else {
					// Types are sorted before the spinner is filled, so typeIndex from the intent
					// selects by sorted position. Only the selected type's rows are then built.
					Collections.sort(types);
					ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, types.toArray(new String[types.size()]));
					typeSpinner.setAdapter(adapter);
					typeSpinner.setSelection(typeIndex);
					new ApplyFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentType());
				}
			}
		}
		
		/**
		 * Entries are keyed by their c field. An entry with a key already present replaces the
		 * stored value but keeps the first position, since LinkedHashMap keeps insertion order on
		 * re-insert. Each new b value is added to types once.
		 */
		class EntryCollector implements g.a.a.b_2 {
			
			@Override
			public void a(g.a.a.c_2 entry) {
				if (entries == null) {
					entries = new LinkedHashMap<>();
				}
				entries.put(entry.c, entry);
				if (!types.contains(entry.b)) {
					types.add(entry.b);
				}
			}
			
		}
		
	}
	
	/**
	 * The outgoing type is read before typeIndex changes, so ApplyFilterTask can hand over that
	 * type's pending translations before it rebuilds the lists.
	 */
	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			if (listReady) {
				String outgoing = currentType();
				typeIndex = position;
				new ApplyFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentType(), outgoing);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	
	private class TitleUpdater implements Runnable {
		
		@Override
		public void run() {
			String name;
			if (apkPath != null) {
				// For an APK entry the title shows the part after the last slash, so
				// "lib/x/libfoo.so" becomes "libfoo.so"; a name with no slash is used whole.
				int lastSlash = entryName.lastIndexOf('/');
				if (lastSlash == -1) {
					name = entryName;
				} else {
					name = entryName.substring(lastSlash + 1);
				}
			} else {
				name = workFile.getName();
			}
			// Unsaved changes are marked with an asterisk
			String title = modified || hasTranslations() ? "*" + name : name;
			getSupportActionBar().setTitle(title);
		}
		
	}
	
	private class FocusSearchRunnable implements Runnable {
		
		@Override
		public void run() {
			searchEdit.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			searchEdit.selectAll();
		}
		
	}
	
	/**
	 * matchNumber is checked again because matches can change during the 100 ms delay. With
	 * canSelect, focus returns to the search field and the cursor moves to the end of its text.
	 */
	private class ScrollToMatchRunnable implements Runnable {
		
		private int matchNumber;
		private boolean canSelect;
		
		public ScrollToMatchRunnable(int matchNumber, boolean canSelect) {
			this.matchNumber = matchNumber;
			this.canSelect = canSelect;
		}
		
		@Override
		public void run() {
			if (matchNumber < matches.size()) {
				int position = matches.get(matchNumber);
				listView.setSelection(position);
				if (canSelect) {
					searchEdit.requestFocus();
					searchEdit.setSelection(searchEdit.getText().length());
				}
			}
		}
		
	}
	
	/**
	 * Closes the prompt and saves. exitAfter is carried to the save task, which then finishes
	 * instead of recreating.
	 */
	private class SaveConfirmListener implements DialogInterface.OnClickListener {
		
		private boolean exitAfter;
		
		public SaveConfirmListener(boolean exitAfter) {
			this.exitAfter = exitAfter;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			saveFile(exitAfter);
		}
		
	}
	
	/**
	 * Closes without saving, so pending translations are dropped.
	 */
	private class ExitConfirmListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			finish();
		}
		
	}
	
	class EditSaveListener implements DialogInterface.OnClickListener {
		
		private EditText et;
		private String origin;
		private int index;
		
		public EditSaveListener(EditText et, String origin, int index) {
			this.et = et;
			this.origin = origin;
			this.index = index;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String translation = et.getText().toString();
			// An unchanged text is not stored. An empty translation marks a row as untranslated
			// throughout this class, so saving the original back makes the row untranslated and
			// out of countTranslated().
			translations.set(index, origin.equals(translation) ? "" : translation);
			adapter.update(keys, translations, matches);
			dialog.cancel();
		}
		
	}
	
	/**
	 * Clears the row and closes the dialog.
	 */
	class ResetTranslationListener implements DialogInterface.OnClickListener {

		private int index;
		
		public ResetTranslationListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			clearTranslation(index);
			dialog.cancel();
		}
		
	}
	
	/**
	 * Runs once the dialog is visible, when focus requests take effect, and selects all text so
	 * typing replaces it.
	 */
	class FocusOnShowListener implements DialogInterface.OnShowListener {

		private EditText et;
		
		public FocusOnShowListener(EditText et) {
			this.et = et;
		}
		
		@Override
		public void onShow(DialogInterface dialog) {
			et.requestFocus();
			et.selectAll();
		}
		
	}
	
	/**
	 * Saves a file given by path in place; filePaths[0] is the working file path.
	 */
	private class SaveTask extends AsyncTask<String, Integer, String> {
		
		private AlertDialog dialog;
		private boolean exitAfter;
		private File backupFile;
		
		public SaveTask(boolean exitAfter) {
			this.exitAfter = exitAfter;
		}
		
		@Override
		protected String doInBackground(String... filePaths) {
			String error = null;
			try {
				// The .bak copy next to the file is made only when backups are on and no .bak
				// exists yet, so it keeps the oldest version across saves. The temporary .sobak
				// copy is taken every time so that a failed write can be undone.
				File backup = new File(filePaths[0] + ".bak");
				if (backupEnabled && !backup.isFile()) FileUtils.copy(workFile, backup);
				backupFile = File.createTempFile("APKTOOL_M", ".sobak");
				FileUtils.copy(workFile, backupFile);
				writeTo(filePaths[0]);
			} catch (Exception e) {
				error = e.getMessage();
			}
			return error;
		}
		
		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			dialog = new AlertDialog.Builder(context) 
				.setView(v)
				.setCancelable(false)
				.create();
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(String message) {
			if (dialog != null && dialog.isShowing()) dialog.cancel();
			if (message != null) {
				// The working file is restored from the temporary copy, when the error came after
				// it was made, before the error is shown.
				if (backupFile != null) {
					FileUtils.copy(backupFile, workFile);
					backupFile.delete();
				}
				Toaster.showMessage(SoEditor.this, getString(R.string.errorf, message));
			} else {
				// On success the temporary copy always exists, since writeTo runs only after it is
				// made.
				backupFile.delete();
				modified = false;
				Toaster.showToast(SoEditor.this, R.string.success);
				// With exit the activity finishes; otherwise recreate reloads the saved file on
				// the same type.
				if (exitAfter) finish(); else recreate();
			}
		}
		
	}
	
	/**
	 * Runs after the permission check in saveFile and starts AlignTask; if the executor rejects
	 * the task, a retry toast is shown.
	 */
	class SaveRunnable implements Runnable {
		
		private int[] mode;
		private boolean exitAfter;
		
		public SaveRunnable(int[] mode, boolean exitAfter) {
			this.mode = mode;
			this.exitAfter = exitAfter;
		}
		
		@Override
		public void run() {
			AlignTask task = new AlignTask(SoEditor.this, mode[0], exitAfter);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(SoEditor.this, R.string.error_try_again);
			}
		}
		
	}
	
	/**
	 * Writes the working file, rebuilds the archive around it, aligns the result and hands it to
	 * Aligner for signing. Each stage goes to a temporary file, and the archive itself is only
	 * replaced inside the callback.
	 */
	private class AlignTask extends AsyncTask<File, Void, Boolean> {
	
		private AlertDialog dialog;
		private Context context;
		private int mode;
		private boolean exitAfter;
		
		public AlignTask(Context context, int mode, boolean exitAfter) {
			this.context = context;
			this.mode = mode;
			this.exitAfter = exitAfter;
		}

		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			dialog = new AlertDialog.Builder(context) 
				.setView(v)
				.setCancelable(false)
				.create();
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(File... params) {
			try {
				writeTo(workFile.getAbsolutePath());
				final File apkFile = new File(apkPath);
				// A one-element array lets the anonymous callback read a value that is set here.
				// If the manifest cannot be read, the minimum SDK falls back to
				// ICE_CREAM_SANDWICH.
				final int[] minSdkVersion = new int[1];
				try {
					minSdkVersion[0] = new ApkManifest(apkFile).getMinSdkVersion();
				} catch (Exception e) {
					minSdkVersion[0] = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
				}
				final File destTemp = File.createTempFile("APKTOOL_M", null);
				// Unlike SaveTask, this copy is made on every save with backups on and replaces
				// any earlier .bak.
				if (backupEnabled) FileUtils.copy(apkFile, new File(apkPath + ".bak"));
				File unalignedTemp = File.createTempFile("APKTOOL_M", ".unalign");
				rebuildZip(apkFile.getAbsolutePath(), unalignedTemp.getAbsolutePath());
				ZipAligner.align(unalignedTemp.getAbsolutePath(), destTemp.getAbsolutePath(), 4, true);
				unalignedTemp.delete();
				// A fatal result copies the aligned, unsigned archive over the original; otherwise
				// the aligner signs it into the original's path. The temporary aligned file is
				// deleted in both cases.
				Aligner.create(context, mode, new Aligner.AlignCallback() {
					
					@Override
					public void onFinished(Aligner aligner, boolean fatal) {
						if (fatal) {
							FileUtils.copy(destTemp, apkFile);
						} else {
							aligner.sign(destTemp, apkFile, minSdkVersion[0], null);		            
						}
						if (destTemp.exists()) destTemp.delete();
					}
					
				});
				// true means the rebuild and alignment finished and the callback was registered.
				// Any exception or OutOfMemoryError before that point gives false.
				return true;
			} catch (OutOfMemoryError|Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (dialog != null && dialog.isShowing()) dialog.cancel();
			// A failed save keeps the editor open with its edits, so it can be saved again.
			if (success) Toaster.showToast(context, R.string.success); else { Toaster.showToast(context, R.string.error); return; }
			modified = false;
			if (exitAfter) finish(); else recreate();
		}
		
	}
	
	// Rejects every edit, keeping the original text unchanged
	class KeepExistingFilter implements InputFilter {
		
		/**
		 * Returning the replaced range of dest undoes each change. An insertion into an empty
		 * range returns "", and a deletion returns the deleted text so it is put back.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			return dest.subSequence(dstart, dend);
		}
		
	}
	
	// Truncates input so the result never exceeds the original string's byte length
	class ByteLimitFilter implements InputFilter {
		
		private String limit;
		
		public ByteLimitFilter(String limit) {
			this.limit = limit;
		}
		
		/**
		 * The inserted text is cut from its end, one char at a time, until the byte count of the
		 * whole field fits. Example: the original "abc" is 3 bytes; with "ab" in the field, typing
		 * "cd" gives "abcd" at 4 bytes, so the input is cut to "c", giving "abc". Bytes come from
		 * the default charset, UTF-8 on Android, where a non-ASCII character takes more than one
		 * byte.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			boolean keep;
			do {
				SpannableStringBuilder result = new SpannableStringBuilder(dest);
				keep = result.replace(dstart, dend, source.subSequence(start, end)).toString().getBytes().length > limit.getBytes().length;
				if (keep) source = source.subSequence(start, --end);
			} while (keep);
			return source;
		}
		
    }
	
}
