/*
 * Deletes each selected file, and each directory recursively, logging its name first. Once the
 * task ends, the file list view is updated.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import core.util.DirUtils;
import ru.solranor.apktool.fragment.editor.FragmentHolder;

public class DeleteTask extends BaseTask {

	public DeleteTask(Context ctx, FileSelection files) {
		super(ctx, files);
	}

	@Override
	protected int getTitle() {
		return R.string.delete;
	}

	@Override
	protected boolean processFile(File file) {
		// A file that is still there afterwards fails the job; hasFailed is always false.
		logText(R.string.deletion, "\"" + file.getName() + "\"");
		if (file.isDirectory()) {
			DirUtils.deleteRecursive(file);
		} else {
			file.delete();
		}
		return !file.exists();
	}

	@Override
	protected boolean hasFailed() {
		return false;
	}

	@Override
	protected void onResult(Boolean ret) {
		super.onResult(ret);
		// The list refreshes whatever the result, so partly finished deletions show too.
		FragmentHolder.filesFragment.update();
	}

}
