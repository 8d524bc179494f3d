/*
 * Reads a whole file into memory in the given charset and searches it as text.
 */
package ru.solranor.apktool.util.search;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Looks for text in a file.
 */
public class FileContent {

	/** Where the text first stands in the file read in charset; -1 when it is absent or unreadable. */
	public static int indexOf(File file, String text, boolean ignoreCase, String charset) {
		try {
			String content = new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
			// The result counts characters of the decoded text, not bytes, and ignoreCase
			// lowercases both sides with the root locale.
			return ignoreCase ? content.toLowerCase(Locale.ROOT).indexOf(text.toLowerCase(Locale.ROOT)) : content.indexOf(text);
		} catch (IOException e) {
			return -1;
		}
	}
}
