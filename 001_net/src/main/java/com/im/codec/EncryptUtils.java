/*
 * Turns text into UTF-8 bytes for the codec classes and back. encrypt and decrypt build a new DES
 * codec on each call and carry the cipher bytes as Base64 text, so decrypt expects exactly what
 * encrypt returned and the same key.
 */
package com.im.codec;

import java.nio.charset.StandardCharsets;

/**
 * Text-level helpers over SymmetricCodec (DES, Base64 key and result) and MDCoderImpl.
 */
public class EncryptUtils {

	private static SymmetricCodec codec() {
		SymmetricCodec codec = new SymmetricCodec();
		codec.setAlgorithmName("DES");
		return codec;
	}

	public static String encrypt(String data, String key) throws Exception {
		// Both directions use UTF-8, so any Unicode text, Chinese included, comes back unchanged
		// after decrypt with the same key.
		return Base64Codec.encode(codec().encrypt(data.getBytes(StandardCharsets.UTF_8), key));
	}

	public static String decrypt(String data, String key) throws Exception {
		return new String(codec().decrypt(Base64Codec.decode(data), key), StandardCharsets.UTF_8);
	}

	public static String md5(String data) {
		MDCoderImpl coder = new MDCoderImpl();
		coder.setAlgorithm("MD5");
		try {
			return coder.encrypt(data.getBytes(StandardCharsets.UTF_8), MDCoder.ENCODE_TYPE.hex);
		} catch (Exception e) {
			// MDCoderImpl.encrypt declares checked exceptions; rethrowing them unchecked lets md5
			// be called without a throws clause.
			throw new IllegalStateException(e);
		}
	}
}
