/*
 * Wraps a ZipOutputStream. open wraps a stream; then, for each entry, putEntry is called, its
 * bytes are written and closeEntry follows. A final close finishes the archive and closes the
 * underlying stream.
 */
package ru.solranor.apktool.util.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip entry by entry. A stored entry must come with its size, compressed size and
 * CRC-32 set; a deflated one is compressed as it is written.
 */
public class ZipWriter {

	private final ZipOutputStream out;

	private ZipWriter(OutputStream out) {
		// Closing this writer also closes the stream passed in.
		this.out = new ZipOutputStream(out);
	}

	public static ZipWriter open(OutputStream out) {
		return new ZipWriter(out);
	}

	public void putEntry(ZipEntry entry) throws IOException {
		// putNextEntry closes an entry that is still open before starting the new one.
		out.putNextEntry(entry);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void closeEntry() throws IOException {
		out.closeEntry();
	}

	public void close() throws IOException {
		out.close();
	}
}
