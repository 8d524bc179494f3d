/*
 * Stateless static helpers around files and APKs. Opening, installing and sharing hand a
 * FileProvider URI with read permission to another app. splitName, uniqueName and
 * uniqueNameWithSuffix build free names in a folder. getApkSignatureHashes and
 * getInstalledSignatureHashes produce hashes that can be compared with each other. readDexInfo
 * parses a dex header, which getDexApiIndex maps onto AppUtils.apiLevels. Failures are mostly
 * turned into false, null, -1, empty results or a toast rather than thrown.
 */
package ru.solranor.apktool.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.apksig.ApkVerifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.jf.dexlib2.VersionMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.sai.SplitInstallerHelper;

/**
 * File helpers shared by the screens and tasks.
 */
public class FileUtils {

    /**
     * Hands the file to the app that views its type.
     */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, "ru.solranor.apktkol.files", file), type == null ? "*/*" : type);
        // NEW_TASK lets a context that is not an activity start the viewer, and the read grant
        // lets the viewer open the provider URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app for the type, a toast replaces the crash that startActivity would
            // otherwise cause.
            Toaster.showToast(context, R.string.no_app_to_open);
        }
    }

    /** fileName with suffix put before its extension ("a.apk" -> "a_sign.apk"), made unique in dir. */
    public static String uniqueNameWithSuffix(Context context, String dir, String fileName, String suffix, int start) {
        String[] name = splitName(fileName);
        // a.apk with suffix _sign and start 0 gives a_sign.apk, or a_sign_1.apk when that name is
        // taken. A name without an extension gets no dot.
        return uniqueName(context, dir, name[0] + suffix, name[1].isEmpty() ? "" : "." + name[1], start);
    }

    /** The hashes (as Signature.hashCode) of the certificates that verifiably signed the APK; empty when unsigned. */
    public static HashSet<Integer> getApkSignatureHashes(Context context, String path) {
        HashSet<Integer> hashes = new HashSet<>();
        try {
            // Verified for this device's platform version, the one it is installed on.
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(path)).setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify();
            if (result.isVerified()) {
                // Signature wraps the encoded certificate, the same form the package manager
                // returns, so these hashes match those of getInstalledSignatureHashes for the same
                // signer.
                for (X509Certificate cert : result.getSignerCertificates()) hashes.add(new Signature(cert.getEncoded()).hashCode());
            }
        } catch (Exception e) {
            // An APK that can't be read counts as unsigned.
        }
        return hashes;
    }

    /** The hashes of the signatures of the installed package; empty when it is not installed. */
    public static Collection<Integer> getInstalledSignatureHashes(Context context, String packageName) {
        List<Integer> hashes = new ArrayList<>();
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Signatures from GET_SIGNATURES are hashed the same way as in getApkSignatureHashes,
            // and a package reporting none yields an empty list.
            if (signatures != null) for (Signature s : signatures) hashes.add(s.hashCode());
        } catch (PackageManager.NameNotFoundException e) {
            // nothing installed, nothing to match
        }
        return hashes;
    }

    public static boolean isInstalled(String packageName, PackageManager pm) {
        try {
            // Flags 0 fetch only the basic info; the call matters only for whether it throws.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the APK to the system installer. */
    public static void installApk(Context context, File apk) {
        installApkWithFlags(context, apk, false, false);
    }

    /**
     * Installs the APK: through a PackageInstaller session with session, else the system installer,
     * told to replace the installed app when replace is set (e.g. by a lower version).
     */
    public static void installApkWithFlags(Context context, File apk, boolean replace, boolean session) {
        if (session) {
            // The session path returns at once, and replace has no effect there.
            new SplitInstallerHelper(context).install(apk);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, "ru.solranor.apktkol.files", apk), "application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, replace);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToast(context, R.string.no_app_to_open);
        }
    }

    /**
     * Asks which key signs: the app's key (choice[0] = 1) or the user's key file (2), then runs
     * onChosen; onCancel (may be null) runs when the dialog is cancelled.
     */
    public static void chooseSignature(Context context, final int[] choice, final Runnable onChosen, final Runnable onCancel) {
        String[] keys = {context.getString(R.string.default_key), context.getString(R.string.custom_key)};
        new AlertDialog.Builder(context)
            .setSingleChoiceItems(keys, choice[0] - 1, (dialog, which) -> {
                choice[0] = which + 1;
                dialog.dismiss();
                // The dialog is dismissed first, then onChosen runs with choice already updated.
                onChosen.run();
            })
            .setOnCancelListener(dialog -> {
                if (onCancel != null) onCancel.run();
            })
            .show();
    }

    /**
     * The size of a file, or of everything under a folder.
     */
    public static long getSize(Context context, File file) {
        // Folders add up their content recursively, and a folder whose listing fails counts as 0.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) size += getSize(context, f);
        }
        return size;
    }

    /**
     * Counts the folders (or the files) in a folder, and with recursive in all its subfolders too.
     */
    public static int countChildren(Context context, File dir, boolean folders, boolean recursive) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            // Every entry of the wanted kind counts, and with recursive every subfolder is
            // descended into. A folder holding a/ and b.txt, where a/ holds c/, counts 2 folders
            // or 1 file.
            if (f.isDirectory() == folders) count++;
            if (recursive && f.isDirectory()) count += countChildren(context, f, folders, true);
        }
        return count;
    }


    /** Whether files can be written beside this file (or into this folder). */
    public static boolean isWritable(Context context, File file) {
        // A file is judged by its folder, so a read-only file in a writable folder still counts as
        // writable.
        File dir = file.isDirectory() ? file : file.getParentFile();
        return dir != null && dir.canWrite();
    }

    /** base + ext if free in dir, else base_N + ext with the first free N from start on. */
    public static String uniqueName(Context context, String dir, String base, String ext, int start) {
        return uniqueName(context, dir, base, ext, start, null);
    }

    /** As uniqueName, also avoiding the target paths planned in this batch (the map's values). */
    public static String uniqueName(Context context, String dir, String base, String ext, int start, HashMap<String, String> planned) {
        for (int n = start; ; n++) {
            // n = 0 means the bare base, so start 0 tries base first and start 1 begins at base_1.
            String name = (n > 0 ? base + "_" + n : base) + ext;
            File file = new File(dir, name);
            // Names already given out in the same batch are matched by absolute path against the
            // map's values, so two files of one run never get the same free name.
            if (!file.exists() && (planned == null || !planned.containsValue(file.getAbsolutePath()))) return name;
        }
    }

    /** {base, extension without the dot}; the extension is "" when the name has none. */
    public static String[] splitName(String name) {
        int dot = name.lastIndexOf('.');
        // dot <= 0 covers both no dot and a leading dot. .nomedia stays whole with no extension,
        // while a.b.apk splits into a.b and apk.
        if (dot <= 0) return new String[] {name, ""};
        return new String[] {name.substring(0, dot), name.substring(dot + 1)};
    }

    /** Copies a file, or a folder with its content; false on failure. */
    public static boolean copy(File src, File dst) {
        try {
            if (src.isDirectory()) org.apache.commons.io.FileUtils.copyDirectory(src, dst);
            else org.apache.commons.io.FileUtils.copyFile(src, dst);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs onGranted when the app may write to the storage (always from Android 11 on, where the
     * permission is no longer asked for); else asks for it and runs onDenied, when given. mode is
     * the caller's signing mode, handed on unchanged.
     */
    public static void checkPermissions(Activity activity, int[] mode, Runnable onGranted, Runnable onDenied, boolean ask) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= 30
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.run();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, 1);
            // onDenied runs right after the request is sent, not after the user answers. Request
            // code 1 is what the activity's result callback receives.
            if (onDenied != null) onDenied.run();
        }
    }

    /** Renames src to dst when move is set; false when not moved, so the caller copies. */
    public static boolean moveFile(File src, File dst, boolean move) {
        if (!move) return false;
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        // renameTo fails, among other cases, across file systems; the false result then tells the
        // caller to copy instead.
        return src.renameTo(dst);
    }

    public static void setLastModified(File file, long time) {
        file.setLastModified(time);
    }

    /** The counts of a dex file's header, or null when the stream is not a dex. */
    public static DexInfo readDexInfo(InputStream in) throws IOException {
        // 0x70 bytes is the size of the fixed dex header, so a shorter stream fails readFully and
        // gives null.
        byte[] header = new byte[0x70];
        try {
            new DataInputStream(in).readFully(header);
        } catch (IOException e) {
            return null;
        }
        // The file must start with the letters dex and a newline.
        if (header[0] != 'd' || header[1] != 'e' || header[2] != 'x' || header[3] != '\n') return null;
        // The header fields are little-endian 32-bit counts at fixed offsets.
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        DexInfo info = new DexInfo();
        // The version follows the magic as three ASCII digits, such as 035.
        info.version = new String(header, 4, 3, "US-ASCII");
        info.strings = buf.getInt(0x38);
        info.types = buf.getInt(0x40);
        info.protos = buf.getInt(0x48);
        info.fields = buf.getInt(0x50);
        info.methods = buf.getInt(0x58);
        info.classes = buf.getInt(0x60);
        return info;
    }

    /**
     * Shows an APK's native libraries by ABI folder. The entries are "size;abi/name.so".
     */
    public static void showEntriesDialog(File apk, View anchor, FileSelection selection, List<String> dirs, List<String> entries) {
        Context context = anchor.getContext();
        StringBuilder text = new StringBuilder();
        for (String dir : dirs) {
            // A blank line separates one ABI block from the next.
            if (text.length() > 0) text.append('\n');
            text.append(dir).append('\n');
            for (String entry : entries) {
                // Split at the first semicolon only, so the path part may itself contain one.
                // 1024;arm64-v8a/libx.so is listed under arm64-v8a as libx.so with its formatted
                // size.
                String[] parts = entry.split(";", 2);
                if (parts[1].startsWith(dir + "/")) {
                    text.append("    ").append(parts[1].substring(dir.length() + 1)).append(" (")
                        .append(SizeFormat.format(Long.parseLong(parts[0]), Settings.sizeFormat)).append(")\n");
                }
            }
        }
        new AlertDialog.Builder(context)
            .setTitle(apk.getName())
            .setMessage(text.length() > 0 ? text.toString().trim() : context.getString(R.string.not_found))
            .setPositiveButton(R.string.close_cur, null)
            .show();
    }

    /** The apiLevels index named by the marker ".<apiName>" that disassembly left in a smali folder; 0 without one. */
    public static int getSmaliApiIndex(File dir) {
        for (int i = 0; i < AppUtils.apiNames.length; i++) {
            // Whitespace is removed from the API name to build the marker's file name, and the
            // first name whose marker exists wins.
            if (new File(dir, "." + AppUtils.apiNames[i].replaceAll("\\s", "")).exists()) return i;
        }
        return 0;
    }

    /** The apiLevels index of the highest level that writes the dex file's version; -1 when it is no dex file. */
    public static int getDexApiIndex(File dex) {
        int api;
        try (InputStream in = new FileInputStream(dex)) {
            DexInfo info = readDexInfo(in);
            if (info == null) return -1;
            // The version digits parse as a number, 035 giving 35, which VersionMap turns into an
            // API level.
            api = VersionMap.mapDexVersionToApi(Integer.parseInt(info.version));
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < AppUtils.apiLevels.length; i++) {
            // Keeps the last index whose level does not exceed api; -1 remains when every level is
            // higher.
            if (AppUtils.apiLevels[i] <= api) index = i;
        }
        return index;
    }

    /** Offers the files (in the external cache) to other apps. */
    public static void share(Context context, File[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(FileProvider.getUriForFile(context, "ru.solranor.apktkol.files", f));
        // One file goes as a single stream with ACTION_SEND, several go as a list with
        // ACTION_SEND_MULTIPLE.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser has no title of its own and lets the user pick the receiving app every time.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /** The file starts with a zip header. */
    public static boolean isZip(File file) {
        return startsWith(file, new byte[] {'P', 'K', 3, 4});
    }

    /** The file starts with the PNG signature. */
    public static boolean isPng(File file) {
        return startsWith(file, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
    }

    private static boolean startsWith(File file, byte[] magic) {
        byte[] head = new byte[magic.length];
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than the magic, or a single read that returns fewer bytes, gives
            // false rather than a partial match.
            return in.read(head) == head.length && java.util.Arrays.equals(head, magic);
        } catch (IOException e) {
            return false;
        }
    }

    /** The name of a file or content Uri as a person sees it. */
    public static String getDisplayName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Only the display name column is requested, so column 0 of the row below is that
            // name.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    // The first row's display name wins. Without a row, or for file URIs, the last
                    // path segment is used.
                    if (cursor.moveToFirst()) return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /** The app's cache folder, where the jobs put their scratch files. */
    public static File getCacheDir() {
        return new File(Settings.tempDir);
    }

    /** The roots the file pickers stop at: the file system's and the shared storage's. */
    public static String[] getStorageRoots(Context context) {
        return new String[] {"/", Environment.getExternalStorageDirectory().getAbsolutePath()};
    }

    /** Copies the files of src into dst, replacing existing ones only with overwrite, and the subfolders with recursive. */
    public static void copyDir(File src, File dst, boolean overwrite, boolean recursive) throws IOException {
        File[] files = src.listFiles();
        // An unreadable or missing source returns before dst is created.
        if (files == null) return;
        dst.mkdirs();
        for (File f : files) {
            File to = new File(dst, f.getName());
            if (f.isDirectory()) {
                if (recursive) copyDir(f, to, overwrite, true);
            } else if (overwrite || !to.exists()) {
                org.apache.commons.io.FileUtils.copyFile(f, to);
            }
        }
    }
}
