/*
 * Builds a decoded project directory into an APK with ApkBuilder, zipaligns the result and either
 * copies it or signs it into a destination. The destination depends on anti-split mode and the
 * build_toout setting. processFile records outputFile for each build, and the processFiles
 * override reads it afterwards to delete the anti-split folder or the project's "build" folder.
 * onResult turns merging off before the base handling and then posts an optional result
 * notification.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import core.apk.ApkBuilder;
import core.apk.AppConstants;
import core.apk.meta.ApkInfo;
import core.util.DirUtils;

import java.io.File;
import java.util.logging.Level;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.zipalign.ZipAligner;

public class BuildTask extends BaseTask {
	
	/**
	 * The Aligner used for signing.
	 */
	private final Aligner aligner;
	/**
	 * When true, or when AppConstants.skipSigning is set, the aligned file is copied unsigned to
	 * the destination.
	 */
	private boolean copyOnly; 
	private File outputFile;
	private Context context;
	private FileSelection callback;
	
	public BuildTask(Context context, FileSelection callback, Aligner aligner, boolean copyOnly) {
		super(context, callback);
		this.aligner = aligner;
		this.copyOnly = copyOnly;
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The ongoing notification is shown unless the setting is turned off, since it defaults to
		// true.
		if (Settings.getBoolean(context, "ongoing_notification", true))
			startNotification(context.getString(getTitle()), "build_task");
	}
	
	@Override
	protected int getTitle() {
		return R.string.build_run_title;
	}
	
	@Override
	protected boolean processFile(File path) {
		logText(R.string.mplease_wait, (Object) null);
		boolean ok = false;
		AppConstants constants = AppConstants.instance;
		// The task itself is passed to the builder, and also to aligner.sign below.
		ApkBuilder builder = new ApkBuilder(constants, this);
		builder.setSplitMode(isAntiSplit());
		File aligned = null;
		try {
			// tmp receives the raw build and aligned receives the aligned copy. Both are removed
			// in the finally block.
			File tmp = File.createTempFile("APKTOOL_M", null);
			aligned = File.createTempFile("APKTOOL_M", null);
			try {
				// The returned ApkInfo supplies apkName for the output name and sdkInfo for the
				// signing minSdk.
				ApkInfo info = builder.build(path, tmp);
				boolean splits = isAntiSplit();
				File out;
				String name;
				// Anti-split output goes two levels above path with an "_antisplit" suffix.
				// outputFile is set to path's parent, which processFiles deletes after success.
				if (splits) {
					File parent = path.getParentFile().getParentFile();
					out = parent;
					name = FileUtils.uniqueNameWithSuffix(context, parent.getAbsolutePath(), info.apkName, "_antisplit", 0);
					outputFile = path.getParentFile(); 
				} else if (Settings.getBoolean(context, "build_toout", false)) {
					String outDir = Settings.outputDir;
					if (outDir == null) {
						logError(R.string.output_directory_not_set);
						return false;
					}
					File f = new File(outDir);
					if (!f.exists()) if (!f.mkdirs()) {
						logError(R.string.output_directory_not_extsts, outDir);
						return false;
					}
					if (!f.isDirectory()) {
						logError(R.string.not_directory, outDir);
						return false;
					}
					out = f;
					name = FileUtils.uniqueNameWithSuffix(context, f.getAbsolutePath(), info.apkName, "", 0);
					// processFiles uses path to find and delete its "build" folder.
					outputFile = path; 
				} else {
					// Default case, where the APK is written inside the project directory itself.
					out = path;
					name = FileUtils.uniqueNameWithSuffix(context, out.getAbsolutePath(), info.apkName, "", 0);
					outputFile = path; 
				}
				ZipAligner.align(tmp.getAbsolutePath(), aligned.getAbsolutePath(), 4, true);
				// The raw build is no longer needed once the aligned copy exists.
				if (tmp.exists()) tmp.delete();
				final File to = new File(out, name);
				if (copyOnly || constants.skipSigning)
					FileUtils.copy(aligned, to);
				else {
					final int[] minSdk = new int[1];
					// For example, sdkInfo holding "21" gives 21, and a missing entry gives 14. A
					// non-numeric value throws NumberFormatException, which is logged at WARNING
					// level and makes the method return false.
					minSdk[0] = info.sdkInfo != null && info.sdkInfo.get("minSdkVersion") != null 
								? Integer.parseInt(info.sdkInfo.get("minSdkVersion")) : 14;
					aligner.sign(aligned, to, minSdk[0], this);
				} setResultFile(to);
			} finally {
				if (aligned != null && aligned.exists()) aligned.delete();
				if (tmp.exists()) tmp.delete();
            }
			// Reached only when no exception was thrown and no output-directory check returned
			// early.
			ok = true;
		} catch (OutOfMemoryError e) {
			log(Level.SEVERE, e.getMessage(), e);
		} catch (Exception e) {
			log(Level.WARNING, e.getMessage(), e);
		}
		return ok;
	}
	
	@Override
	protected Boolean processFiles(File[] files) {
		// Cleanup runs only when super.processFiles returns true. It uses outputFile from the last
		// processed file.
		boolean b = super.processFiles(files);
		if (b) {
			// In anti-split mode outputFile is the parent of the project path, so the whole folder
			// that held the project is removed.
			if (isAntiSplit()) {
				logText(R.string.deletion, outputFile.getAbsolutePath());
				DirUtils.deleteRecursive(outputFile);
			} else if (Settings.getBoolean(context, "delete_build", true)) {
				File build = new File(outputFile, "build");
				if (build.exists() && build.isDirectory()) {
					logText(R.string.deletion, build.getAbsolutePath());
					DirUtils.deleteRecursive(build);
				}
			}
		}
		return b;
	}
	
	@Override
	protected void onResult(Boolean rc) {
		setMerging(false);
		super.onResult(rc);
		if (Settings.getBoolean(context, "build_notification", true))
			showResultNotification(rc);
	}
	
}
