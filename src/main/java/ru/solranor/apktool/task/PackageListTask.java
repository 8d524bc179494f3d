/*
 * Lists the resource packages of an APK. It opens the archive, decodes its "resources.arsc" with
 * ArscDecoder and logs each package's name and id, sorted by id. The main package is marked, and a
 * total count follows. The optional header is logged first. Auto-close is turned off in the
 * constructor, so the log stays visible when the task ends. Any failure is logged as an error and
 * the method returns false.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import archive.zip.ZipArchive;
import archive.zip.ZipEntry;
import core.apk.res.data.ResPackage;
import core.apk.res.decoder.ArscDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.BufferSizes;
import ru.solranor.apktool.util.DecodeListener;

public class PackageListTask extends BaseTask {
	
	private Context context;
	private String header;
	
	public PackageListTask(Context c, String m) {
		super(c, null);
		context = c;
		header = m;
		// Keeps the task window open after finishing so the listing can be read.
		setAutoClose(false);
	}
	
	@Override
	protected int getTitle() {
		return R.string.packages;
	}
	
	@Override
	protected boolean hasTextOutput() {
		return true;
	}
	
	@Override
	protected boolean processFile(File path) {
		ZipArchive archive = null;
		try {
			if (header != null) { logText(R.string.text, header); logText(R.string.text, ""); }
			archive = new ZipArchive(path);
			ZipEntry entry = archive.getEntry("resources.arsc");
			// An APK without a resource table is reported through the general exception handler.
			if (entry == null) throw new Exception("File \"resources.arsc\" is not found in the archive!");
			ArscDecoder.ArscData data = ArscDecoder.decode(new BufferedInputStream(archive.getInputStream(entry), BufferSizes.bufferSize()), true, true, false, false, 0, null, new DecodeListener());
			ResPackage mainPackage = data.getMainPackage();
			ResPackage[] packages = data.getPackages();
			Arrays.sort(packages, new PackageComparator());
			for (int i=0; i < packages.length; i++) {
				ResPackage pkg = packages[i];
				// The main package is found by equals and gets the ", main package" suffix.
				logText(R.string.package_info, pkg.getName(), pkg.getId(), mainPackage.equals(pkg) ? ", main package" : "");
			}
			logText(R.string.text, "");
			logText(R.string.text, context.getString(R.string.total) + ": " + String.valueOf(packages.length));
			return true;
		} catch (OutOfMemoryError e) {
			logError(R.string.errorf, e.toString());
		} catch (Exception e) {
			logError(R.string.errorf, e.toString());
		} finally {
			// The archive is closed whether decoding succeeded or threw.
			IOUtils.closeQuietly(archive);
		}
		return false;
	}
	
	class PackageComparator implements Comparator {

		@Override
		public int compare(Object p1, Object p2) {
			return compareById((ResPackage) p1, (ResPackage) p2);
		}
		
		public int compareById(ResPackage a, ResPackage b) {
			// Subtracting the ids orders them ascending, e.g. ids 1 and 127 give -126, so 1 sorts
			// first.
			return a.getId() - b.getId();
		}
		
	}
	
}
