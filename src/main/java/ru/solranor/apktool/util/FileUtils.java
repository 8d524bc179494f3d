package ru.solranor.apktool.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.solranor.apktkol.R;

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
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToast(context, R.string.no_app_to_open);
        }
    }

    /**
     * The size of a file, or of everything under a folder.
     */
    public static long getSize(Context context, File file) {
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
            if (f.isDirectory() == folders) count++;
            if (recursive && f.isDirectory()) count += countChildren(context, f, folders, true);
        }
        return count;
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
            if (onDenied != null) onDenied.run();
        }
    }
}
