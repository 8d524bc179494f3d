/*
 * Reports dex statistics for the archives it is given: per-file counts of methods, fields,
 * strings, classes, types and prototypes, plus version and size. readDexFiles opens each archive
 * and parses its top-level classes*.dex entries through FileUtils.readDexInfo. Results collect in
 * a shared map, which callers can also fill directly through addDex. processFile then prints every
 * collected entry in numeric order, with totals when more than one dex is known. All output goes
 * to the task log; no file is written.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.BufferSizes;
import ru.solranor.apktool.util.DexInfo;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;
import archive.zip.ZipArchive;
import archive.zip.ZipEntry;

public class DexInfoTask extends BaseTask {
	
	private Context context;
	/**
	 * Insertion-ordered and kept for the task's lifetime. Entries from a later archive that share
	 * a name with earlier ones replace them, and each processFile call reports everything gathered
	 * so far.
	 */
	private Map<String, DexInfo> dexMap;
	private String header;
	
	public DexInfoTask(Context context, String header) {
		// No selection callback, and notifications are switched off, so the result only shows up
		// in the task log.
		super(context, null);
		this.context = context;
		this.header = header;
		this.dexMap = new LinkedHashMap<String, DexInfo>();
		setNotificationEnabled(false);
	}
	
	@Override
	protected int getTitle() {
		return R.string.dexs_info;
	}
	
	/**
	 * Lets a caller supply already-read entries; processFile with a null file then reports only
	 * these.
	 */
	public void addDex(String name, DexInfo info) {
		this.dexMap.put(name , info);
	}
	
	@Override
	protected boolean processFile(File file) {
		try {
			if (file != null) {
				dexMap.putAll(readDexFiles(file));
			}
	        if (!dexMap.isEmpty()) {
				int count = 0;
				int methods_count = 0;
				int fields_count = 0;
				int strings_count = 0;
				int classes_count = 0;
				int types_count = 0;
				int protos_count = 0;
				long size = 0;
				if (header != null) {
					logText(R.string.text, header);
					logText(R.string.text, "");
				}
				// Sorted by the digits in each name rather than as plain text, so classes10.dex
				// follows classes9.dex instead of coming right after classes.dex.
				ArrayList<String> nums = new ArrayList<String>(dexMap.keySet());
				Collections.sort(nums, new NumericNameComparator());
				for (String rname : nums) {
					if (count > 0) {
						logText(R.string.text, "");
					}
					logText(R.string.text, rname);
					DexInfo s = dexMap.get(rname);
					methods_count += s.methods;
					fields_count += s.fields;
					strings_count += s.strings;
					classes_count += s.classes;
					types_count += s.types;
					protos_count += s.protos;
					size += s.size;
					logText(R.string.text, context.getString(R.string.dex_version) + ": " + s.version);
					logText(R.string.text, context.getString(R.string.methods_count) + ": " + String.valueOf(s.methods)
					+ " (" + AppUtils.percent(65536, s.methods, 2) + ")");
					logText(R.string.text, context.getString(R.string.fields_count) + ": " + String.valueOf(s.fields)
					+ " (" + AppUtils.percent(65536, s.fields, 2) + ")");
					logText(R.string.text, context.getString(R.string.strings_count) + ": " + String.valueOf(s.strings));
					logText(R.string.text, context.getString(R.string.class_count) + ": " + String.valueOf(s.classes));
					logText(R.string.text, context.getString(R.string.types_count) + ": " + String.valueOf(s.types));
					logText(R.string.text, context.getString(R.string.protos_count) + ": " + String.valueOf(s.protos));
					logText(R.string.text, context.getString(R.string.size_label) + ": " +
					SizeFormat.format(s.size, Settings.sizeFormat));
					count++;
				}
				// Totals, and the number of dex files the combined methods and fields would need,
				// are printed only when there are at least two entries.
				if (dexMap.size() > 1) {
					int mdexs = dexCountFor(methods_count);
					int fdexs = dexCountFor(fields_count);
					String methods = context.getResources().getQuantityString(R.plurals.need_dex,mdexs,mdexs);
					String fields = context.getResources().getQuantityString(R.plurals.need_dex,fdexs,fdexs);
					logText(R.string.text, "");
					logText(R.string.text, context.getString(R.string.total) +
					" (" + String.valueOf(dexMap.size()) + " dex)");
					logText(R.string.text, context.getString(R.string.methods_count) + ": " + String.valueOf(methods_count) + " (" + methods + ")");
					logText(R.string.text, context.getString(R.string.fields_count) + ": " + String.valueOf(fields_count) + " (" + fields + ")");
					logText(R.string.text, context.getString(R.string.strings_count) + ": " + String.valueOf(strings_count));
					logText(R.string.text, context.getString(R.string.class_count) + ": " + String.valueOf(classes_count));
					logText(R.string.text, context.getString(R.string.types_count) + ": " + String.valueOf(types_count));
					logText(R.string.text, context.getString(R.string.protos_count) + ": " + String.valueOf(protos_count));
					logText(R.string.text, context.getString(R.string.size_label) + ": " +
					SizeFormat.format(size, Settings.sizeFormat));
				}
				logText(R.string.text, "");
				logText(R.string.dex_limit_info, 65536);
	        } else {
	        	// An empty map still counts as success; only a thrown error makes processFile
	        	// return false.
	        	logWarning(R.string.not_found, (Object) null);
	        }
            return true;
		} catch (OutOfMemoryError e) {
            logError(R.string.errorf, e.toString());
        } catch (Exception e) {
            logError(R.string.errorf, e.toString());
        }
        return false;
	}

	@Override
	protected boolean isShowProgress() {
		return true;
	}
	
	/**
	 * Walks every entry of the archive and keeps only files whose whole name is "classes.dex" or
	 * "classes" plus digits plus ".dex"; "classes2.dex" matches, while "lib/classes.dex" and
	 * "classes_2.dex" do not. Entries that readDexInfo cannot parse (null) are skipped.
	 */
	private Map<String, DexInfo> readDexFiles(File file) throws IOException {
        Map<String, DexInfo> dexList = new LinkedHashMap<String, DexInfo>();
        try (ZipArchive zipFile = new ZipArchive(file)) {
            Enumeration<ZipEntry> zipEntries = zipFile.getEntries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                if (!entry.isDirectory()) {
                    if (entry.getName().matches("^classes(\\d+)?\\.dex$")) {
                        InputStream dex = new BufferedInputStream(zipFile.getInputStream(entry), BufferSizes.bufferSize());
                        DexInfo i = FileUtils.readDexInfo(dex);
                        if (i != null) {
							// Size is taken from the zip entry rather than from the parsed dex.
							i.size = entry.getSize();
							dexList.put(entry.getName(), i);
						}
                    }
                }
            }
        }
        return dexList;
    }

	// Number of dex files needed to hold the given count under the 64K limit
	private int dexCountFor(int count) {
		// Ceiling division by 65536: 70000 gives 1 full dex plus a remainder, so 2; exactly 65536
		// gives 1; 0 gives 0.
		int d = count / 65536;
		if ((count % 65536) > 0) {d++;}
		return d;
	}
	
	/**
	 * Compares names by their digits only: "classes.dex" has none and counts as 0, so it sorts
	 * before "classes2.dex" (2) and "classes10.dex" (10).
	 */
	class NumericNameComparator implements Comparator<String> {
		@Override
		public int compare(String a, String b) {
			return extractNumber(a) - extractNumber(b);
		}

		private int extractNumber(String name) {
			String numberPart = name.replaceAll("\\D", "");
			return numberPart.isEmpty() ? 0 : Integer.parseInt(numberPart);
		}
	}

}
