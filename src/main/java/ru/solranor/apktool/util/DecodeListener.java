package ru.solranor.apktool.util;

/**
 * The listener handed to the resource decoder while it reads a table (PackageListTask).
 */
public class DecodeListener {
}
