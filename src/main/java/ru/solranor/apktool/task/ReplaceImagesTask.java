/*
 * Overwrites each selected image in place with a bundled placeholder asset from "dummy/". When the
 * "imgs_backup" setting is on, it first copies the original, either beside it with an "_orig"
 * suffix or into the configured output directory. The work runs in doInBackground, between a
 * non-cancelable wait dialog and showResult. Progress and failures are gathered in fields that
 * showResult reads to reselect the changed files, report the success count and open an error or
 * completion dialog. The first failure stops the loop, and files already replaced stay replaced
 * and counted.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class ReplaceImagesTask extends AsyncTask {

	private Context context;
	private FileSelection callback;
	/**
	 * Set by backupFile and read by showResult to offer a jump to the output directory when
	 * backups went elsewhere.
	 */
	private boolean outputRedirected;
	private List<String> savedFiles;
	private List<String> errors;
	/**
	 * successCount counts images already overwritten; totalCount is the number requested, shown
	 * together as the result message.
	 */
	private int successCount, totalCount;

	private AlertDialog progressDialog;

	public ReplaceImagesTask(Context context, FileSelection callback) {
		this.context = context;
		this.callback = callback;
		outputRedirected = false;
		savedFiles = new ArrayList<String>();
		errors = new ArrayList<String>();
		successCount = 0;
		totalCount = 0;
	}

	@Override
	protected void onPreExecute() {
		View progressHeader = LayoutInflater.from(context).inflate(R.layout.search_progress, (ViewGroup) null);
		((TextView) progressHeader.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context)
			.setView(progressHeader).setCancelable(false).create();
		progressDialog.show();
	}

	protected Boolean replaceImages(File[] files) {
		try {
			totalCount = files.length;
			boolean backup = Settings.getBoolean(context, "imgs_backup", false);
			for (int i = 0; i < files.length; i++) {
				File img = files[i];
				String imgName = img.getName().toLowerCase();
				// The lower-cased name picks the asset: "bg.9.png" gets "dummy/dummy.9.png",
				// "photo.jpeg" gets "dummy/dummy.jpg", and "icon.webp" gets "dummy/dummy.webp".
				String[] cs = FileUtils.splitName(imgName);
				// Pick the placeholder asset matching the image type
				String dummyName = imgName.endsWith(".9.png") ? "dummy/dummy.9.png" :
					cs[1].equals("jpeg") ? "dummy/dummy.jpg" :
					"dummy/dummy." + cs[1];
				if (backup) {
					// The backup keeps the name as it is written: "Photo.JPEG" -> "Photo_orig.JPEG".
					String[] original = FileUtils.splitName(img.getName());
					String outName = original[0];
					String ext = "." + original[1];
					// For nine-patch images the last two characters are dropped from the base name
					// and ".9.png" becomes the extension, so the backup stays a nine-patch file.
					if (imgName.endsWith(".9.png")) {
						outName = outName.substring(0, outName.length() - 2);
						ext = ".9.png";
					}
					File outputFile = backupFile(img, outName, ext);
					// backupFile has already added the reason to errors, so the run simply stops.
					if (outputFile == null) {
						return false;
					}
					if (!FileUtils.copy(img, outputFile)) throw new IOException(context.getString(R.string.err_save, outputFile.getPath()));
				}
				// The backup, when requested, is written before this stream truncates the
				// original.
				try (InputStream dummy = context.getAssets().open(dummyName);
						OutputStream img_f = new FileOutputStream(img)) {
					org.apache.commons.io.IOUtils.copy(dummy, img_f);
				}
				savedFiles.add(img.getAbsolutePath());
				successCount++;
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
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		// Only the files actually replaced are reselected, so a failed run leaves the later files
		// unselected.
		callback.clear();
		callback.selectFiles(savedFiles);
		Toaster.showMessage(context, context.getString(R.string.success_of, successCount, totalCount));
		if (!errors.isEmpty()) {
			String msg = AppUtils.join(errors, "\n\n");
			new DialogHelper(context).setTitle(R.string.error)
				.setMessage(context.getString(R.string.errorf, msg))
				.setPositiveButton(R.string.copy, new ErrorCopyRunnable(msg))
				.setNegativeButton(R.string.close_cur).show();
		} else if (outputRedirected) {
			new DialogHelper(context).setTitle(R.string.complete)
				.setMessage(context.getString(R.string.complete_msg, Settings.outputDir))
				.setPositiveButton(R.string.go_to, new GoToOutputRunnable())
				.setNegativeButton(R.string.close_cur).show();
		}
	}

	class ErrorCopyRunnable implements Runnable {
		private final String msg;

		ErrorCopyRunnable(String msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			Toaster.copyToClipboard(context, msg);
		}
	}

	class GoToOutputRunnable implements Runnable {

		@Override
		public void run() {
			callback.openDirectory(new File(Settings.outputDir));
		}

	}

	private File backupFile(File src, String outputName, String ext) {
		String outputDir = src.getParent();
		// With "all_to_out_dir" off, the backup always goes into the source's own folder.
		if (Settings.getBoolean(context, "all_to_out_dir", false)) {
			String redirectDir = Settings.outputDir;
			if (redirectDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File outDir = new File(redirectDir);
			if (!outDir.exists()) {
				if (!outDir.mkdirs()) {
					errors.add(context.getString(R.string.output_directory_not_extsts, redirectDir));
					return null;
				}
			}
			if (!outDir.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, redirectDir));
				return null;
			}
			// If the configured directory is the image's own folder, it still counts as not
			// redirected and the "_orig" suffix is added.
			outputRedirected = !redirectDir.equals(src.getParent());
			outputDir = redirectDir;
		}
		if (outputName == null) {
			outputName = src.getName();
		}
		// A backup kept next to the original gets a suffix
		if (!outputRedirected) {
			outputName += "_orig";
		}
		// With outputName "Photo" and ext ".JPEG" beside the original, the base is "Photo_orig"
		// before FileUtils.uniqueName picks the final name.
		String outputFileName = FileUtils.uniqueName(context, outputDir, outputName, ext, 0);
		return new File(outputDir, outputFileName);
	}

	@Override
	protected Object doInBackground(Object[] req) {
		// The execute arguments are treated as an array of image files.
		return replaceImages((File[]) req);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

}
