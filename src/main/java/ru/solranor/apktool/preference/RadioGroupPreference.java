/*
 * Shows a single-choice dialog for one string preference, with the title, labels, stored values
 * and default chosen by the preference key. On each click, configure fills the labels and values
 * arrays, adding user theme files for the editor theme. onClick marks the row whose value matches
 * the stored string, and picking a row saves its value at once and closes the dialog. A neutral
 * Reset button, offered for every key except lang and app_theme, stores the default instead; for
 * the editor theme it also deletes the user theme files.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Settings;

public class RadioGroupPreference extends CustomPreference {

	private String[] labels;
	private String[] values;
	private String defaultValue;
	private int titleRes;
	
	public RadioGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns false for unknown keys, or when labels and values differ in length, and then onClick
	 * does nothing. labels[i] is the text shown for values[i].
	 */
	private boolean configure() {
		boolean result = false;
		Context ctx = getContext();
		String key = getKey();
		if (key.equals("date_format")) {
			titleRes = R.string.date_format;
			defaultValue = "yyyy/MM/dd HH:mm";
			labels = ctx.getResources().getStringArray(R.array.date_variants);
			// The label and value come from the same array, so the text shown is the string
			// stored.
			values = ctx.getResources().getStringArray(R.array.date_variants);
			result = (labels.length == values.length);
		} else if (key.equals("lang")) {
			titleRes = R.string.LangDialogTitle;
			defaultValue = "en";
			labels = ctx.getResources().getStringArray(R.array.entries_lang);
			values = ctx.getResources().getStringArray(R.array.values_lang);
			result = (labels.length == values.length);
		} else if (key.equals("auto_save")) {
			titleRes = R.string.auto_save_title;
			defaultValue = "15";
			labels = ctx.getResources().getStringArray(R.array.auto_save_variants);
			values = ctx.getResources().getStringArray(R.array.auto_save_values);
			result = (labels.length == values.length);
		} else if (key.equals("editor_theme")) {
			titleRes = R.string.editor_cs;
			defaultValue = "new";
			String[] trad_labels = ctx.getResources().getStringArray(R.array.editor_themes);
			String[] trad_values = ctx.getResources().getStringArray(R.array.editor_themes_values);
			// Built-in themes come first and user theme names follow. Each user name serves as
			// both label and value, so the two arrays stay the same length and in step.
			String[] user_themes = listThemeNamesExcluding(trad_values);
			labels = concatArrays(trad_labels, user_themes);
			values = concatArrays(trad_values, user_themes);
			result = (labels.length == values.length);
		} else if (key.equals("default_key")) {
			titleRes = R.string.default_key;
			defaultValue = "testkey";
			labels = ctx.getResources().getStringArray(R.array.keys);
			values = ctx.getResources().getStringArray(R.array.keys);
			result = (labels.length == values.length);
		} else if (key.equals("menu_position")) {
			titleRes = R.string.menu_position;
			defaultValue = "1";
			labels = ctx.getResources().getStringArray(R.array.menu_pos);
			values = ctx.getResources().getStringArray(R.array.menu_pos_values);
			result = (labels.length == values.length);
        } else if (key.equals("screen_orientation")) {
			titleRes = R.string.screen_orientation;
			defaultValue = "0";
			labels = ctx.getResources().getStringArray(R.array.orientation_variants);
			values = ctx.getResources().getStringArray(R.array.orientation_values);
			result = (labels.length == values.length);
        } else if (key.equals("file_size")) {
			titleRes = R.string.file_size;
			defaultValue = "0";
			labels = ctx.getResources().getStringArray(R.array.file_size);
			values = ctx.getResources().getStringArray(R.array.file_size_values);
			result = (labels.length == values.length);
        } else if (key.equals("xml_format_type")) {
			titleRes = R.string.editor_xml_format;
			defaultValue = "0";
			labels = ctx.getResources().getStringArray(R.array.xml_format_variants);
			values = ctx.getResources().getStringArray(R.array.xml_format_values);
			result = (labels.length == values.length);
        } else if (key.equals("app_theme")) {
			titleRes = R.string.app_theme;
			defaultValue = "0";
			labels = ctx.getResources().getStringArray(R.array.app_theme);
			values = ctx.getResources().getStringArray(R.array.app_theme_values);
			result = (labels.length == values.length);
		}
		return result;
	}
	
	@Override
	protected void onClick() {
		if (configure()) {
			Context ctx = getContext();
			String key = getKey();
			// A stored value that is not in values leaves select at -1, so the dialog opens with
			// no row checked.
			String crC = getSharedPreferences().getString(key, defaultValue);
			int select = -1;
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(crC)) {
					select = i;
					break;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(titleRes);
			// The positive button has no listener and only closes the dialog, because saving
			// happens when a row is selected.
			builder.setPositiveButton(R.string.close_cur, null);
			if (!(key.equals("lang") || key.equals("app_theme"))) {
				builder.setNeutralButton(R.string.search_reset, new RadioResetListener(key, ctx));
			}
			builder.setSingleChoiceItems(labels, select, new RadioSelectListener(key));
			builder.create().show();
		}
	}
	
	/**
	 * The match is case-sensitive, so a file named x.JSON is not listed.
	 */
	private class ThemeFileFilter implements FilenameFilter {
		
			@Override
			public boolean accept(File file, String filename) {
				return filename.endsWith(".json");
			}
	}
	
	private String[] listThemeNamesExcluding(String[] trad_values) {
		List<String> result = new ArrayList<String>();
		// listFiles returns null when the theme directory is missing or unreadable, and the check
		// below then yields an empty array.
		File[] themes = new File(getContext().getFilesDir(), "theme").listFiles(new ThemeFileFilter());
        if (themes != null) {
			for (int i = 0; i < themes.length; i++) {
				File theme = themes[i];
				// strip the ".json" extension
				String real_name = theme.getName().substring(0, theme.getName().length() - 5);
				// Skips user files whose name matches a built-in value, so each name appears only
				// once.
				if (!AppUtils.contains(trad_values, real_name)) result.add(real_name);
			}
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Keeps a's elements before b's, which preserves the index alignment between labels and
	 * values.
	 */
	private String[] concatArrays(String[] a, String[] b) {
        List<String> result = new ArrayList<String>();
		for (int i = 0; i < a.length; i++) result.add(a[i]);
		for (int i = 0; i < b.length; i++) result.add(b[i]);
		return result.toArray(new String[result.size()]);
	}
	
	class RadioResetListener implements AlertDialog.OnClickListener {
		
		private final String key;
		private final Context ctx;
		
		RadioResetListener(String key, Context ctx) {
			this.key = key;
			this.ctx = ctx;
		}
    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (key.equals("editor_theme")) {
	                try {
						// Deletes every file in the theme directory, not only .json files. Any
						// failure, including a missing directory, is ignored and the default is
						// still stored.
						for (File theme: new File(ctx.getFilesDir(), "theme").listFiles()) theme.delete();
					} catch (Exception e) {}
					// Sets the shared flag that records a theme change.
					Settings.themeChanged = true;
				}
				getSharedPreferences().edit().putString(key, defaultValue).commit();
				dialog.dismiss();
			}
	}
	
	class RadioSelectListener implements AlertDialog.OnClickListener {
		
		private final String key;
		
		RadioSelectListener(String key) {
			this.key = key;
		}
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row index, and it is valid for values because configure checked
				// that labels and values have equal length.
				getSharedPreferences().edit().putString(key, values[which]).commit();
				dialog.dismiss();
			}
	}
}
