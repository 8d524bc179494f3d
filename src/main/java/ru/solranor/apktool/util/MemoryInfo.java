/*
 * Captures the runtime's max, total and free heap bytes once, in the constructor, so the three
 * figures describe one moment. The getters only format them with SizeFormat, using
 * Settings.sizeFormat as it is when they are called. Free counts unused space within total, not
 * within max.
 */
package ru.solranor.apktool.util;

/**
 * The Java heap of the app at the time it is made, written as sizes.
 */
public class MemoryInfo {
    private final long max, total, free;

    public MemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        max = runtime.maxMemory();
        total = runtime.totalMemory();
        free = runtime.freeMemory();
    }

    public String getMaxMemory() {
        return SizeFormat.format(max, Settings.sizeFormat);
    }

    public String getTotalMemory() {
        return SizeFormat.format(total, Settings.sizeFormat);
    }

    public String getFreeMemory() {
        return SizeFormat.format(free, Settings.sizeFormat);
    }
}
