/*
 * Sends one text to a translation server and delivers the result on the UI thread. The caller sets
 * the base URL, service, index, session parameters and callback, then calls translate. translate
 * starts a Request on the thread pool, so several texts can be in flight together. Request runs
 * post on a worker thread; onPostExecute then calls onError or onTranslated, and always onComplete
 * afterwards. post builds a url-encoded form from the session parameters with the fixed fields
 * laid over them, and parses the JSON answer.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktool.TranslateActivity;

/**
 * Translates one text with an online service: posts it (form fields service, from, to, index,
 * text and the session parameters) to the translator server's /translate and reads the JSON
 * answer, {"text": translation} or {"error": message}. The callback runs on the UI thread.
 */
public class TextTranslator {

	public interface Callback {
		void onComplete();

		void onTranslated(String text);

		void onError(String error);
	}

	private final String source, target, text;
	private String baseUrl;
	private int index, service;
	/**
	 * Starts empty, so a translator that never gets session parameters sends only the fixed
	 * fields.
	 */
	private Map<String, String> params = new HashMap<>();
	private Callback callback;

	public TextTranslator(TranslateActivity activity, String source, String target, String text) {
		this.source = source;
		this.target = target;
		this.text = text;
	}

	public void setConfig(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setParams(Map<String, String> params) {
		// The map is kept, not copied; post copies it before adding its fields.
		this.params = params;
	}

	public void setService(int service) {
		this.service = service;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void translate() {
		// THREAD_POOL_EXECUTOR runs requests side by side, where a plain execute would queue them
		// one after another.
		new Request().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String post() throws Exception {
		// The fixed fields are put after the copy, so a session parameter with the same name, such
		// as text, is overridden.
		Map<String, String> form = new HashMap<>(params);
		form.put("service", String.valueOf(service));
		form.put("from", source);
		form.put("to", target);
		form.put("index", String.valueOf(index));
		form.put("text", text);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			// Example: the text a b&c is sent as text=a+b%26c. Field order follows the HashMap and
			// is not fixed.
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/translate").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// For a status of 400 or more, the error stream is read, so the server's JSON error still
		// reaches the caller; getErrorStream can give null, which the loop's check covers.
		try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
		}
		JSONObject json = new JSONObject(answer.toString("UTF-8"));
		// An error key takes precedence over text. A body that is not JSON, or that lacks text,
		// throws a JSONException whose message becomes the error.
		if (json.has("error")) throw new Exception(json.getString("error"));
		return json.getString("text");
	}

	private class Request extends AsyncTask<Void, Void, String> {
		private String error;

		@Override
		protected String doInBackground(Void... args) {
			try {
				return post();
			} catch (Exception e) {
				error = String.valueOf(e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String translation) {
			if (error != null) callback.onError(error);
			else callback.onTranslated(translation);
			// onComplete follows either outcome, after the result callback.
			callback.onComplete();
		}
	}
}
