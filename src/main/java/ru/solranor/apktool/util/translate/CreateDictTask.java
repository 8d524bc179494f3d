/*
 * Builds dictionary pairs in the background: target strings become a name-to-value map, each
 * source string whose name is there with a different value takes that value as its translation,
 * and the pairs go to saveToDict on the UI thread.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;

/**
 * Pairs two folders' strings.xml by name (source value -> target value, where they differ) and
 * hands the pairs to the activity's save-to-dictionary dialog.
 */
public class CreateDictTask extends AsyncTask<String, Void, List<ResourceString>> {

	private final TranslateActivity activity;
	private final String source, target;

	public CreateDictTask(TranslateActivity activity, String source, String target) {
		this.activity = activity;
		this.source = source;
		this.target = target;
	}

	@Override
	protected List<ResourceString> doInBackground(String... args) {
		Map<String, String> translated = new HashMap<>();
		// When the target repeats a name, its last value wins.
		for (ResourceString entry : StringsWriter.readStrings(target)) translated.put(entry.getName(), entry.getValue());
		List<ResourceString> pairs = new ArrayList<>();
		for (ResourceString entry : StringsWriter.readStrings(source)) {
			String translation = translated.get(entry.getName());
			// Equal values are left out, e.g. a name with "OK" in both folders gives no pair.
			if (translation != null && !translation.equals(entry.getValue())) {
				entry.setTranslation(translation);
				pairs.add(entry);
			}
		}
		return pairs;
	}

	@Override
	protected void onPostExecute(List<ResourceString> pairs) {
		if (pairs.isEmpty()) Toaster.showToast(activity, R.string.not_found);
		else activity.saveToDict(false, pairs);
	}
}
