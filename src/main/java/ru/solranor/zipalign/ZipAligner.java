package ru.solranor.zipalign;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;

/**
 * The app's zipalign: copies a zip entry by entry, unchanged, and pads the local header of each
 * stored (uncompressed) entry so that its data starts at a multiple of the alignment, as Android
 * wants for APKs. With pageAlignLibs, stored .so files are aligned to the 4096-byte page instead.
 * The padding is an alignment extra field (id 0xD935), as apksig writes it.
 */
public class ZipAligner {

	private static final int LOCAL_HEADER = 0x04034b50;
	private static final int CENTRAL_HEADER = 0x02014b50;
	private static final int END_OF_CENTRAL = 0x06054b50;
	private static final int DATA_DESCRIPTOR = 0x08074b50;
	private static final short ALIGNMENT_EXTRA = (short) 0xD935;
	private static final int PAGE_SIZE = 4096;

	/**
	 * Writes the aligned copy of in to out. Returns true on an error (a broken or zip64 archive,
	 * an I/O failure), false when out was written.
	 */
	public static boolean align(String in, String out, int alignment, boolean pageAlignLibs) {
		try (RandomAccessFile src = new RandomAccessFile(in, "r");
			 OutputStream dst = new BufferedOutputStream(new FileOutputStream(out))) {
			copyAligned(src, dst, alignment, pageAlignLibs);
			return false;
		} catch (IOException | RuntimeException e) {
			new File(out).delete();
			return true;
		}
	}

	private static void copyAligned(RandomAccessFile src, OutputStream dst, int alignment, boolean pageAlignLibs) throws IOException {
		ByteBuffer end = findEndOfCentralDirectory(src);
		int count = end.getShort(10) & 0xffff;
		long cdSize = end.getInt(12) & 0xffffffffL;
		long cdOffset = end.getInt(16) & 0xffffffffL;
		if (count == 0xffff || cdOffset == 0xffffffffL) throw new IOException("zip64 is not supported");
		ByteBuffer central = read(src, cdOffset, (int) cdSize);
		ByteBuffer newCentral = ByteBuffer.allocate((int) cdSize).order(ByteOrder.LITTLE_ENDIAN);
		long written = 0;
		for (int i = 0; i < count; i++) {
			int p = central.position();
			if (central.getInt(p) != CENTRAL_HEADER) throw new IOException("bad central directory");
			int entryLength = 46 + (central.getShort(p + 28) & 0xffff) + (central.getShort(p + 30) & 0xffff)
				+ (central.getShort(p + 32) & 0xffff);
			byte[] entry = new byte[entryLength];
			central.get(entry);
			ByteBuffer header = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
			long localOffset = header.getInt(42) & 0xffffffffL;
			header.putInt(42, (int) written);
			newCentral.put(entry);
			written += copyEntry(src, dst, localOffset, written, header, alignment, pageAlignLibs);
		}
		dst.write(newCentral.array());
		end.putInt(16, (int) written);
		dst.write(end.array());
	}

	/** Copies the local header, data and data descriptor of one entry to offset; returns the length written. */
	private static long copyEntry(RandomAccessFile src, OutputStream dst, long localOffset, long offset,
			ByteBuffer central, int alignment, boolean pageAlignLibs) throws IOException {
		ByteBuffer local = read(src, localOffset, 30);
		if (local.getInt(0) != LOCAL_HEADER) throw new IOException("bad local header");
		int flags = local.getShort(6) & 0xffff;
		int method = local.getShort(8) & 0xffff;
		int nameLength = local.getShort(26) & 0xffff;
		int extraLength = local.getShort(28) & 0xffff;
		byte[] name = read(src, localOffset + 30, nameLength).array();
		byte[] extra = read(src, localOffset + 30 + nameLength, extraLength).array();
		long dataSize = central.getInt(20) & 0xffffffffL;
		long dataStart = localOffset + 30 + nameLength + extraLength;
		if (method == ZipEntry.STORED) {
			int align = pageAlignLibs && new String(name, "UTF-8").endsWith(".so") ? PAGE_SIZE : alignment;
			extra = alignedExtra(withoutAlignmentExtra(extra), offset + 30 + nameLength, align);
		}
		local.putShort(28, (short) extra.length);
		dst.write(local.array());
		dst.write(name);
		dst.write(extra);
		long length = dataSize;
		if ((flags & 8) != 0) {
			// A data descriptor follows the data: crc, sizes and an optional signature.
			boolean signed = read(src, dataStart + dataSize, 4).getInt(0) == DATA_DESCRIPTOR;
			length += signed ? 16 : 12;
		}
		copy(src, dst, dataStart, length);
		return 30 + nameLength + extra.length + length;
	}

	/** The extra field with the alignment records of an earlier alignment left out. */
	private static byte[] withoutAlignmentExtra(byte[] extra) {
		ByteBuffer in = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer out = ByteBuffer.allocate(extra.length).order(ByteOrder.LITTLE_ENDIAN);
		while (in.remaining() >= 4) {
			short id = in.getShort();
			int size = in.getShort() & 0xffff;
			if (size > in.remaining()) return extra;
			byte[] data = new byte[size];
			in.get(data);
			if (id != ALIGNMENT_EXTRA) out.putShort(id).putShort((short) size).put(data);
		}
		if (in.remaining() > 0) return extra;
		byte[] kept = new byte[out.position()];
		out.flip();
		out.get(kept);
		return kept;
	}

	/** Appends an alignment record so that data written after the extra, from extraStart on, is aligned. */
	private static byte[] alignedExtra(byte[] extra, long extraStart, int alignment) {
		if (alignment <= 1 || (extraStart + extra.length) % alignment == 0) return extra;
		long dataStart = extraStart + extra.length + 6;
		int padding = (int) ((alignment - dataStart % alignment) % alignment);
		ByteBuffer out = ByteBuffer.allocate(extra.length + 6 + padding).order(ByteOrder.LITTLE_ENDIAN);
		out.put(extra).putShort(ALIGNMENT_EXTRA).putShort((short) (2 + padding)).putShort((short) alignment);
		return out.array();
	}

	private static ByteBuffer findEndOfCentralDirectory(RandomAccessFile src) throws IOException {
		long length = src.length();
		int tail = (int) Math.min(length, 22 + 0xffff);
		ByteBuffer buf = read(src, length - tail, tail);
		for (int p = tail - 22; p >= 0; p--) {
			if (buf.getInt(p) == END_OF_CENTRAL && p + 22 + (buf.getShort(p + 20) & 0xffff) == tail) {
				byte[] end = new byte[tail - p];
				buf.position(p);
				buf.get(end);
				return ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN);
			}
		}
		throw new IOException("not a zip archive");
	}

	private static ByteBuffer read(RandomAccessFile src, long offset, int length) throws IOException {
		byte[] data = new byte[length];
		src.seek(offset);
		src.readFully(data);
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void copy(RandomAccessFile src, OutputStream dst, long offset, long length) throws IOException {
		byte[] buf = new byte[65536];
		src.seek(offset);
		while (length > 0) {
			int n = src.read(buf, 0, (int) Math.min(buf.length, length));
			if (n < 0) throw new IOException("truncated entry");
			dst.write(buf, 0, n);
			length -= n;
		}
	}
}
