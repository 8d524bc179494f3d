/*
 * Holds an archive entry's path, set once at construction and read back through getName.
 */
package ru.solranor.apktool.util.archive;

/**
 * An entry of an archive, by its path inside it (ZipAlignTask leaves such entries out on repack).
 */
public class FileEntry {

	private final String name;

	public FileEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
