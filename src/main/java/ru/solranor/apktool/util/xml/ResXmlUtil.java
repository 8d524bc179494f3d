/*
 * Keeps an apktool-style decoded resource tree consistent and edits its XML as text.
 * addNewResources scans the non-values resource folders, reads values/public.xml through
 * readPublicEntries and gives each file missing from it the next free id from findTypeRange, then
 * sorts and rewrites the file with writeResourceXml. The other helpers work on manifest and values
 * content as strings: namespace-prefix lookup, split-attribute removal, renames, dummy-entry
 * cleanup and a line-based merge of two values files. All members are static and no state is
 * shared between calls, so each file read or written goes through readFile/readLines and
 * writeFile.
 */
package ru.solranor.apktool.util.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.task.BaseTask;
import ru.solranor.apktool.util.PublicEntry;
import ru.solranor.apktool.util.translate.ResourceString;
import ru.solranor.apktool.util.translate.StringsWriter;

public class ResXmlUtil {

	/**
	 * Orders entries by type first and then by the id string, so sorting groups each type's
	 * entries together before public.xml is rewritten.
	 */
	static class ResourceIdComparator implements Comparator {
		public int compareEntries(PublicEntry v1, PublicEntry v2) {
			int r = v1.getType().compareTo(v2.getType());
			if (r == 0) {
				r = v1.getId().compareTo(v2.getId());
			}
			return r;
		}
		public int compare(Object o1,Object o2)
		{
			return compareEntries((PublicEntry)o1, (PublicEntry)o2);
		}
	}
	
