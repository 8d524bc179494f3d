/*
 * Converts a batch of drawable files on a background thread, writing each vector one as SVG text,
 * XML text or a rendered PNG, then reports the outcome on the UI thread. onPreExecute shows a wait
 * dialog that cannot be dismissed. doInBackground passes the file array to convertFiles, which
 * fills the shared counters, error list and saved-path list. onPostExecute hands the Boolean to
 * showResult, which closes the dialog, makes the saved files the new selection through the
 * listener and shows a summary. setFormat and setSize must be called before execute, because the
 * worker reads format and size while it runs.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.BitmapUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.DrawableIconReader;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.xml.ResXmlUtil;

public class BatchExportTask extends AsyncTask {

	/**
	 * Both counters are written by convertFiles on the worker thread and read only in showResult,
	 * after the task finishes, for the "n of m" message.
	 */
	private int successCount;
	private int totalCount;
	/**
	 * format selects both the output extension in resolveOutputFile and the content branch in
	 * convertFiles. The constructor defaults it to SVG.
	 */
	private int format; // 1=SVG, 2=XML, 3=PNG
	/**
	 * For PNG output, size is the length of the longer side. A value of 0 or less keeps the icon's
	 * own dimensions.
	 */
	private int size;
	private Context context;
	private List<String> errors;
	/**
	 * Receives the absolute path of each written file. The list is handed to the listener so the
	 * results become the new selection.
	 */
	private List<String> savedPaths;
	/**
	 * Assigned by resolveOutputFile each time a file is routed to the configured output folder. It
	 * is true when that folder differs from the file's own, and it enables the "go to" dialog
	 * after an error-free run.
	 */
	private boolean movedToOutDir;
	private AlertDialog progressDialog;
	private FileSelection listener;

	public BatchExportTask(Context context, FileSelection listener) {
		this.context = context;
		this.listener = listener;
		errors = new ArrayList<>();
		movedToOutDir = false;
		format = 1;
		size = 0;
		totalCount = 0;
		successCount = 0;
		savedPaths = new ArrayList<>();
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	protected void onPreExecute() {
		View progressView = LayoutInflater.from(context)
			.inflate(R.layout.search_progress, null);
		((TextView) progressView.findViewById(R.id.searchprogressTextView1))
			.setText(R.string.mplease_wait);
		// The dialog is not cancelable, so the user cannot dismiss it while files are being
		// written; showResult cancels it.
		progressDialog = new AlertDialog.Builder(context)
			.setView(progressView)
			.setCancelable(false)
			.create();
		progressDialog.show();
	}

	/**
	 * Runs on the worker thread. Non-vector files are skipped silently: they count toward
	 * totalCount but not toward successCount. A failure on one file, including OutOfMemoryError,
	 * is recorded and the loop continues. Returns false if any file failed; an unusable output
	 * folder (its reason already in errors) stops the batch.
	 */
	protected Boolean convertFiles(File[] files) {
		boolean hasErrors = false;
		totalCount = files.length;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				DrawableIconReader icon = new DrawableIconReader(context, file);
				if (icon.isVector()) {
					String[] nameParts = FileUtils.splitName(file.getName());
					// nameParts[0] is the file name without its extension and becomes the base of
					// the output name.
					File outputFile = resolveOutputFile(file, nameParts[0]);
					if (outputFile == null) return false;
					String outputContent = "";
					switch (format) {
						case 1:
							outputContent = "<!-- " + "Created by Apktool M – https://vendor.example/apktool" + " -->\n"
								+ icon.getSvgContent();
							break;
						case 2:
							outputContent = icon.getXmlContent();
							break;
						case 3:
							String svg = icon.getSvgContent();
							int width = icon.getWidth();
							int height = icon.getHeight();
							int newWidth = width;
							int newHeight = height;
							// The longer side becomes size and the other side keeps the aspect
							// ratio, with integer division truncating. For example, with size 256
							// and a 48×24 icon, newWidth is 256 and newHeight is 256*24/48 = 128.
							if (size > 0) {
								if (width > height) {
									newWidth = size;
									newHeight = size * height / width;
								} else {
									newHeight = size;
									newWidth = size * width / height;
								}
							}
							// Math.max keeps a very thin icon from reaching a zero dimension. For
							// example, 1000×1 scaled to 256 gives 256*1/1000 = 0 for the height,
							// which is raised to 1.
							Bitmap bitmap = BitmapUtils.renderSvg(svg, Math.max(1, newWidth), Math.max(1, newHeight));
							BitmapUtils.save(bitmap, outputFile);
							break;
					}
					// The PNG branch has already written its file through save, so only the
					// text formats go through writeFile.
					if (format == 1 || format == 2) {
						ResXmlUtil.writeFile(outputFile, outputContent);
					}
					savedPaths.add(outputFile.getAbsolutePath());
					successCount++;
				}
			} catch (OutOfMemoryError e) {
				hasErrors = true;
				errors.add(e.getMessage());
			} catch (Exception e) {
				hasErrors = true;
				errors.add(e.getMessage());
			}
		}
		return !hasErrors;
	}

	protected void showResult(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
		// Clearing first makes the saved files replace the current selection instead of adding to
		// it.
		listener.clear();
		listener.selectFiles(savedPaths);
		// The count message is shown whether or not there were errors.
		Toaster.showMessage(context, context.getString(R.string.success_of, successCount, totalCount));
		// The error dialog takes priority; the output-folder dialog appears only when every file
		// succeeded.
		if (!errors.isEmpty()) {
			String errorMessage = AppUtils.join(errors, "\n\n");
			CopyErrorRunnable copyErrors = new CopyErrorRunnable(errorMessage);
			new DialogHelper(context).setTitle(R.string.error).setMessage(context.getString(R.string.errorf, errorMessage)).setPositiveButton(R.string.copy, copyErrors).setNegativeButton(R.string.close_cur).show();
		} else if (movedToOutDir) {
			String message = context.getString(R.string.complete_msg2, Settings.outputDir);
			OpenOutputDirRunnable openDir = new OpenOutputDirRunnable();
			new DialogHelper(context).setTitle(R.string.complete).setMessage(message).setPositiveButton(R.string.go_to, openDir).setNegativeButton(R.string.close_cur).show();
		}
	}

	/**
	 * Copies the joined error text to the clipboard when the error dialog's copy button is
	 * pressed.
	 */
	class CopyErrorRunnable implements Runnable {

		private final String message;

		public void run() {
			Toaster.copyToClipboard(context, message);
		}

		CopyErrorRunnable(String message) {
			this.message = message;
		}

	}

	/**
	 * Asks the listener to open the configured output folder from the completion dialog.
	 */
	class OpenOutputDirRunnable implements Runnable {

		public void run() {
			listener.openDirectory(new File(Settings.outputDir));
		}

	}

	/**
	 * Returns the file's own folder unless that file is not writable or the all_to_out_dir setting
	 * is on; in either case it uses Settings.outputDir, creating it if needed. Returns null, with
	 * the reason added to errors, when that folder is unset, cannot be created or is not a
	 * directory. The final name is made unique within the chosen folder.
	 */
	private File resolveOutputFile(File file, String altName) {
		String outputDir = file.getParent();
		boolean hasNoPermission = !FileUtils.isWritable(context, file);
		if (hasNoPermission || Settings.getBoolean(context, "all_to_out_dir", false)) {
			outputDir = Settings.outputDir;
			if (outputDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File outputDirFile = new File(outputDir);
			if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
				errors.add(context.getString(R.string.output_directory_not_extsts, outputDir));
				return null;
			} else if (!outputDirFile.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, outputDir));
				return null;
			}
			movedToOutDir = !outputDir.equals(file.getParent());
		}
		// If no altName is given, the full file name, including its extension, is used as the
		// base.
		String baseName = (altName != null) ? altName : file.getName();
		String ext = ".svg";
		switch (format) {
			case 2:
				ext = ".xml";
				break;
			case 3:
				ext = ".png";
				break;
		}
		String newName = FileUtils.uniqueName(context, outputDir, baseName, ext, 0);
		return new File(outputDir, newName);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return convertFiles((File[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

}
