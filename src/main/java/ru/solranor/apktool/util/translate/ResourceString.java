/*
 * A mutable record the translate code reads and edits: the translatable flag and quantity can
 * change, while wasTranslatable and originalQuantity keep what setOriginal took from the file, for
 * comparing or restoring.
 */
package ru.solranor.apktool.util.translate;

import java.io.File;

/**
 * One string resource: its name, its value as written in the XML, and a translation (null when
 * it has none). Array and plurals items share their array's name; plurals items have a quantity.
 * In the smali and xml modes the entry also knows the file and the 0-based line it came from.
 */
public class ResourceString {

	private String name;
	private String value;
	/**
	 * isTranslated tests only this field for null, so an empty string still counts as translated.
	 */
	private String translation;
	/**
	 * Entries stay translatable and inDefault until the package's setters say otherwise.
	 */
	private boolean translatable = true, wasTranslatable = true, inDefault = true;
	private String quantity, originalQuantity;
	private File file;
	private int line;

	public ResourceString(String name, String value, String translation) {
		this.name = name;
		this.value = value;
		this.translation = translation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public boolean isTranslated() {
		return translation != null;
	}

	public boolean isTranslatable() {
		return translatable;
	}

	public void setTranslatable(boolean translatable) {
		this.translatable = translatable;
	}

	/** The translatable flag as read from the file. */
	public boolean wasTranslatable() {
		return wasTranslatable;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getOriginalQuantity() {
		return originalQuantity;
	}

	public boolean isInDefault() {
		return inDefault;
	}

	public File getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	/** Sets what was read from the file: translatable flag and quantity, kept for a reset. */
	void setOriginal(boolean translatable, String quantity) {
		// Assigning both copies at once makes the current values start equal to the ones read.
		this.translatable = wasTranslatable = translatable;
		this.quantity = originalQuantity = quantity;
	}

	void setInDefault(boolean inDefault) {
		this.inDefault = inDefault;
	}

	void setSource(File file, int line) {
		this.file = file;
		this.line = line;
	}
}
