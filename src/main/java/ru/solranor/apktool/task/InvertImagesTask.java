/*
 * Inverts the colours of a batch of image files on a background thread, either in place or into
 * the configured output directory. onPreExecute shows a wait dialog that cannot be cancelled.
 * doInBackground hands the File array to processFiles, and onPostExecute passes its result to
 * showResult. showResult closes the dialog, selects the written files through the FileSelection
 * listener and reports counts and errors. The backup flag, error list, processed paths and
 * counters are fields filled during processing and read afterwards on the main thread.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.BitmapUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class InvertImagesTask extends AsyncTask {
	private AlertDialog progressDialog;
	private List<String> errors, processedFiles;
	private int successCount, totalCount;
	private boolean outputChanged, backupImages;
	private Context context;
	private FileSelection listener;

	public InvertImagesTask(Context ctx, FileSelection listener) {
		this.context = ctx;
		this.listener = listener;
		outputChanged = false;
		// Backup mode is read once from the imgs_backup setting; processFiles may still turn it
		// off.
		backupImages = Settings.getBoolean(context, "imgs_backup", false);
		processedFiles = new ArrayList<String>();
		errors = new ArrayList<String>();
		successCount = 0;
		totalCount = 0;
	}
	protected Boolean processFiles(File[] files) {
		try {
			// files that cannot be edited in place are written to the output directory
			boolean out = true;
			// Only the first file's writability is tested, and the answer applies to the whole
			// batch. An empty array makes files[0] throw, which the catch below records as an
			// error.
			if (FileUtils.isWritable(context, files[0])) {
				out = false;
			}

			if (out) {
				// When the source is not writable, results go to the output directory and backups
				// are turned off.
				backupImages = false;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding to ARGB_8888 keeps the alpha channel and full colour depth for the pixel
			// operation.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			totalCount = files.length;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String[] sp = FileUtils.splitName(file.getName());
				// resolveOutputFile returns null only after adding an error message. The rest of
				// the batch is then abandoned, while files already done stay in processedFiles.
				File rez =  resolveOutputFile(file, sp[0], "." + sp[1], backupImages, out);
				if (rez == null) {
					return false;
				}
				// The result goes to a temp file first, so a failed save leaves the original
				// untouched. The finally block deletes the temp file in every case.
				File tmp = File.createTempFile("APKTOOL_M", ".tmpinverse");
				try {
					Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					bmp = BitmapUtils.invert(bmp);
					// When save returns null, the file is skipped with no error and is not counted
					// as a success.
					if (BitmapUtils.save(bmp, tmp, sp[1]) != null) {
						// With backup on, the original is first copied to rez, for example
						// icon.png to icon_orig.png. The inverted image then replaces it, and the
						// original path is selected. Otherwise the image goes to rez, which is the
						// source itself when neither backup nor the output directory applies.
						if (backupImages) {
							if (!FileUtils.copy(file, rez)) throw new IOException(context.getString(R.string.err_save, rez.getPath()));
							if (!FileUtils.copy(tmp, file)) throw new IOException(context.getString(R.string.err_save, file.getPath()));
							processedFiles.add(file.getAbsolutePath());
						} else {
							if (!FileUtils.copy(tmp, rez)) throw new IOException(context.getString(R.string.err_save, rez.getPath()));
							processedFiles.add(rez.getAbsolutePath());
						}
						successCount++;
					}
				} finally {
					tmp.delete();
				}
			}

			return true;
		} catch (OutOfMemoryError e) {
			errors.add(e.toString());
		} catch (Exception e) {
			errors.add(e.toString());
		}
		return false;
	}
	protected void showResult(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		// The listener's selection is replaced with the written paths, whether or not the batch
		// finished.
		listener.clear();
		listener.selectFiles(processedFiles);
		Toaster.showMessage(context, context.getString(R.string.success_of, successCount, totalCount));
		// Errors take priority. The completion dialog, with its shortcut to the output folder,
		// appears only after an error-free run that wrote into another directory.
		if (!errors.isEmpty()) {
			String err = AppUtils.join(errors, "\n\n");
			new DialogHelper(context)
				.setTitle(R.string.error)
				.setMessage(context.getString(R.string.errorf, err))
				.setPositiveButton(R.string.copy, new CopyErrorRunnable(err))
				.setNegativeButton(R.string.close_cur)
				.show();
		} else if (outputChanged) {
			// Picks one of two completion messages by the backup flag; both are formatted with the
			// output directory path.
			int st = (backupImages ? R.string.complete_msg : R.string.complete_msg2);
			String f = context.getString(st, Settings.outputDir);
			new DialogHelper(context)
				.setTitle(R.string.complete)
				.setMessage(f)
				.setPositiveButton(R.string.go_to, new GoToFolderRunnable())
				.setNegativeButton(R.string.close_cur)
				.show();
		}
	}
	@Override
	protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		final TextView t = view.findViewById(R.id.searchprogressTextView1);
		t.setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false)
			.create();
		progressDialog.show();
	}
	private File resolveOutputFile(File file, String baseName, String ext, boolean backupImages, boolean toOutputDir) {
		String d = file.getParent();
		// The output directory is used when the source is not writable or the all_to_out_dir
		// setting is on. It is created if missing and must be a directory; otherwise an error is
		// recorded and null returned.
		if (toOutputDir || Settings.getBoolean(context, "all_to_out_dir", false)) {
			d = Settings.outputDir;
			if (d == null) {
				this.errors.add(
						this.context.getString(R.string.output_directory_not_set));
				return null;
			} else {
				File dir = new File(d);
				if (!dir.exists() && !dir.mkdirs()) {
					this.errors.add(
							this.context.getString(R.string.output_directory_not_extsts, d));
					return null;
				}
				else if (!dir.isDirectory()) {
					this.errors.add(
							this.context.getString(R.string.not_directory, d));
					return null;
				}
			}

			// The paths are compared as strings, so an output directory equal to the source folder
			// still counts as in place.
			this.outputChanged = !d.equals(file.getParent());
		}

		// Example: icon.png backed up in place gets the base icon_orig with extension .png; with a
		// different output directory the plain base name is kept. FileUtils.uniqueName then builds
		// the final name inside d.
		if (this.outputChanged || backupImages) {
			String nn;
			if (baseName == null) {
				nn = file.getName();
			} else {
				nn = baseName;
			}
			if (backupImages && !this.outputChanged) {
				nn += "_orig";
			}
			String fn = FileUtils.uniqueName(this.context, d, nn, ext, 0);
			return new File(d, fn);
		}

		// In every other case the source file itself is the target and gets overwritten.
		return file;
	}    
	@Override
	protected Object doInBackground(Object[] files) {
		return processFiles(((File[])files));
	}    
	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean)result);
	} 
	class CopyErrorRunnable implements Runnable {
		private final InvertImagesTask owner = InvertImagesTask.this;
		private final String text;
		CopyErrorRunnable(String err) {
			this.text = err;
		}
		@Override
		public void run() {
			// Copies the joined error text to the clipboard.
			Toaster.copyToClipboard(owner.context, this.text);
		}
	}
	class GoToFolderRunnable implements Runnable {
		private final InvertImagesTask owner = InvertImagesTask.this;
		@Override
		public void run() {
			// Asks the listener to open the output directory.
			owner.listener.openDirectory(new File(Settings.outputDir));	
		}
	}
}
