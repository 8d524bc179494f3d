/*
 * Lists the directories that hold an APK's native libraries, then hands them to a selection
 * dialog. doInBackground reads the library entries and collects their directories off the UI
 * thread. onPostExecute either opens FileUtils.showEntriesDialog with the file, the directories
 * and the raw entries, or shows the stored error text.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ApkManifest;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Toaster;

public class ListDirsTask extends AsyncTask<File, Void, Boolean> {
	
	private Context context;
	
	private View view;
	
	private FileSelection listener;
	
	private String error;
	
	private List<String> entries;
	
	private List<String> dirs;
	
	private File apkFile;
	
	public ListDirsTask(Context context, View view, FileSelection listener) {
		this.context = context;
		this.view = view;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(File... files) {
		try {
			// files must hold at least one element. Anything thrown while reading, including
			// running out of memory, is turned into the error text shown in onPostExecute.
			apkFile = files[0];
			entries = new ApkManifest(apkFile).getNativeLibrariesWithSizes();
			dirs = collectDirs();
			return true;
		} catch (OutOfMemoryError e1) {
			error = e1.toString();
		} catch (Exception e2) {
			error = e2.toString();
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			FileUtils.showEntriesDialog(apkFile, view, listener, dirs, entries);
		} else {
			Toaster.showMessage(context, context.getString(R.string.errorf, error));
		}
	}
	
	private List<String> collectDirs() {
		List<String> list = new ArrayList<String>();
		// Only the part after the first ';' is used. For example, an entry "a;lib/x86/libz.so"
		// gives the directory "lib/x86". Duplicates are dropped, and directories keep the order in
		// which they were first seen.
		if (!entries.isEmpty()) {
			for (String entry: entries) {
				// the part after the first ';' holds the entry path
				String[] parts = entry.split(";", 2);
				String dir = parts[1].substring(0, parts[1].lastIndexOf('/'));
				if (!list.contains(dir)) {
					list.add(dir);
				}
			}
		}
		return list;
	}
	
}
