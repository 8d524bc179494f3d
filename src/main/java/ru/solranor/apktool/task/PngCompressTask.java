/*
 * Compresses PNG files with pngquant, either in place or into the output directory. Each PNG is
 * quantized into a temporary file. resolveOutput chooses where the result goes, and optionally
 * where a backup of the original goes. The counts, the output paths and the errors gathered in the
 * background drive onPostExecute: it refreshes and selects the files in the listener, shows a
 * success count, then shows an error dialog or a completion dialog. Writability is checked only
 * for the first file, and that decision applies to every file.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nicdahlquist.pngquant.LibPngQuant;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class PngCompressTask extends AsyncTask<File, Void, Boolean> {
	
	private List<String> errors;
	
	private Context context;
	
	private FileSelection listener;
	
	private AlertDialog progressDialog;
	
	/**
	 * Set by resolveOutput and never reset, so after it becomes true it stays true for the later
	 * files and for the completion dialog.
	 */
	private boolean outDirChanged;
	
	/**
	 * Starts from the imgs_backup setting and is forced off when the files cannot be written. A
	 * backup keeps a copy of the original and overwrites the source file with the compressed
	 * result.
	 */
	private boolean backup;
	
	/**
	 * Counts every file passed, including non-PNG files. That is why the success message can
	 * report fewer compressed files than total.
	 */
	private int total;
	
	private int compressed;
	
	private List<String> outputPaths;
	
	public PngCompressTask(Context context, FileSelection listener) {
		this.context = context;
		this.listener = listener;
		errors = new ArrayList<String>();
		outDirChanged = false;
		backup = Settings.getBoolean(this.context, "imgs_backup", false);
		total = 0;
		compressed = 0;
		outputPaths = new ArrayList<String>();
	}
	
	@Override
	protected void onPreExecute() {
		View dia = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) dia.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context).setView(dia).setCancelable(false).create();
		progressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(File... files) {
		total = files.length;
		// without write access the results go to the output directory
		boolean outWay = !FileUtils.isWritable(context, files[0]);
		if (outWay) {
			backup = false;
		}
		int errorsCount = 0;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				if (FileUtils.isPng(file)) {
					String name = FileUtils.splitName(file.getName())[0];
					File toFile = resolveOutput(file, name, backup, outWay);
					// A missing or invalid output directory stops the whole run at once. The files
					// not yet processed are skipped, and the error is already in errors.
					if (toFile == null) {
						return false;
					}
					File tmpFile = File.createTempFile("APKTOOL_M", ".tmpquant");
					try {
						LibPngQuant quant = new LibPngQuant();
						// If pngQuantFile returns false, the file is neither counted nor reported
						// as an error.
						if (quant.pngQuantFile(file, tmpFile)) {
							if (backup) {
								// The original is copied aside first, and only then overwritten
								// with the compressed data. The selected path is then the original
								// file.
								if (!FileUtils.copy(file, toFile)) throw new IOException(context.getString(R.string.err_save, toFile.getPath()));
								if (!FileUtils.copy(tmpFile, file)) throw new IOException(context.getString(R.string.err_save, file.getPath()));
								outputPaths.add(file.getAbsolutePath());
							} else {
								if (!FileUtils.copy(tmpFile, toFile)) throw new IOException(context.getString(R.string.err_save, toFile.getPath()));
								outputPaths.add(toFile.getAbsolutePath());
							}
							compressed++;
						}
					} finally {
						// The temporary file is deleted whether or not the copy succeeded.
						tmpFile.delete();
					}
				}
			} catch (OutOfMemoryError e1) {
				errorsCount++;
				errors.add(e1.getMessage());
			} catch (Exception e2) {
				errorsCount++;
				errors.add(e2.getMessage());
			}
		}
		return errorsCount == 0;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		listener.refresh();
		listener.selectFiles(outputPaths);
		Toaster.showMessage(context, context.getString(R.string.success_of, compressed, total));
		// The dialogs are chosen from the errors list and outDirChanged, not from the result
		// passed in. Any error wins over the completion dialog.
		if (!errors.isEmpty()) {
			String text = AppUtils.join(errors, "\n\n");
			new DialogHelper(context).setTitle(R.string.error).setMessage(context.getString(R.string.errorf, text)).setPositiveButton(R.string.copy, new CopyTextRunnable(text)).setNegativeButton(R.string.close_cur).show();
		} else if (outDirChanged) {
			new DialogHelper(context).setTitle(R.string.complete).setMessage(context.getString(backup ? R.string.complete_msg : R.string.complete_msg2, Settings.outputDir)).setPositiveButton(R.string.go_to, new OpenFolderRunnable()).setNegativeButton(R.string.close_cur).show();
		}
	}
	
	class OpenFolderRunnable implements Runnable {
		
		@Override
		public void run() {
			listener.openDirectory(new File(Settings.outputDir));
		}
		
	}
	
	class CopyTextRunnable implements Runnable {
		
		private final String text;
		
		@Override
		public void run() {
			Toaster.copyToClipboard(context, text);
		}
		
		CopyTextRunnable(String text) {
			this.text = text;
		}
		
	}
	
	private File resolveOutput(File file, String fileName, boolean backup, boolean outWay) {
		String parentPath = file.getParent();
		// Results go to Settings.outputDir when the source cannot be written or when the
		// all_to_out_dir setting is on. Otherwise they stay in the source file's directory.
		if (outWay || Settings.getBoolean(context, "all_to_out_dir", false)) {
			parentPath = Settings.outputDir;
			if (parentPath == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File outdir = new File(parentPath);
			// A missing directory is created first. A path that exists but is not a directory is
			// rejected.
			if (!outdir.exists() && !outdir.mkdirs()) {
				errors.add(context.getString(R.string.output_directory_not_extsts, parentPath));
				return null;
			} else if (!outdir.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, parentPath));
				return null;
			} else {
				// True only if the output directory path differs from the source file's parent
				// path, so choosing the source directory as output counts as unchanged.
				outDirChanged = !parentPath.equals(file.getParent());
			}
		}
		File toFile;
		if (outDirChanged || backup) {
			String name = fileName != null ? fileName : file.getName();
			// The _orig suffix is added only when the backup sits next to the source. For example,
			// icon in its own folder becomes icon_orig before uniqueName adds .png, whereas in a
			// separate output directory the plain name is kept.
			if (backup && !outDirChanged) {
				name = name + "_orig";
			}
			String outname = FileUtils.uniqueName(context, parentPath, name, ".png", 0);
			toFile = new File(parentPath, outname);
		} else {
			// Without a backup and without a separate directory, the compressed data overwrites
			// the source file itself.
			toFile = file;
		}
		return toFile;
	}
	
}
