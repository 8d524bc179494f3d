/*
 * Handles the res/values* XML of a decoded project with regular expressions, so each value's inner
 * text, markup and escapes are carried through untouched. The listing methods find which values
 * folders hold strings.xml, arrays.xml or plurals.xml. readEntries picks readStrings or readItems
 * by file name; readItems turns every item of an array or plurals element into its own entry
 * carrying the element's name. The save methods rebuild the files from entries, each using the
 * translation or else the value. All of them end in write, which closes the resources element and
 * declares the xliff namespace when it is used.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktkol.R;

/**
 * Reads and writes the values XML of a decoded project: strings.xml, arrays.xml and plurals.xml
 * of its res/values* folders, keeping each value's XML text (markup, escapes) as written.
 */
public class StringsWriter {

	private static final String[] TYPES = {"strings", "arrays", "plurals"};
	private static final String XLIFF_NS = "xmlns:xliff=\"urn:oasis:names:tc:xliff:document:1.2\"";
	/**
	 * Group 1 is the name and group 2 the rest of the opening tag, where translatable="false" is
	 * looked for. Group 3 is the inner text, or null for a self-closing tag. DOTALL and the lazy
	 * body let a value span lines and stop at the first </string>.
	 */
	private static final Pattern STRING = Pattern.compile(
		"<string\\s+name=\"([^\"]+)\"([^>]*?)(?:/>|>(.*?)</string>)", Pattern.DOTALL);
	/**
	 * Group 1 is the tag, which the back-reference makes the closing tag repeat; group 2 is the
	 * name and group 3 the body, or null when self-closing.
	 */
	private static final Pattern ARRAY = Pattern.compile(
		"<(string-array|integer-array|array)\\s+name=\"([^\"]+)\"[^>]*?(?:/>|>(.*?)</\\1>)", Pattern.DOTALL);
	private static final Pattern PLURALS = Pattern.compile(
		"<plurals\\s+name=\"([^\"]+)\"[^>]*?(?:/>|>(.*?)</plurals>)", Pattern.DOTALL);
	/**
	 * Group 1 is the quantity when it is the first attribute after item, and group 2 is the inner
	 * text; either can be null.
	 */
	private static final Pattern ITEM = Pattern.compile(
		"<item(?:\\s+quantity=\"([^\"]*)\")?[^>]*?(?:/>|>(.*?)</item>)", Pattern.DOTALL);
	/**
	 * Matches only the opening and closing xliff:g tags with their attributes, so removing matches
	 * keeps the text between them.
	 */
	private static final Pattern XLIFF_TAG = Pattern.compile("</?xliff:g[^>]*>");

	/** The project's res/values* folders that hold strings, arrays or plurals, sorted. */
	public static String[] listValuesDirs(String projectDir) {
		List<String> names = new ArrayList<>();
		File[] dirs = new File(projectDir, "res").listFiles();
		if (dirs == null) return new String[0];
		for (File dir : dirs) {
			// A values folder counts only if it holds at least one of the three files, so an empty
			// values-xx folder is left out.
			if (dir.isDirectory() && dir.getName().startsWith("values") && listResourceTypes(dir).length > 0) {
				names.add(dir.getName());
			}
		}
		String[] result = names.toArray(new String[0]);
		// Sorting by name puts values before its qualified forms, since values is a prefix of
		// values-de.
		Arrays.sort(result);
		return result;
	}

	/** The types ("strings", "arrays", "plurals") whose file the folder holds. */
	public static String[] listResourceTypes(File valuesDir) {
		List<String> types = new ArrayList<>();
		for (String type : TYPES) {
			if (new File(valuesDir, type + ".xml").isFile()) types.add(type);
		}
		return types.toArray(new String[0]);
	}

	/** The entries of a strings.xml, arrays.xml or plurals.xml, in file order. */
	public static List<ResourceString> readEntries(String xmlPath) {
		File file = new File(xmlPath);
		if (file.getName().equals("arrays.xml")) return readItems(file, ARRAY, 2, 3);
		if (file.getName().equals("plurals.xml")) return readItems(file, PLURALS, 1, 2);
		return readStrings(xmlPath);
	}

