package ru.solranor.apktool.util;

/**
 * Sizes and default lists shared by the screens.
 */
public class BufferSizes {
    /** The quick panel's symbols until the user sets their own. */
    public static final String[] defaultSymbols = {"{", "}", "(", ")", ";", "\"", "=", "<", ">", "/", ":", ".", ","};
}
