package b.a.c;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import b.a.d_2;
import ru.solranor.apktool.task.BaseTask;

/**
 * Stand-in for the outside apk library's framework installer: copies a framework APK into the
 * app's framework folder as "<package id>.apk" (the id of the package in its resources.arsc),
 * where the settings list it and the build links against it.
 */
public class a_2 {

	public d_2 a;

	private final BaseTask task;

	public a_2(BaseTask task) {
		this.task = task;
	}

	/** The folder of the imported frameworks. */
	public static File frameworkDir(Context context) {
		return new File(context.getFilesDir(), "framework");
	}

	/** Installs the framework APK. */
	public void a(File apk) throws IOException {
		int id;
		try (ZipFile zip = new ZipFile(apk)) {
			ZipEntry arsc = zip.getEntry("resources.arsc");
			if (arsc == null) throw new IOException(apk.getName() + ": no resources.arsc");
			try (InputStream in = zip.getInputStream(arsc)) {
				id = packageId(new DataInputStream(in));
			}
		}
		File out = new File(frameworkDir(task.getContext()), id + ".apk");
		FileUtils.copyFile(apk, out);
		task.log(Level.INFO, "Framework installed to: " + out.getPath(), null);
	}

	/** The id of the first package chunk of a resource table (chunks: type, header size, size; little-endian). */
	private static int packageId(DataInputStream in) throws IOException {
		if (readShort(in) != 0x0002) throw new IOException("not a resource table");
		int header = readShort(in);
		in.skipBytes(header - 4);
		while (true) {
			int type = readShort(in);
			readShort(in);
			int size = readInt(in);
			if (type == 0x0200) return readInt(in);
			in.readFully(new byte[size - 8]);
		}
	}

	private static int readShort(DataInputStream in) throws IOException {
		return Short.reverseBytes(in.readShort()) & 0xffff;
	}

	private static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}
}
