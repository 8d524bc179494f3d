/*
 * Converts a batch of image files to monochrome on a background thread, writing in place or into
 * the configured output directory. The order is wait dialog in onPreExecute, processFiles in
 * doInBackground, then showResult in onPostExecute. showResult dismisses the dialog, selects the
 * written files through the FileSelection listener, shows the success count and reports any
 * errors. The fields for errors, processed paths, counters and the backup flag carry state from
 * the worker thread to the result step.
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

public class MonochromeImagesTask extends AsyncTask {
	private AlertDialog progressDialog;
	private List<String> errors, processedFiles;
	private int successCount, totalCount;
	private boolean outputChanged, backupImages;
	private Context context;
	private FileSelection listener;

	public MonochromeImagesTask(Context ctx, FileSelection listener) {
		this.context = ctx;
		this.listener = listener;
		outputChanged = false;
		// Taken from the imgs_backup setting, but processFiles clears it when the sources cannot
		// be edited.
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
			// The writability of files[0] decides the mode for every file. With an empty array
			// this index throws, and the catch turns that into an error message.
			if (FileUtils.isWritable(context, files[0])) {
				out = false;
			}

			if (out) {
				// A read-only source sends all results to the output directory, with no backup
				// copies.
				backupImages = false;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoded as ARGB_8888 so the pixel operation gets alpha and full colour depth.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			totalCount = files.length;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String[] sp = FileUtils.splitName(file.getName());
				// A null target means resolveOutputFile already logged why. Processing stops
				// there, but earlier files remain in processedFiles.
				File rez =  resolveOutputFile(file, sp[0], "." + sp[1], backupImages, out);
				if (rez == null) {
					return false;
				}
				// The converted bitmap is saved to a temp file before anything is copied, and the
				// finally block always deletes it.
				File tmp = File.createTempFile("APKTOOL_M", ".tmpmono");
				try {
					Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					bmp = BitmapUtils.monochrome(bmp);
					// A null from save skips this file silently, so successCount can end lower
					// than totalCount.
					if (BitmapUtils.save(bmp, tmp, sp[1]) != null) {
						// Backup mode keeps the original at rez, such as logo_orig.png beside
						// logo.png, then copies the result over the source. Without backup the
						// result goes to rez, which may be the source file itself.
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
		// Selection is reset to exactly the files written so far.
		listener.clear();
		listener.selectFiles(processedFiles);
		Toaster.showMessage(context, context.getString(R.string.success_of, successCount, totalCount));
		// The error dialog wins over the completion dialog. The completion dialog needs a clean
		// run that wrote outside the source folder.
		if (!errors.isEmpty()) {
			String err = AppUtils.join(errors, "\n\n");
			new DialogHelper(context)
				.setTitle(R.string.error)
				.setMessage(context.getString(R.string.errorf, err))
				.setPositiveButton(R.string.copy, new CopyErrorRunnable(err))
				.setNegativeButton(R.string.close_cur)
				.show();
		} else if (outputChanged) {
			// Two completion messages differ only by the backup flag; each takes the output
			// directory path.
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
		// Redirection applies when the source is read-only or all_to_out_dir is set. A missing
		// directory is created; a null path, a failed creation or a non-directory adds an error
		// and returns null.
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

			// A plain string comparison, so an output directory equal to the source folder counts
			// as in place.
			this.outputChanged = !d.equals(file.getParent());
		}

		// Example: logo.png with backup in the same folder gets base logo_orig; written to another
		// directory it keeps logo. FileUtils.uniqueName picks the final name from base and
		// extension in d.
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

		// With no redirection and no backup, the source file is the target and is overwritten.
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
		private final MonochromeImagesTask owner = MonochromeImagesTask.this;
		private final String text;
		CopyErrorRunnable(String err) {
			this.text = err;
		}
		@Override
		public void run() {
			// Puts the joined error text on the clipboard.
			Toaster.copyToClipboard(owner.context, this.text);
		}
	}
	class GoToFolderRunnable implements Runnable {
		private final MonochromeImagesTask owner = MonochromeImagesTask.this;
		@Override
		public void run() {
			// Asks the listener to open the output directory.
			owner.listener.openDirectory(new File(Settings.outputDir));	
		}
	}
}
