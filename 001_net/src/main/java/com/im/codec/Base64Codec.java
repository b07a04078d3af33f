/*
 * Static Base64 helpers: decoding uses the MIME decoder, which ignores line breaks; encoding emits
 * one unbroken line.
 */
package com.im.codec;

import java.util.Base64;

public class Base64Codec {

	public Base64Codec() {
	}

	public static byte[] decode(String base64Str) throws Exception {
		return Base64.getMimeDecoder().decode(base64Str);
	}

	public static String encode(byte[] buf) throws Exception {
		return Base64.getEncoder().encodeToString(buf);
	}
}
