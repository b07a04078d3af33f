/*
 * Gives a text's SHA-1 digest through MDCoderImpl, in the same way EncryptUtils.md5 gives MD5, and
 * turns the coder's checked exceptions into IllegalStateException.
 */
package com.im.util;

import java.nio.charset.StandardCharsets;

import com.im.codec.MDCoder;
import com.im.codec.MDCoderImpl;

public class DigestUtil {

	/**
	 * SHA-1 of the UTF-8 text, as 40 lowercase hex digits.
	 */
	public static String shaHex(String data) {
		MDCoderImpl coder = new MDCoderImpl();
		coder.setAlgorithm("SHA-1");
		try {
			return coder.encrypt(data.getBytes(StandardCharsets.UTF_8), MDCoder.ENCODE_TYPE.hex);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
