package ru.solranor.apktool.util.translate;

/**
 * One string resource: its name, its value as written in the XML, and a translation (null when
 * it has none).
 */
public class ResourceString {

	private final String name;
	private final String value;
	private final String translation;

	public ResourceString(String name, String value, String translation) {
		this.name = name;
		this.value = value;
		this.translation = translation;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getTranslation() {
		return translation;
	}
}
