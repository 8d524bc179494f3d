/*
 * Copies or moves selected files into outputDir, keeping each path relative to a base whose length
 * is baseLength. Directories are not copied themselves; each file creates its parent folders, and
 * dirTimes records the source folder times for processFiles to apply at the end. When moving and
 * the whole run succeeds, processFiles deletes the given source entries. mode decides what happens
 * on a name clash and must be set with setMode before the task runs.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.FileUtils;
import core.util.DirUtils;
import ru.solranor.apktool.fragment.editor.FragmentHolder;

public class MoveCopyTask extends BaseTask {

	private boolean move;

	/**
	 * 0 renames clashing top-level folders and files, 1 renames clashing files only, 3 skips
	 * existing files, and any other value writes to the existing path.
	 */
	private int mode;

	private String outputDir;

	private Context context;

	/**
	 * Set on missing sources, folder errors and exceptions, and reported through hasFailed; a
	 * false result from move or copy leaves it unset.
	 */
	private boolean failed;

	/**
	 * Maps a top-level source folder name to the free name chosen in the target, so every file
	 * under it lands in the same new folder.
	 */
	private Map<String, String> renamedDirs;

	private Map<String, Long> dirTimes;

	private int titleRes;

	/**
	 * substring(baseLength + 1) removes the base and its separator: with base "/sdcard/src" (11
	 * chars), "/sdcard/src/a/b.txt" becomes "a/b.txt".
	 */
	private int baseLength;

	public MoveCopyTask(Context ctx, String dir, boolean move, FileSelection files, int base) {
		super(ctx, files);
		this.context = ctx;
		this.outputDir = dir;
		this.move = move;
		failed = false;
		renamedDirs = new HashMap<>();
		dirTimes = new HashMap<>();
		titleRes = move ? R.string.moving : R.string.copying;
		mode = 0;
		baseLength = base;
	}

	@Override
	protected int getTitle() {
		return titleRes;
	}

	public void setMode(int value) {
		mode = value;
	}

	@Override
	protected boolean processFile(File file) {
		logText(move ? R.string.moving_file: R.string.build_copy_file, file.getAbsolutePath());
		if (!file.exists()) {
			logError(R.string.file_not_found, file.getAbsolutePath());
			failed = true;
			return false;
		}
		try {
			File dir = new File(outputDir);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					logError(R.string.output_directory_not_extsts, outputDir);
					failed = true;
					return false;
				}
			}
			if (!dir.isDirectory()) {
				logError(R.string.not_directory, outputDir);
				failed = true;
				return false;
			}
			// Target lies inside the source: the source must not be removed afterwards
			if ((outputDir + File.separator).startsWith(file.getAbsolutePath() + File.separator)) {
				// This clears move for the rest of the task, so later files are copied and the
				// final deletion is skipped.
				move = false;
			}
			if (file.isDirectory()) {
				// A target folder appears only as the parent of a copied file.
				return true;
			}
			String name = file.getAbsolutePath().substring(baseLength + 1);
			if (mode == 0) {
				// Give each top-level directory a free name in the target once and reuse it
				int a = name.indexOf(File.separatorChar);
				// a > 0 only when the name has a folder part; for "a/b.txt" the prefix "a" is
				// renamed once and reused for "a/c.txt".
				if (a > 0) {
					String prefix = name.substring(0, a);
					String newName = renamedDirs.get(prefix);
					if (newName == null) {
						newName = FileUtils.uniqueName(context, outputDir, prefix, "", 0);
						renamedDirs.put(prefix, newName);
					}
					name = newName + name.substring(a);
				}
			}
			File fn = new File(outputDir + File.separator + name);
			if (fn.exists()) {
				// Mode 3 skips existing files, modes 0 and 1 pick a free name
				if (mode == 3) {
					return true;
				}
				if (mode == 0 || mode == 1) {
					// The name is split only when the last dot follows the last separator, so
					// "v1.2/readme" is treated as having no extension.
					int a = name.lastIndexOf('.');
					int b = name.lastIndexOf(File.separatorChar);
					if (a >= 0 && a > b) {
						name = FileUtils.uniqueName(context, outputDir, name.substring(0, a), name.substring(a), 0);
					} else {
						name = FileUtils.uniqueName(context, outputDir, name, "", 0);
					}
				}
			}
			File f = new File(dir, name);
			File parent = f.getParentFile();
			// The result of mkdirs is ignored; a failure shows up later as a failed move or copy.
			parent.mkdirs();
			// Remember the source directory time to restore it on the created directory
			if (!parent.equals(dir)) {
				Long time = dirTimes.get(parent.getAbsolutePath());
				if (time == null) {
					dirTimes.put(parent.getAbsolutePath(), file.getParentFile().lastModified());
				}
			}
			// A target equal to the source counts as done. Otherwise a move or copy is tried
			// through moveFile, and a plain copy only if that returns false.
			if (f.equals(file) || FileUtils.moveFile(file, f, move) || FileUtils.copy(file, f)) {
				logText(titleRes, context.getString(R.string.complete).toLowerCase());
				return true;
			}
			return false;
		} catch (OutOfMemoryError e) {
			logError(R.string.errorf, e.getMessage());
			failed = true;
			return false;
		} catch (Exception e) {
			logError(R.string.errorf, e.getMessage());
			failed = true;
			return false;
		}
	}

	@Override
	protected Boolean processFiles(File[] files) {
		boolean ret = super.processFiles(files);
		// Times are applied after all files are written, because writing into a folder changes its
		// modification time.
		for (Map.Entry<String, Long> e: dirTimes.entrySet()) {
			FileUtils.setLastModified(new File(e.getKey()), e.getValue());
		}
		// Sources are deleted only when move is still set and the overall result is true.
		if (move && files != null && ret) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (!f.exists()) {
					continue;
				}
				if (f.isDirectory()) {
					DirUtils.deleteRecursive(f);
				} else {
					f.delete();
				}
			}
		}
		return ret;
	}

	@Override
	protected boolean hasFailed() {
		return failed;
	}

	@Override
	protected void onResult(Boolean ret) {
		FragmentHolder.filesFragment.update();
		super.onResult(ret);
	}

}
