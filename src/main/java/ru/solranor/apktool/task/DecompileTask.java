/*
 * Converts between dex files and smali directories in either direction, choosing by whether the
 * selected entry is a directory or a file. Directories are assembled into a .dex and files are
 * disassembled into a smali folder, with names chosen so the two directions mirror each other. The
 * API level is either the fixed mode or, when mode is negative, detected from the input.
 * makeOutputFile decides whether output sits beside the source or in the configured output
 * directory. Notifications for progress and result are controlled by two settings that both
 * default to on.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import tools.dex.AppConstants;
import tools.dex.ConversionException;
import tools.dex.DexConverter;

public class DecompileTask extends BaseTask {

	private Context context;
	private int mode;
	private FileSelection callback;

	public DecompileTask(Context context, int mode,
	FileSelection callback) {
		super(context, callback);
		this.context = context;
		this.mode = mode;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (Settings.getBoolean(context, "ongoing_notification", true)) {
			startNotification(context.getString(getTitle()), "decompile_task");
		}
	}

	@Override
	protected int getTitle() {
		return R.string.mplease_wait;
	}

	@Override
	protected boolean processFile(File src) {
		try {
			DexConverter converter = new DexConverter(AppConstants.DEFAULT, this);
			if (src.isDirectory()) {
				// A negative mode means the API level is detected from the sources
				int mode = this.mode < 0 ? AppUtils.apiLevels[FileUtils.getSmaliApiIndex(src)] : this.mode; 
				// Folder names map back to dex names: "smali_classes2" gives "classes2.dex", while
				// "smali" or "smali_" fall back to "classes.dex".
				String mName = "classes";
				int dI = src.getName().indexOf("_");
				if (dI >= 0) {
					mName = src.getName().substring(dI + 1);
					if (mName.equals("")) {
						mName = "classes";
					}
				}
				File dex = makeOutputFile(src, mName, ".dex", this);
				// The output's parent folder is refreshed before assembling, using the File
				// returned by makeOutputFile.
				refresh(dex.getParentFile());
				return converter.assemble(src.getParentFile(), src.getName(), dex, mode);
			} else if (src.isFile()) {
				int mode;
				if (this.mode < 0) {
					mode = FileUtils.getDexApiIndex(src);
					// A detection result below zero falls back to index 0 of AppUtils.apiLevels.
					if (mode < 0) {mode = 0;}
					mode = AppUtils.apiLevels[mode];
				} else {
					mode = this.mode; 
				}
				
				// Mirrors the directory naming: "classes.dex" becomes "smali", and "classes2.dex"
				// becomes "smali_classes2".
				File out = makeOutputFile(src, src.getName().equals("classes.dex") ?
					"smali" : "smali_" + src.getName().substring(0, src.getName().lastIndexOf(".")), "", this);
				refresh(out);
				converter.disassemble(src, out, Settings.getBoolean(context, "mBakdeb", true), mode);
				
				// Only for levels above 14, an empty hidden file is created inside the smali
				// folder, named from the matching AppUtils.apiNames entry with all whitespace
				// removed; failure to create it is ignored.
				if (mode > 14) {
					// Leave a marker file named after the API level in the output directory
					for (int i = 0; i < AppUtils.apiLevels.length; i++) {
						if (AppUtils.apiLevels[i] == mode) {
							try {
								new File(out, "." + AppUtils.apiNames[i].replaceAll("\\s", ""))
									.createNewFile();
							} catch (Exception e) {}
							break;
						}
					}
				}
				return true;
			} else {
				logError(R.string.errorf, src.getAbsolutePath() + " is bad file");
			}
			return false;
		} catch (ConversionException e) {
			logError(R.string.errorf, e.toString());
		} catch (OutOfMemoryError e) {
			logError(R.string.errorf, e.toString());
		} catch (Exception e) {
			logError(R.string.errorf, e.toString());
		}
		return false;
	}

	/**
	 * Starts from the source's parent folder and redirects to Settings.outputDir when the source
	 * cannot be written, or when "all_to_out_dir" is on and the parent holds no apktool.json or
	 * apktool.yml project file. It returns null after logging a warning if the redirect target is
	 * unset, cannot be created or is not a directory. The final name comes from
	 * FileUtils.uniqueName within the chosen folder.
	 */
	private File makeOutputFile(File src, String outputName, String ext, BaseTask task) {
		String outputDir = src.getParent();
		if (outputName == null) {
			outputName = src.getName();
		}
		boolean isProject = hasProjectFiles(outputDir);
		boolean redirect = Settings.getBoolean(context, "all_to_out_dir", false);
		boolean isExternal = !FileUtils.isWritable(context, src);
		if ((redirect && !isProject) || isExternal) {
			outputDir = Settings.outputDir;
			if (outputDir == null) {
				task.logWarning(R.string.output_directory_not_set);
				return null;
			}
			File outDir = new File(outputDir);
			if (!outDir.exists()) {
				if (!outDir.mkdirs()) {
					task.logWarning(R.string.output_directory_not_extsts, outputDir);
					return null;
				}
			}
			if (!outDir.isDirectory()) {
				task.logWarning(R.string.not_directory, outputDir);
				return null;
			}
		}
		String outputFileName = FileUtils.uniqueName(context, outputDir, outputName, ext, 0);
		return new File(outputDir, outputFileName);
	}

	private boolean hasProjectFiles(String dir) {
		return new File(dir + "/apktool.json").isFile() || new File(dir + "/apktool.yml").isFile();
	}

	@Override
	protected void onResult(Boolean result) {
		super.onResult(result);
		// A result notification is shown unless the "build_notification" setting is turned off.
		if (Settings.getBoolean(context, "build_notification", true)) {
			showResultNotification(result);
		}
	};

}
