package tools.dex;

/**
 * Stand-in for the outside smali/baksmali wrapper's error: a dex file or smali folder could not
 * be read or written.
 */
public class ConversionException extends Exception {

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
