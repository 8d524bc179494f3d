/*
 * Zipaligns a batch of APK files in the background behind a progress dialog that cannot be
 * dismissed, then reports the outcome in a dialog. onPreExecute shows the dialog, doInBackground
 * hands the files to alignFiles, and onPostExecute passes its Boolean to showResult. The errors
 * list and the movedToOutput flag are filled by alignFiles and the two resolve helpers, and are
 * read only by showResult. Each file takes one of two paths. In align-only mode it is aligned
 * straight to an "_aligned" copy. Otherwise it is aligned to a hidden temp file that
 * Aligner.create receives through an AlignFinishListener.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ApkManifest;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.zipalign.ZipAligner;

public class AlignTask extends AsyncTask {
	
	/**
	 * Holds stack traces and output-directory messages. Any entry makes showResult show the error
	 * dialog, even when alignFiles returned true.
	 */
	private List<String> errors;
	private AlertDialog dialog;
	private Context context;
	/**
	 * Set to true when a resolve helper sent a file to Settings.outputDir rather than to the
	 * file's own folder. Only then does showResult offer the success dialog.
	 */
	private boolean movedToOutput;
	private FileSelection callback;
	private int mode;
	// When set, files are only zipaligned and not signed
	private boolean cancelled;
	
	public AlignTask(Context context, FileSelection callback, int mode) {
		this.context = context;
		this.callback = callback;
		this.mode = mode;
		errors = new ArrayList();
		movedToOutput = false;
		cancelled = false;
	}
	
	/**
	 * The flag is read at the start of each loop pass, so calling this mid-run switches the files
	 * not yet started to align-only mode.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	@Override
    protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		TextView tv = (TextView) view.findViewById(R.id.searchprogressTextView1);
		tv.setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
		dialog.show();
    }

	protected Boolean alignFiles(File[] args) {
		boolean alignError = false;
		for (int i=0; i < args.length; i++) {
			File f = args[i];
			// The temp file sits beside the source with a hidden prefix and the current time, e.g.
			// "app.apk" at time 1000 becomes ".za_unsigned_1000_app.apk".
			File t = new File(f.getParentFile(), ".za_unsigned_" + System.currentTimeMillis() + "_" + f.getName());
			try {
				if (cancelled) {
					String o = resolveAlignedName(f);
					if (o == null) {
						alignError = true;
						continue;
					}
					if (ZipAligner.align(f.getAbsolutePath(), o, 4, false)) alignError = true;
					continue;
				}
				// A one-element array lets AlignFinishListener keep the value. If the manifest
				// cannot be read, 14 is used.
				final int[] minSdk = new int[1];
				try {
					minSdk[0] = new ApkManifest(f).getMinSdkVersion();
				} catch (Exception e) {
					minSdk[0] = 14;
				}
				// A null means the output directory was unusable and the reason is already in
				// errors, so this file is skipped.
				File o = resolveOutputFile(f, null);
				if (o == null) {
					alignError = true;
					continue;
				}
				if (ZipAligner.align(f.getAbsolutePath(), t.getAbsolutePath(), 4, true)) {
					alignError = true;
					continue;
				}
				Aligner.create(context, mode, new AlignFinishListener(t, o, minSdk));
			} catch (OutOfMemoryError e) {
				// Errors caught here go to errors without setting alignError, so they reach the
				// user through the errors check in showResult.
				errors.add(Log.getStackTraceString(e)); 
			} catch (Exception e) {
				errors.add(Log.getStackTraceString(e));
			} finally {
				// Runs for every file, including skipped and failed ones, so no temp file is left
				// in the source folder.
				if (t.exists()) t.delete();
			}
		}
		// The result is false if any file set alignError, even when the other files succeeded.
		return !alignError;
	}
	
    /**
     * Errors and a false rc take priority over the success dialog. When there are none and nothing
     * went to outputDir, no dialog is shown.
     */
    protected void showResult(Boolean rc) {
		if (dialog != null && dialog.isShowing()) dialog.cancel();
		// The selection is cleared before either dialog, so it is cleared in every outcome.
		callback.clear();
		if (!errors.isEmpty() || !rc) {
			String error = AppUtils.join(errors, "\n\n");
			Runnable copy = new CopyErrorRunnable(error);
			DialogHelper dh = new DialogHelper(context);
			dh.setTitle(R.string.error).setMessage(context.getString(R.string.errorf, error))
				.setPositiveButton(R.string.copy, copy).setNegativeButton(R.string.close_cur).show();
		} else if (movedToOutput) {
			String msg = context.getString(R.string.complete_msg2, Settings.outputDir);
			Runnable go = new OpenOutputDirRunnable();
			DialogHelper dh = new DialogHelper(context);
			dh.setTitle(R.string.complete).setMessage(msg).setPositiveButton(R.string.go_to, go).setNegativeButton(R.string.close_cur).show();
		}
	}
	
	/**
	 * The source folder is kept when it is writable. Otherwise Settings.outputDir is used and
	 * created if missing, and null is returned after an entry is added to errors. For "app.apk"
	 * the name is built from "app_aligned" and ".apk" through FileUtils.uniqueName.
	 */
	private String resolveAlignedName(File file) {
		boolean writable = FileUtils.isWritable(context, file);
		String path = file.getParent();
		if (!writable) {
			path = Settings.outputDir;
			if (path == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File f = new File(path);
			if (!f.exists()) {
				if (!f.mkdirs()) {
					errors.add(context.getString(R.string.output_directory_not_extsts, path));
					return null;
				}
			} 
			if (!f.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, path));
				return null;
			}
			// Assigned rather than combined, so the last file sent through this branch decides the
			// flag.
			movedToOutput = !path.equals(file.getParent());
		}
		String[] name = FileUtils.splitName(file.getName());
		return path + "/" + FileUtils.uniqueName(context, path, name[0] + "_aligned", "." + name[1], 0);
	}
	
	/**
	 * Same directory rules as resolveAlignedName, plus the all_to_out_dir setting forces
	 * outputDir. The name comes from the file name, or from inzipName when given, with the
	 * "_aligned" suffix applied by FileUtils.uniqueNameWithSuffix.
	 */
	private File resolveOutputFile(File file, String inzipName) {
		boolean all = Settings.getBoolean(context, "all_to_out_dir", false);
		boolean writable = FileUtils.isWritable(context, file);
		String path = file.getParent();
		if (!writable || all) {
			path = Settings.outputDir;
			if (path == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File f = new File(path);
			if (!f.exists()) {
				if (!f.mkdirs()) {
					errors.add(context.getString(R.string.output_directory_not_extsts, path));
					return null;
				}
			} 
			if (!f.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, path));
				return null;
			}
			movedToOutput = !path.equals(file.getParent());
		}
		if (inzipName == null) inzipName = file.getName();
		inzipName = FileUtils.uniqueNameWithSuffix(context, path, inzipName, "_aligned", 0);
		return new File(path, inzipName);
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return alignFiles((File[]) params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	class CopyErrorRunnable implements Runnable {
		
		private String text;
		
		public CopyErrorRunnable(String t) {
			text = t;
		}
		
		@Override
		public void run() {  
			Toaster.copyToClipboard(context, text);  
		} 
		
	}
	
	class OpenOutputDirRunnable implements Runnable {

		@Override
		public void run() {
			callback.openDirectory(new File(Settings.outputDir));
		}
		
	}
	
	/**
	 * copyOnly true moves tempFile to outputFile unchanged. Otherwise tempFile is signed into
	 * outputFile using the stored minSdk, and then removed.
	 */
	class AlignFinishListener implements Aligner.AlignCallback {

		private final File tempFile;
		private final File outputFile;
		/**
		 * The same array the task filled in alignFiles, read when onFinished signs.
		 */
		private final int[] minSdk;
		
		public AlignFinishListener(File in, File out, int[] sdk) {
			tempFile = in; outputFile = out; minSdk = sdk;
		}
		
		@Override
		public void onFinished(Aligner aligner, boolean copyOnly) {
			if (copyOnly) tempFile.renameTo(outputFile);
			else {
				aligner.sign(tempFile, outputFile, minSdk[0], null);
				tempFile.delete();
			}
		}
	}
	
}
