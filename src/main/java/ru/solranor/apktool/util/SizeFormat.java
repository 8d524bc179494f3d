/*
 * Turns a byte count into a short size string by dividing by the base until the value fits a unit,
 * e.g. 1536 bytes in mode 0 gives "1.5 KB"; any mode other than 1 uses 1024.
 */
package ru.solranor.apktool.util;

import java.util.Locale;

/**
 * File sizes for people: "512 B", "1.5 KB" ... in units of 1024 (mode 0) or 1000 (mode 1).
 */
public class SizeFormat {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String format(long bytes, int mode) {
        int base = mode == 1 ? 1000 : 1024;
        double value = bytes;
        int unit = 0;
        // Stops at TB, so larger sizes stay in TB with a value above the base.
        while (value >= base && unit < UNITS.length - 1) {
            value /= base;
            unit++;
        }
        // Plain bytes keep no decimal, e.g. 512 gives "512 B".
        if (unit == 0) return bytes + " " + UNITS[0];
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
