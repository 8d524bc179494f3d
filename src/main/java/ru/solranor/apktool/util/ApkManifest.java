/*
 * Reads an APK's binary AndroidManifest.xml through an AssetManager built by reflection, and lists
 * native library folders from the APK's zip entries. The constructor calls reset, which runs
 * parseManifest once. That pass fills the package, version, SDK, permission, application and
 * launcher fields that the getters return, and they stay as they are until reset runs again.
 * toString walks the same manifest a second time through buildXml and renders it as indented text
 * XML. Resources and a PackageManager supplied by setResources or attachPackage are used only by
 * that rendering, so they must be set before toString to take effect.
 */
package ru.solranor.apktool.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import archive.zip.ZipArchive;
import archive.zip.ZipEntry;
import ru.solranor.apktool.util.translate.StringsWriter;

public class ApkManifest {
	
	/**
	 * Orders strings of the form size;path by the text after the first semicolon, so the size
	 * never affects the order; for example 900;x86/a.so sorts after 120;arm64-v8a/b.so.
	 */
	@SuppressWarnings("unchecked")
	class NameComparator implements Comparator {
		
		public int compareNames(String p1, String p2) {
			String[] s1 = p1.split(";", 2);
			String[] s2 = p2.split(";", 2);
			return s1[1].compareTo(s2[1]);
		}
		
		@Override
		public int compare(Object p1, Object p2) {
			return compareNames((String) p1, (String) p2);
		}
		
	}
	
	/**
	 * installLocation stays -1 when the attribute is absent or outside 0..2, and iconRes and
	 * roundIconRes hold raw resource ids that are 0 when unset.
	 */
	private int minSdkVersion, targetSdkVersion, installLocation, versionCode, iconRes, roundIconRes;
	private PackageManager packageManager;
	private String versionName, sharedUserId, packageName, label, launcherActivity, launcherLabel, appName;
	private Resources resources;
	private List<String> permissions;
	private File apkFile;
	private boolean splitRequired, debuggable, testOnly;
	
	/**
	 * Used to look up android:name on uses-permission tags during rendering; its last path
	 * segment, android, is also the prefix that buildXml derives for this namespace.
	 */
	private final String androidNamespace = "http://schemas.android.com/apk/res/android";
	
	public ApkManifest(File file) {
		apkFile = file;
		reset();
	}
	
	/**
	 * Restores the defaults and parses again. Any exception, such as a versionCode that parseInt
	 * rejects, ends parsing silently. Fields set before the failure keep their parsed values and
	 * the rest keep their defaults.
	 */
	public void reset() {
		minSdkVersion = 0;
		targetSdkVersion = 0;
		installLocation = -1;
		versionName = "";
		versionCode = 0;
		packageName = "";
		label = "";
		iconRes = 0;
		roundIconRes = 0;
		splitRequired = false;
		debuggable = false;
		testOnly = false;
		permissions = new ArrayList<String>();
		try {
			parseManifest();
		} catch (Exception e) {}
	}
	
