package eu.alritra.framework;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet) on top of android.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes without line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 text; line breaks and other whitespace are skipped.
	 *
	 * @throws IOException if the text is not valid Base64
	 */
	public static byte[] decode(String source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 input", e);
		}
	}

	private Base64() {}
}
