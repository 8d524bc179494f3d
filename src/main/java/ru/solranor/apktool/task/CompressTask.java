/*
 * Packs all selected files into a single archive at destination with ArchiveUtils.compress, and
 * can then delete the sources. store, level and deleteAfter start as false, 0 and false. They are
 * read when processFiles runs, so the setters must be called before the task is started.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import core.util.DirUtils;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ArchiveUtils;

public class CompressTask extends BaseTask {
	
	private String destination;
	private int method;
	private boolean store;
	private boolean deleteAfter;
	private int level;
	private Context context;
	
	/**
	 * method is handed to ArchiveUtils.compress unchanged, together with the store flag and the
	 * level.
	 */
	public CompressTask(Context context, String destination, int method, FileSelection selection) {
		super(context, selection);
		this.destination = destination;
		this.context = context;
		store = false;
		deleteAfter = false;
		level = 0;
		this.method = method;
	}
	
	@Override
	protected boolean processFile(File out) {
		// The per-file hook is unused because processFiles compresses every file in a single call.
		return false;
	}
	
	public void setStore(boolean b) {
		store = b;
	}
	
	public void setLevel(int n) {
		level = n;
	}
	
	public void setDeleteAfter(boolean b) {
		deleteAfter = b;
	}
	
	@Override
	protected int getTitle() {
		return R.string.mcompression;
	}

	@Override
	protected Boolean processFiles(File[] args) {
		logText(R.string.mplease_wait, (Object) null);
		// One call covers the whole array, and the return value is the task result.
		boolean ok = ArchiveUtils.compress(args, destination, method, store, level);
		// Deletion starts only after compress succeeded, and directories are removed recursively.
		if (ok && deleteAfter) for (int i=0; i < args.length; i++) {
			File f = args[i];
			logText(R.string.deletion, "\"" + f.getName() + "\"");
			if (f.isDirectory()) DirUtils.deleteRecursive(f);
			else f.delete();
		}
		return ok;
	}

	/**
	 * No text log is produced for this task.
	 */
	@Override
	protected boolean hasTextOutput() {
		return false;
	}
	
	@Override
	protected void onResult(Boolean rc) {
		super.onResult(rc);
	}

}