	/**
	 * The strings of the file, in file order; none when it is missing. Outside the default folder
	 * each entry knows whether values/strings.xml has its name.
	 */
	public static List<ResourceString> readStrings(String stringsXmlPath) {
		List<ResourceString> items = new ArrayList<>();
		File file = new File(stringsXmlPath);
		// read gives empty text for a missing or unreadable file, so the matcher finds nothing and
		// the list comes back empty.
		Matcher m = STRING.matcher(read(file));
		while (m.find()) {
			ResourceString item = new ResourceString(m.group(1), m.group(3) == null ? "" : m.group(3), null);
			// A string marked translatable="false" in its opening tag is flagged as not
			// translatable; plain strings pass no quantity.
			item.setOriginal(!m.group(2).contains("translatable=\"false\""), null);
			items.add(item);
		}
		File parent = file.getParentFile();
		// For a qualified folder such as values-de, values/strings.xml is reached through the
		// grandparent; a folder named values, or a file with no parent, skips the check.
		if (parent != null && !parent.getName().equals("values")) {
			Matcher d = STRING.matcher(read(new File(parent.getParentFile(), "values/strings.xml")));
			List<String> names = new ArrayList<>();
			while (d.find()) names.add(d.group(1));
			// Each entry is flagged by whether the default strings.xml declares a string with the
			// same name.
			for (ResourceString item : items) item.setInDefault(names.contains(item.getName()));
		}
		return items;
	}

	private static List<ResourceString> readItems(File file, Pattern element, int nameGroup, int bodyGroup) {
		List<ResourceString> items = new ArrayList<>();
		Matcher m = element.matcher(read(file));
		while (m.find()) {
			// A self-closing array or plurals has no body and adds no entry.
			if (m.group(bodyGroup) == null) continue;
			Matcher item = ITEM.matcher(m.group(bodyGroup));
			while (item.find()) {
				// Every item becomes its own entry named after its element, so a string-array
				// named c with items red and blue gives two entries named c; the save methods
				// regroup them by that shared name.
				ResourceString entry = new ResourceString(m.group(nameGroup), item.group(2) == null ? "" : item.group(2), null);
				entry.setOriginal(true, item.group(1));
				items.add(entry);
			}
		}
		return items;
	}

	private static String read(File file) {
		try {
			// Missing, non-file and unreadable paths all read as empty text, which the callers
			// treat as a file with no elements.
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}

	/** A language code as a values folder suffix: "pt-BR" gives "pt-rBR"; others stay. */
	public static String toLocaleSuffix(String lang) {
		// Only a two- or three-letter language plus a two-capital region, joined by - or _, is
		// rewritten: zh_TW gives zh-rTW, while en or pt-br stay unchanged.
		return lang.replaceFirst("^([a-zA-Z]{2,3})[-_]([A-Z]{2})$", "$1-r$2");
	}

	/**
	 * The languages an online service takes: codes, or with labels their names. Index 0 is
	 * "auto" (detect the source language).
	 */
	public static String[] getLanguages(Context context, int service, boolean labels) {
		String[] codes = context.getResources().getStringArray(R.array.mtr_language_codes);
		if (!labels) return codes;
		String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// Index 0 keeps its code as its label; every other code is shown by its display name
			// in the device's default locale.
			names[i] = i == 0 ? codes[i] : Locale.forLanguageTag(codes[i]).getDisplayName();
		}
		return names;
	}

	/** The distinct names of the entries, in order. */
	public static List<String> getArrayNames(List<ResourceString> entries) {
		List<String> names = new ArrayList<>();
		for (ResourceString entry : entries) {
			// The first occurrence fixes each name's place, so arrays keep the order in which
			// their first item appears.
			if (!names.contains(entry.getName())) names.add(entry.getName());
		}
		return names;
	}

	/** The entries that belong to none of the named arrays. */
	public static List<ResourceString> removeArrays(List<ResourceString> entries, List<String> names) {
		List<ResourceString> rest = new ArrayList<>();
		for (ResourceString entry : entries) {
			if (!names.contains(entry.getName())) rest.add(entry);
		}
		return rest;
	}

	private static String text(ResourceString item, boolean notXliff) {
		String text = item.getTranslation() != null ? item.getTranslation() : item.getValue();
		// Only the tags are removed; the text between an opening and closing xliff:g stays.
		return notXliff ? XLIFF_TAG.matcher(text).replaceAll("") : text;
	}

