package ru.solranor.apktool.util;

/**
 * Sizes shared by the screens and tasks.
 */
public class BufferSizes {

    /** The buffer for copying streams. */
    public static int bufferSize() {
        return 64 * 1024;
    }
}
