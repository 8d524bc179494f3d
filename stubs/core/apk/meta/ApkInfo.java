package core.apk.meta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside apk library's project description: what a decoded project's
 * apktool.json or apktool.yml says (output name, SDK levels, version, files stored uncompressed).
 */
public class ApkInfo {

	public String apkName;
	public Map<String, String> sdkInfo = new LinkedHashMap<>();
	public Map<String, String> versionInfo = new LinkedHashMap<>();
	public List<String> doNotCompress = new ArrayList<>();

	/** Reads dir/apktool.json, else dir/apktool.yml; the name defaults to the folder's. */
	public static ApkInfo load(File dir) throws IOException {
		ApkInfo info = new ApkInfo();
		File json = new File(dir, "apktool.json");
		File yml = new File(dir, "apktool.yml");
		if (json.isFile()) info.readJson(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
		else if (yml.isFile()) info.readYaml(Files.readAllLines(yml.toPath(), StandardCharsets.UTF_8));
		if (info.apkName == null || info.apkName.isEmpty()) info.apkName = dir.getName() + ".apk";
		return info;
	}

	private void readJson(String text) throws IOException {
		try {
			JSONObject json = new JSONObject(text);
			apkName = json.optString("apkFileName", null);
			copy(json.optJSONObject("sdkInfo"), sdkInfo);
			copy(json.optJSONObject("versionInfo"), versionInfo);
			JSONArray stored = json.optJSONArray("doNotCompress");
			for (int i = 0; stored != null && i < stored.length(); i++) doNotCompress.add(stored.getString(i));
		} catch (JSONException e) {
			throw new IOException("apktool.json: " + e.getMessage(), e);
		}
	}

	private static void copy(JSONObject from, Map<String, String> to) {
		if (from == null) return;
		for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
			String key = keys.next();
			to.put(key, from.optString(key));
		}
	}

	/** The plain subset apktool.yml uses: "key: value", one level of indented maps, "- item" lists. */
	private void readYaml(List<String> lines) {
		String section = null;
		for (String line : lines) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#") || text.startsWith("!!")) continue;
			boolean nested = line.startsWith(" ") || line.startsWith("-");
			if (text.startsWith("- ")) {
				if ("doNotCompress".equals(section)) doNotCompress.add(unquote(text.substring(2)));
				continue;
			}
			int colon = text.indexOf(':');
			if (colon < 0) continue;
			String key = text.substring(0, colon).trim();
			String value = unquote(text.substring(colon + 1));
			if (!nested) {
				section = key;
				if (key.equals("apkFileName")) apkName = value;
			} else if ("sdkInfo".equals(section)) {
				sdkInfo.put(key, value);
			} else if ("versionInfo".equals(section)) {
				versionInfo.put(key, value);
			}
		}
	}

	private static String unquote(String value) {
		value = value.trim();
		if (value.length() >= 2 && (value.startsWith("'") || value.startsWith("\""))) value = value.substring(1, value.length() - 1);
		return value;
	}
}
