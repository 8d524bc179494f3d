/*
 * A plain holder with public fields, filled by FileUtils.readDexInfo from a dex header.
 */
package ru.solranor.apktool.util;

/**
 * The counts of one dex file's header; size is the file's size.
 */
public class DexInfo {
	public String version;
	public int methods;
	public int fields;
	public int strings;
	public int classes;
	public int types;
	public int protos;
	public long size;
}
