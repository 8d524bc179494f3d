package ru.solranor.apktool.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts and small text helpers shared by the screens and tasks.
 */
public class Toaster {

    public static void showToast(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastFormatted(Context context, int resId, Object[] args) {
        showMessage(context, context.getString(resId, args));
    }

    /**
     * A date in the format the settings give (date_format).
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat(Settings.dateFormat, Locale.US).format(new Date(time));
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Whether the text is Base64 that decodes to readable text. */
    public static boolean isBase64(String text) {
        return text.length() >= 4 && text.matches("[A-Za-z0-9+/]+={0,2}") && Base64Util.decode(text) != null;
    }

    /**
     * Zip entries left out when an APK is rebuilt: the old signature files, since the rebuilt APK
     * is signed anew.
     */
    public static boolean isIgnored(String entryName) {
        String name = entryName.toUpperCase(Locale.US);
        return name.startsWith("META-INF/") && (name.equals("META-INF/MANIFEST.MF") || name.endsWith(".SF")
                || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"));
    }
}
