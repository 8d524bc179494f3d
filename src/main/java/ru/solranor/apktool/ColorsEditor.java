/*
 * Edits the color resources of a project: it lists the entries of res/<dir>/colors.xml for one
 * chosen directory, shows a swatch for each, and lets the user search, add, delete, invert, reset
 * and recolor entries, singly or as a selection, before saving through ColorFiles. showEntries
 * sorts the master colors list and copies it into ColorsAdapter, which draws the rows and builds
 * each row's popup menu. Edits are stored as new values on ColorEntry objects and raise the shared
 * modified flag, which drives the '*' title marker and the save prompts. Color picker edits pass
 * through selectedIndexes, which holds indexes into colors until ColorPickerCallback applies or
 * drops them.
 */
package ru.solranor.apktool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.PublicEntry;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.colors.ColorEntry;
import ru.solranor.apktool.util.colors.ColorFiles;
import ru.solranor.apktool.util.history.InputHistory;
import ru.solranor.apktool.util.xml.ResXmlUtil;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktool.view.LetterDrawable;
import ru.solranor.color.ColorPickerDialog;

public class ColorsEditor extends BaseActivity {

	private Context context;

	/**
	 * Root of the project; every colors.xml path is built as this path plus "/res/" + locale +
	 * "/colors.xml".
	 */
	private File projectDir;

	private LinearLayout searchLayout;
	private EditText searchEdit;
	private CheckBox exactMatchBox;
	private CheckBox caseMatchBox;
	/**
	 * Search options mirrored from the two check boxes so that filter can read them without
	 * touching the views.
	 */
	private boolean exactMatch;
	private boolean caseMatch;
	/**
	 * Last search text exactly as typed (not lower-cased); the option listeners and the picker
	 * callback re-run filter with it.
	 */
	private String query;

	private CustomListView listView;

	private Spinner localeSpinner;

	/**
	 * Resource directory names shown in the spinner; locale is always one of them and selects
	 * which colors.xml is loaded and saved.
	 */
	private String[] locales;
	private String locale;

	/**
	 * When true, the next spinner selection event is swallowed instead of being treated as a user
	 * switch of directory.
	 */
	private boolean ignoreSpinnerEvent;

	/**
	 * Entries read from res/values/public.xml, or an empty list when that file is absent; only
	 * used to find an ID to copy.
	 */
	private List<PublicEntry> publicEntries;

	/**
	 * Master list of entries for the current directory. showEntries sorts it in place by name, so
	 * indexes into it are only meaningful after the latest sort.
	 */
	private List<ColorEntry> colors;

	private ColorsAdapter adapter;

	private Comparator comparator;

	/**
	 * Unsaved-changes flag: set by edits, cleared by save, reload or showEntries(..., false);
	 * shown as a '*' in the title and checked before exit or switching directory.
	 */
	public boolean modified;

