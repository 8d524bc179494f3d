/*
 * Zip helpers built on java.util.zip. zip delegates to compress, which walks files and folders
 * recursively through add. extract copies entries out of an archive. repack streams one archive
 * into another while dropping chosen entries. add reads each file whole into memory before writing
 * it.
 */
package ru.solranor.apktool.util;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.solranor.apktool.util.archive.FileEntry;

/**
 * Zip archives: pack files and folders into one, unpack one into a folder.
 */
public class ArchiveUtils {

    /**
     * Packs the files, each under its own name, into outPath at the given deflate level. False, with
     * no archive left behind, when it could not be written.
     */
    public static boolean zip(File[] files, String outPath, int level) {
        // Always deflated; the false flag leaves forced storing off.
        return compress(files, outPath, ZipEntry.DEFLATED, false, level);
    }

    /**
     * Unpacks the archive into destDir: only the named entries unless names is null, each under its
     * bare name when flat.
     */
    public static void extract(Context context, File archive, File destDir, List<String> names, boolean flat) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped; folders come from the file entries' parents.
                if (entry.isDirectory() || (names != null && !names.contains(entry.getName()))) continue;
                // flat keeps only the last path segment, e.g. res/raw/a.txt becomes destDir/a.txt,
                // so files with the same name overwrite one another.
                File out = new File(destDir, flat ? new File(entry.getName()).getName() : entry.getName());
                // Needed because the archive need not list a folder entry before its files.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    IOUtils.copy(in, os);
                }
            }
        }
    }



	/**
	 * Packs the files, folders with their content, into the zip at dest, each under its own name.
	 * method is the entries' zip method (ZipEntry.DEFLATED at level, or ZipEntry.STORED); store
	 * stores them uncompressed whatever the method. False when the archive could not be written.
	 */
	public static boolean compress(File[] files, String dest, int method, boolean store, int level) {
		// For example, method DEFLATED with store true still gives stored entries.
		boolean stored = store || method == ZipEntry.STORED;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
			// The level only affects deflated entries.
			zip.setLevel(level);
			for (File file : files) add(zip, file, file.getName(), stored);
			return true;
		} catch (IOException e) {
			// Removes the partial archive; try-with-resources has already closed the stream when
			// the catch runs.
			new File(dest).delete();
			return false;
		}
	}

	private static void add(ZipOutputStream zip, File file, String name, boolean stored) throws IOException {
		if (file.isDirectory()) {
			// Each folder gets its own entry ending in a slash, so empty folders survive.
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			File[] children = file.listFiles();
			// listFiles gives null for an unreadable folder, which is then packed as empty.
			if (children != null) for (File child : children) add(zip, child, name + "/" + child.getName(), stored);
			return;
		}
		byte[] data = FileUtils.readFileToByteArray(file);
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		// Stored entries need their size and CRC set before putNextEntry, which is why the whole
		// file is read first.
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

    /**
     * Copies the zip at in to out entry by entry, each keeping its method (stored stays stored),
     * leaving out the entries whose file name is in excludedNames, the excludedEntries, and, unless
     * preserveSignatures, the old signature files of META-INF.
     */
    public static void repack(String in, String out, List<String> excludedNames, List<FileEntry> excludedEntries, boolean preserveSignatures) throws IOException {
        List<String> excluded = new java.util.ArrayList<>();
        for (FileEntry e : excludedEntries) excluded.add(e.getName());
        try (ZipFile zip = new ZipFile(in); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Entries match by full path or by bare file name; excluding classes.dex by name
                // drops it from every folder.
                if (excluded.contains(name) || excludedNames.contains(new File(name).getName())
                        || (!preserveSignatures && Toaster.isIgnored(name))) continue;
                ZipEntry copy = new ZipEntry(entry);
                // A recompressed entry may differ in size from the original, and closeEntry
                // rejects a mismatch with a preset compressed size. Deflated copies therefore drop
                // it, while stored entries keep their size and CRC.
                if (copy.getMethod() != ZipEntry.STORED) copy.setCompressedSize(-1);
                zos.putNextEntry(copy);
                try (InputStream is = zip.getInputStream(entry)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeEntry();
            }
        }
    }
}
