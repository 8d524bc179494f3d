/*
 * Holds one public.xml resource declaration. Type and id are fixed; name and owner can change, and
 * a newName is read through getNewName. getPackageId and getTypeId parse fixed hex digit positions
 * of the id, and toString writes the entry back as a public element.
 */
package ru.solranor.apktool.util;

/**
 * One &lt;public type=".." name=".." id=".."/&gt; entry of a project's res/values/public.xml,
 * with its owner: the hash code of the project folder it was read from.
 */
public class PublicEntry {

	private int owner;
	private final String type;
	private String name;
	private final String id;
	private String newName;

	public PublicEntry(int owner, String type, String name, String id) {
		this.owner = owner;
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

	public void setName(String name) {
		this.name = name;
	}

	/** The other name the same id has in a merged project, whose references take this name; null when none. */
	public String getNewName() {
		return newName;
	}

	/** The id as written, "0xPPTTEEEE", e.g. "0x7f050001". */
	public String getId() {
		return id;
	}

	/** PP of the id. */
	public int getPackageId() {
		// The id must be "0x" plus at least six hex digits, or substring throws. "0x7f050001"
		// gives 127 here and 5 from getTypeId.
		return Integer.parseInt(id.substring(2, 4), 16);
	}

	/** TT of the id. */
	public int getTypeId() {
		return Integer.parseInt(id.substring(4, 6), 16);
	}

	/** A placeholder entry apktool writes for an id without a resource. */
	public boolean isDummy() {
		// Decided by the name prefix alone, whatever the id or type.
		return name.startsWith("APKTOOL_DUMMY_");
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	/** The owner, so that an entry compares equal in hash to its project folder. */
	@Override
	public int hashCode() {
		// Returns the owner as it is, so all entries from one project folder share one hash.
		return owner;
	}

	@Override
	public String toString() {
		return "<public type=\"" + type + "\" name=\"" + name + "\" id=\"" + id + "\" />";
	}
}
