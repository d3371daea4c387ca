// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

import java.util.Base64;

/**
 * Base64 helpers of the engine; the work is done by java.util.Base64.
 */
public class BASE64 {
	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
