/*
 * Runs aapt's dump command, or its diff command on two APKs, in the background behind a progress
 * dialog that cannot be dismissed, and saves the text output to a ".txt" file. onPreExecute shows
 * the dialog, doInBackground calls runDump, and onPostExecute passes the result to showResult.
 * runDump stores outputFile, and showResult either deletes it on failure or opens it in the files
 * fragment. setDiffMode must be called before the task starts, because runDump and
 * resolveOutputFile both read diffMode.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import core.util.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.xml.ResXmlUtil;

public class DumpTask extends AsyncTask {
	
	private Context context;
	private FileSelection callback;
	private File outputFile;
	private AlertDialog dialog;
	private String dumpType;
	private boolean diffMode = false;
	
	public DumpTask(Context context, FileSelection callback, String dumpType) {
		this.context = context;
		this.callback = callback;
		this.dumpType = dumpType;
	}
	
	public void setDiffMode(boolean b) {
		diffMode = b;
	}
	
	@Override
    protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		TextView tv = (TextView) view.findViewById(R.id.searchprogressTextView1);
		tv.setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
		dialog.show();
    }
	
	/**
	 * In diff mode, files must hold two. The output location is derived from the first. Any
	 * exception, including a null outputFile, yields false.
	 */
	protected Boolean runDump(File[] files) {
		try {
			outputFile = resolveOutputFile(files[0]);
			String txt;
			String res;
			if (diffMode) {
				// Both paths head the file, followed by a blank line, before the aapt output.
				txt = files[0].getAbsolutePath() + " -> " + files[1].getAbsolutePath() + "\n\n";
				res = diffResources(files[0], files[1]);
			} else {
				txt = files[0].getAbsolutePath() + "\n\n";
				res = dumpResources(files[0]);
			}
			// An empty result writes the "not found" string in place of the output.
			if (Toaster.isEmpty(res)) txt += context.getString(R.string.not_found);
			else txt += res;
			ResXmlUtil.writeFile(outputFile, txt);
			return true;
		} catch (OutOfMemoryError e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	protected void showResult(Boolean result) {
        if (dialog != null && dialog.isShowing()) dialog.cancel();
		MainActivity mainActivity = MainActivity.getInstance();
		// If the activity is gone or closing, the method returns before the selection is cleared
		// and before any message is shown.
		if (mainActivity == null || mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.isClosing()) return;
        if (callback != null) callback.clear();
		// A missing outputFile counts as failure even when runDump returned true. Any partial
		// output file is deleted.
		if (!result || outputFile == null) {
			if (outputFile != null && outputFile.exists()) outputFile.delete();
			Toaster.showToast(context, R.string.error);
		} else {
			Toaster.showMessage(context, context.getString(R.string.complete_msg2, outputFile.getAbsolutePath()));
			// The new file is shown only when the files fragment exists.
			if (mainActivity.getFilesFragment() != null)
				mainActivity.getFilesFragment().showFile(outputFile);
		}
	}
	
	private String dumpResources(File apkfile) {
		List<String> args = new ArrayList();
		args.add(Settings.aaptPath);
		args.add("dump");
		// dumpType goes straight after "dump", so it becomes aapt's dump argument. It also
		// names the output file.
		args.add(dumpType);
		args.add(apkfile.getAbsolutePath());
		return DirUtils.exec(args.toArray(new String[args.size()]));
	}
	
	private String diffResources(File f1, File f2) {
		// Produces "aapt diff first second", using the path from Settings.aaptPath.
		List<String> args = new ArrayList();
		args.add(Settings.aaptPath);
		args.add("diff");
		args.add(f1.getAbsolutePath());
		args.add(f2.getAbsolutePath());
		return DirUtils.exec(args.toArray(new String[args.size()]));
	}
	
	/**
	 * Uses the source folder unless it is not writable or all_to_out_dir is on. In those cases
	 * Settings.outputDir is used and created if missing. Any problem returns null with no message.
	 */
	private File resolveOutputFile(File file) {
		boolean writable = FileUtils.isWritable(context, file);
		String path = file.getParent();
		if (!writable || Settings.getBoolean(context, "all_to_out_dir", false)) {
			path = Settings.outputDir;
			if (path == null) return null;
			File f = new File(path);
			if (!f.exists()) {
				if (!f.mkdirs()) return null;
			}
			if (!f.isDirectory()) return null;
		}
		// The ternary binds first, so this is "diff_resources" or ("dump_" + dumpType). A
		// unique ".txt" name follows.
		String name = diffMode ? "diff_resources" : "dump_" + dumpType;
		name = FileUtils.uniqueName(context, path, name, ".txt", 0);
		return new File(path, name);
	}
	
	@Override
    protected Object doInBackground(Object[] params) {
		return runDump((File[]) params);
    }

    @Override
    protected void onPostExecute(final Object result) {
        showResult((Boolean) result);
    }
	
}
