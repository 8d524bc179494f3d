/*
 * Scans the XML files directly inside each res subfolder whose name does not start with values,
 * such as layouts or menus, for literal text attributes. Each match becomes an entry named by the
 * full line and valued by the attribute text with its four entities decoded. The entry is also
 * tied to its file and 0-based line, and a line with two such attributes gives two entries. The
 * task first waits for the last queued save, then hands the list to the activity on the UI thread.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.TranslateActivity;

/**
 * Gathers the literal texts of the project's XML resources outside res/values* (android:text,
 * hint, title, summary, label and contentDescription values that are no @ or ? reference): one
 * entry per attribute, named by its line, with the file and 0-based line.
 */
public class XmlLoadTask extends AsyncTask<String, Void, List<ResourceString>> {

	static final Pattern TEXT_ATTR = Pattern.compile(
		"android:(?:text|hint|title|summary|label|contentDescription)=\"([^\"@?][^\"]*)\"");

	private final TranslateActivity activity;
	private final File projectDir;

	public XmlLoadTask(TranslateActivity activity, File projectDir) {
		this.activity = activity;
		this.projectDir = projectDir;
	}

	@Override
	protected List<ResourceString> doInBackground(String... args) {
		SmaliSaveTask.awaitSave();
		List<ResourceString> entries = new ArrayList<>();
		File[] dirs = new File(projectDir, "res").listFiles((dir, name) -> !name.startsWith("values"));
		if (dirs == null) return entries;
		for (File dir : dirs) {
			// Only files directly in each folder are read, not those in nested folders; a
			// non-folder gives null and is skipped.
			File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
			if (files == null) continue;
			for (File file : files) {
				try {
					List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
					for (int i = 0; i < lines.size(); i++) {
						Matcher m = TEXT_ATTR.matcher(lines.get(i));
						while (m.find()) {
							ResourceString entry = new ResourceString(lines.get(i), unescape(m.group(1)), null);
							entry.setSource(file, i);
							entries.add(entry);
						}
					}
				} catch (Exception e) {
					// An unreadable file adds no entries.
				}
			}
		}
		return entries;
	}

	static String unescape(String value) {
		// &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
		return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	@Override
	protected void onPostExecute(List<ResourceString> entries) {
		activity.showEntries(entries);
	}
}
