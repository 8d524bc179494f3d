/*
 * Holds the app's settings as static fields that load fills from the default SharedPreferences,
 * and screens and jobs read the fields directly. The fields keep the values of the last load until
 * it runs again. Typed get and put helpers wrap the same preferences, with puts written through
 * apply. Further static helpers reset the look, open the battery settings, wipe the app's files
 * and show the licence.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import core.util.DirUtils;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.service.ProjectList;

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
    /**
     * Derived in load from theme; it has no preference of its own.
     */
    public static boolean darkTheme;
    /** Outline icons (pref "icons_outline"): row thumbnails get a border, generic icons the outline style 1. */
    public static boolean iconOutline;
    /**
     * 0 or 1, derived in load from iconOutline, numbered like IconCache's modes, where 1 adds the
     * outline.
     */
    public static int iconMode;
    /** The scratch folder of the jobs. */
    public static String tempDir;
    /** Copy buffer in KiB (pref "buffer_size"). */
    public static int bufferSize = 10;
    /** Set when the theme changed, so the screens that cache themed things rebuild them. */
    public static boolean themeChanged;
    /** The app's text size in sp (pref "napp_fontsz") and the editor's (pref "nfont_size"). */
    public static int textSize = 16, fontSize = 14;
    /** "0" follows the sensor, "1" landscape, "2" portrait. */
    public static String orientation = "0";
    /** The folder the jobs write to; null while none is chosen. */
    public static String outputDir;
    /** The threads of the jobs that work on many files at once (the anti-split's resource pass). */
    public static int threadCount = Runtime.getRuntime().availableProcessors();
    /** The aapt program the dump jobs run (Debian's aapt on the PATH). */
    public static String aaptPath = "aapt";
    /**
     * Cache subfolders and the app's versionName, set by load. version is empty when the package
     * info can't be read.
     */
    public static String previewDir, iconsDir, version;
    /**
     * The device's first supported ABI, fixed when the class loads.
     */
    public static final String ARCH = Build.SUPPORTED_ABIS[0];
    /**
     * Set by load from theme: black for 2, a fixed dark colour for 1, grey otherwise.
     */
    public static int statusBarColor;
    /** The floating button's saved place was dropped and it goes back to its default. */
    public static boolean fabPositionReset;
    /** User-Agent of the update, changelog and download requests. */
    public static String USER_AGENT;
    /**
     * Base URLs of the update server and of its mirror. Pref "update_host" (host[:port]) points
     * both at one plain-http server, such as a local stand-in.
     */
    public static String UPDATE_URL, MIRROR_URL;
    /** Seconds after the last edit before the code editor saves by itself; 0 = never (pref "auto_save"). */
    public static int autoSaveDelay = 15;
    /** The decoded projects the editor's files belong to. */
    public static final ProjectList projects = new ProjectList();
    /** Base URL of the online translators' server; pref "translate_host" (host[:port]) points it at a local one. */
    public static String translateConfig;

    /**
     * Order matters: theme is read before darkTheme and statusBarColor, and iconOutline before
     * iconMode, since those are derived from them.
     */
    public static void load(Context context) {
        // file_size and auto_save are stored as strings and parsed. A non-numeric value makes load
        // throw NumberFormatException, leaving the fields after it unchanged.
        sizeFormat = Integer.parseInt(getString(context, "file_size", "0"));
        dateFormat = getString(context, "date_format", "yyyy/MM/dd HH:mm");
        theme = AppUtils.getThemeIndex(context);
        darkTheme = theme != 0;
        iconOutline = getBoolean(context, "icons_outline", false);
        showErrorsTab = getBoolean(context, "show_errors_tab", false);
        iconMode = iconOutline ? 1 : 0;
        // The cache dir itself, the same folder resetFiles empties.
        tempDir = context.getCacheDir().getAbsolutePath();
        // buffer_size, napp_fontsz and nfont_size are read with getInt, so they must be stored as
        // ints or the preferences throw ClassCastException.
        bufferSize = getInt(context, "buffer_size", 10);
        statusBarColor = theme == 2 ? Color.BLACK : theme == 1 ? 0xFF303030 : Color.GRAY;
        textSize = getInt(context, "napp_fontsz", 16);
        fontSize = getInt(context, "nfont_size", 14);
        orientation = getString(context, "screen_orientation", "0");
        // null when the preference is missing, which is the field's no-folder state.
        outputDir = getString(context, "output_directory", null);
        String translateHost = getString(context, "translate_host", null);
        translateConfig = translateHost == null ? "https://translate.example" : "http://" + translateHost;
        previewDir = new File(context.getCacheDir(), "preview").getAbsolutePath();
        iconsDir = new File(context.getCacheDir(), "icons").getAbsolutePath();
        USER_AGENT = "Apktool (Android " + Build.VERSION.RELEASE + ")";
        String host = getString(context, "update_host", null);
        // With update_host set, the update and mirror bases become the same http URL ending in
        // /apktool/, so both requests reach one server.
        UPDATE_URL = host == null ? "https://updates.example/apktool/" : "http://" + host + "/apktool/";
        MIRROR_URL = host == null ? "http://mirror.example/apktool/" : "http://" + host + "/apktool/";
        // Any failure reading the package info leaves version empty instead of stopping load.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "";
        }
        autoSaveDelay = Integer.parseInt(getString(context, "auto_save", "15"));
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a get right after sees the new value.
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

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** The size of a row's second line, two sp under the text size. */
    public static int summarySize() {
        // With the default text size 16 this gives 14.
        return textSize - 2;
    }

    /** Puts the loaded look of the app (theme, text sizes, orientation) back to its defaults. */
    public static void reset() {
        // Only these four go back to the values the fields start with; theme, iconOutline and the
        // other loaded fields stay as they are.
        darkTheme = false;
        textSize = 16;
        fontSize = 14;
        orientation = "0";
    }

    /**
     * Opens the system's battery optimisation list so the app can be left out of it; unless forced,
     * only while the app is still optimised.
     */
    public static void optimize(Activity activity, boolean force) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // With force false the screen opens only while the app is still optimised, so a call after
        // the exemption does nothing.
        if (force || !pm.isIgnoringBatteryOptimizations(activity.getPackageName()))
            activity.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /** Deletes the app's own files (frameworks, themes, icons ...), keeping the settings. */
    public static void resetFiles(Context context) {
        // Clears the contents of the files and cache folders but keeps the folders themselves. The
        // default preferences live outside both, so the settings survive. A folder that can't be
        // listed gives null and is skipped.
        for (File dir : new File[] {context.getFilesDir(), context.getCacheDir()}) {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) DirUtils.deleteRecursive(f);
        }
        Toaster.showToast(context, R.string.completed_success);
    }

    /**
     * Shows the licence text. With viewOnly there is one close button; otherwise accept and decline run
     * the given actions.
     */
    public static void showLicense(Activity activity, Runnable accept, Runnable decline, boolean viewOnly) {
        DialogHelper dialog = new DialogHelper(activity).setTitle(R.string.license_agreement).setMessageRes(R.string.license_text);
        if (viewOnly) dialog.setNegativeButton(R.string.close_cur);
        else dialog.setPositiveButton(R.string.ok, accept).setNegativeButton(R.string.cancel, decline).setCancelable(false);
        dialog.show();
    }
}
