/*
 * Bundles the selected files into one .apks archive. Each file is first copied into a hidden
 * temporary folder under the output directory. When icon saving is on, an icon.png taken from
 * base.apk is written beside it so that it is packed too. Once the inherited processFiles pass
 * succeeds, processFiles zips the folder's contents into a uniquely named .apks next to it and
 * deletes the folder; on failure it only deletes the folder. Manual runs stage in the app's
 * external cache and share the finished archive instead of showing progress.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.ArchiveUtils;
import ru.solranor.apktool.util.BitmapUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import core.util.DirUtils;

public class ApksPackTask extends BaseTask {

	private Context context;
	private String outputName;
	private File outputApks;
	private File tmpDir;
	/**
	 * Taken once in the constructor, so every processFile call of one run builds the same
	 * temporary folder name.
	 */
	private long time;
	/**
	 * Compression level passed to ArchiveUtils.zip when the archive is written.
	 */
	private int level;
	private boolean icon;
	private boolean manual;

	public ApksPackTask(Context context, String outputName, boolean icon,
	boolean manual, FileSelection callback) {
		super(context, callback);
		this.context = context;
		this.outputName = outputName;
		time = System.currentTimeMillis();
		level = 5;
		this.icon = icon;
		this.manual = manual;
	}

	@Override
	protected int getTitle() {
		return R.string.extract;
	}

	@Override
	protected boolean processFile(File file) {
		logText(R.string.extraction, file.getAbsolutePath());
		// Manual runs use the external cache directory, which can be null when that storage is
		// unavailable; both a missing cache and an unset Settings.outputDir end in the warning
		// below.
		String outputDir = manual ? (context.getExternalCacheDir() != null ? context.getExternalCacheDir().getAbsolutePath() : null) : Settings.outputDir;
		if (outputDir == null) {
			logWarning(R.string.output_directory_not_set);
			return false;
		}

		try {
			File outDir = new File(outputDir);
			if (!outDir.exists()) {
				if (!outDir.mkdirs()) {
					logWarning(R.string.output_directory_not_extsts, outputDir);
					return false;
				}
			}
			if (!outDir.isDirectory()) {
				logWarning(R.string.not_directory, outputDir);
				return false;
			}

			// With outputDir "/sdcard/out" and time 1000 this is
			// "/sdcard/out/.AM_ExtractSplit_1000"; the files are copied under their own names, so
			// the archive keeps the split names.
			tmpDir = new File(outputDir + "/.AM_ExtractSplit_" + time);
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			File apkF = new File(tmpDir, file.getName());
			boolean success = FileUtils.copy(file, apkF);
			if (icon) {
				// Only a successfully copied file named exactly base.apk gets its icon extracted,
				// and the icon is written into the same temporary folder.
				if (apkF.getName().equals("base.apk") && success) {
					saveIcon(apkF);
				}
			}
			return success;
		} catch (Exception e) {
			logWarning(R.string.errorf, e.getMessage());
		}
		return false;
	}

	@Override
	protected Boolean processFiles(File[] files) {
		boolean packed = super.processFiles(files);
		if (packed) {
			// Pack the extracted files into an .apks archive and remove the temporary folder
			outputName = FileUtils.uniqueName(context, tmpDir.getParent(), outputName, ".apks", 0);
			outputApks = new File(tmpDir.getParent() + "/" + outputName);
			logText(R.string.successf, outputApks.getAbsolutePath());
			ArchiveUtils.zip(tmpDir.listFiles(), outputApks.getAbsolutePath(), level);
			refresh(tmpDir.getParentFile());
			DirUtils.deleteRecursive(tmpDir);
		} else if (tmpDir != null) {
			DirUtils.deleteRecursive(tmpDir);
		}
		return packed;
	}

	@Override
	protected boolean isShowProgress() {
		return !manual;
	}

	@Override
	protected void onResult(Boolean result) {
		super.onResult(result);
		// Non-manual runs rely on the base class alone; manual runs hand the archive to a share
		// action or show an error toast.
		if (manual) {
			if (result) {
				FileUtils.share(context, new File[] { outputApks });
			} else {
				Toaster.showToast(context, R.string.error);
			}
		}
	}
	private void saveIcon(File baseApk) {
		ApkInfo info = new ApkInfo(context, baseApk.getAbsolutePath());
		if (info.isValid() && info.getIcon() != null) {
			File iconFile = new File(baseApk.getParentFile(), "icon.png");
			BitmapUtils.save(info.getIcon(), iconFile);
	    }
	}

}
