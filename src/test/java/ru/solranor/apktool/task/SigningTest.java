/*
 * Exercises signing, zip alignment, verification and installation under Robolectric. Most tests
 * pick an actions-menu entry on an APK built with the aapt tool, then wait on the job's dialog.
 * apk builds the unsigned input, v1Sha256 builds an APK signed with v1 only through apksig, and
 * Aligner.create signs fixtures directly. storedOffsets parses local ZIP headers to check
 * alignment, and dialogText gathers all text of the latest dialog. taskDone and later supply
 * waitFor's conditions, and finishedSessions records the package installer's results; fake
 * installed packages in the package manager shadow trigger the version and signature refusals.
 */
package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.apksig.ApkSigner;
import com.android.apksig.ApkVerifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.TestUtil;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.ApkManifest;
import ru.solranor.apktool.util.Settings;
import ru.solranor.zipalign.ZipAligner;

/** Signing, zipalign, verify and install, started from the main screen's actions menu. */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open from MainActivity.getInstance(); used for string resources and the package
     * manager.
     */
    private MainActivity activity;

    /**
     * Opens the folder's tab with the given rows selected, then keeps the activity that now
     * exists.
     */
    private TabContent open(File dir, String... selected) {
        TabContent tab = TestUtil.openTab(dir, selected);
        activity = MainActivity.getInstance();
        return tab;
    }

    /** An unsigned APK made by aapt from a tiny manifest, with stored (unaligned) assets and a stored .so. */
    private File apk(String name, String pkg) throws Exception {
        // The default uses-sdk gives minSdkVersion 21. Passing an empty string leaves
        // minSdkVersion out.
        return apk(name, pkg, "<uses-sdk android:minSdkVersion=\"21\"/>");
    }

    /**
     * usesSdk is pasted verbatim into the manifest before its application element, so callers can
     * add any elements there.
     */
    private File apk(String name, String pkg, String usesSdk) throws Exception {
        File dir = tmp.newFolder();
        // The APK has version code 3 and version name 1.0, which the install checks print as
        // 1.0-3.
        FileTasksTest.write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"3\" android:versionName=\"1.0\">" + usesSdk
                + "<application android:label=\"T\"/></manifest>");
        FileTasksTest.write(new File(dir, "assets/a.txt"), "hello");
        FileTasksTest.write(new File(dir, "assets/bb.bin"), "x");
        // The .so sits under raw/lib/x86, and raw is passed to aapt as a directory to add, so it
        // lands in the APK at lib/x86/libx.so.
        FileTasksTest.write(new File(dir, "raw/lib/x86/libx.so"), "elf");
        File out = new File(tmp.getRoot(), name);
        // -0 bin and -0 so tell aapt to leave those extensions uncompressed. aapt must be on the
        // PATH, and it links against the same framework-res.apk path that ProjectTasksTest uses.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-0", "so", "-M", dir + "/AndroidManifest.xml",
                "-A", dir + "/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath(), dir + "/raw")
                .redirectErrorStream(true).start();
        // A non-zero exit code fails the test, with aapt's combined output as the message.
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        return out;
    }

    /** An APK without minSdkVersion signed only with v1 and SHA-256 digests (as apksig signs for API 18 on). */
    private void v1Sha256(String name) throws Exception {
        // No uses-sdk is given, so the APK declares no minSdkVersion.
        File unsigned = apk("unsigned.apk", "com.example.v1", "");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The signing key comes from the app's assets: a PKCS12 store with the alias testkey,
        // opened with the same password for the store and the key.
        store.load(RuntimeEnvironment.getApplication().getAssets().open("keys/testkey.p12"), "android".toCharArray());
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", (PrivateKey) store.getKey("testkey", "android".toCharArray()),
                List.of((X509Certificate) store.getCertificate("testkey"))).build();
        // Only v1 is enabled, and the minimum SDK is 18, so apksig writes a JAR signature using
        // SHA-256.
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(new File(tmp.getRoot(), name))
                .setV2SigningEnabled(false).setV3SigningEnabled(false).setMinSdkVersion(18).build().sign();
    }

    /**
     * Runs apksig's verifier with default settings. The result lists the schemes that verified and
     * any errors.
     */
    private static ApkVerifier.Result verify(File apk) throws Exception {
        return new ApkVerifier.Builder(apk).build().verify();
    }

    /** The offset of each stored entry's data, by name. */
    private static java.util.Map<String, Long> storedOffsets(File zip) throws Exception {
        // Stored entries first get a null placeholder. After the walk, a null value marks a stored
        // entry whose local header was never reached.
        java.util.Map<String, Long> offsets = new java.util.HashMap<>();
        try (ZipFile z = new ZipFile(zip); RandomAccessFile raf = new RandomAccessFile(zip, "r")) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getMethod() == ZipEntry.STORED) offsets.put(entry.getName(), null);
            }
            // Walk the local headers in file order.
            long pos = 0;
            // Stops at the first four bytes that are not a local file header signature, which is
            // where the central directory begins when entries lie back to back.
            while (true) {
                raf.seek(pos);
                // ZIP integers are little-endian while RandomAccessFile reads big-endian, hence
                // the byte reversal.
                if (Integer.reverseBytes(raf.readInt()) != 0x04034b50) break;
                raf.seek(pos + 18);
                // Offset 18 of a local header holds the compressed size, which is how far the
                // entry's data extends.
                long size = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
                raf.seek(pos + 26);
                // Offsets 26 and 28 hold the name length and the extra field length, read as
                // unsigned 16-bit values.
                int nameLength = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                int extraLength = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                byte[] name = new byte[nameLength];
                raf.readFully(name);
                String entryName = new String(name, "UTF-8");
                // Data starts after the 30-byte fixed header, the name and the extra field. For
                // example, at pos 0 with the name assets/a.txt (12 bytes) and no extra, data is at
                // 42, and with size 5 the next header is at 47.
                long data = pos + 30 + nameLength + extraLength;
                // Only names already marked as stored receive an offset.
                if (offsets.containsKey(entryName)) offsets.put(entryName, data);
                pos = data + size;
            }
        }
        return offsets;
    }

    /** The BaseTask dialog of the last job has its Close button enabled. */
    private static boolean taskDone() {
        // The latest dialog is taken to be the job's dialog, and its positive button is enabled
        // once the job has finished.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    /** Runs the main looper's delayed work too (the install checks show their dialog 100 ms late). */
    private static boolean later(java.util.function.BooleanSupplier done) {
        // Advancing the main looper's clock by 100 ms runs posted and delayed work that falls due
        // in that time, before the condition is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return done.getAsBoolean();
    }

    private String dialogText() {
        StringBuilder sb = new StringBuilder();
        // Reads only the most recent dialog, so callers must wait until the dialog they expect is
        // the one showing.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Every TextView in the tree adds its text and a newline in depth-first order, so titles,
        // messages and button labels are all included.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void signMakesVerifiedCopy() throws Exception {
        // The signed copy goes beside the input, named with _sign before .apk.
        apk("app.apk", "com.example.sign");
        TabContent tab = open(tmp.getRoot(), "app.apk");
        TestUtil.pickAction(tab, R.string.sign_run_title);
        File signed = new File(tmp.getRoot(), "app_sign.apk");
        // Waits for the job dialog's Close button before the output is read.
        TestUtil.waitFor(SigningTest::taskDone);

        ApkVerifier.Result result = verify(signed);
        assertTrue(result.getErrors().toString(), result.isVerified());
        // The copy must verify with v1 among its schemes, carry exactly one signer certificate and
        // contain the signature file META-INF/CERT.SF.
        assertTrue(result.isVerifiedUsingV1Scheme());
        assertEquals(1, result.getSignerCertificates().size());
        try (ZipFile z = new ZipFile(signed)) {
            assertTrue(z.getEntry("META-INF/CERT.SF") != null);
        }
    }

    @Test
    public void zipAlignerAlignsStoredEntriesAndLibrariesToPages() throws Exception {
        File in = apk("raw.apk", "com.example.raw");
        java.util.Map<String, Long> before = storedOffsets(in);
        // The input must have at least one stored entry off a 4-byte boundary; otherwise the
        // alignment checks below would pass without the aligner doing anything.
        assertTrue(before.toString(), before.values().stream().anyMatch(o -> o % 4 != 0));

        File out = new File(tmp.getRoot(), "aligned.apk");
        // align returns false on success and true on failure. With the last argument true here,
        // .so data must sit on 4096-byte boundaries and every other stored entry on 4-byte ones.
        assertFalse(ZipAligner.align(in.getPath(), out.getPath(), 4, true));
        java.util.Map<String, Long> after = storedOffsets(out);
        // Aligning must keep the same set of stored entries.
        assertEquals(before.keySet(), after.keySet());
        for (java.util.Map.Entry<String, Long> e : after.entrySet()) {
            assertEquals(e.getKey(), 0, e.getValue() % (e.getKey().endsWith(".so") ? 4096 : 4));
        }
        // Every entry's content must be byte for byte the same after alignment.
        try (ZipFile a = new ZipFile(in); ZipFile b = new ZipFile(out)) {
            for (Enumeration<? extends ZipEntry> e = a.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                assertTrue(java.util.Arrays.equals(a.getInputStream(entry).readAllBytes(), b.getInputStream(b.getEntry(entry.getName())).readAllBytes()));
            }
        }
        // Not a zip: an error, and no output left behind.
        File text = FileTasksTest.write(new File(tmp.getRoot(), "t.txt"), "plain");
        // Here the last argument is false, and the failure is reported by the true return value.
        assertTrue(ZipAligner.align(text.getPath(), new File(tmp.getRoot(), "t.out").getPath(), 4, false));
        assertFalse(new File(tmp.getRoot(), "t.out").exists());
    }

    @Test
    public void zipalignRepacksInPlaceKeepsBackupAndSigns() throws Exception {
        File apk = apk("z.apk", "com.example.z");
        TabContent tab = open(tmp.getRoot(), "z.apk");
        // Zipalign works in place: the original is kept as z.apk.bak and z.apk is replaced.
        TestUtil.pickAction(tab, R.string.zipalign);
        File bak = new File(tmp.getRoot(), "z.apk.bak");
        // Waits until both files exist and the dialog has closed.
        TestUtil.waitFor(() -> bak.exists() && apk.exists() && !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(verify(apk).isVerified());
        // The backup keeps the unsigned input, so only the replaced APK verifies.
        assertFalse(verify(bak).isVerified());
    }

    @Test
    public void alignAndSignWritesAlignedCopy() throws Exception {
        apk("b.apk", "com.example.b");
        TabContent tab = open(tmp.getRoot(), "b.apk");
        // Align and sign writes a new copy named with _aligned before .apk.
        TestUtil.pickAction(tab, R.string.align);
        File out = new File(tmp.getRoot(), "b_aligned.apk");
        TestUtil.waitFor(() -> out.exists() && !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(verify(out).isVerified());
        // Every stored entry of the copy must start at a multiple of 4.
        for (long offset : storedOffsets(out).values()) assertEquals(0, offset % 4);
    }

    @Test
    public void verifyListsSignersAndFailsUnsigned() throws Exception {
        File unsigned = apk("u.apk", "com.example.u");
        File signed = new File(tmp.getRoot(), "s.apk");
        // Signs directly through Aligner with minimum SDK 21. The assertion inside the callback
        // fails the test if sign returns false.
        Aligner.create(RuntimeEnvironment.getApplication(), 1, (a, copyOnly) -> assertTrue(a.sign(unsigned, signed, 21, null)));
        TabContent tab = open(tmp.getRoot(), "s.apk");
        TestUtil.pickAction(tab, R.string.verify);
        // The signer shown must include CN=Apktool, and the dialog must also report v2 as
        // verified.
        TestUtil.waitFor(() -> dialogText().contains("CN=Apktool"));
        assertTrue(dialogText().contains("v2 true"));

        // Setting the folder again refreshes the tab, so the second APK can be selected.
        tab.setFile(tmp.getRoot());
        tab.select("u.apk");
        TestUtil.pickAction(tab, R.string.verify);
        // verify_failed is formatted with an empty argument and then trimmed. This leaves the
        // message's fixed text to match, whatever reason follows it.
        TestUtil.waitFor(() -> dialogText().contains(activity.getString(R.string.verify_failed, "").trim()));
    }

    /** The sessions that the package installer finished, true for a success. */
    private static List<Boolean> finishedSessions() {
        // Results arrive through a handler on the main looper, so the list grows only when that
        // looper runs. Callers register it before starting an install, then poll the list.
        List<Boolean> finished = new ArrayList<>();
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) {
                finished.add(success);
            }
        }, new android.os.Handler(android.os.Looper.getMainLooper()));
        return finished;
    }

    @Test
    public void installChecksRefuseUnsignedAndCommitSignedSession() throws Exception {
        File unsigned = apk("u.apk", "com.example.inst");
        // The signed s.apk is prepared for the second half of the test; the unsigned u.apk is
        // tried first.
        Aligner.create(RuntimeEnvironment.getApplication(), 1, (a, copyOnly) -> a.sign(unsigned, new File(tmp.getRoot(), "s.apk"), 21, null));
        List<Boolean> finished = finishedSessions();
        TabContent tab = open(tmp.getRoot(), "u.apk");
        TestUtil.pickAction(tab, R.string.install);
        String refusal = activity.getString(R.string.mapk_nosign);
        // The refusal dialog appears late, so each poll advances the main looper before checking
        // the dialog's text.
        TestUtil.waitFor(() -> later(() -> dialogText().contains(refusal)));
        // A refused APK must not have started any installer session.
        assertTrue(finished.isEmpty());

        tab.setFile(tmp.getRoot());
        tab.select("s.apk");
        TestUtil.pickAction(tab, R.string.install);
        // The signed APK must produce exactly one finished session, and it must have succeeded.
        TestUtil.waitFor(() -> finished.size() == 1);
        assertTrue(finished.get(0));
    }

    /** Against an installed package: a lower version is refused first, then other signatures. */
    @Test
    public void installChecksRefuseLowerVersionAndOtherSignatures() throws Exception {
        File unsigned = apk("u.apk", "com.example.old");
        Aligner.create(RuntimeEnvironment.getApplication(), 1, (a, copyOnly) -> a.sign(unsigned, new File(tmp.getRoot(), "s.apk"), 21, null));
        // A fake installed package with version 2.0, code 5, and one signature unrelated to the
        // APK's key.
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = "com.example.old";
        installed.versionCode = 5;
        installed.versionName = "2.0";
        installed.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        TabContent tab = open(tmp.getRoot(), "s.apk");
        TestUtil.pickAction(tab, R.string.install);
        // The APK is 1.0-3 and the installed package 2.0-5, so the version check refuses first.
        String low = activity.getString(R.string.mapk_version_low, "1.0-3", "2.0-5");
        TestUtil.waitFor(() -> later(() -> dialogText().contains(low)));

        // With equal version codes the version check passes, and the signature mismatch becomes
        // the reason. Installing again replaces the shadow's record of the package.
        installed.versionCode = 3;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        tab.setFile(tmp.getRoot());
        tab.select("s.apk");
        TestUtil.pickAction(tab, R.string.install);
        String other = activity.getString(R.string.mapk_sign_fail);
        TestUtil.waitFor(() -> later(() -> dialogText().contains(other)));
    }

    @Test
    public void splitInstallCommitsOneSessionForTheFolder() throws Exception {
        // Both APKs share one package and sit in a single folder, splits, which is selected as a
        // whole.
        File splits = tmp.newFolder("splits");
        File base = apk("base.apk", "com.example.split");
        File other = apk("config.apk", "com.example.split");
        assertTrue(base.renameTo(new File(splits, "base.apk")) && other.renameTo(new File(splits, "config.apk")));
        List<Boolean> finished = finishedSessions();
        TabContent tab = open(tmp.getRoot(), "splits");
        TestUtil.pickAction(tab, R.string.split_install);
        // Installing the folder must give exactly one session, and it must succeed.
        TestUtil.waitFor(() -> finished.size() == 1);
        assertTrue(finished.get(0));
    }

    /** The reason is a v1 signer's error, which apksig does not list at the top level. */
    @Test
    public void verifyShowsTheSignersErrors() throws Exception {
        // apksig keeps this error on the v1 signer, so the dialog must include signer-level errors
        // for the text to appear.
        v1Sha256("v.apk");
        TestUtil.pickAction(open(tmp.getRoot(), "v.apk"), R.string.verify);
        TestUtil.waitFor(SigningTest::taskDone);
        assertTrue(dialogText(), dialogText().contains("JAR signature META-INF/CERT.RSA uses digest algorithm SHA-256"));
    }

    /** The device (SDK 35) accepts a v1 SHA-256 signature, so the install checks pass it on. */
    @Test
    public void installChecksAcceptV1Sha256OnTheDevicesVersion() throws Exception {
        v1Sha256("v.apk");
        List<Boolean> finished = finishedSessions();
        TestUtil.pickAction(open(tmp.getRoot(), "v.apk"), R.string.install);
        // The wait also ends if the refusal shows, so a refused install fails on the assertion
        // below rather than by timing out.
        TestUtil.waitFor(() -> later(() -> !finished.isEmpty() || dialogText().contains(activity.getString(R.string.mapk_nosign))));
        assertEquals(List.of(true), finished);
    }

    /** A file that is no zip: the error, and no partly written copy left behind. */
    @Test
    public void failedSignLeavesNoCopy() throws Exception {
        // The content is plain text, so signing fails with apksig's malformed APK error.
        FileTasksTest.write(new File(tmp.getRoot(), "bad.apk"), "no zip");
        TestUtil.pickAction(open(tmp.getRoot(), "bad.apk"), R.string.sign_run_title);
        TestUtil.waitFor(SigningTest::taskDone);
        assertTrue(dialogText(), dialogText().contains("Malformed APK"));
        // No partly written bad_sign.apk may remain.
        assertFalse(new File(tmp.getRoot(), "bad_sign.apk").exists());
    }

    @Test
    public void launcherLabelIsNotAnEarlierActivitysLabel() throws Exception {
        // The usesSdk argument supplies an application with two activities: .A has a label, and
        // .B, the launcher, has none.
        File apk = apk("l.apk", "com.example.l", "<application><activity android:name=\".A\" android:label=\"A\"/><activity android:name=\".B\">"
                + "<intent-filter><category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application>");
        ApkManifest manifest = new ApkManifest(apk);
        assertEquals(".B", manifest.getLauncherActivity());
        // The launcher label must be null, not the label of .A, which is declared earlier.
        assertEquals(null, manifest.getLauncherLabel());
    }

    /** Asked to check the version, the install checks refuse a lower one. */
    @Test
    public void installChecksAskedForTheVersionRefuseALowerOne() throws Exception {
        File unsigned = apk("u.apk", "com.example.low");
        File signed = new File(tmp.getRoot(), "s.apk");
        Aligner.create(RuntimeEnvironment.getApplication(), 1, (a, copyOnly) -> a.sign(unsigned, signed, 21, null));
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = "com.example.low";
        installed.versionCode = 5;
        installed.versionName = "2.0";
        // No signatures are set on this installed package, so only the version can be the reason
        // for refusal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        open(tmp.getRoot());
        // Runs the check task directly on the signed file, with both flags set, instead of through
        // the menu.
        new ApkSignCheckTask(activity, true, true).execute(signed);
        String low = activity.getString(R.string.mapk_version_low, "1.0-3", "2.0-5");
        // The wait first checks that a dialog exists, since none may have been shown when polling
        // starts.
        TestUtil.waitFor(() -> later(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(low)));
    }

    /** Output folder asked for but not set: the reason, and no signing. */
    @Test
    public void signWithoutOutputFolderTellsWhy() throws Exception {
        apk("app.apk", "com.example.sign");
        // all_to_out_dir is turned on while this test writes no output_directory setting.
        Settings.putBoolean(RuntimeEnvironment.getApplication(), "all_to_out_dir", true);
        TestUtil.pickAction(open(tmp.getRoot(), "app.apk"), R.string.sign_run_title);
        TestUtil.waitFor(SigningTest::taskDone);
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.output_directory_not_set)));
    }

    /** A file that zipalign cannot read: Align and sign shows an error. */
    @Test
    public void alignAndSignOfABrokenApkShowsAnError() throws Exception {
        // Plain text under an .apk name, so zipalign cannot read it.
        FileTasksTest.write(new File(tmp.getRoot(), "bad.apk"), "no zip");
        TestUtil.pickAction(open(tmp.getRoot(), "bad.apk"), R.string.align);
        // Waits until a showing dialog contains the generic error string; no _aligned copy may
        // remain afterwards.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText().contains(activity.getString(R.string.error)));
        assertFalse(new File(tmp.getRoot(), "bad_aligned.apk").exists());
    }
}
