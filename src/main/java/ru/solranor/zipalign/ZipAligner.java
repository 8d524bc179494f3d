package ru.solranor.zipalign;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * The app's zipalign: copies a zip entry by entry, unchanged, starting the data of every stored
 * entry at a multiple of the alignment (native libraries at 4096 when soPageAlign is set).
 */
public class ZipAligner {

	/** Returns true when it failed. */
	public static boolean align(String in, String out, int alignment, boolean soPageAlign) {
		try (ZipFile zip = new ZipFile(new File(in));
				ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new File(out))) {
			for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements(); ) {
				ZipArchiveEntry entry = entries.nextElement();
				ZipArchiveEntry copy = new ZipArchiveEntry(entry);
				if (entry.getMethod() == ZipEntry.STORED) {
					copy.setAlignment(soPageAlign && entry.getName().endsWith(".so") ? 4096 : alignment);
				}
				zos.addRawArchiveEntry(copy, zip.getRawInputStream(entry));
			}
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
