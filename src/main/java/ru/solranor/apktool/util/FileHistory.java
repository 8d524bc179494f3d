/*
 * Keeps up to 50 recently used file paths in a private SharedPreferences file, one per key
 * "item_0" to "item_49", with the oldest at the lowest index and the newest at the highest.
 * addPath appends a new path, moves a repeated one to the end, or drops the oldest when full.
 * removePath rewrites the remaining paths contiguously. showDialog reloads the list and shows it
 * in a dialog whose neutral button wipes every stored entry.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;

public class FileHistory {

	private static final String prefName = "files_history";
	private static final int maxSize = 50;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Context context;
	/**
	 * Snapshot from the last loadHistory call; isEmpty reads it, so it does not reflect later
	 * addPath or removePath calls until the next load.
	 */
	private List<String> entries;
	private FileSelection navigator;

	public FileHistory(Context context, FileSelection navigator) {
		this.context = context;
		this.navigator = navigator;
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		loadHistory();

	}

	public void showDialog() {
		HistoryView view = new HistoryView(context, navigator, loadHistory());
		view.setHistory(this);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.recent_files).setView(view).setPositiveButton(R.string.close_cur, null).setNeutralButton(R.string.search_reset, new ClearHistoryListener()).create();
		view.setDialog(dialog);
		dialog.show();

	}

	public List<String> loadHistory() {
		entries = readHistory();
		return entries;

	}

	public boolean isEmpty() {
		return entries.isEmpty();

	}

	/**
	 * Scans every slot from 0 to maxSize-1 and skips missing keys, so gaps in storage collapse in
	 * the returned list.
	 */
	public List<String> readHistory() {
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < maxSize; i++) {
			String path = prefs.getString("item_" + i, null);
			if (path != null) {
				paths.add(path);

			}

		}
		return paths;

	}

	public boolean addFile(File file) {
		return addPath(file.getAbsolutePath());

	}

	public boolean addPath(String path) {
		if (Toaster.isBlank(path)) {
			return false;
		}
		List<String> list = readHistory();
		int items = list.size();
		// A repeat moves to the end: from its slot on, each slot takes its successor's value, then
		// the last slot gets the path. E.g. [a,b,c] plus a gives [b,c,a]; if the path is already
		// last, the loop shifts nothing.
		if (list.contains(path)) {
			boolean found = false;
			for (int i = 0; i < items - 1; i++) {
				if (list.get(i).equals(path)) {
					found = true;

				}
				if (found) {
					editor.putString("item_" + i, list.get(i + 1));

				}

			}
			editor.putString("item_" + (items - 1), path);
			editor.commit();
			return true;
		} else {
			// With all 50 slots used, the new path goes into slot 49 and slots 0-48 take the
			// values read from slots 1-49, so the former item_0 is dropped.
			if (items >= maxSize) {
				editor.putString("item_" + (maxSize - 1), path);
				editor.commit();
				for (int i = 0; i < maxSize - 1; i++) {
					editor.putString("item_" + i, list.get(i + 1));
					editor.commit();

				}
				return true;
			} else {
				editor.putString("item_" + items, path);
				editor.commit();
				return true;

			}

		}

	}

	public boolean removePath(String path) {
		List<String> list = readHistory();
		if (!list.isEmpty() && list.contains(path)) {
			list.remove(path);
			// Wipes the whole preferences file and commits before rewriting, so no key survives
			// beyond the new last index.
			clearHistory();
			for (int i = 0; i < list.size(); i++) {
				editor.putString("item_" + i, list.get(i));
				editor.commit();

			}
			return true;
		} else {
			return false;

		}

	}

	public void clearHistory() {
		editor.clear();
		editor.commit();

	}

	class ClearHistoryListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			clearHistory();
			dialog.dismiss();

		}
	}

}
