/*
 * Drives the app's project jobs end to end under Robolectric. Each test writes input files into a
 * temporary folder, selects rows in the main screen's file tab, picks an actions-menu entry and
 * then checks the files the job left behind. run opens the tab on its first call and reuses the
 * on-screen tab afterwards. waitTask blocks until the job's progress dialog has finished and
 * returns its log text, and runOk also fails on any "E: " line. The static helpers project, splits
 * and assemble build decoded-project and split fixtures, and FileTasksTest supplies the write and
 * read helpers.
 */
package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.TestUtil;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.Settings;

/** The APK project jobs, each started from the main screen's actions menu on input the test writes. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by the first run call from MainActivity.getInstance(). While it is null, run opens a
     * fresh tab; afterwards run takes the tab from this activity's list, and tests read its files
     * dir from it.
     */
    private MainActivity activity;

    /**
     * One public class a/Hello with a static method hi() that returns the string "hi". The tests
     * look for its type La/Hello; and for its const-string line after each round trip.
     */
    static final String SMALI = ".class public La/Hello;\n.super Ljava/lang/Object;\n"
            + ".method public static hi()Ljava/lang/String;\n    .registers 1\n"
            + "    const-string v0, \"hi\"\n    return-object v0\n.end method\n";

    /**
     * Same as run, but fails the test when the log contains "E: ". The whole log is passed as the
     * assertion message, so the job's errors show in the failure.
     */
    private String runOk(File dir, int action, String... names) {
        String log = run(dir, action, names);
        assertFalse(log, log.contains("E: "));
        return log;
    }

    /** Selects the named rows of the folder's tab, runs the actions menu entry and returns the task's log. */
    private String run(File dir, int action, String... names) {
        // Only the first call in a test uses dir. Later calls cast the adapter of the on-screen
        // tab list to TabContent, so the rows selected next come from whatever folder that tab is
        // showing.
        TabContent tab = activity == null ? TestUtil.openTab(dir)
                : (TabContent) ((ListView) activity.findViewById(R.id.tab_list)).getAdapter();
        activity = MainActivity.getInstance();
        // Each name must match a row of the tab. All rows are selected before the action is
        // picked, so the job receives every one of them.
        for (String name : names) tab.select(name);
        TestUtil.pickAction(tab, action);
        return waitTask();
    }

    /** Waits for the latest task dialog to close or offer Close; returns its log. */
    private static String waitTask() {
        // The job's dialog is taken to be the most recent dialog Robolectric recorded, so this
        // must be called right after the action that opens it.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // Either condition ends the wait: the dialog closed by itself, or it stays open with its
        // positive (Close) button enabled.
        TestUtil.waitFor(() -> !progress.isShowing() || progress.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The log is the text of the first child of the first ScrollView found in the dialog's
        // view tree. String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) ((ScrollView) find(progress.getWindow().getDecorView(), ScrollView.class)).getChildAt(0)).getText());
    }

    /**
     * Depth-first, pre-order search. It returns the view itself if it has the type, else the first
     * match among its children in child order, or null when the tree has none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        // A leaf view that does not match ends this branch.
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void smaliFolderBecomesDexAndDexBecomesSmali() throws Exception {
        File root = tmp.getRoot();
        FileTasksTest.write(new File(root, "smali/a/Hello.smali"), SMALI);
        // Assembling the selected smali folder writes classes.dex into root.
        runOk(root, R.string.smali2dex, "smali");
        File dex = new File(root, "classes.dex");
        // The dex holds only the one class from SMALI, so the first class read back must be
        // La/Hello;.
        ClassDef cls = DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).getClasses().iterator().next();
        assertEquals("La/Hello;", cls.getType());

        // Disassembling writes to smali_1, beside the existing smali folder, and the output must
        // keep the original const-string instruction.
        runOk(root, R.string.dex2smali, "classes.dex");
        File back = new File(root, "smali_1");
        assertTrue(new String(Files.readAllBytes(new File(back, "a/Hello.smali").toPath())).contains("const-string v0, \"hi\""));
        // The decoded folder must also carry a .API23 marker file.
        assertTrue("API marker", new File(back, ".API23").exists());
    }

    @Test
    public void dexBecomesJarAndJarBecomesDex() throws Exception {
        File root = tmp.getRoot();
        FileTasksTest.write(new File(root, "smali/a/Hello.smali"), SMALI);
        // The dex is assembled directly with smali here, not through the menu, so this test covers
        // only the jar conversions.
        assemble(new File(root, "smali"), new File(root, "classes.dex"));

        // The jar is named by appending .jar to the dex file name, and jar2dex then appends .dex
        // to the jar's name.
        runOk(root, R.string.dex2jar, "classes.dex");
        try (ZipFile jar = new ZipFile(new File(root, "classes.dex.jar"))) {
            // The class a/Hello in the dex becomes the entry a/Hello.class in the jar.
            assertTrue(jar.getEntry("a/Hello.class") != null);
        }
        runOk(root, R.string.jar2dex, "classes.dex.jar");
        File dex = new File(root, "classes.dex.jar.dex");
        assertEquals("La/Hello;", DexFileFactory.loadDexFile(dex, Opcodes.getDefault()).getClasses().iterator().next().getType());
    }

    @Test
    public void importedFrameworkIsListedUnderItsPackageId() throws Exception {
        File apk = new File(tmp.getRoot(), "framework-res.apk");
        // Copies the framework-res.apk found at this fixed path on the machine running the tests
        // into the temporary folder, so the job can read it from the tab.
        Files.copy(new File("/usr/share/android-framework-res/framework-res.apk").toPath(), apk.toPath());
        runOk(tmp.getRoot(), R.string.import_framework, "framework-res.apk");
        // After the import, the app's files/framework folder must hold exactly one file, 1.apk.
        assertEquals("[1.apk]", java.util.Arrays.toString(new File(activity.getFilesDir(), "framework").list()));
    }

    /** A decoded project: manifest, one string, one smali class. */
    static File project(File dir, String pkg) throws Exception {
        FileTasksTest.write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\">\n    <application android:label=\"@string/app_name\" />\n</manifest>\n");
        FileTasksTest.write(new File(dir, "res/values/strings.xml"), "<resources><string name=\"app_name\">Tiny</string></resources>");
        FileTasksTest.write(new File(dir, "smali/a/Hello.smali"), SMALI);
        // The apktool.yml metadata names the output tiny.apk and gives minSdkVersion 21, version
        // code 3 and version name 1.3. The build writes its APK under that name inside the project
        // folder.
        FileTasksTest.write(new File(dir, "apktool.yml"), "!!brut.androlib.meta.MetaInfo\napkFileName: tiny.apk\nsdkInfo:\n  minSdkVersion: '21'\n"
                + "versionInfo:\n  versionCode: '3'\n  versionName: '1.3'\n");
        return dir;
    }

    @Test
    public void projectBuildsIntoAnAlignedSignedApk() throws Exception {
        File dir = project(new File(tmp.getRoot(), "tiny"), "com.example.tiny");
        // The build is started on the project folder itself, selected by its row name tiny.
        runOk(tmp.getRoot(), R.string.build_run_title, "tiny");
        File apk = new File(dir, "tiny.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(zip.getEntry("resources.arsc") != null && zip.getEntry("classes.dex") != null);
        }
        // apksig's verifier must accept the result, and the build's intermediate build folder must
        // be gone afterwards.
        assertTrue(new com.android.apksig.ApkVerifier.Builder(apk).build().verify().isVerified());
        assertFalse("build/ deleted", new File(dir, "build").exists());
        // each stored entry's data starts at a multiple of 4 (offsets from the central directory)
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(apk.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Finds the ZIP end-of-central-directory record. 22 bytes is its size without a comment,
        // and the loop steps back one byte at a time until it meets the record's signature, which
        // skips any trailing archive comment.
        int end = b.limit() - 22;
        while (b.getInt(end) != 0x06054b50) end--;
        int stored = 0;
        // In that record, offset 16 holds the start of the central directory and offset 10 its
        // total entry count. Each pass reads one central directory header.
        for (int p = b.getInt(end + 16), n = b.getShort(end + 10); n > 0; n--) {
            // Offset 42 of a central directory header holds the offset of the entry's local
            // header.
            int local = b.getInt(p + 42);
            // Compression method 0 at offset 10 means the entry is stored; only stored entries
            // have their data offset checked.
            if (b.getShort(p + 10) == 0) {
                stored++;
                // Data begins after the 30-byte local header plus the name and extra field lengths
                // at offsets 26 and 28. For example, local 100, name 19 and extra 3 give 152, a
                // multiple of 4.
                assertEquals(0, (local + 30 + b.getShort(local + 26) + b.getShort(local + 28)) % 4);
            }
            // The next header follows this one's 46 fixed bytes plus its name, extra and comment
            // lengths, found at offsets 28, 30 and 32.
            p += 46 + b.getShort(p + 28) + b.getShort(p + 30) + b.getShort(p + 32);
        }
        // Keeps the check from passing vacuously: at least one stored entry must have been
        // examined.
        assertTrue(stored > 0);
    }

    @Test
    public void splitApksArePackedIntoOneApks() throws Exception {
        File dir = new File(tmp.getRoot(), "app");
        // Each split is a minimal zip with one empty AndroidManifest.xml entry. write first
        // creates an empty file, and that File becomes the stream's target.
        for (String name : new String[] {"base.apk", "split_config.en.apk"}) {
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(FileTasksTest.write(new File(dir, name), "")))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            }
        }
        File out = new File(tmp.getRoot(), "out");
        // With an output directory set, the packed archive goes to out instead of the selected
        // folder, and it is named after the folder: app.apks.
        Settings.putString(RuntimeEnvironment.getApplication(), "output_directory", out.getPath());
        runOk(dir, R.string.apks_pack, "base.apk", "split_config.en.apk");
        try (ZipFile apks = new ZipFile(new File(out, "app.apks"))) {
            // The .apks must hold exactly the two selected APKs under their file names, and out
            // must hold nothing else.
            assertEquals(2, apks.size());
            assertTrue(apks.getEntry("base.apk") != null && apks.getEntry("split_config.en.apk") != null);
        }
        assertEquals("[app.apks]", java.util.Arrays.toString(out.list()));
    }

    /**
     * Assembles every smali file under the given folder into one dex at the given path. assemble
     * returns false on failure, which fails the test.
     */
    static void assemble(File smali, File dex) throws Exception {
        org.jf.smali.SmaliOptions options = new org.jf.smali.SmaliOptions();
        options.outputDexFile = dex.getPath();
        assertTrue(org.jf.smali.Smali.assemble(options, smali.getPath()));
    }

    /** A base folder (one string, a dummy raw id, classes.dex) and a config split holding the raw resource. */
    static File splits(File app) throws Exception {
        // Starts from a full project, then changes it. apktool.yml is removed in favour of
        // apktool.json, and the smali is compiled into classes.dex and then deleted, so the base
        // carries a dex instead of sources.
        File base = project(new File(app, "base"), "com.example.tiny");
        new File(base, "apktool.yml").delete();
        assemble(new File(base, "smali"), new File(base, "classes.dex"));
        org.apache.commons.io.FileUtils.deleteDirectory(new File(base, "smali"));
        FileTasksTest.write(new File(base, "apktool.json"), "{\"apkFileName\": \"base.apk\", \"sdkInfo\": {\"minSdkVersion\": \"21\"}}");
        // In the base, id 0x7f040000 is a raw resource under a dummy name. The split's public.xml
        // gives the same id its real name, note, and the merge tests expect that name to win.
        FileTasksTest.write(new File(base, "res/values/public.xml"), "<resources>\n    <public type=\"string\" name=\"app_name\" id=\"0x7f030000\" />\n"
                + "    <public type=\"raw\" name=\"APKTOOL_DUMMY_0x7f040000\" id=\"0x7f040000\" />\n</resources>\n");
        File split = new File(app, "split_config.xxhdpi");
        // The manifest's split attribute marks this folder as a config split of the same package.
        FileTasksTest.write(new File(split, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "package=\"com.example.tiny\" split=\"config.xxhdpi\" configForSplit=\"\">\n</manifest>\n");
        // The merged project's apktool.json is expected to carry over the split's doNotCompress
        // list, txt.
        FileTasksTest.write(new File(split, "apktool.json"), "{\"apkFileName\": \"split.apk\", \"doNotCompress\": [\"txt\"]}");
        FileTasksTest.write(new File(split, "res/values/public.xml"), "<resources>\n    <public type=\"raw\" name=\"note\" id=\"0x7f040000\" />\n</resources>\n");
        FileTasksTest.write(new File(split, "res/raw/note.txt"), "note");
        return app;
    }

    @Test
    public void decodedSplitsMergeIntoOneBuiltApk() throws Exception {
        File app = splits(new File(tmp.getRoot(), "app"));

        // The merge is started on the folder that holds both the base and the split.
        runOk(tmp.getRoot(), R.string.mmerge, "app");
        // waitTask reads whichever task dialog is now the latest, so a dialog opened after the
        // merge's own is also checked for errors.
        assertFalse(waitTask().contains("E: "));
        // The merged APK is written beside the splits folder, with a name ending in
        // _antisplit.apk, and exactly one must exist.
        File[] built = tmp.getRoot().listFiles((d, n) -> n.endsWith("_antisplit.apk"));
        assertEquals(1, built.length);
        try (ZipFile apk = new ZipFile(built[0])) {
            // The split's raw file and the base's dex both end up in the single APK, together with
            // the ANTISPLIT_BY_APKTOOL_M.txt marker entry.
            assertTrue(apk.getEntry("res/raw/note.txt") != null && apk.getEntry("classes.dex") != null);
            assertTrue(apk.getEntry("ANTISPLIT_BY_APKTOOL_M.txt") != null);
        }
        assertFalse("splits folder deleted", app.exists());
    }

    @Test
    public void splitsMergeIntoAProjectWithTheirIdsAndFileLists() throws Exception {
        File app = splits(new File(tmp.getRoot(), "app"));
        // This variant writes a decoded project folder ending in _src instead of an APK, and it
        // also removes the splits folder.
        runOk(tmp.getRoot(), R.string.mmerge_src, "app");
        File[] merged = tmp.getRoot().listFiles((d, n) -> n.endsWith("_src"));
        assertEquals(1, merged.length);
        assertFalse(app.exists());
        assertTrue(new File(merged[0], "res/raw/note.txt").isFile());
        String ids = new String(Files.readAllBytes(new File(merged[0], "res/values/public.xml").toPath()));
        // Id 0x7f040000 must keep the split's name, note, and no dummy name may be left in the
        // merged public.xml.
        assertTrue(ids, ids.contains("name=\"note\" id=\"0x7f040000\"") && !ids.contains("APKTOOL_DUMMY"));
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(new File(merged[0], "apktool.json").toPath())));
        assertEquals("[\"txt\"]", json.getJSONArray("doNotCompress").toString());
        // The merged apktool.json must keep the split's doNotCompress list, record the marker file
        // under unknownFiles with the value 8, and keep the base's minSdkVersion.
        assertEquals("8", json.getJSONObject("unknownFiles").getString("ANTISPLIT_BY_APKTOOL_M.txt"));
        assertEquals("21", json.getJSONObject("sdkInfo").getString("minSdkVersion"));
    }


    /** A base reference to a resource that only a split names is restored to that name. */
    @Test
    public void mergeRestoresBaseReferencesToASplitsResource() throws Exception {
        File app = splits(new File(tmp.getRoot(), "app"));
        // The base's only name for 0x7f040000 is the dummy one. This reference can become
        // @raw/note only if the merge rewrites it using the split's public.xml.
        FileTasksTest.write(new File(app, "base/res/xml/conf.xml"), "<conf value=\"@raw/APKTOOL_DUMMY_0x7f040000\" />");
        runOk(tmp.getRoot(), R.string.mmerge_src, "app");
        File[] merged = tmp.getRoot().listFiles((d, n) -> n.endsWith("_src"));
        String conf = new String(Files.readAllBytes(new File(merged[0], "res/xml/conf.xml").toPath()));
        assertTrue(conf, conf.contains("\"@raw/note\""));
    }

    /** With two threads, a file both passes rewrite keeps both: its dummy item gone and its dummy reference cleared. */
    @Test
    public void mergeWithTwoThreadsKeepsBothRewritesOfAFile() throws Exception {
        File app = splits(new File(tmp.getRoot(), "app"));
        // The dummy item and the dummy reference sit at the top of the file, and both must be gone
        // from the merged copy.
        StringBuilder xml = new StringBuilder("<resources>\n    <item type=\"id\" name=\"APKTOOL_DUMMY_0x7f060000\">false</item>\n"
                + "    <string name=\"ref\">@string/APKTOOL_DUMMY_0x7f070000</string>\n");
        // 100000 filler strings make the file large. The assertion scans all of it but shows only
        // its first 200 characters on failure.
        for (int i = 0; i < 100000; i++) xml.append("    <string name=\"s").append(i).append("\">x</string>\n");
        FileTasksTest.write(new File(app, "base/res/values/misc.xml"), xml.append("</resources>\n").toString());
        int threads = Settings.threadCount;
        // threadCount is a static setting, so it is saved here and put back after the merge for
        // the tests that follow.
        Settings.threadCount = 2;
        runOk(tmp.getRoot(), R.string.mmerge_src, "app");
        Settings.threadCount = threads;
        File[] merged = tmp.getRoot().listFiles((d, n) -> n.endsWith("_src"));
        String misc = new String(Files.readAllBytes(new File(merged[0], "res/values/misc.xml").toPath()));
        assertFalse(misc.substring(0, 200), misc.contains("APKTOOL_DUMMY"));
    }

    @Test
    public void failedJobsLeaveNoOutputAndTellWhy() throws Exception {
        File root = tmp.getRoot();
        File dir = project(new File(root, "tiny"), "com.example.tiny");
        // An empty strings.xml leaves the manifest's @string/app_name unresolved, so the build log
        // must name app_name and no tiny.apk may appear.
        FileTasksTest.write(new File(dir, "res/values/strings.xml"), "<resources></resources>");
        // A .super directive with no class makes this smali fail to assemble; the job must log an
        // error and write no classes.dex.
        FileTasksTest.write(new File(root, "smali/a/Bad.smali"), ".class public La/Bad;\n.super\n");
        // Two folders with manifests but no base among them, under nobase, for the merge below.
        for (String split : new String[] {"nobase/a", "nobase/b"}) FileTasksTest.write(new File(root, split + "/AndroidManifest.xml"), "<manifest/>");
        String log = run(root, R.string.build_run_title, "tiny");
        assertTrue(log, log.contains("app_name"));
        assertFalse(new File(dir, "tiny.apk").exists());

        log = run(root, R.string.smali2dex, "smali");
        assertTrue(log, log.contains("E: "));
        assertFalse(new File(root, "classes.dex").exists());

        // a failed merge leaves the next build in normal mode (the APK in the project, nothing deleted)
        log = run(root, R.string.mmerge_src, "nobase");
        assertTrue(log, log.contains("Base directory not found"));
        // With the string restored the build succeeds. It must write tiny.apk into the project as
        // usual and leave nobase in place.
        FileTasksTest.write(new File(dir, "res/values/strings.xml"), "<resources><string name=\"app_name\">Tiny</string></resources>");
        runOk(root, R.string.build_run_title, "tiny");
        assertTrue(new File(dir, "tiny.apk").isFile() && new File(root, "nobase").isDirectory());
    }

    @Test
    public void aDummyIdDeclaredInASplitLayoutTakesItsNameAfterItsPrefix() throws Exception {
        File app = splits(new File(tmp.getRoot(), "app"));
        File ids = new File(app, "base/res/values/public.xml");
        // Adds an id named title with value 0x7f050000 to the base's public.xml, next to the
        // entries splits already wrote.
        FileTasksTest.write(ids, FileTasksTest.read(ids).replace("</resources>", "    <public type=\"id\" name=\"title\" id=\"0x7f050000\" />\n</resources>"));
        // The split's layout declares that id under its dummy name, and the merged layout must
        // carry the base's name, title, instead.
        FileTasksTest.write(new File(app, "split_config.xxhdpi/res/layout/main.xml"),
                "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/APKTOOL_DUMMY_0x7f050000\" />");
        runOk(tmp.getRoot(), R.string.mmerge_src, "app");
        File[] merged = tmp.getRoot().listFiles((d, n) -> n.endsWith("_src"));
        String layout = FileTasksTest.read(new File(merged[0], "res/layout/main.xml"));
        assertTrue(layout, layout.contains("android:id=\"@+id/title\""));
    }
}
