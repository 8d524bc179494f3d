/*
 * Stand-in for an outside zip reader's entry: a java.util.zip.ZipEntry.
 */
package archive.zip;

public class ZipEntry extends java.util.zip.ZipEntry {

    public ZipEntry(String name) {
        super(name);
    }

    public ZipEntry(java.util.zip.ZipEntry entry) {
        super(entry);
    }
}
