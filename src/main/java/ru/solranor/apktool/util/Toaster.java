package ru.solranor.apktool.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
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

    /** HTML text (line breaks as br) as styled text. */
    public static CharSequence format(String html) {
        return Html.fromHtml(html);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