	/**
	 * Indexes into colors that the next picked color is written to; {-1} means no edit is pending
	 * and makes ColorPickerCallback ignore the result.
	 */
	private int[] selectedIndexes = {-1};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translate);
		Intent intent = getIntent();
		// The activity needs the project path in the "data" extra; without it the screen closes at
		// once.
		if (intent == null || !intent.hasExtra("data")) {
			Toaster.showMessage(this, getString(R.string.errorf, getString(R.string.no_data)));
			finish();
			return;
		}
		try {
			projectDir = new File(intent.getStringExtra("data"));
			// A missing or empty directory list is turned into an exception so that both failure
			// cases share the same error toast and finish.
			locales = ColorFiles.listValueDirs(projectDir.getAbsolutePath());
			if (locales == null || locales.length == 0) {
				throw new FileNotFoundException("Files not found!");
			}
		} catch (Exception e) {
			Toaster.showMessage(this, getString(R.string.errorf, e.getMessage()));
			finish();
			return;
		}
		context = this;
		modified = false;
		exactMatch = false;
		caseMatch = false;
		query = "";
		// The first directory found is loaded at start and matches the spinner's initial selection
		// 0.
		locale = locales[0];
		ImageView clearSearch = (ImageView) findViewById(R.id.clearText1);
		if (Settings.darkTheme) {
			clearSearch.setImageResource(R.drawable.ic_close);
		} else {
			clearSearch.setImageResource(R.drawable.ic_close_dark);
		}
		searchLayout = (LinearLayout) findViewById(R.id.translateLinearLayout1);
		searchEdit = (EditText) findViewById(R.id.translateEditText1);
		searchEdit.addTextChangedListener(new SearchTextWatcher(clearSearch));
		exactMatchBox = (CheckBox) findViewById(R.id.translateCheckBox1);
		exactMatchBox.setOnClickListener(new ExactMatchListener());
		caseMatchBox = (CheckBox) findViewById(R.id.translateCheckBox2);
		caseMatchBox.setOnClickListener(new CaseMatchListener());
		clearSearch.setOnClickListener(new ClearSearchListener());
		// The clear button starts hidden for an empty field; SearchTextWatcher toggles it
		// afterwards.
		if (searchEdit.getText().length() == 0) {
			clearSearch.setVisibility(View.GONE);
		}
		InputHistory history = new InputHistory(this, "colors");
		ImageView historyList = (ImageView) findViewById(R.id.translateImageView1);
		if (Settings.darkTheme) {
			historyList.setImageResource(R.drawable.ic_collapse);
		} else {
			historyList.setImageResource(R.drawable.ic_collapse_dark);
		}
		// The history button is hidden until the history has something to show;
		// SearchEditorActionListener reveals it after a successful add.
		if (history.getItems().isEmpty()) {
			historyList.setVisibility(View.GONE);
		}
		historyList.setOnClickListener(new HistoryClickListener(history, historyList));
		historyList.setOnLongClickListener(new HistoryLongClickListener(history, historyList));
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(history, historyList));
		listView = (CustomListView) findViewById(R.id.translateListView1);
		localeSpinner = (Spinner) findViewById(R.id.translateSpinner1);
		ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(context, 
			android.R.layout.simple_spinner_dropdown_item, locales);
		localeSpinner.setAdapter(spinnerAdapter);
		localeSpinner.setSelection(0);
		// The flag is raised before the listener is attached so the spinner's first selection
		// callback, which reports position 0, does not reload the directory.
		ignoreSpinnerEvent = true;
		localeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
		comparator = new EntryComparator();
		File publicFile = new File(projectDir.getAbsolutePath() + "/res/values/public.xml");
		if (publicFile.isFile()) {
			publicEntries = ResXmlUtil.readPublicEntries(publicFile);
		} else {
			publicEntries = new ArrayList<PublicEntry>();
		}
		colors = ColorFiles.readColors(projectDir.getAbsolutePath() + "/res/" + locale + "/colors.xml");
		// The adapter gets its own empty list; showEntries copies entries into it, so the adapter
		// list and colors hold the same objects but are separate lists.
		adapter = new ColorsAdapter(new ArrayList<ColorEntry>());
		listView.setAdapter(adapter);
		showEntries(colors, modified);
	}

	@Override
	protected void initActivity(Bundle savedInstanceState) {}

	/**
	 * Delayed by 100 ms and run on a Handler so the title is read after the current change to
	 * modified has been made.
	 */
	public void scheduleTitleUpdate() {
		new Handler().postDelayed(new TitleUpdater(), 100);
	}

	/**
	 * Returns the ID of the first public entry of type "color" with this exact name, or null when
	 * none matches; used to decide whether the row menu offers a copy-ID item.
	 */
	public String findPublicId(String name) {
		String res = null;
		for (PublicEntry entry : publicEntries) {
			if (entry.getType().equals("color") && name.equals(entry.getName())) {
				res = entry.getId();
				break;
			}
		}
		return res;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the project path is kept across recreation; the loaded colors and edits are not
		// stored here.
		if (projectDir != null) {
			outState.putString("PROJECT_DIRECTORY", projectDir.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String path = savedInstanceState.getString("PROJECT_DIRECTORY", null);
		if (path != null) {
			projectDir = new File(path);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.colors, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add:
				showAddDialog();
				break;
			case R.id.save:
				try {
					// Writes the current directory's colors list; showEntries with false then
					// clears modified, which removes the '*' from the title and refreshes the
					// menu.
					ColorFiles.saveColors(projectDir.getAbsolutePath(), locale, colors);
					Toaster.showToast(context, R.string.success);
					showEntries(colors, false);
				} catch (Exception e) {
					Toaster.toastFormatted(context, R.string.errorf, new Object[]{e.getMessage()});
				}
				break;
			case R.id.search:
				// The search item toggles the search bar; hiding it also clears the filter so the
				// full list returns.
				if (searchLayout.getVisibility() == View.GONE) {
					searchLayout.setVisibility(View.VISIBLE);
					// Focus and the keyboard are requested after a short delay so the bar has
					// become visible first.
					new Handler().postDelayed(new SearchFocusRunnable(), 100);
				} else {
					searchLayout.setVisibility(View.GONE);
					filter("");
				}
				break;
			case R.id.prop:
				showProperties();
				break;
			case R.id.exit:
				handleExit(true);
				break;
			default:
				return false;
		}
		return true;
	}

	private void showAddDialog() {
		View layout = LayoutInflater.from(context).inflate(R.layout.rename_one, null);
		LinearLayout nameLayout = (LinearLayout) layout.findViewById(R.id.renameoneLinearLayout1);
		// The rename_one layout is reused with its name row hidden, leaving a single input for the
		// new color's name.
		nameLayout.setVisibility(View.GONE);
		EditText nameInput = (EditText) layout.findViewById(R.id.renameoneEditText1);
		nameInput.setSingleLine(true);
		nameInput.setHint(R.string.name);
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setView(layout)
			.setCancelable(true)
			.setTitle(R.string.madd)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.madd, null)
			.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(new AddDialogShowListener(nameInput, dialog));
		dialog.show();
	}

	private void showRenameDialog(ColorEntry entry) {
		// The editor shows the pending new value if one exists, otherwise the value from the file,
		// so a second edit starts from the first.
		String value;
		if (entry.hasNewValue()) {
			value = entry.getNewValue();
		} else {
			value = entry.getValue();
		}
		View layout = LayoutInflater.from(context).inflate(R.layout.rename_one, null);
		LinearLayout nameLayout = (LinearLayout) layout.findViewById(R.id.renameoneLinearLayout1);
		nameLayout.setVisibility(View.GONE);
		EditText nameInput = (EditText) layout.findViewById(R.id.renameoneEditText1);
		nameInput.setSingleLine(true);
		nameInput.setHint(value);
		nameInput.setText(value);
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setView(layout)
			.setCancelable(true)
			.setTitle(entry.getName())
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.save, null)
			.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(new RenameDialogShowListener(nameInput, dialog, entry));
		dialog.show();
	}

	public void showProperties() {
		File file = new File(projectDir.getAbsolutePath() + "/res/" + locale + "/colors.xml");
		if (!file.exists()) {
			Toaster.showMessage(this, getString(R.string.error));
			return;
		}
		// Counts entries that carry a new value, i.e. the overrides not yet reverted; the message
		// shows it next to the total entry count.
		int overCount = 0;
		for (ColorEntry entry : colors) {
			if (entry.hasNewValue()) {
				overCount++;
			}
		}
		String size = SizeFormat.format(file.length(), Settings.sizeFormat);
		String msg = getString(R.string.mcolor_properties, 
			projectDir.getAbsolutePath(), locale, size, String.valueOf(colors.size()), 
			String.valueOf(overCount));
		new AlertDialog.Builder(context)
			.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton(R.string.close_cur, null)
			.create()
			.show();
	}

	/**
	 * exit chooses what the neutral button means: with true it leaves without saving, with false
	 * it reloads the current directory's file and drops the edits.
	 */
	private void confirmSave(boolean exit) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.save_file_msg)
			.setPositiveButton(R.string.save, new SaveDialogClickListener(exit))
			.setNegativeButton(R.string.cancel, null)
			.setNeutralButton(exit ? R.string.exit : R.string.search_reset, new DiscardDialogClickListener(exit))
			.create()
			.show();
	}

	private void filter(String query) {
		// The raw text is stored before any lower-casing, so re-filtering later applies the
		// current case option afresh.
		this.query = query;
		// An empty query shows the whole list again via refreshList instead of filtering.
		if (query.equals("")) {
			refreshList(modified);
			return;
		}
		if (!caseMatch) {
			query = query.toLowerCase();
		}
		List<ColorEntry> matched = new ArrayList<ColorEntry>();
		// Each entry is tested on its name, its file value and its new value; a missing new value
		// is treated as "" so it can only match a contains test of the empty query, which never
		// reaches this loop.
		String name, value, newValue;
		for (ColorEntry entry : colors) {
			name = entry.getName();
			value = entry.getValue();
			if (entry.hasNewValue()) {
				newValue = entry.getNewValue();
			} else {
				newValue = "";
			}
			if (!caseMatch) {
				value = value.toLowerCase();
				newValue = newValue.toLowerCase();
				name = name.toLowerCase();
			}
			// Exact mode needs the whole field to equal the query; otherwise a substring is
			// enough. Example: query "red" matches name "dark_red" only without exact match.
			if (exactMatch) {
				if (value.equals(query)
						|| newValue.equals(query)
						|| name.equals(query)) {
					matched.add(entry);
				}
			} else {
				if (value.contains(query)
						|| newValue.contains(query)
						|| name.contains(query)) {
					matched.add(entry);
				}
			}
		}
		// Filtering keeps the current modified flag; the matched list is a new list, so sorting it
		// leaves colors untouched.
		showEntries(matched, modified);
	}

	private void refreshList(boolean modificationPresence) {
		// Writes the adapter's entries back into colors at the position of the entry with the same
		// name, so edits made on a filtered list are carried into the master list before it is
		// shown.
		if (modificationPresence) {
			List<ColorEntry> list = getEditedEntries();
			int index;
			for (ColorEntry entry : list) {
				index = indexOfEntry(entry);
				if (index >= 0) {
					colors.set(index, entry);
				}
			}
		}
		showEntries(colors, modificationPresence);
	}

	public List<ColorEntry> getEditedEntries() {
		return adapter.getEntries();
	}

	/**
	 * Looks up by name, not by identity, returning the first match or -1; names are kept unique by
	 * the add dialog's duplicate check.
	 */
	private int indexOfEntry(ColorEntry entry) {
		int result = -1;
		for (int i = 0; i < colors.size(); i++) {
			ColorEntry color = colors.get(i);
			if (color.getName().equals(entry.getName())) {
				result = i;
				break;
			}
		}
		return result;
	}

	private ColorEntry findEntry(String name) {
		ColorEntry color;
		for (int i = 0; i < colors.size(); i++) {
			color = colors.get(i);
			if (color.getName().equals(name)) {
				return color;
			}
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back first clears a multi-selection, then closes the search bar, and only then tries to
		// leave.
		if (adapter.hasSelection()) {
			adapter.clearSelection();
		} else if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
			filter("");
		} else {
			handleExit(false);
		}
	}

	private long lastBackPress = 0;

	public void handleExit(boolean force) {
		// Unsaved edits always route through the save prompt, even for a forced exit from the
		// menu.
		if (modified) {
			confirmSave(true);
			return;
		}
		long currentTime = System.currentTimeMillis();
		// Without force, leaving needs two presses within 2000 ms. Example: a press at t shows the
		// hint and stores t; a press at t+1500 finishes, one at t+2500 shows the hint again.
		if (!force && (currentTime - lastBackPress) > 2000) {
			Toaster.showToast(this, R.string.click_once_more);
			lastBackPress = currentTime;
		} else {
			finish();
		}
	}

	public void showEntries(List<ColorEntry> list, boolean modificationPresence) {
		// Sorts the given list in place, so passing colors reorders the master list; clearEntries
		// also drops the current selection, since its positions would no longer match.
		Collections.sort(list, comparator);
		adapter.clearEntries();
		adapter.addEntries(list);
		modified = modificationPresence;
		invalidateOptionsMenu();
	}

	private String resolveValue(ColorEntry entry) {
		// The hop limit is the number of colors, so any chain that visits each entry at most once
		// can be followed to its end.
		return resolveValue(entry, colors.size());
	}

	/**
	 * hops bounds the references followed: a chain without a loop has fewer than there are
	 * colors, so a loop stops there unresolved.
	 */
	private String resolveValue(ColorEntry entry, int hops) {
		String res;
		ColorEntry color;
		// A pending new value takes priority over the file's value; references in it are followed
		// the same way as in the original value.
		if (entry.hasNewValue()) {
			res = entry.getNewValue();
			if (res.startsWith("@color/")) {
				String[] name_parts = res.split("/", 2);
				// Example: a new value "@color/accent" looks up the entry named "accent" and
				// resolves it in turn; when it is missing or hops are used up, the reference text
				// itself is returned.
				color = findEntry(name_parts[1]);
				if (color != null && hops > 0) {
					res = resolveValue(color, hops - 1);
				}
			} else if (res.startsWith("@android:color/")) {
				String[] name_parts = res.split("/", 2);
				// Framework colors are looked up by name in the "android" package; a result of 0
				// means no such color and the reference text is kept.
				int resId = getResources().getIdentifier(name_parts[1], "color", "android");
				if (resId > 0) {
					int color32 = ColorUtils.getColor(this, resId);
					// Formats the ARGB integer as eight lowercase hex digits, e.g. opaque white
					// becomes "#ffffffff".
					res = String.format("#%08x", color32 & 0x00000000ffffffff);
				}
			}
		} else {
			// Without a new value, the original value is followed when it is a reference; if that
			// cannot be resolved the plain value from the file is used.
			if (entry.getOrigValue() != null) {
				String origValue = entry.getOrigValue();
				if (origValue.startsWith("@color/")) {
					String[] name_parts = origValue.split("/", 2);
					color = findEntry(name_parts[1]);
					if (color != null && hops > 0) {
						return resolveValue(color, hops - 1);
					}
				} else if (origValue.startsWith("@android:color/")) {
					String[] name_parts = origValue.split("/", 2);
					int resId = getResources().getIdentifier(name_parts[1], "color", "android");
					if (resId > 0) {
						int color32 = ColorUtils.getColor(this, resId);
						return String.format("#%08x", color32 & 0x00000000ffffffff);
					}
				}
			}
			res = entry.getValue();
		}
		return res;
	}

	/**
	 * Builds the round row swatch: filled with the resolved color, or black with a "?" label when
	 * the value cannot be parsed as a color.
	 */
	private synchronized LetterDrawable makeIcon(ColorEntry colorEntry) {
		String icon = "?";
		int iconColor;
		try {
			String color = resolveValue(colorEntry);
			StringBuilder sb = new StringBuilder();
			// Expand the short #argb and #rgb forms to full length
			if (color.length() == 5) {
				sb.append("#");
				for (int i = 1; i < 5; i++) {
					sb.append(color.charAt(i)).append(color.charAt(i));
				}
			} else if (color.length() == 4) {
				sb.append("#");
				for (int i = 1; i < 4; i++) {
					sb.append(color.charAt(i)).append(color.charAt(i));
				}
			} else {
				sb.append(color);
			}
			iconColor = Color.parseColor(sb.toString());
			// An empty label leaves a plain swatch for parsed colors; the "?" stays only when
			// parsing threw.
			icon = "";
		} catch (Exception e) {
			iconColor = Color.BLACK;
		}
		Typeface typeface = Typeface.DEFAULT;
		int iconSize = AppUtils.dpToPx(this, 24);
		// Half the size as corner radius makes the swatch a circle.
		int corners = iconSize / 2;
		return LetterDrawable.builder()
			.beginConfig()
			.useFont(typeface)
			.border(2)
			.width(iconSize)
			.height(iconSize)
			.cornerRadius(corners)
			.textColor(Color.LTGRAY)
			.endConfig()
			.build(icon, iconColor);
	}

	public void showColorPicker(String hexColor) {
		// Black is the starting color when hexColor is null or cannot be parsed; the picker opens
		// either way.
		int def = Color.BLACK;
		try {
			if (hexColor != null) {
				StringBuilder sb = new StringBuilder();
				// Expand the short #argb and #rgb forms to full length
				if (hexColor.length() == 5) {
					sb.append("#");
					for (int i = 1; i < 5; i++) {
						sb.append(hexColor.charAt(i)).append(hexColor.charAt(i));
					}
				} else if (hexColor.length() == 4) {
					sb.append("#");
					for (int i = 1; i < 4; i++) {
						sb.append(hexColor.charAt(i)).append(hexColor.charAt(i));
					}
				} else {
					sb.append(hexColor);
				}
				def = Color.parseColor(sb.toString());
			}
		} catch (Exception e) {}
		new ColorPickerDialog(this)
			.setColor(def)
			.setTitle(getString(R.string.select_color))
			.setCallback(new ColorPickerCallback())
			.show();
	}

	/**
	 * Keeps alpha and replaces each channel c with 255 - c. Example: "#ff102030" becomes
	 * "#ffefdfcf". parseColor throws for unparseable input, which callers catch.
	 */
	private String invertColor(String hexColor) {
		int colorInt = Color.parseColor(hexColor);
		int inverted = Color.argb(Color.alpha(colorInt), 
			255 - Color.red(colorInt), 255 - Color.green(colorInt), 
			255 - Color.blue(colorInt));
		return String.format("#%08x", inverted & 0x00000000ffffffff);
	}

	class ExactMatchListener implements View.OnClickListener {

		@Override
		public void onClick(View p1) {
			// Changing an option re-runs the stored query so the list reflects the new option at
			// once.
			exactMatch = exactMatchBox.isChecked();
			filter(query);
		}

	}

	class CaseMatchListener implements View.OnClickListener {

		@Override
		public void onClick(View p1) {
			caseMatch = caseMatchBox.isChecked();
			filter(query);
		}

	}

	class ClearSearchListener implements View.OnClickListener {

		@Override
		public void onClick(View p1) {
			// Clearing the text triggers SearchTextWatcher, which hides the button and shows the
			// full list.
			searchEdit.requestFocus();
			searchEdit.setText("");
		}

	}

	class SearchTextWatcher implements TextWatcher {

		private final ImageView clearSearch;

		SearchTextWatcher(ImageView clear) {
			clearSearch = clear;
		}

		@Override
		public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}

		@Override
		public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}

		@Override
		public void afterTextChanged(Editable p1) {
			// The list is filtered on every edit of the text, not only on the search key.
			if (p1.length() == 0) {
				clearSearch.setVisibility(View.GONE);
			} else {
				clearSearch.setVisibility(View.VISIBLE);
			}
			filter(p1.toString());
			searchEdit.requestFocus();
		}

	}

	class HistoryClickListener implements View.OnClickListener {

		private final InputHistory history;

		private final ImageView historyList;

		HistoryClickListener(InputHistory history, ImageView historyList) {
			this.history = history;
			this.historyList = historyList;
		}

		@Override
		public void onClick(View p1) {
			history.showPopup(historyList, searchEdit);
		}

	}

	class HistoryLongClickListener implements View.OnLongClickListener {

		private final InputHistory history;

		private final ImageView historyList;

		HistoryLongClickListener(InputHistory history, ImageView historyList) {
			this.history = history;
			this.historyList = historyList;
		}

		@Override
		public boolean onLongClick(View p1) {
			// Clearing the history is asked for first; confirming empties it and hides the history
			// button.
			Runnable job = new ClearHistoryRunnable(history, historyList);
			new DialogHelper(context)
				.setMessage(R.string.clear_history)
				.setPositiveButton(R.string.yes, job)
				.setNegativeButton(R.string.cancel)
				.show();
			return true;
		}

		class ClearHistoryRunnable implements Runnable {

			private final InputHistory history;

			private final ImageView historyList;

			ClearHistoryRunnable(InputHistory history, ImageView historyList) {
				this.history = history;
				this.historyList = historyList;
			}

			@Override
			public void run() {
				history.clear();
				historyList.setVisibility(View.GONE);
			}

		}

	}

	class SearchEditorActionListener implements TextView.OnEditorActionListener {

		private final InputHistory history;

		private final ImageView historyList;

		SearchEditorActionListener(InputHistory history, ImageView historyList) {
			this.history = history;
			this.historyList = historyList;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// The IME search key both filters and records the query; the history button appears
			// once the add reports success.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				filter(searchEdit.getText().toString());
				if (history.add(searchEdit.getText().toString())) {
					historyList.setVisibility(View.VISIBLE);
				}
				handled = true;
			}
			return handled;
		}

	}

	class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Consumes one ignored event and resets the flag, so only the first event after
			// raising it is skipped.
			if (ignoreSpinnerEvent) {
				ignoreSpinnerEvent = false;
			} else {
				// With unsaved edits the switch is refused: the save prompt is shown and the
				// spinner is set back to the current directory, the flag suppressing that
				// programmatic selection.
				if (modified) {
					ignoreSpinnerEvent = true;
					confirmSave(false);
					int i;
					for (i = 0; i < locales.length; i++) {
						if (locales[i].equals(locale)) {
							break;
						}
					}
					// Falls back to the first directory if the current one is not in the list.
					if (i >= locales.length) {
						i = 0;
					}
					localeSpinner.setSelection(i);
				} else {
					// Without edits the selected directory becomes current and its colors.xml
					// replaces the master list.
					locale = locales[position];
					colors = ColorFiles.readColors(projectDir.getAbsolutePath() + "/res/" + locale + "/colors.xml");
					showEntries(colors, false);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

	}

	/**
	 * Orders entries by name ignoring case, so "Accent" and "accent_dark" sort together regardless
	 * of capitals.
	 */
	class EntryComparator implements Comparator {

		@Override
		public int compare(Object p1, Object p2) {
			return compareEntries((ColorEntry) p1, (ColorEntry) p2);
		}

		public int compareEntries(ColorEntry color1, ColorEntry color2) {
			return color1.getName().toLowerCase().compareTo(color2.getName().toLowerCase());
		}

	}

	private class ColorsAdapter extends BaseAdapter {

		/**
		 * Rows currently shown, in display order; positions in it can differ from indexes in
		 * colors while a search filter is active.
		 */
		private List<ColorEntry> entries = null;
		/**
		 * Selected row positions into entries (not indexes into colors); an empty list means
		 * selection mode is off.
		 */
		private List<Integer> checked = null;
		private int refreshCount = 0;

		public ColorsAdapter(List<ColorEntry> list) {
			entries = list;
			checked = new ArrayList<Integer>();
		}

		@Override
		public int getCount() {
			return entries != null ? entries.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return entryAt(pos);
		}

		@Override
		public long getItemId(int pos) {
			return (pos * 8);
		}

		public ColorEntry entryAt(int i) {
			return entries != null && i < entries.size() ? entries.get(i) : null;
		}

		public void addEntries(List<ColorEntry> list) {
			// Appends to the existing list; showEntries calls clearEntries first so the rows are
			// replaced rather than duplicated.
			entries.addAll(list);
			notifyDataSetChanged();
		}

		public void clearEntries() {
			checked.clear();
			entries.clear();
		}

		/**
		 * Removes the row and, found by name, the matching entry in colors, then marks the data
		 * modified.
		 */
		public void removeEntry(int position) {
			ColorEntry entry = entryAt(position);
			if (entry != null) {
				int index = indexOfEntry(entry);
				entries.remove(position);
				if (index >= 0) {
					colors.remove(index);
				}
				modified = true;
			}
			notifyDataSetChanged();
		}

		class ItemLongClickListener implements View.OnLongClickListener {

			private final boolean selected;
			private final int position;
			private final ColorEntry entry;

			ItemLongClickListener(boolean selected, int position, ColorEntry entry) {
				this.selected = selected;
				this.position = position;
				this.entry = entry;
			}

			@Override
			public boolean onLongClick(View v) {
				// The menu is rebuilt on each long press, so its items always reflect the current
				// selection and entry state.
				PopupMenu menu = new PopupMenu(context, v);
				String pos = Settings.getString(context, "menu_position", "1");
				menu.setGravity(pos.equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				int id = 1900;
				// With a selection and this row unselected, the menu offers only extending the
				// selection up to this row.
				if (hasSelection()) {
					if (!selected) {
						menu.getMenu().add(0, id, 0, context.getString(R.string.mselect_to))
							.setOnMenuItemClickListener(new MenuSelectListener(position));
						menu.show();
						return true;
					} else {
						// With this row selected, "edit" opens one picker whose result is written
						// to every selected entry.
						menu.getMenu().add(0, id, 0, context.getString(R.string.edit))
							.setOnMenuItemClickListener(new EditMenuListener(entry));
						id++;
					}
				}
				menu.getMenu().add(0, id, 0, context.getString(R.string.invert_color))
					.setOnMenuItemClickListener(new InvertListener(entry));
				id++;
				menu.getMenu().add(0, id, 0, context.getString(R.string.delete))
					.setOnMenuItemClickListener(new DeleteListener(position));
				id++;
				// Reset is offered for an entry with a pending change, or for any selection since
				// resetSelected skips unchanged entries.
				if (entry.hasNewValue() || hasSelection()) {
					menu.getMenu().add(0, id, 0, context.getString(R.string.search_reset))
						.setOnMenuItemClickListener(new ResetListener(entry));
					id++;
				}
				if (!hasSelection()) {
					menu.getMenu().add(0, id, 0, context.getString(R.string.enter_man))
						.setOnMenuItemClickListener(new ManualEditListener(entry));
					id++;
					// The jump-to-original item only appears when the file value references
					// another color in this list's namespace.
					if (entry.getOrigValue() != null && entry.getOrigValue().startsWith("@color/")) {
						menu.getMenu().add(0, id, 0, context.getString(R.string.show_orig))
							.setOnMenuItemClickListener(new ShowOrigListener(entry));
						id++;
					}
					menu.getMenu().add(0, id, 0, context.getString(R.string.cp_name))
						.setOnMenuItemClickListener(new CopyNameListener(entry));
					id++;
					menu.getMenu().add(0, id, 0, context.getString(R.string.copy_value))
						.setOnMenuItemClickListener(new CopyValueListener(entry));
					id++;
					menu.getMenu().add(0, id, 0, context.getString(R.string.mselect))
						.setOnMenuItemClickListener(new MultiSelectListener(position));
					id++;
					if (modified) {
						menu.getMenu().add(0, id, 0, context.getString(R.string.select_mod))
							.setOnMenuItemClickListener(new SelectOverriddenListener());
						id++;
					}
					String key = findPublicId(entry.getName());
					if (key != null) {
						menu.getMenu().add(0, id, 0, context.getString(R.string.copy_id))
							.setOnMenuItemClickListener(new CopyIdListener(key));
						id++;
					}
				} else {
					menu.getMenu().add(0, id, 0, context.getString(R.string.mselect_inv))
						.setOnMenuItemClickListener(new InvertSelectionListener());
					id++;
				}
				menu.getMenu().add(0, id, 0, context.getString(R.string.mselect_all))
					.setOnMenuItemClickListener(new SelectAllListener());
				menu.show();
				return true;
			}

			class MenuSelectListener implements MenuItem.OnMenuItemClickListener {

				private final int position;

				MenuSelectListener(int position) {
					this.position = position;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					selectRange(position);
					return true;
				}

			}

			class EditMenuListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				EditMenuListener(ColorEntry entry) {
					this.entry = entry;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					// Converts selected rows to indexes in colors before the picker opens, so the
					// callback writes to the master list even under a filter.
					selectedIndexes = getSelectedIndexes();
					showColorPicker(resolveValue(entry));
					return true;
				}

			}

			class InvertListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				InvertListener(ColorEntry entry) {
					this.entry = entry;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					// With a selection every selected entry is inverted; otherwise only this
					// entry, whose resolved color is used so references are inverted by their
					// final value.
					if (hasSelection()) {
						invertSelectedColors();
					} else {
						try {
							String origColor = resolveValue(entry);
							String newColor = invertColor(origColor);
							entry.setNewValue(newColor);
							modified = true;
						} catch (Exception e) {
							Toaster.showToast(context, R.string.error);
						}
						notifyDataSetChanged();
					}
					return true;
				}

			}

			class DeleteListener implements MenuItem.OnMenuItemClickListener {

				private final int position;

				DeleteListener(int position) {
					this.position = position;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					if (hasSelection()) {
						removeSelected();
					} else {
						removeEntry(position);
					}
					return true;
				}

			}

			class ResetListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				ResetListener(ColorEntry entry) {
					this.entry = entry;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (hasSelection()) {
						resetSelected();
					} else {
						// Clearing the new value reverts the row to its file value; the modified
						// flag is left as it is.
						entry.setNewValue(null);
						notifyDataSetChanged();
					}
					return true;
				}

			}

			class ManualEditListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				ManualEditListener(ColorEntry entry) {
					this.entry = entry;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					showRenameDialog(entry);
					return true;
				}

			}

			class ShowOrigListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				ShowOrigListener(ColorEntry entry) {
					this.entry = entry;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					// The menu item is only added for values starting with "@color/", so the split
					// always yields a name part.
					String[] name_parts = entry.getOrigValue().split("/", 2);
					ColorEntry orig = findEntry(name_parts[1]);
					int index = -1;
					if (orig != null) {
						index = indexOfEntry(orig);
					}
					if (index >= 0) {
						// Closing the search first makes the adapter show the whole sorted colors
						// list, so the index found in colors is also the row position used below.
						if (searchLayout.getVisibility() == View.VISIBLE) {
							searchLayout.setVisibility(View.GONE);
							filter("");
						}
						toggleSelection(index);
						// The scroll waits for the list to rebind after notifyDataSetChanged,
						// otherwise it would target the old rows.
						listView.setHandleDataChangedListener(new ScrollListener(index));
						notifyDataSetChanged();
					} else {
						Toaster.showToast(context, R.string.error);
					}
					return true;
				}

				class ScrollListener implements CustomListView.HandleDataChangedListener {

					private final int position;

					ScrollListener(int position) {
						this.position = position;
					}

					@Override
					public void onDataChanged() {
						// Unregisters itself first so the scroll happens once, not on every later
						// data change.
						listView.setHandleDataChangedListener(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							View v = listView.getChildAt(0);
							// Keeps the current top offset of the first visible row, so the target
							// row lands where the top row was.
							int offset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
							listView.setSelectionFromTop(position, offset);
						} else {
							listView.setSelection(position);
						}
					}

				}

			}

			class CopyNameListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				CopyNameListener(ColorEntry entry) {
					this.entry = entry;
				}
				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					Toaster.copyToClipboard(context, entry.getName());
					return true;
				}

			}

			class CopyValueListener implements MenuItem.OnMenuItemClickListener {

				private final ColorEntry entry;

				CopyValueListener(ColorEntry entry) {
					this.entry = entry;
				}
				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					// A literal new value is copied directly; a reference or a file value may
					// resolve to something else, so both forms are offered.
					if (entry.hasNewValue() && (!entry.getNewValue().startsWith("@android:color/")
							&& !entry.getNewValue().startsWith("@color/"))) {
						Toaster.copyToClipboard(context, entry.getNewValue());
					} else {
						String resolved = resolveValue(entry);
						String raw;
						if (entry.hasNewValue()) {
							raw = entry.getNewValue();
						} else {
							raw = entry.getValue();
						}
						// When the resolved text equals the raw text (ignoring case) there is
						// nothing to choose and the raw value is copied.
						if (!resolved.equalsIgnoreCase(raw)) {
							String[] values = {resolved, raw};
							new AlertDialog.Builder(context)
								.setItems(values, new CopyChoiceListener(values))
								.create()
								.show();
						} else {
							Toaster.copyToClipboard(context, raw);
						}
					}
					return true;
				}

				class CopyChoiceListener implements DialogInterface.OnClickListener {

					private final String[] values;

					CopyChoiceListener(String[] values) {
						this.values = values;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toaster.copyToClipboard(context, values[which]);
						dialog.dismiss();
					}

				}

			}

			class MultiSelectListener implements MenuItem.OnMenuItemClickListener {

				private final int position;

				MultiSelectListener(int position) {
					this.position = position;
				}

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					toggleSelection(position);
					return true;
				}

			}

			class SelectOverriddenListener implements MenuItem.OnMenuItemClickListener {

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					selectOverridden();
					return true;
				}

			}

			class CopyIdListener implements MenuItem.OnMenuItemClickListener {

				private final String id;

				CopyIdListener(String id) {
					this.id = id;
				}
				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					Toaster.copyToClipboard(context, id);
					return true;
				}

			}

			class InvertSelectionListener implements MenuItem.OnMenuItemClickListener {

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					// toggleAll(true) flips each row, inverting the selection; false selects every
					// row.
					toggleAll(true);
					return true;
				}

			}

			class SelectAllListener implements MenuItem.OnMenuItemClickListener {

				@Override
				public boolean onMenuItemClick(MenuItem p1) {
					toggleAll(false);
					return true;
				}

			}

		}

		public boolean hasSelection() {
			return !checked.isEmpty();
		}

		public void toggleSelection(int pos) {
			// Boxed Integers make contains and remove match by value; remove(int) would remove by
			// list index instead.
			if (checked.contains(new Integer(pos))) {
				checked.remove(new Integer(pos));
			} else {
				checked.add(new Integer(pos));
			}
			notifyDataSetChanged();
		}

		public void selectOverridden() {
			// Selection is rebuilt from scratch, so only rows with a pending change end up
			// selected.
			checked.clear();
			ColorEntry entry;
			for (int i = 0; i < entries.size(); i++) {
				entry = entries.get(i);
				if (entry.hasNewValue()) {
					toggleSelection(i);
				}
			}
			notifyDataSetChanged();
		}

		public void toggleAll(boolean invert) {
			// Invert keeps the current selection and flips each row; otherwise it first clears, so
			// flipping selects all rows.
			if (!invert) {
				checked.clear();
			}
			for (int i = 0; i < entries.size(); i++) {
				toggleSelection(i);
			}
			notifyDataSetChanged();
		}

		public void selectRange(int position) {
			if (!hasSelection()) {
				return;
			}
			// Sorted so the loop can find the selected rows around position. Example: selected
			// {2,7}, position 5: row 2 becomes last and rows 3 to 5 are toggled on. Selected {4},
			// position 1: rows 1 to 3 are toggled on.
			Collections.sort(checked);
			int last = -1;
			for (int i = 0; i < checked.size(); i++) {
				int item = checked.get(i);
				if (i == 0 && position < item) {
					for (int j = position; j < item; j++) {
						toggleSelection(j);
					}
					break;
				}
				if (item >= position) {
					break;
				}
				last = item;
			}
			if (last >= 0) {
				for (int i = last + 1; i <= position; i++) {
					toggleSelection(i);
				}
			}
			notifyDataSetChanged();
		}

		public void removeSelected() {
			if (!hasSelection()) {
				return;
			}
			// Removes from the highest position down so each removal leaves the positions still to
			// remove unshifted. Example: selected {1,4} removes row 4, then row 1.
			Collections.sort(checked);
			for (int i = checked.size(); i > 0; i--) {
				int index = checked.get(i - 1);
				removeEntry(index);
			}
			clearSelection();
		}

		public void resetSelected() {
			if (!hasSelection()) {
				return;
			}
			int total = 0;
			for (int index : checked) {
				if (entries.get(index).hasNewValue()) {
					entries.get(index).setNewValue(null);
					total++;
				}
			}
			// Only raises the flag when at least one entry changed; an existing true is never
			// cleared here.
			if (!modified) {
				modified = total > 0;
			}
			clearSelection();
		}

		public void invertSelectedColors() {
			if (!hasSelection()) {
				return;
			}
			ColorEntry entry;
			int total = 0;
			for (int index : checked) {
				entry = entries.get(index);
				try {
					String origColor = resolveValue(entry);
					String newColor = invertColor(origColor);
					entry.setNewValue(newColor);
					total++;
				} catch (Exception e) {}
			}
			if (!modified) {
				modified = total > 0;
			}
			clearSelection();
		}

		public void clearSelection() {
			checked.clear();
			notifyDataSetChanged();
		}

		/**
		 * Maps selected rows to indexes in colors by name, giving the targets that
		 * ColorPickerCallback writes to.
		 */
		public int[] getSelectedIndexes() {
			int[] indexes = new int[checked.size()];
			ColorEntry entry;
			for (int i = 0; i < checked.size(); i++) {
				entry = entries.get(checked.get(i));
				indexes[i] = indexOfEntry(entry);
			}
			return indexes;
		}

		public List<ColorEntry> getEntries() {
			return entries;
		}

		@Override
		public void notifyDataSetChanged() {
			refreshCount = 0;
			// Every data change also schedules a title refresh, so the '*' marker follows
			// modified.
			scheduleTitleUpdate();
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ColorEntry entry = entries.get(position);
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.files_entry, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.details = (TextView) convertView.findViewById(R.id.details);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Selection highlight wins over the grey tint that marks entries with a pending
			// change.
			boolean selected = checked.contains(new Integer(position));
			if (selected) {
				convertView.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
			} else {
				if (entry.hasNewValue()) {
					convertView.setBackgroundColor(ColorUtils.getColor(context, Settings.darkTheme
																? R.color.tvery_light_grey2: R.color.tvery_light_grey));
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			// The swatch is rebuilt on each bind so it reflects the latest resolved color.
			LetterDrawable avatar = makeIcon(entry);
			holder.icon.setImageDrawable(avatar);
			holder.icon.setBackgroundResource(R.drawable.alpha);
			// The main text is the pending new value when present, else the file value; the
			// smaller line below is the entry name.
			holder.name.setText(entry.hasNewValue() ? entry.getNewValue() : entry.getValue());
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
			holder.details.setText(entry.getName());
			holder.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize - 2);
			// Listeners are recreated on each bind because recycled views would otherwise keep
			// another row's position and entry.
			convertView.setOnClickListener(new ItemClickListener(position, entry));
			convertView.setOnLongClickListener(new ItemLongClickListener(selected, position, entry));
			return convertView;
		}

		class ItemClickListener implements View.OnClickListener {

			private final int position;
			private final ColorEntry entry;

			ItemClickListener(int position, ColorEntry entry) {
				this.position = position;
				this.entry = entry;
			}

			@Override
			public void onClick(View p1) {
				// In selection mode a tap toggles the row; otherwise it opens the picker for this
				// entry alone, at its index in colors.
				if (hasSelection()) {
					toggleSelection(position);
				} else {
					selectedIndexes[0] = indexOfEntry(entry);
					showColorPicker(resolveValue(entry));
				}
			}

		}

		private class ViewHolder {
			public ImageView icon;
			public TextView name;
			public TextView details;
		}

	}

	class TitleUpdater implements Runnable {

		@Override
		public void run() {
			String title = projectDir.getName();
			// The '*' prefix marks unsaved edits; the rest of the title is the project directory
			// name.
			if (modified) {
				title = "*" + title;
			}
			getSupportActionBar().setTitle(title);
		}

	}

	class SearchFocusRunnable implements Runnable {

		@Override
		public void run() {
			// Runs after the delay from the search menu item, so the bar is visible before focus
			// and the keyboard are requested.
			searchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			searchEdit.selectAll();
		}

	}

	class AddDialogShowListener implements DialogInterface.OnShowListener {

		private final EditText nameInput;

		private final AlertDialog dialog;

		AddDialogShowListener(EditText nameInput, AlertDialog dialog) {
			this.nameInput = nameInput;
			this.dialog = dialog;
		}

		class AddOkListener implements View.OnClickListener {

			private final EditText nameInput;
			private final AlertDialog dialog;

			AddOkListener(EditText nameInput, AlertDialog dialog) {
				this.nameInput = nameInput;
				this.dialog = dialog;
			}

			@Override
			public void onClick(View p1) {
				// Each character other than a digit, letter, "_" or "$" becomes "_". Example: "my
				// color-1" becomes "my_color_1".
				String name = nameInput.getText().toString().replaceAll("[^\\d\\w\\$_]", "_");
				// An empty name makes no resource entry; the dialog stays open.
				if (name.isEmpty()) return;
				ColorEntry entry = new ColorEntry(name, "#ff000000", "#ff000000");
				// Names must be unique; a clash keeps the dialog open with the text selected for
				// correction.
				if (indexOfEntry(entry) == -1) {
					colors.add(entry);
					// The list is sorted by showEntries before the index is taken, so
					// selectedIndexes points at the new entry's sorted position.
					showEntries(colors, true);
					dialog.cancel();
					selectedIndexes[0] = indexOfEntry(entry);
					// A new entry starts as opaque black and goes straight to the picker to choose
					// its real color.
					showColorPicker(entry.getValue());
				} else {
					Toaster.showMessage(context, getString(R.string.string_exists));
					nameInput.requestFocus();
					nameInput.selectAll();
				}
			}

		}

		@Override
		public void onShow(DialogInterface dialogInterface) {
			nameInput.requestFocus();
			// Replacing the button's click handler after show keeps the dialog open unless the
			// handler cancels it itself.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AddOkListener(nameInput, dialog));
		}


	}

	class RenameDialogShowListener implements DialogInterface.OnShowListener {

		private final EditText nameInput;

		private final AlertDialog dialog;

		private final ColorEntry entry;

		RenameDialogShowListener(EditText nameInput, AlertDialog dialog, ColorEntry entry) {
			this.nameInput = nameInput;
			this.dialog = dialog;
			this.entry = entry;
		}

		class SaveRenameListener implements View.OnClickListener {

			private final EditText nameInput;
			private final ColorEntry entry;
			private final AlertDialog dialog;

			SaveRenameListener(EditText nameInput, ColorEntry entry, AlertDialog dialog) {
				this.nameInput = nameInput;
				this.entry = entry;
				this.dialog = dialog;
			}

			@Override
			public void onClick(View p1) {
				// The typed text is stored as given, so it may be a literal color or a reference
				// such as "@color/name".
				String value = nameInput.getText().toString();
				entry.setNewValue(value);
				modified = true;
				adapter.notifyDataSetChanged();
				dialog.cancel();
			}

		}


		@Override
		public void onShow(DialogInterface dialogInterface) {
			nameInput.requestFocus();
			nameInput.selectAll();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SaveRenameListener(nameInput, entry, dialog));
		}


	}

	class SaveDialogClickListener implements DialogInterface.OnClickListener {

		private final boolean exitAfter;

		SaveDialogClickListener(boolean exitAfter) {
			this.exitAfter = exitAfter;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// On failure the error is shown and the method returns before exiting, so the
				// edits stay in memory.
				ColorFiles.saveColors(projectDir.getAbsolutePath(), locale, colors);
				Toaster.showToast(context, R.string.success);
				showEntries(colors, false);
			} catch (Exception e) {
				Toaster.toastFormatted(context, R.string.errorf, new Object[]{e.getMessage()});
				return;
			}
			dialog.dismiss();
			if (exitAfter) {
				finish();
			}
		}

	}

	class DiscardDialogClickListener implements DialogInterface.OnClickListener {

		private final boolean exitAfter;

		DiscardDialogClickListener(boolean exitAfter) {
			this.exitAfter = exitAfter;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (exitAfter) {
				finish();
			} else {
				// Discarding without exit reloads the current directory's file, replacing the
				// edited list.
				colors = ColorFiles.readColors(projectDir.getAbsolutePath() + "/res/" + locale + "/colors.xml");
				showEntries(colors, false);
			}
		}

	}

	class ColorPickerCallback implements ColorPickerDialog.Callback {

		@Override
		public void onColorSelected(String hexColor) {
			// Index -1 in the first slot means no edit is pending, so a picked color is ignored.
			if (selectedIndexes[0] >= 0) {
				for (int index : selectedIndexes) {
					colors.get(index).setNewValue(hexColor);
				}
				modified = true;
				// Re-applies an active filter so the edited rows stay shown the same way;
				// otherwise the full list is redrawn.
				if (query.equals("")) {
					showEntries(colors, modified);
				} else {
					filter(query);
				}
				// Resetting to {-1} stops a later picker result from writing to the same entries
				// again.
				selectedIndexes = new int[]{-1};
			}
		}

		@Override
		public void onColorChanged(int newColor) {}

		@Override
		public void onColorPreview(String hexColor) {}

		@Override
		public void onCancel() {
			// Cancelling only drops the pending targets; no entry is changed.
			selectedIndexes = new int[]{-1};
		}

	}

}
