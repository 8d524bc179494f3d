package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The app's settings: the values the screens and tasks read, loaded from the default preferences.
 */
public class Settings {
    /** The errors page is added to the main pager. */
    public static boolean showErrorsTab;
    /** How file sizes are written: 0 in units of 1024, 1 in units of 1000. */
    public static int sizeFormat;
    /** Folders show their size in the file tabs too. */
    public static boolean showFolderSize;
    /** How dates are written (pref date_format). */
    public static String dateFormat = "yyyy/MM/dd HH:mm";
    /** The app theme (pref "app_theme"): 0 light, 1 dark, 2 black; the dark flag is true for 1 and 2. */
    public static int theme;
    public static boolean darkTheme;
    /** Outline icons (pref "icons_outline"): row thumbnails get a border, generic icons the outline style 1. */
    public static boolean iconOutline;
    public static int iconMode;
    /** The row icon cache and the scratch folder of the jobs. */
    public static String iconsDir, tempDir;
    /** The folder the jobs write to; null while none is chosen. */
    public static String outputDir;
    /** Copy buffer in KiB (pref "buffer_size"). */
    public static int bufferSize = 10;

    public static void load(Context context) {
        sizeFormat = Integer.parseInt(getString(context, "file_size", "0"));
        dateFormat = getString(context, "date_format", "yyyy/MM/dd HH:mm");
        theme = Integer.parseInt(getString(context, "app_theme", "0"));
        darkTheme = theme != 0;
        iconOutline = getBoolean(context, "icons_outline", false);
        iconMode = iconOutline ? 1 : 0;
        iconsDir = new File(context.getCacheDir(), "icons").getAbsolutePath();
        tempDir = context.getCacheDir().getAbsolutePath();
        bufferSize = getInt(context, "buffer_size", 10);
        outputDir = getString(context, "output_directory", null);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
