/*
 * Walks every top-level project folder whose name starts with smali, recursing into subfolders.
 * Each non-empty const-string literal of every .smali file becomes an entry. The entry's name is
 * the full source line, its value is the decoded text, and its source is the file and 0-based line
 * index. Before reading, the task waits for the last queued save, so it sees the files as saved.
 * onPostExecute hands the list to the activity on the UI thread.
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
 * Gathers the const-string texts of the project's smali* folders: one entry per instruction, named
 * by its line, with the file and 0-based line it sits on.
 */
public class SmaliLoadTask extends AsyncTask<String, Void, List<ResourceString>> {

	/**
	 * Matches a whole line: optional indentation, const-string or const-string/jumbo, a v or p
	 * register, a comma and one quoted literal with nothing after it but blanks. Group 1 is the
	 * raw text between the outer quotes, with its escapes still in place; for example,
	 * const-string v0, "Hi\n" gives Hi\n.
	 */
	static final Pattern CONST_STRING = Pattern.compile("^\\s*const-string(?:/jumbo)?\\s+[vp]\\d+,\\s*\"(.*)\"\\s*$");

	private final TranslateActivity activity;
	private final File projectDir;

	public SmaliLoadTask(TranslateActivity activity, File projectDir) {
		this.activity = activity;
		this.projectDir = projectDir;
	}

	@Override
	protected List<ResourceString> doInBackground(String... args) {
		// Blocks this worker thread until the save queued last has finished, so a reload right
		// after saving reads the rewritten lines.
		SmaliSaveTask.awaitSave();
		List<ResourceString> entries = new ArrayList<>();
		File[] dirs = projectDir.listFiles((dir, name) -> name.startsWith("smali"));
		if (dirs != null) {
			for (File dir : dirs) collect(dir, entries);
		}
		return entries;
	}

	private static void collect(File file, List<ResourceString> entries) {
		// listFiles gives null for anything that is not a listable folder, so that path is treated
		// as a file and read only if it ends in .smali.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) collect(child, entries);
		} else if (file.getName().endsWith(".smali")) {
			try {
				List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
				for (int i = 0; i < lines.size(); i++) {
					Matcher m = CONST_STRING.matcher(lines.get(i));
					if (!m.matches() || m.group(1).isEmpty()) continue;
					// The whole line is kept as the name; SmaliSaveTask later keeps that line's
					// text before the first quote when it writes the translation.
					ResourceString entry = new ResourceString(lines.get(i), unescape(m.group(1)), null);
					entry.setSource(file, i);
					entries.add(entry);
				}
			} catch (Exception e) {
				// An unreadable file adds no entries.
			}
		}
	}

	/** A smali string literal's text, its escapes (line breaks, tabs, unicode, quotes) decoded. */
	static String unescape(String literal) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			// A plain character, or a backslash that is the last character, is copied unchanged.
			if (c != '\\' || i + 1 >= literal.length()) {
				sb.append(c);
				continue;
			}
			char n = literal.charAt(++i);
			if (n == 'u' && i + 4 < literal.length()) {
				sb.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				// n, t, r, b and f become their control characters; any other escaped character,
				// such as a quote or a backslash, stands for itself.
				sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
			}
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(List<ResourceString> entries) {
		activity.showEntries(entries);
	}
}
