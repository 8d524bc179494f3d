/*
 * Helpers for JSON files using org.json. read parses a whole UTF-8 file into an object, or gives
 * null. write serialises an object with the given indent and turns any failure into an unchecked
 * exception naming the file. merge folds one object into another recursively, filling gaps without
 * overwriting.
 */
package ru.solranor.apktool.util.xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads, writes and merges the JSON files of a decoded project (apktool.json, renamed.json).
 */
public class JsonUtils {

	/** The file's object; null when it is absent or no JSON object. */
	public static JSONObject read(File file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	public static void write(File file, JSONObject json, int indent) {
		try {
			Files.write(file.toPath(), json.toString(indent).getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			// The path becomes the message and the cause is kept, so callers need no checked
			// exception handling.
			throw new IllegalStateException(file.getPath(), e);
		}
	}

	/**
	 * Adds what from holds to into, except the excluded keys: missing keys are copied, objects are
	 * merged key by key, arrays get the values they lack; into's own values stay. Either may be null.
	 */
	public static JSONObject merge(JSONObject into, JSONObject from, String[] exclude) throws JSONException {
		// With one side null, the other is returned as it is; with both null, the result is null.
		if (into == null || from == null) return into != null ? into : from;
		for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (exclude != null && Arrays.asList(exclude).contains(key)) continue;
			Object value = from.get(key);
			Object own = into.opt(key);
			// opt gives null only for a missing key, so only absent keys are copied over; a key
			// holding JSONObject.NULL keeps it.
			if (own == null) {
				into.put(key, value);
			} else if (own instanceof JSONObject && value instanceof JSONObject) {
				// Nested objects merge without exclusions, so the exclude list applies at the top
				// level only.
				merge((JSONObject) own, (JSONObject) value, null);
			} else if (own instanceof JSONArray && value instanceof JSONArray) {
				JSONArray mine = (JSONArray) own, theirs = (JSONArray) value;
				for (int i = 0; i < theirs.length(); i++) {
					boolean found = false;
					// Example: mine [1,2] and theirs [2,3] give [1,2,3]. Strings and numbers
					// compare by value, but nested objects and arrays compare by identity. When
					// the types differ, or both values are plain, into's value stays.
					for (int j = 0; j < mine.length() && !found; j++) found = mine.get(j).equals(theirs.get(i));
					if (!found) mine.put(theirs.get(i));
				}
			}
		}
		return into;
	}
}
