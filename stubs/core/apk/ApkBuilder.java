package core.apk;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import b.a.c.a_2;
import core.apk.meta.ApkInfo;
import ru.solranor.apktool.task.BaseTask;
import tools.dex.DexConverter;

/**
 * Stand-in for the outside apk library's builder of a decoded project: Debian's aapt compiles the
 * manifest, res/ and assets/ against the framework (the imported 1.apk, else the system's
 * framework-res.apk, plus every other imported framework), smali makes classes*.dex of each
 * smali* folder, and the APK gets those, the project's own classes*.dex, lib/ and unknown/.
 */
public class ApkBuilder {

	static final String SYSTEM_FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	private final BaseTask task;
	private boolean splitMode;

	public ApkBuilder(AppConstants constants, BaseTask task) {
		this.task = task;
	}

	/** A merged split project: its own dex files (copied in from the splits) are packed as well. */
	public void setSplitMode(boolean splitMode) {
		this.splitMode = splitMode;
	}

	/** Builds the project folder into outApk, working in dir/build. */
	public ApkInfo build(File dir, File outApk) throws IOException {
		ApkInfo info = ApkInfo.load(dir);
		File build = new File(dir, "build");
		File dexDir = new File(build, "apk");
		FileUtils.deleteQuietly(dexDir);
		dexDir.mkdirs();
		File resources = new File(build, "resources.ap_");
		task.log(Level.INFO, "aapt: " + dir.getName(), null);
		aapt(dir, info, resources);
		String min = info.sdkInfo.get("minSdkVersion");
		int api = min != null && min.matches("\\d+") ? Integer.parseInt(min) : 15;
		DexConverter smali = new DexConverter(tools.dex.AppConstants.DEFAULT, task);
		File[] folders = dir.listFiles(f -> f.isDirectory() && f.getName().startsWith("smali"));
		if (folders != null) {
			for (File folder : folders) {
				String name = folder.getName().equals("smali") ? "classes" : folder.getName().substring("smali_".length());
				task.log(Level.INFO, "smali: " + folder.getName(), null);
				try {
					if (!smali.assemble(dir, folder.getName(), new File(dexDir, name + ".dex"), api)) {
						throw new IOException("smali: " + folder.getName());
					}
				} catch (tools.dex.ConversionException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
		pack(dir, info, resources, dexDir, outApk);
		return info;
	}

	private void aapt(File dir, ApkInfo info, File resources) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-F", resources.getPath(),
				"-M", new File(dir, "AndroidManifest.xml").getPath()));
		File frameworks = a_2.frameworkDir(task.getContext());
		File imported = new File(frameworks, "1.apk");
		cmd.add("-I");
		cmd.add(imported.isFile() ? imported.getPath() : SYSTEM_FRAMEWORK);
		File[] others = frameworks.listFiles(f -> f.getName().endsWith(".apk") && !f.getName().equals("1.apk"));
		if (others != null) {
			for (File f : others) {
				cmd.add("-I");
				cmd.add(f.getPath());
			}
		}
		if (new File(dir, "res").isDirectory()) cmd.addAll(Arrays.asList("-S", new File(dir, "res").getPath()));
		if (new File(dir, "assets").isDirectory()) cmd.addAll(Arrays.asList("-A", new File(dir, "assets").getPath()));
		option(cmd, "--min-sdk-version", info.sdkInfo.get("minSdkVersion"));
		option(cmd, "--target-sdk-version", info.sdkInfo.get("targetSdkVersion"));
		option(cmd, "--version-code", info.versionInfo.get("versionCode"));
		option(cmd, "--version-name", info.versionInfo.get("versionName"));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out;
		try (InputStream in = process.getInputStream()) {
			out = IOUtils.toString(in, Charset.defaultCharset());
		}
		try {
			if (process.waitFor() != 0) throw new IOException("aapt: " + out.trim());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("aapt interrupted", e);
		}
	}

	private static void option(List<String> cmd, String name, String value) {
		if (value != null && !value.isEmpty() && !value.equals("null")) {
			cmd.add(name);
			cmd.add(value);
		}
	}

	/** aapt's output, then the dex files, lib/ and the unknown files; doNotCompress entries stored. */
	private void pack(File dir, ApkInfo info, File resources, File dexDir, File outApk) throws IOException {
		Set<String> names = new HashSet<>();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outApk));
			 ZipFile res = new ZipFile(resources)) {
			for (ZipEntry entry : java.util.Collections.list(res.entries())) {
				try (InputStream in = res.getInputStream(entry)) {
					put(zip, info, entry.getName(), IOUtils.toByteArray(in), names);
				}
			}
			File[] dexes = dexDir.listFiles();
			if (dexes != null) for (File dex : dexes) put(zip, info, dex.getName(), FileUtils.readFileToByteArray(dex), names);
			File[] own = dir.listFiles(f -> f.isFile() && f.getName().matches("classes\\d*\\.dex"));
			if (own != null) {
				for (File dex : own) {
					if (names.contains(dex.getName())) continue;
					if (splitMode) task.log(Level.INFO, "merged split dex: " + dex.getName(), null);
					put(zip, info, dex.getName(), FileUtils.readFileToByteArray(dex), names);
				}
			}
			addTree(zip, info, new File(dir, "lib"), "lib/", names);
			addTree(zip, info, new File(dir, "unknown"), "", names);
		}
	}

	private void addTree(ZipOutputStream zip, ApkInfo info, File folder, String prefix, Set<String> names) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) addTree(zip, info, f, prefix + f.getName() + "/", names);
			else put(zip, info, prefix + f.getName(), FileUtils.readFileToByteArray(f), names);
		}
	}

	private static void put(ZipOutputStream zip, ApkInfo info, String name, byte[] data, Set<String> names) throws IOException {
		if (!names.add(name)) return;
		ZipEntry entry = new ZipEntry(name);
		if (stored(info, name)) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCompressedSize(data.length);
			entry.setCrc(crc.getValue());
		}
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	private static boolean stored(ApkInfo info, String name) {
		if (name.equals("resources.arsc")) return true;
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return info.doNotCompress.contains(name) || info.doNotCompress.contains(ext);
	}
}
