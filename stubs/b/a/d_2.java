package b.a;

/**
 * Stand-in for the outside apk library's default configuration (t): e = copy the original files
 * (the META-INF signature) into a rebuilt project.
 */
public class d_2 {

	public static final d_2 t = new d_2();

	public boolean e;
}