	/**
	 * Accepts only directories, and drops any whose name starts with "values", since those hold
	 * value definitions and not one-file-per-resource folders.
	 */
	static class DirFilter implements FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return !f.getName().startsWith("values");
			}
			return false;
		}
	}

	/**
	 * Returns how many entries were added, and public.xml is rewritten only when that count is
	 * above zero. The count is 0 if resDir is not a directory, has no values/public.xml, or cannot
	 * be listed.
	 */
	public static int addNewResources(File resDir, BaseTask task) {
		int newCount = 0;
		if (resDir.isDirectory()) {
			File publicXml = new File(resDir, "/values/public.xml");
			if (publicXml.isFile()) {
				File[] dirs = resDir.listFiles(new DirFilter());
				if (dirs != null) {
					List<PublicEntry> publicEntries = readPublicEntries(publicXml);
					String resName;
					String resType;
					for (int d = 0; d < dirs.length; ++d) {
						File dir = dirs[d];
						File[] files = dir.listFiles();
						if (files != null) {
							// The type is the folder name before its first dash, so
							// "drawable-hdpi" and "drawable" both give "drawable"; a leading dash
							// (index 0) keeps the whole name.
							int dash = dir.getName().indexOf("-");
							if (dash > 0) {
								resType = dir.getName().substring(0, dash);
							} else {
								resType = dir.getName();
							}
							for (int f = 0; f < files.length; ++f) {
								File file = files[f];
								// Cutting at the first dot means "icon.9.png" yields "icon", and
								// files that differ only by extension map to one entry.
								int dot = file.getName().indexOf('.');
								if (dot > 0) {
									resName = file.getName().substring(0, dot);
								} else {
									resName = file.getName();
								}
								// Only one entry per type and name is added, because the new entry
								// joins the list that later lookups scan.
								int index = indexOfEntry(publicEntries, resType, resName);
								if (index == -1) {
									int[] types = findTypeRange(publicEntries, resType);
									// A package or type id of 0 only happens when public.xml gave
									// no entries, so nothing is added in that case.
									if (types[0] > 0 && types[1] > 0) {
										// resource id layout: 0xPPTTEEEE (package, type, entry)
										int id = (types[0] & 255) << 24;
										id += (types[1] & 255) << 16;
										// Example: highest layout entry 0x7f0b0012 gives {0x7f,
										// 0x0b, 0x12}, so the new id is 0x7f0b0013; for a type
										// with no entries the entry part is -1 + 1 = 0.
										id += (types[2] + 1) & 65535;
										String resId = String.format("0x%08x", id);
										publicEntries.add(new PublicEntry(
											resDir.getParentFile().hashCode(), resType,resName, resId));
										task.logText(R.string.res_added, "@" + resType + "/" + resName);
										++newCount;
									}
								}
							}
						}
					}
					if (newCount > 0) {
						Collections.sort(publicEntries, new ResourceIdComparator());
						writeResourceXml(publicXml, publicEntries, true, null, null);
					}
				}
			}
		}
		return newCount;
	}

	/**
	 * Linear scan matching both type and name, or -1 if none match.
	 */
	public static int indexOfEntry(List<PublicEntry> publicEntries, String resType, String resName) {
		for (int i = 0; i < publicEntries.size(); ++i) {
			PublicEntry entry = publicEntries.get(i);
			if (resType.equals(entry.getType()) && resName.equals(entry.getName())) {
				return i;
			}
		}
		return -1;
	}

	// returns {package id, type id, highest entry id} for the given type
	public static int[] findTypeRange(List<PublicEntry> publicEntries, String resType) {
		int[] r = new int[]{0, 0, -1};
		long id;
		for (PublicEntry entry : publicEntries) {
			if (resType.equals(entry.getType())) {
				// Characters from index 6 on are the entry part of an id written as "0xPPTTEEEE",
				// so "0x7f0b0012" gives 0x12.
				id = Long.parseLong(entry.getId().substring(6), 16);
				// Package and type ids are taken from whichever entry has the highest entry
				// number, so all three values come from one entry.
				if (r[2] < id) {
					r[0] = entry.getPackageId();
					r[1] = entry.getTypeId();
					r[2] = (int)id;
				}
			}
		}
		// The type was not found. Its package id comes from the first entry; an empty list (no
		// public.xml read) leaves {0, 0, -1}, which callers skip.
		if (r[0] == 0 && !publicEntries.isEmpty()) {
			r[0] = publicEntries.get(0).getPackageId();
			// Example: if the largest type id in the list is 0x10, an unknown type gets 0x11 with
			// the first entry's package id.
			r[1] = maxTypeId(publicEntries) + 1;
		}
		return r;
	}

	/**
	 * Returns 0 for an empty list.
	 */
	public static int maxTypeId(List<PublicEntry> publicEntries) {
		int maxId = 0;
		for (PublicEntry entry : publicEntries) {
			if (maxId < entry.getTypeId()) {
				maxId = entry.getTypeId();
			}
		}
		return maxId;
	}

	public static String readAndroidNamespace(File file) {
		return getAndroidNamespace(readFile(file));
	}

	/**
	 * Returns the prefix bound to the Android namespace URI, such as "a" for xmlns:a="...", or
	 * "android" when no declaration matches.
	 */
	public static String getAndroidNamespace(String xml) {
		Pattern p = Pattern.compile("\\sxmlns:(\\w+)=\"http://schemas.android.com/apk/res/android\"");
		Matcher m = p.matcher(xml);
		if (m.find()) {
			return m.group(1);
		}
		return "android";
	}

	public static String getLocaleConfig(String xml, String namespace) {
		Pattern p = Pattern.compile(namespace + ":localeConfig=\"@xml/([^\"]+)\"");
		Matcher m = p.matcher(xml);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * Content is returned unchanged unless the distribution namespace is declared.
	 */
	public static String removeSplitTypes(String xml) {
		Pattern p = Pattern.compile("\\sxmlns:(\\w+)=\"http://schemas.android.com/apk/distribution\"");
		Matcher m = p.matcher(xml);
		if (m.find()) {
			String ns = m.group(1);
			xml = replaceAllRegex(xml, "\\s+" + ns + ":splitTypes=\"[^\"]*\"", "");
			xml = replaceAllRegex(xml, "\\s+" + ns + ":requiredSplitTypes=\"[^\"]*\"", "");
			// The xmlns declaration itself cannot match here, because its prefix follows "xmlns:"
			// rather than whitespace, so only remaining prefixed attributes keep the declaration.
			p = Pattern.compile("\\s" + ns + ":\\w+=\"[^\"]*\"");
			if (!p.matcher(xml).find()) {
				xml = replaceAllRegex(xml, "\\s+xmlns:" + ns + "=\"http://schemas.android.com/apk/distribution\"", "");
			}
		}
		return xml;
	}

	public static void writeResourceXml(File publicXml, List<PublicEntry> publicEntries, boolean newStyle,
										String outputManifestLocaleConfig, String localeConfig) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		builder.append("<resources>\n");
		for (PublicEntry entry : publicEntries) {
			// Dummy entries are written only in new style; others are always written unless
			// skipped below.
			if (!entry.isDummy() || newStyle) {
				// Drops the xml entries named by either locale-config argument; null arguments
				// disable their check.
				if ((outputManifestLocaleConfig != null && entry.getType().equals("xml") && entry.getName().equals(outputManifestLocaleConfig)) ||
					(localeConfig != null && entry.getType().equals("xml") && entry.getName().equals(localeConfig))) {
					continue;
				}
				builder.append('\t').append(entry.toString()).append('\n');
			}
		}
		builder.append("</resources>");
		writeFile(publicXml, builder.toString());
	}

	/**
	 * Returns each distinct type attribute once, in first-seen order. A missing file gives an
	 * empty list, and a parse error gives whatever was collected before it.
	 */
	public static List<String> readPublicTypes(File publicXml) {
		List<String> types = new ArrayList<String>();
		if (publicXml != null && publicXml.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(publicXml);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// refuse DOCTYPE declarations so external entities cannot be loaded
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception ignored) {
					// feature not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(in);
				NodeList nl = doc.getElementsByTagName("public");
				for (int i = 0; i < nl.getLength(); i++) {
					Element node = (Element)nl.item(i);
					String type = node.getAttribute("type");
					if (!types.contains(type)) {
						types.add(type);
					}
				}
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return types;
	}

	/**
	 * Every <public> element becomes one entry in document order; errors are swallowed as in
	 * readPublicTypes.
	 */
	public static List<PublicEntry> readPublicEntries(File publicXml) {
		List<PublicEntry> publicEntries = new ArrayList<PublicEntry>();
		if (publicXml != null && publicXml.exists()) {
			int packageHash = publicXml.getParentFile().getParentFile().getParentFile().hashCode();
			FileInputStream in = null;
			try {
				in = new FileInputStream(publicXml);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// refuse DOCTYPE declarations so external entities cannot be loaded
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception ignored) {
					// feature not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(in);
				NodeList nl = doc.getElementsByTagName("public");
				for (int i = 0; i < nl.getLength(); i++) {
					Element node = (Element)nl.item(i);
					publicEntries.add(new PublicEntry(
						packageHash,
						node.getAttribute("type"),
						node.getAttribute("name"),
						node.getAttribute("id")));
				}
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return publicEntries;
	}

	/**
	 * The result follows src order. A src entry with no dst entry of the same id is kept as is;
	 * dst entries that no src entry matches are left out; matched dst entries are changed in
	 * place.
	 */
	public static List<PublicEntry> mergeEntries(List<PublicEntry> src, List<PublicEntry> dst) {
		List<PublicEntry> merged = new ArrayList<PublicEntry>();
		for (PublicEntry srcE : src) {
			int index = findIndexById(dst, srcE);
			if (index < 0) {
				merged.add(srcE);
				continue;
			}
			PublicEntry dstE = dst.get(index);
			// A dummy dst entry takes the source name as well as its owner, so placeholder names
			// are replaced by real ones.
			if (dstE.isDummy()) {
				dstE.setOwner(srcE.getOwner());
				dstE.setName(srcE.getName());
			}
			else {
				dstE.setOwner(srcE.getOwner());
			}
			merged.add(dstE);
		}
		return merged;
	}

	/**
	 * Matches on the id string alone, returning the first hit or -1.
	 */
	public static int findIndexById(List<PublicEntry> dstEntries, PublicEntry srcEntry) {
		for (int i = 0; i < dstEntries.size(); ++i) {
			PublicEntry dstEntry = dstEntries.get(i);
			if (dstEntry.getId().equals(srcEntry.getId())) {
				return i;
			}
		}
		return -1;
	}

	public static String getSplitsResource(File values) {
		String content = readFile(values);
		String namespace = getAndroidNamespace(content);
		// Attributes must appear as name then value or resource, on a self-closing tag; group 2 is
		// the "splitsN" name without "@xml/".
		Pattern p = Pattern.compile("<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.splits\"\\s+"
				+ namespace + ":(value|resource)=\"@xml/(splits\\d+)\"\\s+/>");
		Matcher m = p.matcher(content);
		if (m.find()) {
			return m.group(2);
		}
		return null;
	}

	/**
	 * Null content becomes ""; a null find or replace returns the content unchanged.
	 */
	public static String replaceText(String content, String find, String replace) {
		if (content == null) {
			content = "";
		} else if (find != null && replace != null) {
			content = content.replace(find, replace);
		}
		return content;
	}

	public static String renameResource(String content, String resType, String resNewName, String resName) {
		if (content == null) {
			content = "";
		} else {
			String r;
			// Covers the public.xml form type="T" name="N".
			content = content.replace("type=\"" + resType + "\" name=\"" + resName + "\"", "type=\"" + resType + "\" name=\"" + resNewName + "\"");
			// Covers definitions such as <string name="N">, where the type is the element name.
			content = content.replace(resType + " name=\"" + resName + "\"", resType + " name=\"" + resNewName + "\"");
			// Quoted and element-text references of the form @T/N.
			content = content.replace("\"@" + resType + "/" + resName + "\"", "\"@" + resType + "/" + resNewName + "\"");
			content = content.replace(">@" + resType + "/" + resName + "<", ">@" + resType + "/" + resNewName + "<");
			// A dummy name is also renamed when referenced under any type prefix, matched by
			// regex; only references ending in a quote are caught.
			if (resName.startsWith("APKTOOL_DUMMY_0x")) {
				r = "(@[^\\s/]+/)" + resName;
				content = content.replaceAll(r + "\"", "$1" + resNewName + "\"");
			}
			if (resType.equals("attr")) {
				// Attribute references of the form ?N in attribute values and text.
				content = content.replace("\"?" + resName + "\"", "\"?" + resNewName + "\"");
				content = content.replace(">?" + resName + "<", ">?" + resNewName + "<");
			}
			if (resType.equals("id")) {
				// Id names may appear bare as element text.
				content = content.replace(">" + resName + "<", ">" + resNewName + "<");
			}
		}
		return content;
	}

	/** Unix line ends and no blank lines (those the removals above leave behind). */
	public static String normalize(String content) {
		// Example: "a\r\n  \r\nb" becomes "a\nb".
		return content.replace("\r\n", "\n").replaceAll("\n[ \t]*(?=\n)", "");
	}

	/**
	 * Same as replaceRegex with no pattern flags.
	 */
	public static String replaceAllRegex(String content, String find, String replace) {
		return replaceRegex(content, find, replace, 0);
	}

	public static String replaceRegex(String content, String find, String replace, int flags) {
		if (content == null) {
			content = "";
		} else if (find != null && replace != null) {
			Pattern p = Pattern.compile(find, flags);
			Matcher m = p.matcher(content);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// appendReplacement treats "$" and "\" in replace as group references and escapes,
				// unlike String.replace.
				m.appendReplacement(sb, replace);
			}
			m.appendTail(sb);
			content = sb.toString();
		}
		return content;
	}

	public static String removeDummyItems(String content) {
		if (content == null) {
			return "";
		}
		// Also removes the whitespace before each item, so no empty line is left.
		Pattern p = Pattern.compile("\\s+<item[^>]+name=\"APKTOOL_DUMMY_[^\"]+\">false</item>");
		Matcher m = p.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String nullifyDummyRefs(String content) {
		if (content == null) {
			return "";
		}
		// Any type prefix is matched, so a style parent pointing at a dummy becomes
		// parent="@null", which the final replace removes.
		Pattern p = Pattern.compile("@[^\\s/]+/APKTOOL_DUMMY_[\\w\\d]+");
		Matcher m = p.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "@null");
		}
		m.appendTail(sb);
		return sb.toString().replace(" parent=\"@null\"", "");
	}

	public static void mergeValuesFile(File values, File newValues, boolean newStyle) {
		// Outside new style only .xml files in a values* folder other than public.xml are merged.
		if (!newStyle && (!values.getParentFile().getName().startsWith("values") ||
			!values.getName().endsWith(".xml") ||
			values.getName().equals("public.xml"))) {
			return;
		}
		// strings.xml goes through StringsWriter with the project directory and the values folder
		// name; if that throws, the line merge below runs instead.
		if (values.getName().equals("strings.xml")) {
			try {
				List<ResourceString> items = StringsWriter.readStrings(newValues.getAbsolutePath());
				StringsWriter.saveStrings(values.getParentFile().getParentFile().getParentFile().getAbsolutePath(), values.getParentFile().getName(), items, true, true);
				return;
			} catch (Exception e) {}
		}
		List<String> oldLines = readLines(values);
		List<String> newLines = readLines(newValues);
		List<String> outLines = new ArrayList<String>();
		outLines.addAll(oldLines);
		StringBuilder sb = new StringBuilder();
		for (String oldLine : outLines) {
			// New content is inserted just before the old file's closing tag, so the old lines
			// keep their order and position.
			if (oldLine.trim().equals("</resources>")) {
				boolean start = false;
				boolean multiline = false;
				for (String line : newLines) {
					String ltrim = line.trim();
					// Only lines after a line that is exactly "<resources>" are taken, up to the
					// first "</resources>".
					if (ltrim.equals("<resources>")) {
						start = true;
						continue;
					} else if (ltrim.equals("</resources>")) {
						break;
					} else if (start) {
						if (multiline) {
							sb.append(line).append("\n");
							// A multi-line block ends at a line holding a single closing tag, such
							// as "</style>".
							multiline = (ltrim.matches("^<[^>]+(?<!(/))>$") && ltrim.startsWith("</")) ? false : multiline;
							continue;
						}
						// A line that is one opening tag not ending in "/>" starts a block; blocks
						// are always copied whole, with no duplicate check.
						multiline = ltrim.matches("^<[^>]+(?<!(/))>$");
						if (multiline || !containsEntry(oldLines, ltrim, "^<[^>]+(?<!(/))>$")) {
							sb.append(line).append("\n");
						}
					}
				}
			}
			sb.append(oldLine).append("\n");
		}

		writeFile(values, sb.toString());
	}

	private static boolean containsEntry(List<String> oldLines, String ltrim, String tag) {
		// Only single-line entries, either open-text-close or self-closing, are looked for; other
		// lines count as absent.
		if (ltrim.matches("^<[^>]+>[^<]+</[^>]+>$") || ltrim.matches("^<[^>]+/>$")) {
			boolean start = false;
			boolean multiline = false;
			for (String line : oldLines) {
				String oldTrim = line.trim();
				if (oldTrim.equals("<resources>")) {
					start = true;
					continue;
				} else if (oldTrim.equals("</resources>")) {
					break;
				} else if (start) {
					// Lines inside multi-line blocks of the old file are skipped, so only
					// top-level single-line entries are compared.
					if (multiline) {
						multiline = (oldTrim.matches(tag) && oldTrim.startsWith("</")) ? false : multiline;
						continue;
					}
					multiline = oldTrim.matches(tag);
					if (multiline) {
						continue;
					}
					// The comparison is exact after trimming, so any change in attributes or text
					// counts as a new entry.
					if (oldTrim.equals(ltrim)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A missing file yields an empty list.
	 */
	public static List<String> readLines(File file) {
		List<String> r;
		try {
			r = readLines(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			r = new ArrayList<String>();
		}
		return r;
	}

	public static List<String> readLines(InputStream in) {
		ArrayList<String> r = new ArrayList<String>();

		BufferedReader reader = null;

		try {
			// Decodes with the platform default charset, unlike readFile; on a read error the
			// lines read so far are returned.
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				r.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			try {
				if (in != null) {

					in.close();

				}

				if (reader != null) {

					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return r;
	}

	public static String readFile(File file) {
		return readFile(file, "UTF-8");
	}

	/**
	 * Lines are joined with "\n" and no trailing newline, so CRLF endings and a final newline are
	 * dropped. Any failure, including running out of memory, returns "".
	 */
	public static String readFile(File file, String charset) {
		FileInputStream in = null;
		BufferedReader reader = null;

		try {
			StringBuffer sb = new StringBuffer();
			in = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(in, charset));
			String line = null;
			int readCount = 0;
			while ((line = reader.readLine()) != null) {
				if (readCount++ > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
			return sb.toString();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return "";
	}

	public static void writeFile(File f, String content) {
		writeFile(f, content, "UTF-8");
	}

	/**
	 * Overwrites the file; failures are printed and not passed to the caller.
	 */
	public static void writeFile(File f, String content, String charset) {
		try (OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(f), charset)) {
			stream.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
