package b.a.c;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import b.a.d_2;
import core.apk.res.data.ResPackage;
import core.apk.res.decoder.ArscDecoder;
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
				ResPackage main = ArscDecoder.decode(in, false, false, false, false, 0, null, null).getMainPackage();
				if (main == null) throw new IOException(apk.getName() + ": no resource package");
				id = main.getId();
			}
		}
		File out = new File(frameworkDir(task.getContext()), id + ".apk");
		FileUtils.copyFile(apk, out);
		task.log(Level.INFO, "Framework installed to: " + out.getPath(), null);
	}
}
