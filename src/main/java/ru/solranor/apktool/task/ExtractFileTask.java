/*
 * Copies each selected file into an output directory under a name from
 * FileUtils.uniqueNameWithSuffix, logging the path and refreshing the folder on success. Manual
 * runs use the app's external cache, hide progress and share the result afterwards; others use the
 * configured output directory.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class ExtractFileTask extends BaseTask {

	private Context context;
	private String outputName;
	private File outputFile;
	private boolean manual;

	public ExtractFileTask(Context context, String outputName, boolean manual,
	FileSelection callback) {
		super(context, callback);
		this.context = context;
		this.outputName = outputName;
		this.manual = manual;
	}

	@Override
	protected int getTitle() {
		return R.string.extract;
	}

	@Override
	protected boolean processFile(File file) {
		logText(R.string.extraction, file.getAbsolutePath());
		// In manual mode the path comes from getExternalCacheDir; only the configured directory is
		// covered by the null check below.
		String outputDir = manual ? context.getExternalCacheDir().getAbsolutePath() : Settings.outputDir;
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

			// outputName is overwritten with the chosen name, so each later file in the same run
			// starts from the previous result, and outputFile ends up pointing at the last copy.
			outputName = FileUtils.uniqueNameWithSuffix(context, outputDir, outputName, "", 0);
			outputFile = new File(outDir, outputName);
			boolean success = FileUtils.copy(file, outputFile);
			if (success){
				logText(R.string.successf, outputFile.getAbsolutePath());
				refresh(new File(outputDir));}
			return success;
		} catch (Exception e) {
			logWarning(R.string.errorf, e.getMessage());
		}
		return false;
	}

	@Override
	protected boolean isShowProgress() {
		return !manual;
	}

	@Override
	protected void onResult(Boolean result) {
		super.onResult(result);
		// Manual runs share the last copied file on success, or show an error toast on failure.
		if (manual) {
			if (result) {
				FileUtils.share(context, new File[] { outputFile });
			} else {
				Toaster.showToast(context, R.string.error);
			}
		}
	}

}
