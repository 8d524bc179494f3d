package ru.solranor.apktool.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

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

    /** Copies a file over dst; false when it failed. */
    public static boolean copy(File src, File dst) {
        try {
            org.apache.commons.io.FileUtils.copyFile(src, dst);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** base + ext, or base_N + ext from N = n on, whichever is not taken in dir. */
    public static String uniqueName(Context context, String dir, String base, String ext, int n) {
        String name = n == 0 ? base + ext : base + "_" + n + ext;
        while (new File(dir, name).exists()) name = base + "_" + (++n) + ext;
        return name;
    }
}
