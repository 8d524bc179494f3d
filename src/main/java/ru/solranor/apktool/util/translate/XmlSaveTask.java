/*
 * Writes translations of XML attribute entries back into their files. Entries are grouped by file
 * with SmaliSaveTask.byFile. For each entry, the old value is escaped again and looked for on its
 * line in the form ="value". Every such occurrence on that line is replaced by the escaped
 * translation. The constructor registers this task as the shared save that the load tasks wait
 * for.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;

/**
 * Writes the translated entries back into their XML files: on the entry's line the attribute
 * value equal to the entry's value gets the translation.
 */
public class XmlSaveTask extends AsyncTask<String, Void, Integer> {

	private final Context context;
	private final List<ResourceString> entries;
	private String error;

	public XmlSaveTask(TranslateActivity activity, List<ResourceString> entries) {
		this.context = activity.getApplicationContext();
		this.entries = new ArrayList<>(entries);
		SmaliSaveTask.saving = this;
	}

	@Override
	protected Integer doInBackground(String... args) {
		int count = 0;
		for (Map.Entry<File, List<ResourceString>> file : SmaliSaveTask.byFile(entries).entrySet()) {
			try {
				List<String> lines = Files.readAllLines(file.getKey().toPath(), StandardCharsets.UTF_8);
				for (ResourceString entry : file.getValue()) {
					// Escaping the decoded value again gives the attribute text as written when it
					// used these entities: the value a & b is looked for as ="a &amp; b".
					String old = "=\"" + StringsWriter.escape(entry.getValue()) + "\"";
					String line = lines.get(entry.getLine());
					// A line that no longer holds the old value, for instance one already saved,
					// is left alone and not counted.
					if (!line.contains(old)) continue;
					// String.replace changes every match on the line, so a second attribute with
					// the same value on that line is translated too.
					lines.set(entry.getLine(), line.replace(old, "=\"" + StringsWriter.escape(entry.getTranslation()) + "\""));
					count++;
				}
				Files.write(file.getKey().toPath(), lines, StandardCharsets.UTF_8);
			} catch (Exception e) {
				error = String.valueOf(e.getMessage());
			}
		}
		return count;
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (error != null) Toaster.showMessage(context, context.getString(R.string.errorf, error));
		else Toaster.showMessage(context, context.getString(R.string.mtr_success_count, count));
	}
}
