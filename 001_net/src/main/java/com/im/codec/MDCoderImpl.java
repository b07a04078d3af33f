/*
 * Hashes data with MessageDigest, or computes an HMAC with Mac, under one algorithm name held in a
 * field that setAlgorithm fills. Keyed calls take the key as Base64 text: a name starting with
 * HMAC in any case goes to encryptHmac, while any other name digests the data followed by the
 * decoded key bytes. Text results come out as Base64 or hex through the two codec classes. The
 * name is shared state, so one instance serves one algorithm at a time.
 */
package com.im.codec;

import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MDCoderImpl implements MDCoder {

    /**
     * Must be set through setAlgorithm before any call; it is passed unchanged to MessageDigest,
     * Mac and KeyGenerator.
     */
    private String algorithm = "";

    public MDCoderImpl() {

    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance(this.algorithm);
        md.update(data);
        return md.digest();
    }

    @Override
    public String encrypt(byte[] data, ENCODE_TYPE encodeType) throws Exception {
        MessageDigest md = MessageDigest.getInstance(this.algorithm);
        md.update(data);
        if (encodeType == ENCODE_TYPE.base64)
            return Base64Codec.encode(md.digest());
        // Any encodeType other than base64, null included, yields hex.
        return HexCodec.encode(md.digest());
    }

    @Override
    public byte[] encrypt(byte[] data, String key) throws Exception {

        // Case-insensitive prefix check: "HmacSHA256" upper-cases to "HMACSHA256" and takes the
        // Mac path, while "SHA-256" falls through to a plain digest.
        if (this.algorithm.toUpperCase().startsWith("HMAC")) {
            return this.encryptHmac(data, key);
        }


        byte[] key_byte = Base64Codec.decode(key);
        MessageDigest md = MessageDigest.getInstance(this.algorithm);
        md.update(data);
        // Key bytes go in after the data, so the result is the digest of data then key; swapping
        // the two updates would change every output.
        md.update(key_byte);
        return md.digest();
    }

    @Override
    public String encrypt(byte[] data, String key, ENCODE_TYPE encodeType)
            throws Exception {


        if (this.algorithm.toUpperCase().startsWith("HMAC")) {
            return this.encryptHmac(data, key, encodeType);
        }

        byte[] key_byte = Base64Codec.decode(key);
        MessageDigest md = MessageDigest.getInstance(this.algorithm);
        md.update(data);
        md.update(key_byte);

        if (encodeType == ENCODE_TYPE.base64)
            return Base64Codec.encode(md.digest());
        return HexCodec.encode(md.digest());

    }

    public byte[] encryptHmac(byte[] data, String key) throws Exception {
        byte[] key_byte = Base64Codec.decode(key);

        // The algorithm name doubles as the key's algorithm, and Mac.getInstance reads it back
        // from the key.
        SecretKey secretKey = new SecretKeySpec(key_byte, this.algorithm);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    public String encryptHmac(byte[] data, String key, ENCODE_TYPE encodeType)
            throws Exception {
        byte[] key_byte = Base64Codec.decode(key);

        SecretKey secretKey = new SecretKeySpec(key_byte, this.algorithm);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);

        byte[] cipher = mac.doFinal(data);

        if (encodeType == ENCODE_TYPE.base64)
            return Base64Codec.encode(cipher);
        return HexCodec.encode(cipher);

    }


    /**
     * Returns the raw bytes of a freshly generated key, not Base64; they must be Base64-encoded
     * before being passed as the key argument.
     */
    public byte[] initMacKey() throws Exception {

        KeyGenerator keyGenerator = KeyGenerator.getInstance(this.algorithm);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }


    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

}
