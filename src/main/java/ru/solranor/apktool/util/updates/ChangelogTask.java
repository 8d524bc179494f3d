/*
 * Fetches the changelog for a build code from the update server in the background and shows it in
 * a selectable dialog. doInBackground sends a GET with SDK level, language, code and OS info, and
 * returns the whole body or null. onPostExecute runs on the UI thread and reads the "changes" and
 * "strip_changes" JSON fields. A null body shows an error message. A JSON parse failure on the
 * primary URL starts one more task against the mirror URL, and a failure there shows the error.
 */
package ru.solranor.apktool.util.updates;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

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

public class ChangelogTask extends AsyncTask<Void, Void, String> {

	private Activity activity;

	private int code;
	/**
	 * When true, Settings.MIRROR_URL is queried instead of Settings.UPDATE_URL; only the retry
	 * sets it.
	 */
	private boolean useHttp;

	public ChangelogTask(Activity a, int code) {
		this.activity = a;
		this.code = code;
		this.useHttp = false;
	}

	public ChangelogTask(Activity a, int code, boolean useHttp) {
		this.activity = a;
		this.code = code;
		this.useHttp = useHttp;
	}

	@Override
	protected String doInBackground(Void[] params) {
		// Offline yields null, which onPostExecute turns into an error message.
		if (!AppUtils.isOnline(activity)) return null;

		HttpURLConnection con = null;
		BufferedReader br = null;
		try {
			URL url;
			// The two branches differ only in the base URL; the query string is identical.
			if (useHttp) url = new URL(Settings.MIRROR_URL + "?changelog_json=1&sdk=" + Build.VERSION.SDK_INT + "&lang=" + AppUtils.getLanguage(activity) + "&code=" + code + "&os=" + AppUtils.getOsInfo(activity));
			else url = new URL(Settings.UPDATE_URL + "?changelog_json=1&sdk=" + Build.VERSION.SDK_INT + "&lang=" + AppUtils.getLanguage(activity) + "&code=" + code + "&os=" + AppUtils.getOsInfo(activity));
			con = (HttpURLConnection) url.openConnection();
			con.setDefaultUseCaches(false);
			con.setUseCaches(false);
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", Settings.USER_AGENT + " #Changelog");
			// Connect times out after 6 s and read after 10 s; a timeout is an IOException, so the
			// task returns null.
			con.setConnectTimeout(6000);
			con.setReadTimeout(10000);
			con.connect();
			InputStream stream = con.getInputStream();
			StringBuffer buffer = new StringBuffer();
			if (stream != null) {
				br = new BufferedReader(new InputStreamReader(stream));
				String line;
				// Every line gets its "\n" back, so onPostExecute can turn line breaks into
				// "<br>".
				while ((line = br.readLine()) != null)
					buffer.append(line).append("\n");
			} else return null;
			// An empty body counts as failure, like an offline device.
			if (buffer.length() == 0) return null;
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This runs on every path, including the early returns, so the connection and reader
			// are always released.
			if (con != null) con.disconnect();
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (result != null) {
				org.json.JSONObject json = new org.json.JSONObject(result);
				String changes = json.getString("changes");
				String strip = json.getString("strip_changes");
				// The dialog shows "changes" with "<br>" line breaks, while the copy button copies
				// "strip_changes", not the displayed text.
				DialogHelper dh = new DialogHelper(activity).setSelectable(true).setTitle(R.string.mchanges).setMessage(changes.replace("\n", "<br>")).setNeutralButton(R.string.copy, new ClipboardCopier(strip)).setPositiveButton(R.string.close_cur);
				dh.show();
			} else Toaster.showMessage(activity, activity.getString(R.string.error));
		} catch (org.json.JSONException jsonError) {
			jsonError.printStackTrace();
			// Malformed response: retry once through the HTTP mirror
			if (!useHttp) {
				// The new task has useHttp set, so its own parse failure shows the error instead
				// of retrying again.
				ChangelogTask local = new ChangelogTask(activity, code, true);
				try {
					local.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					// Thrown when the thread pool refuses the retry task.
					Toaster.showToast(activity, R.string.error_try_again);
				}
			} else Toaster.showMessage(activity, activity.getString(R.string.error));
		} catch (Exception e) {
			// Other exceptions are only logged, so the user sees nothing.
			e.printStackTrace();
		}
	}

	/**
	 * An inner class, so it reads the outer task's activity at click time.
	 */
	class ClipboardCopier implements Runnable {
		private final String clip;

		ClipboardCopier(String c) {
			this.clip = c;
		}

		@Override
		public void run() {
			Toaster.copyToClipboard(activity, clip);
		}
	}
}
