/*
 * Finds matches in the background and applies them on the UI thread: doInBackground reads the
 * dictionary and collects matching entries and their translations in two parallel lists, and
 * onPostExecute writes them into the entries and reports the count.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;

/**
 * Translates the entries from a local dictionary (its file name is the argument): an entry whose
 * value the dictionary holds gets that translation. skipTranslated leaves translated entries
 * alone; fix skips non-text values and tidies the translations.
 */
public class DictTranslateTask extends AsyncTask<String, Void, Integer> {

	private final TranslateActivity activity;
	private final List<ResourceString> entries;
	private final boolean skipTranslated, fix;
	private final List<String> found = new ArrayList<>();
	private final List<ResourceString> targets = new ArrayList<>();
	private String error;

	public DictTranslateTask(TranslateActivity activity, List<ResourceString> entries, boolean skipTranslated, boolean fix) {
		this.activity = activity;
		// A copy, so later changes to the caller's list do not affect the loop.
		this.entries = new ArrayList<>(entries);
		this.skipTranslated = skipTranslated;
		this.fix = fix;
	}

	@Override
	protected Integer doInBackground(String... names) {
		try {
			Map<String, String> pairs = Dictionaries.read(names[0]);
			for (ResourceString entry : entries) {
				if (skipTranslated && entry.isTranslated()) continue;
				if (fix && activity.isSkippable(entry.getValue())) continue;
				// Lookup is by the entry's value, the source text, not by its name.
				String translation = pairs.get(entry.getValue());
				if (translation != null) {
					targets.add(entry);
					found.add(fix ? activity.normalizeTranslation(translation) : translation);
				}
			}
		} catch (Exception e) {
			// Matches found before the error stay counted, but onPostExecute then reports the
			// error and applies none of them.
			error = String.valueOf(e.getMessage());
		}
		return targets.size();
	}

	/** The rows are changed here, on the UI thread, so the list is not sorted meanwhile. */
	@Override
	protected void onPostExecute(Integer count) {
		if (error != null) {
			Toaster.showMessage(activity, activity.getString(R.string.errorf, error));
			return;
		}
		// targets and found have the same length and order, so index i pairs each entry with its
		// text.
		for (int i = 0; i < count; i++) targets.get(i).setTranslation(found.get(i));
		activity.setModified(count > 0);
		Toaster.showMessage(activity, activity.getString(R.string.mtr_success_count, count));
	}
}
