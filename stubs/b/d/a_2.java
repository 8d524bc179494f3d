package b.d;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Stand-in for the outside stream checksum helper: the CRC-32 of everything a stream holds
 * (java.util.zip.CRC32). The stream is read to its end and closed.
 */
public class a_2 {
	public static CRC32 a(InputStream in) throws IOException {
		CRC32 crc = new CRC32();
		try (InputStream is = in) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) crc.update(buffer, 0, read);
		}
		return crc;
	}
}
