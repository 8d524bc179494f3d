/*
 * Gathers static helpers for toasts from resource ids or plain text, text checks, output APK
 * names, dates, hashes, clipboard copies and text insertion; none keep state between calls.
 */
package ru.solranor.apktool.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.widget.EditText;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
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

    /**
     * args fill the string resource's format placeholders in order.
     */
    public static void toastFormatted(Context context, int resId, Object[] args) {
        showMessage(context, context.getString(resId, args));
    }

    /**
     * A date in the format the settings give (date_format).
     */
    public static String formatDate(long time) {
        // Settings.dateFormat is read on each call, so a changed setting applies to the next date;
        // Locale.US keeps digits and month names alike on every device.
        return new SimpleDateFormat(Settings.dateFormat, Locale.US).format(new Date(time));
    }

    public static boolean isBlank(String text) {
        // Unlike isEmpty, a text of only spaces counts as blank here.
        return text == null || text.trim().isEmpty();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text serves as the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Whether the text is Base64 that decodes to readable text. */
    public static boolean isBase64(String text) {
        // Length and alphabet are checked first, so decode only runs on text that could be Base64;
        // "abc" fails at once for being shorter than 4.
        return text.length() >= 4 && text.matches("[A-Za-z0-9+/]+={0,2}") && Base64Util.decode(text) != null;
    }

    /**
     * Zip entries left out when an APK is rebuilt: the old signature files, since the rebuilt APK
     * is signed anew.
     */
    public static boolean isIgnored(String entryName) {
        // Upper-casing makes the check case-insensitive: "meta-inf/cert.rsa" is left out, while
        // "META-INF/services/x" and files outside META-INF are kept.
        String name = entryName.toUpperCase(Locale.US);
        return name.startsWith("META-INF/") && (name.equals("META-INF/MANIFEST.MF") || name.endsWith(".SF")
                || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"));
    }

    /** The tags an APK name template may hold. */
    public static final String[] templateTags = {"{LABEL}", "{VERSION}", "{CODE}", "{PACKAGE}"};

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Now, in the given date pattern. */
    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** HTML text (line breaks as br) as styled text. */
    public static CharSequence format(String html) {
        return Html.fromHtml(html);
    }

    public static void setTextAppearance(Context context, TextView view, int style) {
        view.setTextAppearance(context, style);
    }

    /** Puts the text in place of the selection, or at the cursor. */
    public static void insertText(EditText field, String text) {
        // A field without a cursor reports -1, which is clamped to 0 so the text goes at the
        // start.
        int start = Math.max(field.getSelectionStart(), 0);
        int end = Math.max(field.getSelectionEnd(), 0);
        // min and max put the bounds in order, since a selection dragged backwards has its start
        // after its end.
        field.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }

    /** The text's digest by the algorithm (e.g. "SHA-1") in hex; an unknown algorithm gives "". */
    public static String hash(String text, String algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two hex digits, so a 20-byte SHA-1 digest gives 40
            // characters.
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Shows the text underlined, as a link to tap. */
    public static void setText(TextView view, String text) {
        SpannableString link = new SpannableString(text);
        link.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        view.setText(link);
    }

    /** The name with the characters a file name may not hold replaced by "_". */
    public static String safeName(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar each become
        // "_", e.g. "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The APK name template with its tags ({LABEL}, {VERSION}, {CODE}, {PACKAGE}) filled from the APK. */
    public static String formatName(ApkInfo info, String template) {
        // Each tag is replaced wherever it appears; version name and code go through
        // String.valueOf, while label and package name are used as they are.
        return template.replace("{LABEL}", info.getLabel()).replace("{VERSION}", String.valueOf(info.getVersionName()))
                .replace("{CODE}", String.valueOf(info.getVersionCode())).replace("{PACKAGE}", info.getPackageName());
    }

    /** The name with {INDEX} replaced by the file's place in the batch, counted from 1. */
    public static String applyIndex(String name, int index) {
        // index is 0-based, so the first file, index 0, gets "1".
        return name.replace("{INDEX}", String.valueOf(index + 1));
    }
}
