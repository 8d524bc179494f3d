/*
 * Renders a drawable resource, tinted with SRC_IN, into a 48 by 48 bitmap and keeps it for later
 * calls. In mode 1 the bitmap also gets a one-pixel grey outline. Callers set the mode and then
 * ask getIcon for a colour and drawable; a repeated request returns the same Bitmap object.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic row icons: a drawable tinted in a colour, 48 px, kept in memory per mode, colour and drawable.
 * Mode 1 (outline icons) draws them with a grey border.
 */
public class IconCache {

    /**
     * Static, so every IconCache shares one map. The key "mode:colour:id" keeps the plain and
     * outlined versions of one icon apart.
     */
    private static final Map<String, Bitmap> icons = new HashMap<>();
    private final Context context;
    private int mode;

    public IconCache(Context context) {
        this.context = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Bitmap getIcon(int color, int drawableRes) {
        String key = mode + ":" + color + ":" + drawableRes;
        synchronized (icons) {
            Bitmap icon = icons.get(key);
            if (icon == null) {
                // mutate keeps the colour filter off the state this drawable shares with other
                // drawables loaded from the same resource.
                Drawable drawable = context.getResources().getDrawable(drawableRes, null).mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                icon = BitmapUtils.renderDrawable(drawable, 48, 48);
                if (mode == 1) icon = BitmapUtils.addOutline(icon, 1, Color.GRAY);
                icons.put(key, icon);
            }
            return icon;
        }
    }
}
