/*
 * Merges translated entries into a named dictionary off the UI thread. doInBackground reads the
 * dictionary's existing pairs and puts each entry's value and translation over them. It then
 * writes the map back. onPostExecute shows a toast with either the number of pairs put or the
 * caught error message.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Toaster;

/**
 * Adds the original -> translation pairs of the translated entries to a dictionary (its file
 * name is the argument, e.g. "ui.amd"); a pair replaces one with the same original.
 */
public class SaveDictTask extends AsyncTask<String, Void, Integer> {

	private final Context context;
	private final List<ResourceString> entries;
	private String error;

	public SaveDictTask(Context context, List<ResourceString> entries) {
		this.context = context.getApplicationContext();
		// The list is copied, so later changes to the caller's list do not alter what the
		// background thread walks.
		this.entries = new ArrayList<>(entries);
	}

	@Override
	protected Integer doInBackground(String... names) {
		try {
			Map<String, String> pairs = Dictionaries.read(names[0]);
			int count = 0;
			for (ResourceString entry : entries) {
				// Entries without a translation or with an empty value are skipped and not
				// counted.
				if (entry.getTranslation() == null || entry.getValue().isEmpty()) continue;
				pairs.put(entry.getValue(), entry.getTranslation());
				count++;
			}
			Dictionaries.write(names[0], pairs);
			return count;
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null", so error is non-null after
			// any failure and onPostExecute always reports it.
			error = String.valueOf(e.getMessage());
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (error != null) Toaster.showMessage(context, context.getString(R.string.errorf, error));
		else Toaster.showMessage(context, context.getString(R.string.mtr_success_count, count));
	}
}
