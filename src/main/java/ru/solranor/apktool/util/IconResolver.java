/*
 * Maps a lower-case file name by its extension to {drawable id, tint colour}. The checks run in
 * order: package archives, videos through MimeTypes, images, then text-like sources. Any other
 * name gets a grey generic file icon.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Color;

import ru.solranor.apktkol.R;

/**
 * The generic row icon of a file by its (lower case) name: {drawable, tint}.
 */
public class IconResolver {

    public static int[] resolve(Context context, String name) {
        if (name.endsWith(".apk") || name.endsWith(".apks") || name.endsWith(".xapk") || name.endsWith(".apkm")) {
            return new int[] {R.drawable.ic_apk, ColorUtils.getColor(context, R.color.colorApk)};
        }
        if (MimeTypes.isVideo(name)) return new int[] {R.drawable.ic_video, ColorUtils.getColor(context, R.color.colorVideo)};
        if (name.matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
            return new int[] {R.drawable.ic_image, ColorUtils.getColor(context, R.color.colorImage)};
        }
        // xml lands here as text, though MimeTypes.isImage counts it as an image. matches needs
        // the whole name to fit, so "a.txt.bak" falls through to the generic icon.
        if (name.matches(".*\\.(xml|smali|java|txt|json|html?|js|css|yml|properties|md)")) {
            return new int[] {R.drawable.ic_text, ColorUtils.getColor(context, R.color.colorText)};
        }
        return new int[] {R.drawable.ic_file, Color.GRAY};
    }
}
