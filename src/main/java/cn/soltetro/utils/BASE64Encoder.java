/*
 * Encodes bytes as Base64 text for use in an HTTP header value.
 */
package cn.soltetro.utils;

import android.util.Base64;

public class BASE64Encoder {

	/** Standard Base64 on one line, for a header. */
	public static String encode(byte[] data) {
		// NO_WRAP keeps the output free of line breaks, which a header value cannot contain.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
