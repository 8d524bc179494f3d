/*
 * Carries one colour through editing and saving: the editor sets a pending value, and saveColors
 * writes it and then makes it both value and origValue.
 */
package ru.solranor.apktool.util.colors;

/**
 * One &lt;color&gt; of a colors.xml: its name, its value as written, and the pending new value
 * the editor sets until the file is saved.
 */
public class ColorEntry {

	private final String name;
	/**
	 * Package-visible, and saveColors in this package assigns them directly after a save.
	 */
	String value;
	String origValue;
	/**
	 * null while nothing is pending; hasNewValue tests only this field.
	 */
	String newValue;

	public ColorEntry(String name, String value, String origValue) {
		this.name = name;
		this.value = value;
		this.origValue = origValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** The text as read from the file, e.g. "@color/accent" for a reference. */
	public String getOrigValue() {
		return origValue;
	}

	public boolean hasNewValue() {
		return newValue != null;
	}

	public String getNewValue() {
		return newValue;
	}

	/** null drops the pending value. */
	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
