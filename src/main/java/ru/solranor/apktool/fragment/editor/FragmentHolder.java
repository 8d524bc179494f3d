package ru.solranor.apktool.fragment.editor;

import ru.solranor.apktool.MainActivity;

/**
 * Holds the main screen's file list for the tasks that change files.
 */
public class FragmentHolder {

	public static final FragmentHolder editor = new FragmentHolder();

	/** Lists the open folder again after files changed. */
	public void update() {
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) activity.refreshFileList();
	}

}
