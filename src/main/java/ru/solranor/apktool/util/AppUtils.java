package ru.solranor.apktool.util;

import java.util.List;

/**
 * App-wide helpers shared by the screens and tasks.
 */
public class AppUtils {

    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
