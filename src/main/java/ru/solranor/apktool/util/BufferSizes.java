package ru.solranor.apktool.util;

/**
 * Sizes and default lists shared by the screens.
 */
public class BufferSizes {
    /** The quick panel's symbols until the user sets their own. */
    public static final String[] defaultSymbols = {"{", "}", "(", ")", ";", "\"", "=", "<", ">", "/", ":", ".", ","};

    /** The buffer size for reading and copying streams. */
    public static int bufferSize() {
        return 8192;
    }
}
