/*
 * Static helpers with no shared state. Intent launchers all go through start. Settings readers
 * cover theme and language. Device and package queries sit beside small formatting and conversion
 * utilities used by screens and tasks.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.solranor.apktkol.R;

/**
 * App-wide helpers shared by the screens and tasks.
 */
public class AppUtils {

    /** The app's store page (the store app or the browser opens it). */
    public static void openInPlayStore(Context context, String packageName) {
        // Sent as a view intent, so whichever app handles the link shows the page.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    /** The system's details page of the installed app. */
    public static void showAppInfo(Context context, String packageName) {
        start(context, new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // When the package has no launcher activity, a toast is shown instead of starting
        // anything.
        if (intent == null) Toaster.showToast(context, R.string.no_app_to_open);
        else start(context, intent);
    }

    public static void uninstallApp(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    private static void start(Context context, Intent intent) {
        try {
            // NEW_TASK lets the start work from a context that is not an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toaster.showToast(context, R.string.no_app_to_open);
        }
    }

    public static String join(List<String> items, String separator) {
        // An empty list gives an empty string.
        return String.join(separator, items);
    }

    /** 0 light, 1 dark, 2 black, from the "app_theme" setting. */
    public static int getThemeIndex(Context context) {
        // A stored value that is not an integer throws NumberFormatException.
        return Integer.parseInt(Settings.getString(context, "app_theme", "0"));
    }

    /** The value "app_theme" takes for a light or a dark system theme. */
    public static int toThemeValue(Context context, boolean light) {
        // Only ever returns 0 or 1; the black value 2 is never produced here.
        return light ? 0 : 1;
    }

    public static boolean isDarkConfiguration(Configuration config) {
        // Masks the night bits of uiMode, so other mode flags do not change the answer.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the result is false, not an exception.
        return info != null && info.isConnected();
    }

    /** The app's version code, which the update server compares with its newest build. */
    public static int getBuild(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives 0 when the app's own package cannot be looked up.
            return 0;
        }
    }

    /** The Android release, sent with the update check. */
    public static String getOsInfo(Activity activity) {
        return Build.VERSION.RELEASE;
    }

    /** The app's language code from the "lang" setting. */
    public static String getLanguage(Context context) {
        return Settings.getString(context, "lang", "en");
    }

    public static void applyStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 1.5 is 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean contains(String[] array, String value) {
        for (String s : array) {
            // equals is called on each element, so a null element throws while a null value simply
            // never matches.
            if (s.equals(value)) return true;
        }
        return false;
    }

    /** A component is enabled unless its state was set to disabled. */
    public static boolean isComponentEnabled(PackageManager pm, ComponentName name) {
        // The default state counts as enabled, so only an explicit disable gives false.
        return pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /** Dumps the device log into the file; false when logcat failed. */
    public static boolean writeLogcat(File file) {
        try {
            // -d dumps the current log and exits; -f writes it to the file instead of standard
            // output.
            Process p = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-f", file.getAbsolutePath()});
            // Success needs a zero exit code and the file existing afterwards; waitFor blocks the
            // caller until logcat ends.
            return p.waitFor() == 0 && file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** The all-files-access screen of this app, then the general one. */
    public static String[] getScopedIntents() {
        return new String[] {android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION};
    }

    /** The API levels that smali and baksmali target, and their names (index-parallel). */
    public static final int[] apiLevels = {14, 15, 16, 17, 18, 19, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * Each name sits at the same index as its level in apiLevels, so both arrays change together;
     * API 20 is absent from both.
     */
    public static final String[] apiNames = {"API 14", "API 15", "API 16", "API 17", "API 18", "API 19", "API 21", "API 22", "API 23", "API 24", "API 25", "API 26", "API 27", "API 28", "API 29", "API 30", "API 31", "API 32", "API 33", "API 34"};

    /** value as a percentage of total with the given decimals, e.g. "1.53%". */
    public static String percent(int total, int value, int decimals) {
        // The format is built from decimals, e.g. total 200, value 3, decimals 2 gives 1.50%;
        // Locale.US keeps a point as the decimal separator.
        return String.format(Locale.US, "%." + decimals + "f%%", value * 100.0 / total);
    }

    /** Shows the properties counted by FolderStatsTask: path, folders, files, size (bytes). */
    public static void showStats(Context context, HashMap<String, String> stats) {
        // The size entry must be present and numeric, or parseLong throws.
        long size = Long.parseLong(stats.get("size"));
        // The size is shown formatted by the sizeFormat setting, then as raw bytes in parentheses.
        String text = context.getString(R.string.folder) + ": " + stats.get("path") + "\n"
                + context.getString(R.string.foldersc) + " " + stats.get("folders") + "\n"
                + context.getString(R.string.filesc) + " " + stats.get("files") + "\n"
                + context.getString(R.string.size_label) + ": " + SizeFormat.format(size, Settings.sizeFormat) + " (" + size + ")";
        new AlertDialog.Builder(context)
                .setTitle(R.string.properties)
                .setMessage(text)
                .setPositiveButton(R.string.close_cur, null)
                .show();
    }

    /** The label of a permission, or null when the system does not know it. */
    public static String getPermissionLabel(PackageManager pm, String permission) {
        try {
            return pm.getPermissionInfo(permission, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
