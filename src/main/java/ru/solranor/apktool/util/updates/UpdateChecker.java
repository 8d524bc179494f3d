/*
 * Checks the update server for a build newer than the given one and offers it in a dialog.
 * doInBackground fetches the JSON, and onPostExecute records the check time and compares the
 * "build" field with the current build. The dialog's positive button opens a popup that either
 * starts a download through AppDownloader.startDownload or opens the link in a browser. In silent
 * mode, "no update" and error messages are suppressed, and a "don't remind" button stores the
 * offered build under "update_skip". The retried flag selects the mirror URL and blocks a second
 * retry after a JSON failure.
 */
package ru.solranor.apktool.util.updates;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class UpdateChecker extends AsyncTask<Void, Void, String> {

	private Activity activity;
	private int build;
	/**
	 * In silent mode, only an actual update dialog ever appears, apart from the retry-rejected
	 * toast.
	 */
	private boolean silent;
	/**
	 * Set only for the mirror retry; it chooses Settings.MIRROR_URL and prevents further retries.
	 */
	private boolean retried;

	/**
	 * A first attempt, always against the primary URL.
	 */
	public UpdateChecker(Activity activity, int build, boolean silent) {
		this (activity, build, silent, false);
	}

	public UpdateChecker(Activity activity, int build, boolean silent, boolean retried) {
		this.activity = activity;
		this.build = build;
		this.silent = silent;
		this.retried = retried;
	}

	@Override
	protected String doInBackground(Void[] params) {
		if (!AppUtils.isOnline(activity)) return null;

		HttpURLConnection con = null;
		BufferedReader br = null;
		try {
			URL url;
			// The query adds the architecture to what ChangelogTask sends; only the base URL
			// depends on retried.
			if (retried) url = new URL(Settings.MIRROR_URL + "?ota_json=1&sdk=" + Build.VERSION.SDK_INT + "&lang=" + AppUtils.getLanguage(activity) + "&arch=" + Settings.ARCH + "&code=" + build + "&os=" + AppUtils.getOsInfo(activity));
			else url = new URL(Settings.UPDATE_URL + "?ota_json=1&sdk=" + Build.VERSION.SDK_INT + "&lang=" + AppUtils.getLanguage(activity) + "&arch=" + Settings.ARCH + "&code=" + build + "&os=" + AppUtils.getOsInfo(activity));
			con = (HttpURLConnection) url.openConnection();
			con.setDefaultUseCaches(false);
			con.setUseCaches(false);
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", Settings.USER_AGENT + " #Updater");
			con.setConnectTimeout(6000);
			con.setReadTimeout(10000);
			con.connect();
			InputStream stream = con.getInputStream();
			StringBuffer buffer = new StringBuffer();
			if (stream != null) {
				br = new BufferedReader(new InputStreamReader(stream));
				String line;
				while ((line = br.readLine()) != null)
					buffer.append(line).append("\n");
			} else return null;
			// An empty body is treated like a failed request.
			if (buffer.length() == 0) return null;
			return buffer.toString();
		} catch (IOException e) {
		} finally {
			// Runs on every path, including early returns; close errors are ignored.
			if (con != null) con.disconnect();
			try {
				if (br != null) br.close();
			} catch (IOException e) {}
		}

		return null;
	}

	@Override
	protected void onPostExecute(final String result) {
		try {
			if (result != null) {
				// The timestamp is stored whenever a body arrived, even if parsing fails below.
				Settings.putLong(activity, "update_last_time", System.currentTimeMillis());
				org.json.JSONObject json = new org.json.JSONObject(result);
				int id = json.getInt("build");
				// With build 100, a server build of 105 shows the dialog, while 100 or lower shows
				// "not found" unless silent.
				if (id > build) {
					// Only the exact skipped build is hidden: with 105 skipped, a later 106 still
					// appears; manual checks ignore the skip.
					if (silent && Settings.getInt(activity, "update_skip", 0) == id) return;
					String name = json.getString("name");
					String date = json.getString("date");
					String size = json.getString("size");
					String url = json.getString("loadurl");
					String changes = json.getString("changes");
					// The format arguments are name, date, size and changes, with newlines
					// replaced by "<br>".
					String msg = activity.getString(R.string.mupdate_message, name, date, size, changes.replace("\n", "<br>"));
					DialogHelper dh = new DialogHelper(activity).setSelectable(true).setMessage(msg).setPositiveButton(R.string.mupdate_get).setNegativeButton(R.string.cancel);
					if (silent) dh.setNeutralButton(R.string.not_remind, new SkipUpdateRunnable(id));
					dh.show();
					// Replacing the listener on the shown button keeps the dialog open while the
					// popup is up; each menu item dismisses it itself.
					dh.getPositiveButton().setOnClickListener(new UpdateDialogListener(url, name, dh));
				} else if (!silent) Toaster.showMessage(activity, activity.getString(R.string.mupdate_notf));
			} else if (!silent) Toaster.showMessage(activity, activity.getString(R.string.mupdate_error));
		} catch (org.json.JSONException jsonError) {
			// Malformed response: retry once through the HTTP mirror
			if (!retried) {
				// This keeps the same silent flag, and with retried true its own parse failure
				// will not retry again.
				UpdateChecker local = new UpdateChecker(activity, build, silent, true);
				try {
					local.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(activity, R.string.error_try_again);
				}
			} else if (!silent) Toaster.showMessage(activity, activity.getString(R.string.mupdate_error));
		} catch (Exception e) {}
	}

	/**
	 * Storing this id makes later silent checks skip exactly this build.
	 */
	class SkipUpdateRunnable implements Runnable {
		private final int id;

		SkipUpdateRunnable(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			Settings.putInt(activity, "update_skip", id);
		}
	}

	class UpdateDialogListener implements View.OnClickListener {
		private final String url;
		private final String gname;
		private final DialogHelper dh;

		UpdateDialogListener(String url, String n, DialogHelper dh) {
			this.url = url;
			gname = n;
			this.dh = dh;
		}

		@Override
		public void onClick(View v) {
			PopupMenu popupMenu = new PopupMenu(activity, v);
			// The value "0" places the popup on the left; anything else, including the default
			// "1", places it on the right.
			popupMenu.setGravity(Settings.getString(activity, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			MenuItem mi1 = popupMenu.getMenu().add(Menu.NONE, 3100, Menu.NONE, activity.getString(R.string.mupdate_down));
			mi1.setOnMenuItemClickListener(new DownloadMenuListener(url, gname, dh));
			MenuItem mi2 = popupMenu.getMenu().add(Menu.NONE, 3101, Menu.NONE, activity.getString(R.string.mupdate_inbrowser));
			mi2.setOnMenuItemClickListener(new BrowserMenuListener(url, dh));
			popupMenu.show();
		}

		class DownloadMenuListener implements MenuItem.OnMenuItemClickListener {
			private final String url;
			private final String gname;
			private final DialogHelper dh;

			DownloadMenuListener(String url, String n, DialogHelper d) {
				this.url = url;
				gname = n;
				dh = d;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// "&amp;" is unescaped and the build appended, e.g. "a?x=1&amp;y=2" with build 7
				// becomes "a?x=1&y=2&from=AppUpdater_7"; the file is named gname plus ".apk".
				AppDownloader.startDownload(activity, url.replace("&amp;", "&") + "&from=AppUpdater_" + build, gname + ".apk", Settings.USER_AGENT, build);
				Toaster.showMessage(activity, activity.getString(R.string.down_started));
				dh.dismiss();
				return true;
			}
		}

		class BrowserMenuListener implements MenuItem.OnMenuItemClickListener {
			private final String url;
			private final DialogHelper dh;

			BrowserMenuListener(String url, DialogHelper dh) {
				this.url = url;
				this.dh = dh;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The browser gets the same reshaped URL as the download path.
				intent.setData(Uri.parse(url.replace("&amp;", "&") + "&from=AppUpdater_" + build));
				activity.startActivity(intent);
				dh.dismiss();
				return true;
			}
		}
	}
}
