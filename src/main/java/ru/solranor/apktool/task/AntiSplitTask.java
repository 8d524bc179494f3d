/*
 * Merges a folder of decoded split APK directories into the base directory so a single APK can be
 * built from it. processFile finds the base directory and any feature splits, merges the
 * apktool.json and renamed.json files, copies the dex files and merges the public.xml entries. It
 * then runs two thread pools over the res XML files, and the second pool starts only after the
 * first has ended. After that it adds a marker file, copies split subdirectories into base, strips
 * split metadata from the manifest and rewrites public.xml. onResult either leaves the merged
 * sources in an output folder or hands base to Aligner and BuildTask.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.PublicEntry;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.search.FileContent;
import ru.solranor.apktool.util.xml.JsonUtils;
import ru.solranor.apktool.util.xml.ResXmlUtil;
import b.a.d_2;
import core.util.DirUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiSplitTask extends BaseTask {
	
	/**
	 * Indent width used each time apktool.json or renamed.json is written back.
	 */
	private final int jsonIndent;
	
	private Context context;
	
	private FileSelection fragment;
	
	private int signMode;
	
	/**
	 * Comma-separated module list written into the manifest for feature splits; it starts as
	 * "base" and collectFeatureSplit appends to it, e.g. "base,feature1".
	 */
	private String fusedModules;
	
	private boolean withSource;
	
	private List<PublicEntry> publicResources;
	
	/**
	 * Counts the files written by the REMOVE_DUMMIES and RENAME_PRESOURCES passes. Pool threads
	 * update it while holding this task's monitor.
	 */
	private int processedCount;
	
	/**
	 * Set by processFile once the base directory is found; moveOutput and BuildCallback read it
	 * afterwards.
	 */
	private File baseDir;
	
	/**
	 * Modes for ResourceTask, chosen by submitValues (MERGE) and submitResFiles (the other two).
	 */
	private static final int MERGE = 0x00, REMOVE_DUMMIES = 0x01, RENAME_PRESOURCES = 0x02;
	
	private boolean keepOriginalMeta;
	
	public AntiSplitTask(Context context, FileSelection fragment, int signMode) {
		super(context, fragment);
		jsonIndent = 2;
		this.context = context;
		this.fragment = fragment;
		this.signMode = signMode;
		fusedModules = "base";
		processedCount = 0;
		withSource = false;
		publicResources = new ArrayList<PublicEntry>();
		keepOriginalMeta = d_2.t.e;
		// Sets the shared merging flag for the whole run. onResult or moveOutput clear it when no
		// build follows, and BuildCallback sets it again before building.
		BaseTask.setMerging(true);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The ongoing notification is shown unless the setting is turned off; it defaults to on.
		if (Settings.getBoolean(context, "ongoing_notification", true)) {
			startNotification(context.getString(getTitle()), "antisplit_task");
		}
	}
	
	@Override
	protected int getTitle() {
		return R.string.mmerge;
	}
	
	public void setWithSource(boolean withSource) {
		this.withSource = withSource;
	}
	
	@Override
	protected boolean processFile(File folder) {
		logText(R.string.mplease_wait, (Object) null);
		Boolean res = false;
		try {
			File base = null;
			// Only subdirectories are candidates; each one is a decoded split.
			File[] dirs = folder.listFiles(new DirectoryFilter());
			ArrayList<File> spiltDirs = new ArrayList<File>();
			File public_xml;
			File manifest_xml;
			boolean isFeature = false;
			for (int i = 0; i < dirs.length; i ++) {
				File dir = dirs[i];
				public_xml = new File(dir.getAbsolutePath() + "/res/values/public.xml");
				// isFeature becomes sticky: once any directory is a feature split it stays true
				// for all later ones. Every directory is still checked, because
				// collectFeatureSplit also appends split names to fusedModules.
				boolean is_feature = collectFeatureSplit(dir);
				if (isFeature) {
					is_feature = true;
				}
				isFeature = is_feature;
				if (isBaseSplit(dir)) {
					logText(R.string.mbase_dir, dir.getName());
					base = dir;
				} else {
					// Non-base directories without res/values/public.xml skip the resource passes,
					// but their dex files, JSON files and subdirectories are still merged through
					// dirs.
					if (public_xml.exists()) {
						spiltDirs.add(dir);
					}
				}
			}
			if (base == null) {
				logError(R.string.text, "Base directory not found, exit!");
				return false;
			}
			// App info is read from the "<base>.apk" file that sits next to the base directory; it
			// is used below only when isValid() holds.
			ApkInfo info = new ApkInfo(context, base.getParent() + "/" + base.getName() + ".apk");
			baseDir = base;
			public_xml = new File(base.getAbsolutePath() + "/res/values/public.xml");
			manifest_xml = new File(base.getAbsolutePath() + "/AndroidManifest.xml");
			mergeJson(base, dirs);
			for (int i = 0; i < dirs.length; i ++) {
				copyDexFiles(base, dirs[i]);
			}
			logText(R.string.mprepare, (Object) null);
			
			// The merged entry list must be complete before the pools start, because every
			// ResourceTask reads publicResources without locking. Base entries go first, then each
			// split in listing order.
			publicResources.addAll(ResXmlUtil.readPublicEntries(public_xml));
			
			for (File dir : spiltDirs) {
				List<PublicEntry> dirRes = ResXmlUtil.readPublicEntries(new File(dir.getAbsolutePath() + "/res/values/public.xml"));
				publicResources = ResXmlUtil.mergeEntries(publicResources, dirRes);
			}

			ExecutorService tasks = Executors.newFixedThreadPool (Settings.threadCount);
			
			// The MERGE tasks all end before the REMOVE_DUMMIES and RENAME_PRESOURCES ones start,
			// because both rewrite the same files.
			submitValues(base, tasks);
			
			for (File dir : spiltDirs) {
				submitValues(dir, tasks);
			}
			
			tasks.shutdown();
			// Waits for the pool with no practical time limit; an interrupt here falls through to
			// the outer catch.
			tasks.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			tasks = Executors.newFixedThreadPool (Settings.threadCount);
			
			submitResFiles(base, tasks);
			
			for (File dir : spiltDirs) {
				submitResFiles(dir, tasks);
			}
			
			tasks.shutdown();
			
			// Loops until awaitTermination reports true. An interrupt aborts the whole merge with
			// false.
			while (true) {
				try {
					if (tasks.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) 
						break;
				} catch (InterruptedException e) {
					logError(R.string.errorf, e.toString());
					return false;
				}
			}
			
			logText(R.string.mprocessed, processedCount);
			
			// Must be read before cleanManifest runs, since cleanManifest removes the vending
			// splits meta-data that points at this resource.
			String rscName = ResXmlUtil.getSplitsResource(manifest_xml);
			
			if (rscName != null) {
				new File(base.getAbsolutePath() + "/res/xml/" + rscName + ".xml").delete();
			}
			
			// The suffix is added only when withSource is set. Without app info the name stays
			// "out_<millis><suffix>.apk".
			String suffix = (withSource ? Toaster.safeName(Settings.getString(context, "suffix_apk", "_src")) : "");
			String name = "out_" + System.currentTimeMillis() + suffix + ".apk";
			
			if (info.isValid()) {
				String tpl = Settings.getString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
				name = Toaster.safeName(Toaster.formatName(info, tpl)) + suffix + ".apk";
			}
			
			// Failures in this block are logged only as warnings and do not abort the merge.
			try {
				File apktoolJson = new File(base.getAbsolutePath() + "/apktool.json");
				JSONObject json = JsonUtils.read(apktoolJson);
				JSONObject unknownFiles = new JSONObject();
				json.put("apkFileName", name);
				if (!json.isNull("unknownFiles")) {
					unknownFiles = json.getJSONObject("unknownFiles");
				}
				// The marker is registered under unknownFiles so that apktool will package the
				// file copied into base/unknown below.
				unknownFiles.put("ANTISPLIT_BY_APKTOOL_M.txt", "8");
				json.put("unknownFiles", unknownFiles);
				
				AssetManager asset = context.getAssets();
				
				File unknown = new File(base.getAbsolutePath() + "/unknown");
				if (!unknown.exists()) {
					unknown.mkdir();
				}
				File as = new File(unknown, "ANTISPLIT_BY_APKTOOL_M.txt");
				
				try (InputStream input = asset.open("tpl/as.tpl"); OutputStream output = new FileOutputStream(as)) {
					IOUtils.copy(input, output);
				}
				
				JsonUtils.write(apktoolJson, json, jsonIndent);
			} catch (Exception err) {
				logWarning(R.string.text, err.toString());
			}
			
			mergeDirs(base, dirs);
			// The returned name is the manifest's localeConfig XML resource. That attribute has
			// just been removed from the manifest, so its file is deleted here as well.
			String stampSource = cleanManifest(manifest_xml, isFeature);
			res = true;
			if (stampSource != null) {
				File stamp = new File(base.getAbsolutePath() + "/res/xml/" + stampSource + ".xml");
				if (stamp.exists()) {
					stamp.delete();
				}
			}
			// The split-list and locale-config resource names, both deleted above, are passed
			// along with the merged entries.
			ResXmlUtil.writeResourceXml(public_xml, publicResources, false, rscName, stampSource);
			if (withSource) {
				// Strips ".apk" (4 chars) and appends "_src". With suffix "_src",
				// "App_v1(10)_src.apk" becomes "App_v1(10)_src_src".
				res = moveOutput(name.substring(0, name.length() - 4) + "_src");
			}
		} catch (OutOfMemoryError err) {
			log(Level.SEVERE, err.getMessage(), err);
			res = false;
		} catch (Exception err) {
			logError(R.string.errorf, err.toString());
			res = false;
		}
		return res;
	}
	
	@Override
	protected boolean isWithSource() {
		return withSource;
	}
	
	@Override
	protected void onResult(Boolean res) {
		super.onResult(res);
		if (withSource) {
			// No build follows: a failed merge must not leave the next build in anti-split mode.
			BaseTask.setMerging(false);
			if (Settings.getBoolean(context, "build_notification", true)) {
				showResultNotification(res);
			}
		} else {
			// In build mode the merged base is aligned and signed according to signMode, and
			// BuildCallback then starts BuildTask with this delay.
			long delay = getDelay();
			Aligner.create(context, signMode, new BuildCallback(delay));
		}
	}
	
	/**
	 * A directory counts as base only if it has both AndroidManifest.xml and classes.dex, and its
	 * manifest has neither a configForSplit attribute nor android-namespaced
	 * isFeatureSplit="true". The configForSplit pattern takes no namespace prefix.
	 */
	public boolean isBaseSplit(File dir) {
		boolean isBase = false;
		File atmXml = new File(dir.getAbsolutePath() + "/AndroidManifest.xml");
		File classes = new File(dir.getAbsolutePath() + "/classes.dex");
		if (atmXml.exists() && classes.exists()) {
			String content = ResXmlUtil.readFile(atmXml);
			String namespace = ResXmlUtil.getAndroidNamespace(content);
			Pattern p_split  = Pattern.compile("\\s+configForSplit=\"[^\"]+\"");
			Matcher m = p_split.matcher(content);
			boolean isSplit = m.find();
			p_split = Pattern.compile("\\s+" + namespace + ":isFeatureSplit=\"true\"");
			m = p_split.matcher(content);
			boolean isFeature = m.find();
			if (!(isSplit || isFeature)) {
				isBase = true;
			}
		}
		return isBase;
	}
	
	/**
	 * Returns true for a manifest with isFeatureSplit="true" that also has configForSplit or an
	 * unprefixed split="name". In the second case the name is appended to fusedModules. The
	 * leading \s+ stops the split pattern from matching inside configForSplit or namespace:split.
	 */
	public boolean collectFeatureSplit(File dir) {
		boolean isFeature = false;
		File atmXml = new File(dir.getAbsolutePath() + "/AndroidManifest.xml");
		if (atmXml.exists()) {
			String content = ResXmlUtil.readFile(atmXml);
			String namespace = ResXmlUtil.getAndroidNamespace(content);
			Pattern p_split = Pattern.compile("\\s+" + namespace + ":isFeatureSplit=\"true\"");
			Matcher m = p_split.matcher(content);
			boolean is_feature = m.find();
			if (is_feature) {
				p_split = Pattern.compile("\\s+configForSplit=\"[^\"]+\"");
				m = p_split.matcher(content);
				boolean is_split = m.find();
				if (is_split) {
					isFeature = true;
				} else {
					p_split = Pattern.compile("\\s+split=\"([^\"]+)\"");
					m = p_split.matcher(content);
					if (m.find()) {
						String splitName = m.group(1);
						fusedModules += "," + splitName;
						isFeature = true;
					}
				}
			}
		}
		return isFeature;
	}
	
	public void submitResFiles(File dir, ExecutorService tasks) {
		File atmXml = new File(dir.getAbsolutePath() + "/AndroidManifest.xml");
		File resources = new File(dir.getAbsolutePath() + "/res");
		logText(R.string.mprocessing, dir.getName());
		File[] resFolder = resources.listFiles(new DirectoryFilter());
		File[] resXml;
		for (int i_res = 0; i_res < resFolder.length; i_res ++) {
			resXml = resFolder[i_res].listFiles(new XmlFilter());
			if (resXml != null) {
				for (int i_xml = 0; i_xml < resXml.length; i_xml ++) {
					File xml = resXml[i_xml];
					ResourceTask task = new ResourceTask(xml, dir, REMOVE_DUMMIES);
					tasks.submit(task);
				}
			}
		}
		if (atmXml.exists()) {
			ResourceTask task = new ResourceTask(atmXml, dir, RENAME_PRESOURCES);
			tasks.submit(task);
		}
	}
	
	/**
	 * Queues a MERGE task for every .xml in every res subdirectory. These are the same files
	 * submitResFiles queues later, so the MERGE pool ends before those are queued.
	 */
	public void submitValues(File dir, ExecutorService tasks) {
		
		File resources = new File(dir.getAbsolutePath() + "/res");
		File[] resFolder = resources.listFiles(new DirectoryFilter());
		File[] resXml;
		for (int i_res = 0; i_res < resFolder.length; i_res ++) {
			resXml = resFolder[i_res].listFiles(new XmlFilter());
			if (resXml != null) {
				for (int i_xml = 0; i_xml < resXml.length; i_xml ++) {
					File xml = resXml[i_xml];
					ResourceTask task = new ResourceTask(xml, dir, MERGE);
					tasks.submit(task);
				}
			}
		}
	
	}
	
	/**
	 * Edits the manifest text with regexes. It drops localeConfig, isSplitRequired, the vending
	 * splits, splits.required and derived.apk.id entries and stamp.source. For a feature merge,
	 * stamp.type becomes STAMP_TYPE_STANDALONE_APK and a fused.modules meta-data is inserted
	 * before </application>; otherwise stamp.type is removed. Returns the removed localeConfig
	 * name, or null.
	 */
	public String cleanManifest(File mainXml, boolean isFeatureSplit) {
		logText(R.string.mcleaning_manifest, (Object) null);
		String content = ResXmlUtil.readFile(mainXml);
		String namespace = ResXmlUtil.getAndroidNamespace(content);
		String langResource = ResXmlUtil.getLocaleConfig(content, namespace);
		if (langResource != null) {
			content = ResXmlUtil.replaceAllRegex(content, "\\s+" + namespace + ":localeConfig=\"@xml/" + langResource + "\"", "");
		}
		String out = ResXmlUtil.replaceAllRegex(content, "\\s+" + namespace + ":isSplitRequired=\"(false|true)\"", "");
		if (isFeatureSplit) {
			out = ResXmlUtil.replaceAllRegex(out, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.stamp\\.type\"\\s+" + namespace + ":value=\"[^\"]+\"\\s+/>",
				"\n\t\t<meta-data " + namespace + ":name=\"com.android.stamp.type\" " + namespace + ":value=\"STAMP_TYPE_STANDALONE_APK\" />");
			out = ResXmlUtil.replaceAllRegex(out, "</application>", "\t<meta-data " + namespace + ":name=\"com\\.android\\.dynamic\\.apk\\.fused\\.modules\" " +
						namespace + ":value=\"" + fusedModules + "\" />\n\t</application>");
		} else {
			String toReplace = "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.stamp\\.type\"\\s+" +
						namespace + ":value=\"[^\"]+\"\\s+/>";
			out = ResXmlUtil.replaceAllRegex(out, toReplace, "");
		}
		out = ResXmlUtil.replaceAllRegex(out, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.splits\\.required\"\\s+" + namespace + ":value=\"(false|true)\"\\s+/>", "");
		out = ResXmlUtil.replaceAllRegex(out, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.splits\"\\s+" + namespace + ":(value|resource)=\"[^\"]+\"\\s+/>", "");
		out = ResXmlUtil.replaceAllRegex(out, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.derived\\.apk\\.id\"\\s+" + namespace + ":value=\"\\d+\"\\s+/>", "");
		out = ResXmlUtil.replaceAllRegex(out, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.stamp\\.source\"\\s+" + namespace + ":value=\"[^\"]+\"\\s+/>", "");
		ResXmlUtil.writeFile(mainXml, ResXmlUtil.normalize(out));
		return langResource;
	}
	
	/**
	 * A split whose merge throws a JSONException is skipped and the result built so far is kept. Each
	 * file is written only if its result is non-null.
	 */
	public void mergeJson(File base, File[] dirs) {
		logText(R.string.mmerge_json, (Object) null);
		File apktoolJson = new File(base.getAbsolutePath() + "/apktool.json");
		File renamedJson = new File(base.getAbsolutePath() + "/" + "renamed.json");
		JSONObject json = JsonUtils.read(apktoolJson);
		JSONObject renamed = JsonUtils.read(renamedJson);
		for (int i_dir = 0; i_dir < dirs.length; i_dir ++) {
			File dir = dirs[i_dir];
			if (dir.equals(base)) {
				continue;
			}
			File dirJson = new File(dir.getAbsolutePath() + "/apktool.json");
			File dirRenamedFile = new File(dir.getAbsolutePath() + "/" + "renamed.json");
			JSONObject dirJsonObj = JsonUtils.read(dirJson);
			JSONObject dirRenamedObj = JsonUtils.read(dirRenamedFile);
			try {
				// For apktool.json the listed top-level keys are passed to merge separately from
				// the rest; renamed.json gets no such list.
				json = JsonUtils.merge(json, dirJsonObj, new String[] {"PackageInfo", "sdkInfo", "sharedLibrary", "isFrameworkApk"});
				renamed = JsonUtils.merge(renamed, dirRenamedObj, null);
			} catch (JSONException err) {
				continue;
			}
		}
		if (json != null) {
			JsonUtils.write(apktoolJson, json, jsonIndent);
		}
		if (renamed != null) {
			JsonUtils.write(renamedJson, renamed, jsonIndent);
		}
	}
	
	/**
	 * Copies the split's top-level classes*.dex files into base. When a name is already taken, the
	 * copy gets the next free classesN.dex starting at 2.
	 */
	public void copyDexFiles(File base, File dir) {
		if (base.equals(dir)) {
			return;
		}
		File[] dexs = dir.listFiles(new DexFilter());
		if (dexs != null) {
			for (int i_dex = 0; i_dex < dexs.length; i_dex ++) {
				File dexFile = dexs[i_dex];
				File targetFile = new File(base.getAbsolutePath() + "/" + dexFile.getName());
				if (targetFile.exists()) {
					String targetName = uniqueName(base.getAbsolutePath(), "classes", ".dex", 2);
					targetFile = new File(base.getAbsolutePath() + "/" + targetName);
				}
				FileUtils.copy(dexFile, targetFile);
			}
		}
	}
	
	/**
	 * Recursively tries prefix+count+suffix until it finds a name that does not exist. For
	 * example, if base holds classes.dex and classes2.dex, a call with count 2 checks
	 * classes2.dex, then returns classes3.dex. A count of 0 or less means no number. If anything
	 * throws, it falls back to prefix+suffix.
	 */
	public String uniqueName(String dir, String prefix, String suffix, int count) {
		String name;
		try {
			name = ((count > 0) ? prefix + String.valueOf(count) : prefix) + suffix;
			if (new File(dir, name).exists()) {
				name = uniqueName(dir, prefix, suffix, count + 1);
			} else {
				name = ((count > 0) ? prefix + String.valueOf(count) : prefix) + suffix;
			}
		} catch (Exception err) {
			err.printStackTrace();
			name = prefix + suffix;
		}
		return name;
	}
	
	/**
	 * Copies every subdirectory of each split into the same-named directory of base. From
	 * original, only .RSA and .DSA files of META-INF are copied, and only when base has none and
	 * keepOriginalMeta or withSource is set. A copy error is logged and the next subdirectory
	 * is copied.
	 */
	public void mergeDirs(File base, File[] dirs) {
		File[] subdirs2;
		for (int i_dir = 0; i_dir < dirs.length; i_dir ++) {
			File dir = dirs[i_dir];
			if (dir.equals(base)) {
				continue;
			}
			File[] subdirs = dir.listFiles(new DirectoryFilter());
			if (subdirs!= null) {
				for (int i = 0; i < subdirs.length; i ++) {
					File subdir = subdirs[i];
					// The original directory is never copied whole; only the signature files
					// described above may be taken from it.
					if (subdir.getName().equals("original")) {
						if (keepOriginalMeta || withSource) {
							File origBase = new File(base, "original/META-INF");
							File subBase = new File(subdir, "META-INF");
							if (origBase.isDirectory() && subBase.isDirectory()) {
								subdirs2 = origBase.listFiles(new SignatureFilter());
								if (subdirs2 == null || subdirs2.length == 0) {
									subdirs2 = subBase.listFiles(new SignatureFilter());
									if (subdirs2!= null && subdirs2.length > 0) {
										for (int sub2 = 0; sub2 < subdirs2.length; sub2 ++) {
											File subFile = subdirs2[sub2];
											File origFile = new File(origBase, subFile.getName());
											FileUtils.copy(subFile, origFile);
										}
									}
								}
							}
						}
						continue;
					}
					try {
						File currFolder = new File(base, subdir.getName());
						if (!currFolder.exists()) {
							currFolder.mkdir();
						}
						FileUtils.copyDir(subdir, currFolder, false, true);
					} catch (Exception err) {
						logError(R.string.errorf, err.toString());
					}
				}
			}
		}
	}
	
	private boolean moveOutput(String srcName) {
		// The output folder is the parent of the folder that holds all the split directories.
		File dstFolder = baseDir.getParentFile().getParentFile();
		File dstFile = resolveOutput(dstFolder.getAbsolutePath(), srcName);
		Boolean moved = false;
		if (dstFile == null) {
			logError(R.string.text, context.getString(R.string.error));
		} else {
			// On success, whether base is already the destination, was moved or was copied, the
			// whole folder of split directories is deleted.
			if (dstFile.equals(baseDir) || FileUtils.moveFile(baseDir, dstFile, true) || FileUtils.copy(baseDir, dstFile)) {
				DirUtils.deleteRecursive(baseDir.getParentFile());
				BaseTask.setMerging(false);
				setResultFile(dstFile);
				moved = true;
			}
		}
		return moved;
	}
	
	/**
	 * Uses Settings.outputDir when all_to_out_dir is set or the original folder is not writable;
	 * otherwise it stays in the original folder. Returns null when the output folder is unset,
	 * cannot be created or is not a directory. The name is made unique within the chosen folder.
	 */
	private File resolveOutput(String original, String name) {
		File dstFile;
		boolean allToOut = Settings.getBoolean(context, "all_to_out_dir", false);
		boolean isInExt = !FileUtils.isWritable(context, new File(original));
		String dstFolder;
		if (allToOut || isInExt) {
			dstFolder = Settings.outputDir;
			if (dstFolder == null) {
				logWarning(R.string.output_directory_not_set);
				dstFile = null;
			} else {
				File folder = new File(dstFolder);
				if (!folder.exists() && !folder.mkdirs()) {
					logWarning(R.string.output_directory_not_extsts, dstFolder);
					dstFile = null;
				} else {
					if (!folder.isDirectory()) {
						logWarning(R.string.not_directory, dstFolder);
						dstFile = null;
					} else {
						String dstName = FileUtils.uniqueName(context, dstFolder, name, "", 0);
						dstFile = new File(dstFolder, dstName);
					}
				}
			}
		} else {
			dstFolder = original;
			String dstName = FileUtils.uniqueName(context, dstFolder, name, "", 0);
			dstFile = new File(dstFolder, dstName);
		}
		return dstFile;
	}
	
	class DirectoryFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
		
	}
	
	class XmlFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			// Matching is case-sensitive, so ".XML" files are skipped.
			return(name.endsWith(".xml"));
		}

	}
	
	class DexFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return(name.startsWith("classes") && name.endsWith(".dex"));
		}

	}
	
	class SignatureFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			// The upper-casing makes .rsa and .dsa match as well.
			String name = file.getName().toUpperCase();
			return (file.isFile() && (name.endsWith(".RSA") || name.endsWith(".DSA")));
		}
		
	}
	
	class BuildCallback implements Aligner.AlignCallback {
		
		private final long delayMs;
		
		BuildCallback(long delayMs) {
			this.delayMs = delayMs;
		}
		
		@Override
		public void onFinished(Aligner aligner, boolean copyOnly) {
			BuildTask bTask = new BuildTask(context, fragment, aligner, copyOnly);
			bTask.setDelay(delayMs);
			// Sets the flag again before the build runs, so the build treats base as a merged
			// anti-split input.
			BaseTask.setMerging(true);
			try {
				bTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {baseDir});
			} catch (RejectedExecutionException err) {
				// If the executor rejects the task, no build starts and the user is asked to try
				// again.
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	private class ResourceTask implements Runnable {
		
		private File file;
		private File dir;
		private int mode;
		
		public ResourceTask(File file, File dir, int type) {
			this.file = file;
			this.dir = dir;
			this.mode = type;
		}
		
		@Override
		public void run() {
			// Files that contain no "APKTOOL_DUMMY_" text are left untouched in every mode and are
			// not counted in processedCount, including the manifest in RENAME_PRESOURCES mode.
			if (FileContent.indexOf(file, "APKTOOL_DUMMY_", false, "UTF-8") < 0) {
				return;
			}
			String content = ResXmlUtil.readFile(file);
			switch (mode) {
				case MERGE: {
					content = ResXmlUtil.removeDummyItems(content);
					ResXmlUtil.writeFile(file, content);
					break;
				}
				case REMOVE_DUMMIES: {
					// In this pass each non-dummy entry's new name is applied, and then, if the
					// file mentions "APKTOOL_DUMMY_0x", its name is replaced with "APKTOOL_DUMMY_"
					// plus its id. Finally the remaining dummy references are nulled.
					boolean hasDummy = (content.indexOf("APKTOOL_DUMMY_0x") >= 0);
					for (PublicEntry entry : publicResources) {
						if ((entry.getNewName() != null || hasDummy) && !entry.isDummy()) {
							if (entry.getNewName() != null && !(dir.hashCode() == entry.hashCode())) {
								content = ResXmlUtil.renameResource(content, entry.getType(), entry.getName(), entry.getNewName());
							}
							if (hasDummy) {
								content = ResXmlUtil.renameResource(content,
										entry.getType(), entry.getName(), "APKTOOL_DUMMY_" + entry.getId());
							}
						}
					}
					String cleared = ResXmlUtil.nullifyDummyRefs(content);
					ResXmlUtil.writeFile(file, cleared);
					// tasks run on a thread pool
					synchronized (AntiSplitTask.this) {
						processedCount ++;
					}
					break;
				}
				case RENAME_PRESOURCES: {
					// The manifest only gets the new names of the merged entries; entries without
					// a new name are left as they are.
					for (PublicEntry entry : publicResources) {
						if (entry.getNewName() != null) {
							content = ResXmlUtil.renameResource(content, entry.getType(), entry.getName(), entry.getNewName());
						}
					}
					ResXmlUtil.writeFile(file, content);
					synchronized (AntiSplitTask.this) {
						processedCount ++;
					}
					break;
				}
			}
		}
		
	}

}
