package ru.solranor.apktool.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.widget.Toast;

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

    /** HTML text (line breaks as "<br>") to styled text. */
    public static CharSequence format(String html) {
        return Html.fromHtml(html);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
