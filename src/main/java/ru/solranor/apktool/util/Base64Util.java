/*
 * Decodes Base64 into strict UTF-8 text and turns any bad input into null instead of an exception.
 */
package ru.solranor.apktool.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text to plain text.
 */
public class Base64Util {

	/** The decoded UTF-8 text, or null when the text is no Base64 or does not decode to text. */
	public static String decode(String text) {
		try {
			// trim drops surrounding whitespace; the basic decoder still rejects line breaks
			// inside the text.
			byte[] bytes = Base64.getDecoder().decode(text.trim());
			// REPORT makes invalid byte sequences throw instead of being replaced.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return null;
		}
	}
}
