/*
 * Builds a map from each installed app's folder under the data-app path to its package name. load
 * must run before findPackage, which looks up only the folder name itself, not a full path.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which installed app a folder under /data/app/ belongs to.
 */
public class PackageIconResolver {

    private final Context context;
    private final Map<String, String> folders = new HashMap<>();

    public PackageIconResolver(Context context) {
        this.context = context;
    }

    /** Reads the installed apps' folders. */
    public void load() {
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            String dir = app.sourceDir;
            int end = dir == null ? -1 : dir.lastIndexOf('/');
            // A null sourceDir gives end -1 and is skipped before startsWith runs. A last slash at
            // or inside the prefix means there is no folder, so that app is skipped too. For
            // "<prefix>abc-1/base.apk" the key is "abc-1".
            if (end <= BufferSizes.dataAppPath.length() || !dir.startsWith(BufferSizes.dataAppPath)) continue;
            folders.put(dir.substring(BufferSizes.dataAppPath.length(), end), app.packageName);
        }
    }

    /** The package of the folder at this path under /data/app/, or null. */
    public String findPackage(String path) {
        return folders.get(path);
    }
}
