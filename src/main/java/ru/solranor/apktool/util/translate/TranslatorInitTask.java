/*
 * Fetches session parameters for one service with a GET to the base URL's /init, passing the
 * service number in the query. Each name=value line of the answer becomes a map entry. On a status
 * other than 200, or on any exception, the map keeps what was read so far and the message is
 * stored. onPostExecute checks the activity's cancelled flag first, then the error, and calls the
 * matching callback on the UI thread.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktool.TranslateActivity;

/**
 * Opens a session with an online translation service: asks the translator's server (its base URL
 * is the config) for the session parameters, "name=value" lines, which TextTranslator sends
 * with each text.
 */
public class TranslatorInitTask extends AsyncTask<String, Void, Map<String, String>> {

	public interface Callback {
		void onCancelled();

		void onReady(Map<String, String> params);

		void onError(String error);
	}

	private final TranslateActivity activity;
	private final String baseUrl;
	private int service;
	private Callback callback;
	private String error;

	public TranslatorInitTask(TranslateActivity activity, String baseUrl) {
		this.activity = activity;
		this.baseUrl = baseUrl;
	}

	public void setService(int service) {
		this.service = service;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Map<String, String> doInBackground(String... args) {
		Map<String, String> params = new HashMap<>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/init?service=" + service).openConnection();
			// Example: a 503 answer makes the error HTTP 503, which onError then receives.
			if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null; ) {
				int eq = line.indexOf('=');
				// eq > 0 skips lines with no = or an empty name. Only the first = splits, so k=a=b
				// maps k to a=b, and a repeated name keeps its last value.
				if (eq > 0) params.put(line.substring(0, eq), line.substring(eq + 1));
			}
			reader.close();
		} catch (Exception e) {
			error = String.valueOf(e.getMessage());
		}
		return params;
	}

	@Override
	protected void onPostExecute(Map<String, String> params) {
		// A cancellation noticed by the time the request ends wins over both the error and the
		// result.
		if (activity.cancelled) callback.onCancelled();
		else if (error != null) callback.onError(error);
		else callback.onReady(params);
	}
}
