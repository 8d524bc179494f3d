/*
 * Stand-in for an outside zip reader: reads a zip file's entries and their data, handing on to
 * java.util.zip.ZipFile.
 */
package archive.zip;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipFile;

public class ZipArchive implements Closeable {

    private final ZipFile zip;

    public ZipArchive(File file) throws IOException {
        zip = new ZipFile(file);
    }

    public ZipArchive(String path) throws IOException {
        this(new File(path));
    }

    /** The entry of that name, or null when the archive has none. */
    public ZipEntry getEntry(String name) {
        java.util.zip.ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : new ZipEntry(entry);
    }

    public Enumeration<ZipEntry> getEntries() {
        final Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
        return new Enumeration<ZipEntry>() {
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            public ZipEntry nextElement() {
                return new ZipEntry(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        return zip.getInputStream(entry);
    }

    public void close() throws IOException {
        zip.close();
    }
}
