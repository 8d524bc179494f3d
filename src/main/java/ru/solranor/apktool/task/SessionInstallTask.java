/*
 * Hands one APK to SplitInstallerHelper for a session install and keeps only the newest log line.
 * Before the base onResult handles the dialog, it posts a notification on its own split_installer
 * channel.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.service.NotificationHelper;
import ru.solranor.apktool.util.sai.SplitInstallerHelper;

/**
 * Installs one APK in a PackageInstaller session through SplitInstallerHelper and then posts a
 * notification.
 */
public class SessionInstallTask extends BaseTask {
	
	/**
	 * Holds the same context the base class keeps.
	 */
	private Context context;
	
	public SessionInstallTask(Context c) {
		super(c, null);
		context = c;
	}
	
	@Override
	protected int getTitle() {
		return R.string.install_session;
	}
	
	@Override
	protected boolean hasTextOutput() {
		return false;
	}
	
	@Override
	protected boolean processFile(File path) {
		logText(R.string.split_install, (Object) null);
		new SplitInstallerHelper(context).install(path);
		// Always reports success, because this method does not receive an install outcome.
		return true;
	}
	
	@Override
	protected void onResult(Boolean rc) {
		// The notification is posted before the base result handling runs.
		NotificationHelper nh = new NotificationHelper(context);
		// A fixed id, so each install notification replaces the previous one.
		nh.setId(1010);
		nh.setChannel("split_installer");
		// Creating the channel before show makes the post work on API 26 and up, where a
		// notification needs an existing channel.
		nh.createChannel(context.getText(R.string.split_install), context.getText(R.string.split_install_toast));
		nh.show(context.getString(R.string.app_name), context.getString(R.string.split_install_toast));
		super.onResult(rc);
	}
	
}
