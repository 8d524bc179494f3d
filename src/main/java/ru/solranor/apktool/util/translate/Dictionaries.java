/*
 * Stores dictionaries as text files, one escaped pair per line: write escapes and joins each pair
 * with a tab, read splits at the first tab and unescapes both halves, and both resolve names
 * inside getDir.
 */
package ru.solranor.apktool.util.translate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktool.util.Settings;

/**
 * The local dictionaries: .amd and .mtd files in the "dictionary" folder of the output folder
 * (the one the settings' backup saves). Each line pairs an original text with its translation,
 * separated by a tab; backslash, tab and line breaks inside the texts are escaped.
 */
public class Dictionaries {

	/** The dictionary folder, or null while no output folder is set. */
	public static File getDir() {
		return Settings.outputDir == null ? null : new File(Settings.outputDir, "dictionary");
	}

	/** The dictionary file names, sorted; null when there are none. */
	public static String[] list() {
		File dir = getDir();
		// A missing folder makes dir.list return null, so list returns null just as when no
		// dictionary is there.
		String[] names = dir == null ? null : dir.list((d, name) -> name.endsWith(".amd") || name.endsWith(".mtd"));
		if (names == null || names.length == 0) return null;
		Arrays.sort(names);
		return names;
	}

	/** The pairs of the dictionary, in file order; none when the file is missing. */
	public static Map<String, String> read(String name) throws IOException {
		Map<String, String> pairs = new LinkedHashMap<>();
		File file = new File(getDir(), name);
		if (!file.isFile()) return pairs;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int tab = line.indexOf('\t');
			// A line without a tab, or with the tab first and so an empty original, is skipped; a
			// repeated original keeps its first position but takes the last translation.
			if (tab > 0) pairs.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
		}
		return pairs;
	}

	public static void write(String name, Map<String, String> pairs) throws IOException {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, String> pair : pairs.entrySet()) {
			lines.add(escape(pair.getKey()) + "\t" + escape(pair.getValue()));
		}
		File dir = getDir();
		if (dir == null) throw new IOException("no output folder");
		dir.mkdirs();
		// An existing file of that name is replaced.
		Files.write(new File(dir, name).toPath(), lines, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		// Backslash goes first so the escapes added after it are not doubled; "C:\new" is stored
		// as "C:\\new" and reads back unchanged.
		return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				// Any other escaped character stands for itself, so "\\" gives one backslash; a
				// lone backslash at the end stays as it is.
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
