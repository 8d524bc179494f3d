/*
 * Reads and writes the colors.xml files of a decoded project: listValueDirs finds the values
 * folders holding one, readColors parses a file into ColorEntry objects, and saveColors writes
 * them back with pending values, then commits those values.
 */
package ru.solranor.apktool.util.colors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.solranor.apktool.util.translate.StringsWriter;

/**
 * The colors.xml files of a decoded project: res/values&#42;/colors.xml.
 */
public class ColorFiles {

	/** Names of the res/values&#42; folders that hold a colors.xml, sorted ("values" first). */
	public static String[] listValueDirs(String projectPath) throws IOException {
		File res = new File(projectPath, "res");
		// A missing res folder is an error, while a res folder without colour files gives an empty
		// array.
		if (!res.isDirectory()) throw new IOException(res.getPath() + ": not a folder");
		List<String> dirs = new ArrayList<>();
		File[] files = res.listFiles();
		if (files != null) {
			for (File dir : files) {
				// The prefix test also takes folders such as "values-night" or "values-ru", each
				// only when it holds a colors.xml file.
				if (dir.getName().startsWith("values") && new File(dir, "colors.xml").isFile()) dirs.add(dir.getName());
			}
		}
		String[] names = dirs.toArray(new String[0]);
		// Plain string order puts "values" before "values-ru" because a prefix sorts first.
		Arrays.sort(names);
		return names;
	}

	/** The &lt;color&gt; entries of the file, or none when it is missing or unreadable. */
	public static List<ColorEntry> readColors(String colorsXmlPath) {
		List<ColorEntry> colors = new ArrayList<>();
		File file = new File(colorsXmlPath);
		if (!file.isFile()) return colors;
		// A parse failure adds nothing; a failure inside the loop keeps the entries already read.
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName("color");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				String value = node.getTextContent().trim();
				// The trimmed text is both value and original value, so a fresh entry has nothing
				// pending.
				colors.add(new ColorEntry(node.getAttribute("name"), value, value));
			}
		} catch (Exception e) {
			// an unreadable file lists nothing
		}
		return colors;
	}

	/**
	 * Writes all colours to res/&lt;valuesDir&gt;/colors.xml, each with its new value if it has
	 * one; the new values then become the entries' values.
	 */
	public static void saveColors(String projectPath, String valuesDir, List<ColorEntry> colors) throws IOException {
		File file = new File(projectPath, "res/" + valuesDir + "/colors.xml");
		// The whole file is rebuilt from the list, so colours absent from it are not written.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (ColorEntry entry : colors) {
			String value = entry.hasNewValue() ? entry.getNewValue() : entry.getValue();
			sb.append("    <color name=\"").append(StringsWriter.escape(entry.getName())).append("\">")
				.append(StringsWriter.escape(value)).append("</color>\n");
		}
		sb.append("</resources>\n");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(sb.toString());
		}
		// Pending values are committed only after the write succeeded; if it throws, they stay
		// pending for another try.
		for (ColorEntry entry : colors) {
			if (entry.hasNewValue()) {
				entry.value = entry.origValue = entry.newValue;
				entry.newValue = null;
			}
		}
	}
}
