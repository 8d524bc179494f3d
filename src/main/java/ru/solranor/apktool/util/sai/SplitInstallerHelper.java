/*
 * Streams each file into one PackageInstaller session and commits it with a broadcast
 * PendingIntent aimed at StatusReceiver; the outcome arrives there later, so true from install
 * only means the commit was sent.
 */
package ru.solranor.apktool.util.sai;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktool.util.Toaster;

/**
 * Installs an APK, or a base APK with its splits, together in one PackageInstaller session. When
 * the system asks the user to confirm, StatusReceiver opens the confirmation screen; a failure is
 * toasted.
 */
public class SplitInstallerHelper {

	private final Context context;

	public SplitInstallerHelper(Context context) {
		// The application context is kept, and it is the one the PendingIntent and the error toast
		// use.
		this.context = context.getApplicationContext();
	}

	public boolean install(File apk) {
		return install(new File[] {apk});
	}

	/** Writes all the parts into a new session and commits it; false when that failed. */
	public boolean install(File[] parts) {
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		try {
			int id = installer.createSession(params);
			try (PackageInstaller.Session session = installer.openSession(id)) {
				for (File part : parts) {
					try (InputStream in = new FileInputStream(part);
						 OutputStream out = session.openWrite(part.getName(), 0, part.length())) {
						IOUtils.copy(in, out);
						session.fsync(out);
					}
				}
				Intent status = new Intent(context, StatusReceiver.class);
				// The session id is the request code, giving each session its own PendingIntent;
				// from API 31 it must be mutable so the installer can add its status extras.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
				session.commit(PendingIntent.getBroadcast(context, id, status, flags).getIntentSender());
			}
			return true;
		} catch (IOException | RuntimeException e) {
			// The toast is posted to the main looper, so a failure shows even when install runs on
			// a worker thread.
			new Handler(Looper.getMainLooper()).post(() -> Toaster.showMessage(context, String.valueOf(e)));
			return false;
		}
	}

	/** Gets the session's status: opens the confirmation screen when asked to, toasts a failure. */
	public static class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// A missing status counts as failure.
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				// A receiver's context is not an activity, so the confirmation screen needs
				// FLAG_ACTIVITY_NEW_TASK; success shows nothing.
				if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (status != PackageInstaller.STATUS_SUCCESS) {
				Toaster.showMessage(c, String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
			}
		}
	}
}
