/*
 * Classifies lower-case file names by extension with whole-string regex matches. xml counts as an
 * image, and an upper-case extension matches neither check.
 */
package ru.solranor.apktool.util;

/**
 * File kinds by name (lower case): images (vector drawable XML included) and videos.
 */
public class MimeTypes {

    public static boolean isImage(String name) {
        return name.matches(".*\\.(png|jpe?g|gif|bmp|webp|xml)");
    }

    public static boolean isVideo(String name) {
        return name.matches(".*\\.(mp4|3gp|mkv|webm|avi|mov)");
    }
}
