package zip.archive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipFile;

/**
 * Stand-in for the zip reader of the outside library the app was built with: reads through
 * java.util.zip.ZipFile.
 */
public class ZipArchive implements Closeable {

	private final ZipFile zip;

	public ZipArchive(File file) throws IOException {
		zip = new ZipFile(file);
	}

	public Enumeration<ZipEntry> entries() {
		final Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
		return new Enumeration<ZipEntry>() {
			@Override
			public boolean hasMoreElements() {
				return entries.hasMoreElements();
			}

			@Override
			public ZipEntry nextElement() {
				return new ZipEntry(entries.nextElement());
			}
		};
	}

	/** The entry of that name, or null. */
	public ZipEntry getEntry(String name) {
		java.util.zip.ZipEntry entry = zip.getEntry(name);
		return entry == null ? null : new ZipEntry(entry);
	}

	public InputStream getInputStream(ZipEntry entry) throws IOException {
		return zip.getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}

}
