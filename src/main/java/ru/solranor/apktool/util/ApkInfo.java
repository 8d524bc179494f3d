/*
 * Parses an APK archive once, through the PackageManager in the constructor, and answers package,
 * version, label and icon from the result. Every getter except isValid reads that parsed info, so
 * callers check isValid first. A file that cannot be parsed leaves the info null.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * What the package manager reads from an APK file: package, version and icon.
 */
public class ApkInfo {
    private final PackageManager pm;
    private final PackageInfo info;

    public ApkInfo(Context context, String path) {
        pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageArchiveInfo(path, 0);
            if (pi != null && pi.applicationInfo != null) {
                // Pointing both source paths at the archive lets loadIcon and loadLabel read
                // resources from a package that is not installed.
                pi.applicationInfo.sourceDir = path;
                pi.applicationInfo.publicSourceDir = path;
            }
        } catch (RuntimeException e) {
            pi = null;
        }
        info = pi;
    }

    public boolean isValid() {
        return info != null;
    }

    public PackageManager getPackageManager() {
        return pm;
    }

    public String getPackageName() {
        return info.packageName;
    }

    public int getVersionCode() {
        return info.versionCode;
    }

    public String getVersionName() {
        return info.versionName;
    }

    /**
     * The app's icon as a bitmap, or null when it has none.
     */
    public Bitmap getIcon() {
        ApplicationInfo app = info.applicationInfo;
        // An icon of 0 means the manifest names no icon.
        if (app == null || app.icon == 0) return null;
        Drawable icon = app.loadIcon(pm);
        // Any other drawable, such as an adaptive icon, is drawn into a new ARGB bitmap of its
        // intrinsic size.
        if (icon instanceof BitmapDrawable) return ((BitmapDrawable) icon).getBitmap();
        // Clamped to 1 because a drawable with no intrinsic size reports -1, which createBitmap
        // rejects.
        int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return bitmap;
    }

    /** The app's label, or its package name when it has none. */
    public String getLabel() {
        return info.applicationInfo != null ? info.applicationInfo.loadLabel(pm).toString() : info.packageName;
    }
}
