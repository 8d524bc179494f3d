package ru.solranor.apktool.util;

/**
 * Buffer sizes and fixed paths shared by the readers of files and archives.
 */
public class BufferSizes {
    /** Where installed apps have their folders. */
    public static final String dataAppPath = "/data/app/";

    /** The copy buffer in bytes (Settings.bufferSize KiB). */
    public static int bufferSize() {
        return Settings.bufferSize * 1024;
    }
}