	/**
	 * Writes the items into res/&lt;folder&gt;/strings.xml of the project, each with its
	 * translation, else its value. With keepOthers the file's other content (arrays, strings not in
	 * the list) stays and same-named strings are replaced; without it the file holds just the
	 * items. notXliff drops &lt;xliff:g&gt; tags from the texts.
	 */
	public static void saveStrings(String projectDir, String folder, List<ResourceString> items,
			boolean notXliff, boolean keepOthers) throws IOException {
		File file = new File(projectDir, "res/" + folder + "/strings.xml");
		Map<String, String> strings = new LinkedHashMap<>();
		for (ResourceString item : items) {
			// The first entry of a name wins, and later entries with the same name are dropped.
			if (strings.containsKey(item.getName())) continue;
			strings.put(item.getName(), "<string name=\"" + item.getName() + "\""
				+ (item.isTranslatable() ? "" : " translatable=\"false\"") + ">" + text(item, notXliff) + "</string>");
		}
		String old = read(file);
		StringBuilder sb = new StringBuilder();
		// Merging needs an existing file with a closing resources tag; otherwise a new header is
		// started and nothing of the old file is kept.
		if (keepOthers && old.contains("</resources>")) {
			Matcher m = STRING.matcher(old);
			while (m.find()) {
				// remove takes each matched string out of the map, so what is left afterward is
				// only names the old file lacked, and write appends those at the end.
				String element = strings.remove(m.group(1));
				// quoteReplacement keeps any $ or backslash in the text from being read as a group
				// reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(element != null ? element : m.group()));
			}
			m.appendTail(sb);
			// Cuts the old closing tag and what follows it, so write can append the new strings
			// and its own closing tag.
			sb.setLength(sb.lastIndexOf("</resources>"));
		} else {
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		}
		write(file, sb, strings.values());
	}

	/** Writes res/&lt;folder&gt;/arrays.xml: one array per name, its items in list order. */
	public static void saveArrays(String projectDir, String folder, List<ResourceString> items, boolean notXliff) throws IOException {
		Map<String, String> tags = new HashMap<>();
		// The default file is read first and the folder's own file second, so for the same name
		// the tag from the folder's file wins.
		for (String path : new String[] {"res/values/arrays.xml", "res/" + folder + "/arrays.xml"}) {
			Matcher m = ARRAY.matcher(read(new File(projectDir, path)));
			while (m.find()) tags.put(m.group(2), m.group(1));
		}
		List<String> elements = new ArrayList<>();
		for (String name : getArrayNames(items)) {
			// Names found in neither file are written as string-array.
			String tag = tags.containsKey(name) ? tags.get(name) : "string-array";
			StringBuilder sb = new StringBuilder("<" + tag + " name=\"" + name + "\">\n");
			for (ResourceString item : items) {
				// Each pass over the whole list picks out the items of one name, in list order.
				if (item.getName().equals(name)) sb.append("        <item>").append(text(item, notXliff)).append("</item>\n");
			}
			elements.add(sb.append("    </").append(tag).append(">").toString());
		}
		// The whole file is rebuilt from the entries, so only the named arrays end up in it.
		write(new File(projectDir, "res/" + folder + "/arrays.xml"),
			new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"), elements);
	}

	/** Writes res/&lt;folder&gt;/plurals.xml: one plurals per name with its quantity items. */
	public static void savePlurals(String projectDir, String folder, List<ResourceString> items, boolean notXliff) throws IOException {
		List<String> elements = new ArrayList<>();
		for (String name : getArrayNames(items)) {
			StringBuilder sb = new StringBuilder("<plurals name=\"" + name + "\">\n");
			for (ResourceString item : items) {
				if (item.getName().equals(name)) {
					sb.append("        <item quantity=\"").append(item.getQuantity()).append("\">")
						.append(text(item, notXliff)).append("</item>\n");
				}
			}
			elements.add(sb.append("    </plurals>").toString());
		}
		write(new File(projectDir, "res/" + folder + "/plurals.xml"),
			new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"), elements);
	}

	/** Appends the elements and the closing tag, declares the xliff prefix when used, writes. */
	private static void write(File file, StringBuilder sb, Iterable<String> elements) throws IOException {
		for (String element : elements) sb.append("    ").append(element).append('\n');
		sb.append("</resources>\n");
		String xml = sb.toString();
		// The namespace goes on the first resources tag only when an xliff: element is present and
		// not yet declared, such as text that kept its xliff:g tags because notXliff was off.
		if (xml.contains("<xliff:") && !xml.contains(XLIFF_NS)) xml = xml.replaceFirst("<resources", "<resources " + XLIFF_NS);
		// Creates the folder, such as res/values-de for a new language; if it still does not
		// exist, Files.write throws.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The text with the XML special characters written as entities. */
	public static String escape(String text) {
		// & is replaced first, so the entities made by the later replacements are not escaped
		// twice: a<b & c gives a&lt;b &amp; c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
