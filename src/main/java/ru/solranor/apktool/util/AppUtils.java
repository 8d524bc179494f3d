package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device and the app that the screens and tasks ask for.
 */
public class AppUtils {

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The language of the screen's locale ("en", "ru" ...). */
    public static String getLanguage(Activity activity) {
        return activity.getResources().getConfiguration().locale.getLanguage();
    }

    /** The Android release, sent with the update check. */
    public static String getOsInfo(Activity activity) {
        return Build.VERSION.RELEASE;
    }
}
