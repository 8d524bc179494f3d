/*
 * Shared constants that other classes read directly. bufferSize() reads Settings.bufferSize on
 * every call, so a changed setting applies from the next copy on: 64 gives 65536 bytes.
 */
package ru.solranor.apktool.util;

/**
 * Buffer sizes, fixed paths and default lists shared by the screens and the readers of files and
 * archives.
 */
public class BufferSizes {
    /** The quick panel's symbols until the user sets their own. */
    public static final String[] defaultSymbols = {"{", "}", "(", ")", ";", "\"", "=", "<", ">", "/", ":", ".", ","};

    /** Where installed apps have their folders. */
    public static final String dataAppPath = "/data/app/";

    /** The copy buffer in bytes (Settings.bufferSize KiB). */
    public static int bufferSize() {
        return Settings.bufferSize * 1024;
    }
}
