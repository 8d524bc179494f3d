package ru.solranor.apktool.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives: pack files into one, unpack one into a folder.
 */
public class ArchiveUtils {

    /** Packs the files, each under its own name, into outPath at the given deflate level. */
    public static void zip(File[] files, String outPath, int level) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outPath))) {
            out.setLevel(level);
            for (File f : files) {
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }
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
                if (entry.isDirectory() || (names != null && !names.contains(entry.getName()))) continue;
                File out = new File(destDir, flat ? new File(entry.getName()).getName() : entry.getName());
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    IOUtils.copy(in, os);
                }
            }
        }
    }
}
