package g.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the outside ELF string reader and patcher. It reads an ELF file (32 or 64 bit,
 * either byte order), reports every string of its .dynstr section and every text of its .rodata
 * section, replaces strings in place with texts no longer in UTF-8 bytes (the rest filled with
 * zero bytes) and writes the patched file.
 */
public class a_2 {

	/** The strings of .dynstr. */
	public final List<c_2> b = new ArrayList<>();
	/** The texts of .rodata. */
	public final List<c_2> c = new ArrayList<>();

	private final byte[] data;

	public a_2(InputStream in, b_2 listener) throws IOException {
		data = in.readAllBytes();
		if (data.length < 0x34 || data[0] != 0x7f || data[1] != 'E' || data[2] != 'L' || data[3] != 'F') {
			throw new IOException("not an ELF file");
		}
		boolean is64 = data[4] == 2;
		ByteBuffer buf = ByteBuffer.wrap(data).order(data[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		try {
			long shoff = is64 ? buf.getLong(0x28) : buf.getInt(0x20) & 0xffffffffL;
			int entSize = buf.getShort(is64 ? 0x3a : 0x2e) & 0xffff;
			int count = buf.getShort(is64 ? 0x3c : 0x30) & 0xffff;
			int namesIndex = buf.getShort(is64 ? 0x3e : 0x32) & 0xffff;
			long[][] sections = new long[count][];
			for (int i = 0; i < count; i++) {
				int h = (int) (shoff + (long) i * entSize);
				long offset = is64 ? buf.getLong(h + 0x18) : buf.getInt(h + 0x10) & 0xffffffffL;
				long size = is64 ? buf.getLong(h + 0x20) : buf.getInt(h + 0x14) & 0xffffffffL;
				// name offset, type (8 = no bytes in the file), offset, size
				sections[i] = new long[]{buf.getInt(h) & 0xffffffffL, buf.getInt(h + 4), offset, size};
			}
			if (namesIndex >= count) throw new IOException("no section names");
			for (long[] s : sections) {
				if (s[1] == 8 || s[2] + s[3] > data.length) continue;
				String name = cString((int) (sections[namesIndex][2] + s[0]));
				if (name.equals(".dynstr")) {
					readStrings((int) s[2], (int) (s[2] + s[3]), "dynstr", 1, b, listener);
				} else if (name.equals(".rodata")) {
					readStrings((int) s[2], (int) (s[2] + s[3]), "rodata", 4, c, listener);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("broken ELF file", e);
		}
	}

	private String cString(int start) {
		int end = start;
		while (data[end] != 0) end++;
		return new String(data, start, end - start, StandardCharsets.UTF_8);
	}

	/** The zero-ended texts of at least minLength bytes in [start, end) that are readable UTF-8. */
	private void readStrings(int start, int end, String type, int minLength, List<c_2> list, b_2 listener) {
		int i = start;
		while (i < end) {
			int from = i;
			while (i < end && data[i] != 0) i++;
			if (i < end && i - from >= minLength) {
				String text = readable(from, i);
				if (text != null) {
					c_2 entry = new c_2(from, type, text);
					list.add(entry);
					listener.a(entry);
				}
			}
			i++;
		}
	}

	private String readable(int from, int to) {
		for (int k = from; k < to; k++) {
			int v = data[k] & 0xff;
			if (v < 0x20 && v != '\t' && v != '\n' && v != '\r' || v == 0x7f) return null;
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data, from, to - from)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * Writes each non-empty replacement over every string of the section equal to its original.
	 * A replacement longer in bytes than its original is refused.
	 */
	public void a(List<String> originals, List<String> replacements, List<c_2> section) {
		for (int i = 0; i < originals.size(); i++) {
			String original = originals.get(i);
			String replacement = replacements.get(i);
			if (replacement.isEmpty()) continue;
			byte[] old = original.getBytes(StandardCharsets.UTF_8);
			byte[] bytes = replacement.getBytes(StandardCharsets.UTF_8);
			if (bytes.length > old.length) {
				throw new IllegalArgumentException("\"" + replacement + "\" is longer than \"" + original + "\"");
			}
			for (c_2 entry : section) {
				if (entry.c.equals(original)) {
					System.arraycopy(bytes, 0, data, entry.a, bytes.length);
					Arrays.fill(data, entry.a + bytes.length, entry.a + old.length, (byte) 0);
				}
			}
		}
	}

	/** Writes the file with the replacements made so far. */
	public void a(OutputStream out) throws IOException {
		out.write(data);
	}
}
