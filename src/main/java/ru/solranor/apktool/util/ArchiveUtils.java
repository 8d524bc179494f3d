package ru.solranor.apktool.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip archives of files and folders.
 */
public class ArchiveUtils {

	/**
	 * Packs the files, folders with their content, into the zip at dest, each under its own name.
	 * method is the entries' zip method (ZipEntry.DEFLATED at level, or ZipEntry.STORED); store
	 * stores them uncompressed whatever the method. False when the archive could not be written.
	 */
	public static boolean compress(File[] files, String dest, int method, boolean store, int level) {
		boolean stored = store || method == ZipEntry.STORED;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
			zip.setLevel(level);
			for (File file : files) add(zip, file, file.getName(), stored);
			return true;
		} catch (IOException e) {
			new File(dest).delete();
			return false;
		}
	}

	private static void add(ZipOutputStream zip, File file, String name, boolean stored) throws IOException {
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			File[] children = file.listFiles();
			if (children != null) for (File child : children) add(zip, child, name + "/" + child.getName(), stored);
			return;
		}
		byte[] data = FileUtils.readFileToByteArray(file);
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

}
