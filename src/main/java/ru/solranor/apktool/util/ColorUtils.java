/*
 * Resolves a colour resource id to its ARGB int through ContextCompat, so callers need no
 * platform-version check.
 */
package ru.solranor.apktool.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour helpers shared by the screens and tasks.
 */
public class ColorUtils {

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
