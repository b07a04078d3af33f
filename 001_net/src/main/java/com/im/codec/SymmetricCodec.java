/*
 * Encrypts and decrypts byte arrays with a javax.crypto Cipher named by algorithmName, which must
 * be set before any call. Keys travel as Base64 text: initKey generates one, and encrypt and
 * decrypt decode it and build a Key through toKey. The name goes straight to Cipher.getInstance,
 * so with only an algorithm named the provider's default mode and padding apply, and both sides
 * must use the same name.
 */
package com.im.codec;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricCodec {

	private String algorithmName;

	public String getAlgorithmName() {
		return algorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}


	private Key toKey(byte[] key) throws Exception {
		SecretKey secretKey = null;

		// AES, Blowfish and triple DES take the key bytes as they are; any other name goes through
		// DESKeySpec, which needs at least 8 bytes and uses the first 8.
		if (this.algorithmName.equalsIgnoreCase("AES")
				|| this.algorithmName.equalsIgnoreCase("Blowfish")
				|| this.algorithmName.equalsIgnoreCase("DESede")
				|| this.algorithmName.equalsIgnoreCase("TripleDES")) {
			secretKey = new SecretKeySpec(key, this.algorithmName);
		}else {
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(this.algorithmName);
			secretKey = keyFactory.generateSecret(dks);
		}

		return secretKey;
	}


	public byte[] decrypt(byte[] data, String key) throws Exception {
		byte[] key_byte = Base64Codec.decode(key);

		Key k = this.toKey(key_byte);
		Cipher cipher = Cipher.getInstance(this.algorithmName);
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(data);
	}


	public byte[] encrypt(byte[] data, String key) throws Exception {
		byte[] key_byte = Base64Codec.decode(key);

		Key k = this.toKey(key_byte);
		Cipher cipher = Cipher.getInstance(this.algorithmName);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}


	public String initKey() throws Exception {
		// A null seed leaves the seeding to SecureRandom itself.
		return initKey(null);
	}


	public String initKey(byte[] seed) throws Exception {
		SecureRandom secureRandom = null;

		if (seed != null) {
			secureRandom = new SecureRandom(seed);
		} else {
			secureRandom = new SecureRandom();
		}

		KeyGenerator kg = KeyGenerator.getInstance(this.algorithmName);
		kg.init(secureRandom);

		SecretKey secretKey = kg.generateKey();

		// The encoded key is returned as Base64, the form encrypt and decrypt expect for their key
		// argument.
		return Base64Codec.encode(secretKey.getEncoded());
	}
}
