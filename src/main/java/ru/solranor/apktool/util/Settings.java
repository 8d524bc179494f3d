package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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

    public static void load(Context context) {
        sizeFormat = Integer.parseInt(getString(context, "file_size", "0"));
        dateFormat = getString(context, "date_format", "yyyy/MM/dd HH:mm");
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
}
