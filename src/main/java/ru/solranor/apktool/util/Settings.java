package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The app's settings: the values the screens and tasks read, loaded from the default preferences.
 */
public class Settings {
    /** The errors page is added to the main pager. */
    public static boolean showErrorsTab;
    /** How file sizes are written: 0 in units of 1024, 1 in units of 1000. */
    public static int sizeFormat;
    /** The device's main ABI, sent with the update check. */
    public static String ARCH;
    /** User-Agent of the update, changelog and download requests. */
    public static String USER_AGENT;
    /**
     * Base URLs of the update server and of its mirror. Pref "update_host" (host[:port]) points
     * both at one plain-http server, such as a local stand-in.
     */
    public static String UPDATE_URL, MIRROR_URL;

    public static void load(Context context) {
        sizeFormat = Integer.parseInt(getString(context, "file_size", "0"));
        ARCH = Build.SUPPORTED_ABIS[0];
        USER_AGENT = "Apktool (Android " + Build.VERSION.RELEASE + ")";
        String host = getString(context, "update_host", null);
        UPDATE_URL = host == null ? "https://updates.example/apktool/" : "http://" + host + "/apktool/";
        MIRROR_URL = host == null ? "http://mirror.example/apktool/" : "http://" + host + "/apktool/";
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

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
