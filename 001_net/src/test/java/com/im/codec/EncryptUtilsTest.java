/*
 * Checks the encryption round trips and the digest helpers: DES through EncryptUtils with keys
 * made by initKey from two seeds, DESede directly on SymmetricCodec bytes, and MD5 and SHA-1 of
 * "abc" against the standard test vectors.
 */
package com.im.codec;

import static org.junit.Assert.*;

import org.junit.Test;

import com.im.util.DigestUtil;

public class EncryptUtilsTest {

	@Test
	public void storedPasswordReadsBackOnlyWithItsKey() throws Exception {
		SymmetricCodec des = new SymmetricCodec();
		des.setAlgorithmName("DES");
		// Two different seeds give the key for the right read and the key for the wrong one.
		String key = des.initKey("one".getBytes());
		String other = des.initKey("two".getBytes());

		String stored = EncryptUtils.encrypt("密码 secret", key);
		assertNotEquals("密码 secret", stored);
		assertEquals("密码 secret", EncryptUtils.decrypt(stored, key));
		try {
			// A wrong key passes either by throwing, which the catch accepts, or by giving some
			// text other than the original.
			assertNotEquals("密码 secret", EncryptUtils.decrypt(stored, other));
		} catch (Exception refused) {
			// a wrong key mostly fails on the padding
		}
	}

	@Test
	public void tripleDesReadsBackWithItsOwnKey() throws Exception {
		SymmetricCodec tripleDes = new SymmetricCodec();
		tripleDes.setAlgorithmName("DESede");
		String key = tripleDes.initKey();
		byte[] data = "三重 DES".getBytes("UTF-8");
		// Compared as bytes, so the DESede codec is tested without the Base64 and UTF-8 steps of
		// EncryptUtils.
		assertArrayEquals(data, tripleDes.decrypt(tripleDes.encrypt(data, key), key));
	}

	@Test
	public void digestsAreLowercaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtil.shaHex("abc"));
	}
}
