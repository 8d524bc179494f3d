/*
 * Converts each selected file in one direction, chosen once at construction: from jar to dex with
 * the dx dexer, or from dex to jar with dex2jar. processFile picks an output path through
 * resolveOutputFile, runs the converter, and refreshes the output directory on success. Any
 * exception, including OutOfMemoryError, is logged and makes that file return false. Settings
 * decide whether onPreExecute starts an ongoing notification and whether onResult shows a result
 * notification.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.FileUtils;
import com.android.dx.command.dexer.Main;
import com.googlecode.d2j.dex.Dex2jar;
import com.googlecode.d2j.reader.MultiDexFileReader;

public class ConvertTask extends BaseTask {

	/**
	 * True writes a .dex with dx and false writes a .jar with dex2jar; getTitle also depends on
	 * it.
	 */
	private boolean toDex;

	/**
	 * These flags go straight to the dex2jar builder below; keepDebugInfo is inverted into
	 * skipDebug.
	 */
	private boolean reuseRegisters = false;

	private boolean keepDebugInfo = false;

	private boolean noCode= false;

	private boolean skipExceptions = false;

	private boolean printIR = false;

	private boolean optimizeSynchronized = false;

	private Context context;

	public ConvertTask(Context ctx, FileSelection files, boolean toDex) {
		super(ctx, files);
		this.context = ctx;
		this.toDex = toDex;
	}

	@Override
	protected int getTitle() {
		return toDex ? R.string.jar2dex: R.string.dex2jar;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		logText(R.string.mplease_wait, (Object) null);
		if (Settings.getBoolean(context, "ongoing_notification", true)) {
			startNotification(context.getString(getTitle()), "decompile_task");
		}
	}

	@Override
	protected boolean processFile(File file) {
		try {
			logText(R.string.mprocessing_file, file.getName());
			if (toDex) {
				File fn = resolveOutputFile(file, null, ".dex", this);
				if (fn == null) {
					return false;
				}
				// Flag parsing only covers --no-strict and the output path. The input is set again
				// through fileNames, and makeOptionsObjects must run after both before Main.run.
				String[] arg = new String[] { "--no-strict", "--output=" + fn.getAbsolutePath(), file.getAbsolutePath() };
				Main.Arguments opts = new Main.Arguments();
				opts.parseFlags(arg);
				opts.fileNames = new String[] { file.getAbsolutePath() };
				opts.makeOptionsObjects();
				int ret = Main.run(opts);
				// Only a return code of 0 counts as success; any other code is logged with the
				// file name.
				if (ret == 0) {
					refresh(fn.getParentFile());
				} else {
					logError(R.string.mprocessing_error, file.getName(), ret);
				}
				return ret == 0;
			} else {
				File fn = resolveOutputFile(file, null, ".jar", this);
				if (fn == null) {
					return false;
				}
				// The whole dex file is read into memory at once, so a large input can raise the
				// OutOfMemoryError caught below.
				Dex2jar.from(MultiDexFileReader.open(Files.readAllBytes(file.toPath())))
				.reUseReg(reuseRegisters)
				.topoLogicalSort()
				.skipDebug(!keepDebugInfo)
				.noCode(noCode)
				.skipExceptions(skipExceptions)
				.optimizeSynchronized(optimizeSynchronized)
				.printIR(printIR)
				.to(fn.toPath());
				refresh(fn.getParentFile());
				return true;
			}
		} catch (OutOfMemoryError e) {
			logError(R.string.errorf, e.toString());
		} catch (Exception e) {
			logError(R.string.errorf, e.toString());
		}
		return false;
	}

	// Picks a free output file next to the source or in the configured output directory
	private File resolveOutputFile(File file, String name, String ext, BaseTask task) {
		boolean out = Settings.getBoolean(context, "all_to_out_dir", false);
		boolean writable = FileUtils.isWritable(context, file);
		String dir = file.getParent();
		if (name == null) {
			name = file.getName();
		}
		// Output goes to Settings.outputDir when "all_to_out_dir" is on or the source folder is
		// not writable. For example, an unwritable source folder sends the file there, and a null,
		// uncreatable or non-directory path returns null after logging.
		if (out || !writable) {
			dir = Settings.outputDir;
			if (dir == null) {
				task.logError(R.string.output_directory_not_set);
				return null;
			}
			File output = new File(dir);
			if (!output.exists()) {
				if (!output.mkdirs()) {
					task.logError(R.string.output_directory_not_extsts, dir);
					return null;
				}
			}
			if (!output.isDirectory()) {
				task.logError(R.string.not_directory, dir);
				return null;
			}
		}
		// A null name was replaced by the source file name above, so the result keeps that name
		// with the new extension, made unique in dir.
		name = FileUtils.uniqueName(context, dir, name, ext, 0);
		return new File(dir, name);
	}

	@Override
	protected void onResult(Boolean result) {
		super.onResult(result);
		if (Settings.getBoolean(context, "build_notification", true)) {
			showResultNotification(result.booleanValue());
		}
	}

}
