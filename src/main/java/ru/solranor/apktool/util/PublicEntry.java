package ru.solranor.apktool.util;

/**
 * One &lt;public type=".." name=".." id=".."/&gt; entry of a project's res/values/public.xml.
 */
public class PublicEntry {

	private final int hash;
	private final String type;
	private final String name;
	private final String id;

	/** hash: the hash code of the project folder the entry belongs to. */
	public PublicEntry(int hash, String type, String name, String id) {
		this.hash = hash;
		this.type = type;
		this.name = name;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** The id as written, e.g. "0x7f050001". */
	public String getId() {
		return id;
	}
}
