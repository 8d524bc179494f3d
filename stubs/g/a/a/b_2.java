package g.a.a;

/**
 * Stand-in for the outside ELF string reader's listener: told of each string the reader finds.
 */
public interface b_2 {
	void a(c_2 entry);
}