	/**
	 * Makes a single pass over the parser events, and attribute names are compared without their
	 * namespace. Each enabled activity or activity-alias start tag records a candidate name and
	 * label. The first LAUNCHER category met while a candidate is live fixes launcherActivity and
	 * launcherLabel, so the first match in document order wins.
	 */
	private void parseManifest() throws IOException, XmlPullParserException {
		String activity = null, launcherActivityLabel = null;
		XmlResourceParser xml = openManifestParser(apkFile);
		boolean launcherActivityDetected = false;
		while (xml.next() != XmlResourceParser.END_DOCUMENT) {
			if (xml.getEventType() == XmlResourceParser.START_TAG &&
				xml.getName().equals("manifest")) {
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if (xml.getAttributeName(i).equals("package")) {
						packageName = String.valueOf(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("installLocation")) {
						installLocation = Integer.parseInt(xml.getAttributeValue(i));
						// A value outside 0..2 is folded back to -1, the same as an absent
						// attribute.
						if ((installLocation > 2) || (installLocation < 0)) {
							installLocation = -1;
						}
					}
					if (xml.getAttributeName(i).equals("versionName")) {
						versionName = String.valueOf(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("versionCode")) {
						versionCode = Integer.parseInt(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("sharedUserId")) {
						sharedUserId = String.valueOf(xml.getAttributeValue(i));
					}
				}
			}
			if (xml.getEventType() == XmlResourceParser.START_TAG &&
				xml.getName().equals("uses-sdk")) {
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if (xml.getAttributeName(i).equals("minSdkVersion")) {
						minSdkVersion = Integer.parseInt(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("targetSdkVersion")) {
						targetSdkVersion = Integer.parseInt(xml.getAttributeValue(i));
					}
				}
			}
			if (xml.getEventType() == XmlResourceParser.START_TAG &&
				xml.getName().startsWith("uses-permission")) {
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if (xml.getAttributeName(i).equals("name")) {
						String perm = String.valueOf(xml.getAttributeValue(i));
						if (!permissions.contains(perm)) {
							permissions.add(perm);
						}
					}
				}
			}
			if (xml.getEventType() == XmlResourceParser.START_TAG &&
				xml.getName().equals("application")) {
				for (int i = 0; i < xml.getAttributeCount(); i++) {
					if (xml.getAttributeName(i).equals("label")) {
						label = String.valueOf(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("icon")) {
						// A reference attribute comes back as @ followed by the decimal id, for
						// example @12345, so dropping the first character leaves 12345 for
						// parseInt.
						iconRes = Integer.parseInt(xml.getAttributeValue(i).substring(1));
					}
					if (xml.getAttributeName(i).equals("roundIcon")) {
						roundIconRes = Integer.parseInt(xml.getAttributeValue(i).substring(1));
					}
					if (xml.getAttributeName(i).equals("isSplitRequired")) {
						// Boolean.valueOf gives true only for the text true, ignoring case; any
						// other value gives false.
						splitRequired = Boolean.valueOf(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("debuggable")) {
						debuggable = Boolean.valueOf(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("testOnly")) {
						testOnly = Boolean.valueOf(xml.getAttributeValue(i));
					}
					if (xml.getAttributeName(i).equals("name")) {
						appName = String.valueOf(xml.getAttributeValue(i));
					}
				}
			}
			// Leaving an activity or alias drops its candidate name and label, so a later category
			// can't bind to them.
			if (xml.getEventType() == XmlResourceParser.END_TAG &&
				(xml.getName().equals("activity") ||
					xml.getName().equals("activity-alias"))) {
				activity = null;
				launcherActivityLabel = null;
				launcherActivityDetected = false;
			}
			// Once a launcher has been found this whole block is skipped, so later activities
			// never replace it.
			if (launcherActivity == null) {
				if (xml.getEventType() == XmlResourceParser.START_TAG &&
					(xml.getName().equals("activity") || xml.getName().equals("activity-alias"))) {
					launcherActivityDetected = true;
					// Attributes are handled in document order. If both name and targetActivity
					// appear, whichever comes last is kept. enabled=false turns detection off, so
					// even a name read after it cannot bind to a LAUNCHER category.
					for (int i = 0; i < xml.getAttributeCount(); i++) {
						if (xml.getAttributeName(i).equals("name") ||
							(xml.getAttributeName(i).equals("targetActivity"))) {
							activity = String.valueOf(xml.getAttributeValue(i));
						} else if (xml.getAttributeName(i).equals("enabled") &&
							xml.getAttributeValue(i).equals("false")) {
							activity = null;
							launcherActivityDetected = false;
						} else if (xml.getAttributeName(i).equals("label")) {
							launcherActivityLabel = String.valueOf(xml.getAttributeValue(i));
						}
					}
				}
				if (xml.getEventType() == XmlResourceParser.START_TAG && launcherActivityDetected &&
					activity != null && xml.getName().equals("category")) {
					// Only the exact name android.intent.category.LAUNCHER counts.
					for (int i = 0; i < xml.getAttributeCount(); i++)
						if (xml.getAttributeName(i).equals("name") &&
							xml.getAttributeValue(i).equals("android.intent.category.LAUNCHER")) {
							launcherActivity = activity;
							launcherLabel = launcherActivityLabel;
						}
				}
			}
		}
		xml.close();
	}
	
	/**
	 * openTag holds the element whose start tag is still unterminated. A following start tag means
	 * that element has children, so > is appended first. An end tag with the same name means it
	 * had none, so it closes with />. level rises after every start tag and falls at every end
	 * tag, which puts attributes one tab deeper than their element. Any exception stops the walk
	 * and returns the text produced so far.
	 */
	private String buildXml() {
		StringBuilder xml = new StringBuilder();
		try {
			Map<String, String> namespaces = new HashMap<String, String>();
			String namespace;
			xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Decoded from \"" + apkFile.getAbsolutePath() + "\" -->");
			int level = 0;
			String permission, val, openTag = null;
			XmlResourceParser xmlr = openManifestParser(apkFile);
			while (xmlr.next() != XmlResourceParser.END_DOCUMENT) {
				if (xmlr.getEventType() == XmlResourceParser.START_TAG) {
					if (openTag != null) {
						// Prefix declarations are written just before the first child of manifest,
						// from the namespaces met on manifest's own attributes. The map is keyed
						// by URI, so each URI is declared once.
						if (openTag.equals("manifest")) {
							for (Map.Entry<String, String> namespace_entry : namespaces.entrySet()) {
								namespace = namespace_entry.getValue();
								val = namespace_entry.getKey();
								xml.append(indent(level) + "xmlns:" + namespace + "=\"" + val + "\"");

							}
						}
						xml.append(">");
					}
					openTag = xmlr.getName();
					// Permission labels are looked up only after attachPackage has supplied a
					// PackageManager.
					if ((packageManager != null) && (openTag != null) && openTag.equals("uses-permission")) {
						permission = xmlr.getAttributeValue(androidNamespace, "name");
						if (permission != null) {
							String permissionLabel = AppUtils.getPermissionLabel(packageManager, permission);
							if (permissionLabel != null)
								xml.append(indent(level) + "<!-- " + permissionLabel + " -->");
						}
					}
					xml.append(indent(level) + "<" + openTag);
					if (xmlr.getAttributeCount() > 0) {
						level += 1;
						String name;
						for (int i = 0; i < xmlr.getAttributeCount(); i++) {
							namespace = xmlr.getAttributeNamespace(i);
							if ((namespace != null) && !namespace.equals("")) {
								// The prefix is the text after the last slash of the namespace
								// URI, so the android namespace URI yields android:.
								int pos = namespace.lastIndexOf('/');
								if ((pos != -1) && (pos < namespace.length() - 1)) {
									pos++;
									name = namespace.substring(pos);
									namespaces.put(namespace, name);
									namespace = name + ":";
								}
							} else {
								namespace = "";
							}
							name = String.valueOf(xmlr.getAttributeName(i));
							// Only android-prefixed enum and flag attributes are read as integers
							// and named by ManifestConstants, and a missing integer is passed as
							// 0; all other attributes keep their string value.
							if (namespace.equals("android:")) {
								if (name.equals("installLocation")) {
									val = ManifestConstants.installLocation(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("windowSoftInputMode")) {
									val = ManifestConstants.windowSoftInputMode(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("launchMode")) {
									val = ManifestConstants.launchMode(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("screenOrientation")) {
									val = ManifestConstants.screenOrientation(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("configChanges")) {
									val = ManifestConstants.configChanges(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("protectionLevel")) {
									val = ManifestConstants.protectionLevel(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("appCategory")) {
									val = ManifestConstants.appCategory(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("foregroundServiceType")) {
									val = ManifestConstants.foregroundServiceType(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("gwpAsanMode")) {
									val = ManifestConstants.gwpAsanMode(xmlr.getAttributeIntValue(i, 0));
								} else if (name.equals("uiOptions")) {
									val = ManifestConstants.uiOptions(xmlr.getAttributeIntValue(i, 0));
								} else {
									val = String.valueOf(xmlr.getAttributeValue(i));
								}
							} else {
								val = String.valueOf(xmlr.getAttributeValue(i));
							}
							// A value of the form @ plus digits is a resource reference. With
							// Resources set it becomes @ plus the resolved name; otherwise it
							// becomes the id as eight hex digits, so @12345 turns into
							// @0x00003039.
							if (val.matches("^@\\d+$")) {
								int id = Integer.parseInt(val.substring(1));
								if (resources != null) {
									val = "@" + resolveResourceName(id);
								} else {
									val = String.format("@0x%08x", id);
								}
							}
							xml.append(indent(level) + namespace + name + "=\"" + StringsWriter.escape(val) + "\"");
						}
					} else {
						level++;
					}
				}
				if (xmlr.getEventType() == XmlResourceParser.END_TAG) {
					// level is lowered first so that a closing tag lines up with its opening tag.
					level -= 1;
					if (openTag != null && openTag.equals(xmlr.getName())) {
						xml.append(" />");
					} else {
						xml.append(indent(level) + "</" + xmlr.getName() + ">");
					}
					openTag = null;
				}
			}
			xmlr.close();
		} catch (Exception e) {}
		return xml.toString();
	}
	
	public void setResources(Resources res) {
		resources = res;
	}
	
	/**
	 * If the app's resources cannot be loaded, resources keep their previous value, while the
	 * PackageManager is still stored for permission labels.
	 */
	public void attachPackage(PackageManager pm, PackageInfo packageInfo) {
		packageManager = pm;
		try {
			resources = pm.getResourcesForApplication(packageInfo.applicationInfo);
		} catch (Exception e) {}
	}
	
	/**
	 * getResourceName gives package:type/name. Names in this manifest's own package drop the
	 * package part, so com.example:drawable/icon becomes drawable/icon, while other packages'
	 * names keep theirs. When packageName is empty nothing is removed, and an id that cannot be
	 * resolved becomes 0x plus its hex digits.
	 */
	private String resolveResourceName(int id) {
		String resid;
		try {
			resid = resources.getResourceName(id);
			if (!packageName.isEmpty() && resid.startsWith(packageName)) {
				resid = resid.split(":", 2)[1];
			}
		} catch (Exception e) {
			resid = "0x" + Long.toHexString(id);
		}
		return resid;
	}
	
	public Resources getResources() {
		return resources;
	}
	
	public List<String> getPermissions() {
		return permissions;
	}
	
	public boolean isSplitRequired() {
		return splitRequired;
	}
	
	public boolean isDebuggable() {
		return debuggable;
	}
	
	public boolean isTestOnly() {
		return testOnly;
	}
	
	public int getMinSdkVersion() {
		return minSdkVersion;
	}
	
	public int getTargetSdkVersion() {
		return targetSdkVersion;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getLauncherActivity() {
		return launcherActivity;
	}
	
	public int getInstallLocation() {
		return installLocation;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public String getSharedUserId() {
		return sharedUserId;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getAppLabel() {
		return label;
	}
	
	public String getLauncherLabel() {
		return launcherLabel;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public int getRoundIconRes() {
		return roundIconRes;
	}
	
	@Override
	public String toString() {
		return buildXml();
	}
	
	/**
	 * Both the AssetManager instance and its addAssetPath call are reached by reflection. A failed
	 * call leaves a null object or cookie -1 rather than throwing there. The AssetManager is closed
	 * here and goes once the parser is closed.
	 */
	private XmlResourceParser openManifestParser(File apk) throws IOException {
		Object assetObject = this.newAssetManager();
		int cookie = this.addAssetPath(apk, assetObject);
		// The cookie selects the asset path just added, so the manifest is read from this APK.
		XmlResourceParser parser = ((AssetManager) assetObject).openXmlResourceParser(cookie, "AndroidManifest.xml");
		((AssetManager) assetObject).close();
		return parser;
	}
	
	private int addAssetPath(File apk, Object assetObject) {
		int cookie = -1;
		try {
			cookie = (Integer) assetObject.getClass()
				.getMethod("addAssetPath", new Class[] {String.class})
				.invoke(assetObject, apk.getAbsolutePath());
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {}
		return cookie;
	}
	
	private Object newAssetManager() {
		Object result = null;
		try {
			result = Class.forName("android.content.res.AssetManager").newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {}
		return result;
	}
	
	/**
	 * Every result starts a new line and then adds one tab per level; zero or negative nesting
	 * gives just the newline.
	 */
	private String indent(int nesting) {
		StringBuilder padding = new StringBuilder();
		padding.append("\n");
		for (; nesting > 0; nesting--) {
			padding.append("\t");
		}
		return padding.toString();
	}
	
	/**
	 * Collects the first folder under lib/ for each file entry, so lib/arm64-v8a/libfoo.so gives
	 * arm64-v8a, once per folder and sorted. Files directly under lib/ have no further slash and
	 * are skipped. Any failure, out-of-memory included, returns what was gathered so far.
	 */
	public List<String> getNativeLibraries() {
		List<String> list = new ArrayList<String>();
		try {
			ZipArchive zip = new ZipArchive(apkFile);
			Enumeration<ZipEntry> zipEntries = zip.getEntries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith("lib/")) continue;
				name = name.substring(4);
				int idx = name.indexOf('/');
				if (idx != -1) {
					name = name.substring(0, idx);
					if(!list.contains(name))
						list.add(name);
				}
			}
			zip.close();
		} catch (OutOfMemoryError | Exception e) {}
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Keeps each file under lib/ as size;folder/file, for example 4096;x86/libfoo.so, using the
	 * entry's getSize value. The list is ordered by the part after the semicolon through
	 * NameComparator, and failures return what was gathered so far.
	 */
	public List<String> getNativeLibrariesWithSizes() {
		List<String> list = new ArrayList<String>();
		try {
			ZipArchive zip = new ZipArchive(apkFile);
			Enumeration<ZipEntry> zipEntries = zip.getEntries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith("lib/")) continue;
				name = name.substring(4);
				int idx = name.indexOf('/');
				if (idx != -1) {
					name = entry.getSize() + ";" + name;
					// Only fully identical size;path strings are dropped as duplicates.
					if(!list.contains(name))
						list.add(name);
				}
			}
			zip.close();
		} catch (OutOfMemoryError | Exception e) {}
		Collections.sort(list, new NameComparator());
		return list;
	}
	
}
