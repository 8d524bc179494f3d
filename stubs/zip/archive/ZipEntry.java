package zip.archive;

/**
 * Stand-in for the zip entry of the outside library's zip reader (see ZipArchive).
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	ZipEntry(java.util.zip.ZipEntry entry) {
		super(entry);
	}

}
