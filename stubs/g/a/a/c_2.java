package g.a.a;

/**
 * Stand-in for the outside ELF string reader's record: one string of a section.
 * b = the section it is in without the dot ("dynstr", "rodata"), c = the text,
 * a = its offset in the file.
 */
public class c_2 {
	public final int a;
	public final String b;
	public final String c;

	c_2(int a, String b, String c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
