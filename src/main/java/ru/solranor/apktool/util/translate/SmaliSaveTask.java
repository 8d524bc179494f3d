/*
 * Writes translated smali entries back in place. byFile groups the translated entries by source
 * file. For each file, the lines are read and each entry's line index is replaced by its stored
 * original line cut at the first quote, followed by the escaped translation in quotes; then the
 * file is written back. The constructor stores the task in the shared static saving field, which
 * XmlSaveTask also sets, and the load tasks call awaitSave before reading. A failing file records
 * its message and the loop moves on to the next file.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;

/**
 * Writes the translated entries back into their smali files: the const-string on the entry's
 * line gets the translation as its literal.
 */
public class SmaliSaveTask extends AsyncTask<String, Void, Integer> {

	private final Context context;
	private final List<ResourceString> entries;
	private String error;
	/** The save queued last (smali or XML): a load waits for it, so it reads the files as saved. */
	static volatile AsyncTask<?, ?, ?> saving;

	public SmaliSaveTask(TranslateActivity activity, List<ResourceString> entries) {
		this.context = activity.getApplicationContext();
		this.entries = new ArrayList<>(entries);
		// The field is set when the task is built, not when it runs, so the next load waits for
		// this task even if it has not started yet.
		saving = this;
	}

	/** Waits until the save queued last has written its files. */
	static void awaitSave() {
		try {
			// get blocks until doInBackground has returned; the shown callers call it from their
			// own doInBackground, so the UI thread never blocks here.
			if (saving != null) saving.get();
		} catch (Exception e) {
			// A failed save shows its own error; the files are read as they are.
		}
	}

	@Override
	protected Integer doInBackground(String... args) {
		int count = 0;
		for (Map.Entry<File, List<ResourceString>> file : byFile(entries).entrySet()) {
			try {
				List<String> lines = Files.readAllLines(file.getKey().toPath(), StandardCharsets.UTF_8);
				for (ResourceString entry : file.getValue()) {
					String line = entry.getName();
					// Example: the name     const-string v0, "Hi" with translation Ciao gives
					// const-string v0, "Ciao"; the load pattern allows only blanks after the old
					// closing quote, so nothing else is dropped.
					lines.set(entry.getLine(), line.substring(0, line.indexOf('"')) + "\"" + escape(entry.getTranslation()) + "\"");
					count++;
				}
				// The file is written only after all of its entries are set, so a failure while
				// reading or replacing leaves that file as it was and the other files still go.
				Files.write(file.getKey().toPath(), lines, StandardCharsets.UTF_8);
			} catch (Exception e) {
				error = String.valueOf(e.getMessage());
			}
		}
		return count;
	}

	/** The translated entries grouped by their file. */
	static Map<File, List<ResourceString>> byFile(List<ResourceString> entries) {
		Map<File, List<ResourceString>> files = new LinkedHashMap<>();
		for (ResourceString entry : entries) {
			// Only translated entries are grouped; the LinkedHashMap keeps files in the order
			// their first entry appears.
			if (!entry.isTranslated()) continue;
			if (!files.containsKey(entry.getFile())) files.put(entry.getFile(), new ArrayList<>());
			files.get(entry.getFile()).add(entry);
		}
		return files;
	}

	/** A text as a smali string literal: quotes, backslashes, controls and non-ASCII escaped. */
	static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\'' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\t') sb.append("\\t");
			else if (c == '\r') sb.append("\\r");
			else if (c < 0x20 || c >= 0x7f) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (error != null) Toaster.showMessage(context, context.getString(R.string.errorf, error));
		else Toaster.showMessage(context, context.getString(R.string.mtr_success_count, count));
	}
}
