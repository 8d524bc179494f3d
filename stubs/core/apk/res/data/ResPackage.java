package core.apk.res.data;

/**
 * Stand-in for the resource package of the outside APK resource library: one package of a
 * resources.arsc table, its id and name.
 */
public class ResPackage {

	private final int id;
	private final String name;

	public ResPackage(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
