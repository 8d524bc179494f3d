package ru.solranor.apktool.util.translate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the &lt;string&gt; resources of a values folder's strings.xml, keeping each
 * value's XML text (markup, escapes) as written.
 */
public class StringsWriter {

	private static final Pattern STRING = Pattern.compile(
		"<string\\s+name=\"([^\"]+)\"([^>]*?)(?:/>|>(.*?)</string>)", Pattern.DOTALL);

	/** The strings of the file, in file order; none when it is missing. */
	public static List<ResourceString> readStrings(String stringsXmlPath) throws IOException {
		List<ResourceString> items = new ArrayList<>();
		File file = new File(stringsXmlPath);
		if (!file.isFile()) return items;
		Matcher m = STRING.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		while (m.find()) items.add(new ResourceString(m.group(1), m.group(3) == null ? "" : m.group(3), null));
		return items;
	}

	/**
	 * Writes the items into res/&lt;folder&gt;/strings.xml of the project: an item replaces the
	 * string of its name there (with its translation, else its value), the others are added at the
	 * end, and the file's other strings stay.
	 */
	public static void saveStrings(String projectDir, String folder, List<ResourceString> items,
			boolean notXliff, boolean arraysBox) throws IOException {
		File file = new File(projectDir, "res/" + folder + "/strings.xml");
		Map<String, String> strings = new LinkedHashMap<>();
		if (file.isFile()) {
			Matcher m = STRING.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			while (m.find()) strings.put(m.group(1), m.group());
		}
		for (ResourceString item : items) {
			String text = item.getTranslation() != null ? item.getTranslation() : item.getValue();
			strings.put(item.getName(), "<string name=\"" + item.getName() + "\">" + text + "</string>");
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String element : strings.values()) sb.append("    ").append(element).append('\n');
		sb.append("</resources>\n");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The text with the XML special characters written as entities. */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
