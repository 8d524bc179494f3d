package core.apk.res.decoder;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import core.apk.res.data.ResPackage;
import ru.solranor.apktool.util.DecodeListener;

/**
 * Stand-in for the resources.arsc decoder of the outside APK resource library. It reads the
 * table's package chunks (id and name); the flags, the mode and the listener of the full decoder
 * are taken and not used.
 */
public class ArscDecoder {

	private static final int RES_TABLE_TYPE = 0x0002;
	private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;

	public static ArscData decode(InputStream in, boolean findFlagsOffsets, boolean keepBroken, boolean a, boolean b,
			int mode, Object config, DecodeListener listener) throws IOException {
		byte[] table = IOUtils.toByteArray(in);
		ByteBuffer buf = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
		if (table.length < 12 || buf.getShort(0) != RES_TABLE_TYPE) throw new IOException("Not a resource table");
		List<ResPackage> packages = new ArrayList<>();
		int pos = buf.getShort(2) & 0xffff;
		while (pos + 8 <= table.length) {
			int type = buf.getShort(pos) & 0xffff;
			int size = buf.getInt(pos + 4);
			if (size < 8) throw new IOException("Bad chunk at " + pos);
			if (type == RES_TABLE_PACKAGE_TYPE) {
				int id = buf.getInt(pos + 8);
				StringBuilder name = new StringBuilder();
				for (int i = 0; i < 128; i++) {
					char c = buf.getChar(pos + 12 + i * 2);
					if (c == 0) break;
					name.append(c);
				}
				packages.add(new ResPackage(id, name.toString()));
			}
			pos += size;
		}
		return new ArscData(packages.toArray(new ResPackage[0]));
	}

	/** The decoded table: its packages and the app's own (id 0x7f, else the first). */
	public static class ArscData {

		private final ResPackage[] packages;

		ArscData(ResPackage[] packages) {
			this.packages = packages;
		}

		public ResPackage[] getPackages() {
			return packages.clone();
		}

		public ResPackage getMainPackage() {
			for (ResPackage p : packages) if (p.getId() == 0x7f) return p;
			return packages.length > 0 ? packages[0] : null;
		}

	}

}
