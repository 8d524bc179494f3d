/*
 * Downloads an APK through the system DownloadManager and opens it once the download completes.
 * startDownload registers the shared static DownloadReceiver on the application context and then
 * enqueues the request. When the completion broadcast arrives, onReceive passes the broadcast's
 * download id to openCompletedDownload. That method looks the id up and hands the local file to
 * FileUtils.openFile. Any completion broadcast the receiver gets is handled this way, whatever id
 * it carries.
 */
package ru.solranor.apktool.util.updates;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Toaster;

public class AppDownloader {

	static BroadcastReceiver receiver = new DownloadReceiver();

	/**
	 * A null or empty url does nothing. The title is both the notification title and the file
	 * name, e.g. ua "X" and build 42 send the User-Agent "X #AppDownloader_42".
	 */
	public static void startDownload(Activity a, String url, String title, String ua, int build) {
		try {
			if (url != null && !url.isEmpty()) {
				Uri uri = Uri.parse(url);
				// Registering before enqueue means the completion broadcast cannot arrive before a
				// receiver exists.
				a.getApplicationContext().registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
				DownloadManager.Request req = new DownloadManager.Request(uri);
				req.setMimeType("application/vnd.android.package-archive");
				req.setTitle(title);
				req.addRequestHeader("User-Agent", ua + " #AppDownloader_" + build);
				req.setDescription(a.getString(R.string.app_name));
				req.allowScanningByMediaScanner();
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// The file lands in the public Downloads directory under the title, so callers
				// pass a name ending in ".apk"; this call throws IllegalStateException when that
				// directory cannot be used.
				req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
				DownloadManager man = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
				man.enqueue(req);
			}
		} catch (IllegalStateException e) {
			// Any IllegalStateException from building or enqueueing the request ends here with a
			// generic error message, and nothing is downloaded.
			Toaster.showMessage(a, a.getString(R.string.error));
		}
	}

	// Opens the downloaded file once the download has finished successfully
	private static void openCompletedDownload(Context context, long downloadId) {
		// Filtering by id yields at most one row; with no row, nothing happens.
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = manager.query(query);
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			// Both a successful status and a local URI are required; failed or pending downloads
			// are ignored.
			if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
				Uri apkUri = Uri.parse(uriString);
				FileUtils.openFile(context, new File(apkUri.getPath()));
			}
		}
		cursor.close();
	}

	static class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// The id falls back to 0 when the extra is missing.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				openCompletedDownload(context, downloadId);
			}
		}
	}
}
