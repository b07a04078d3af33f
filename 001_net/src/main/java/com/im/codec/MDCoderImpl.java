package com.im.codec;

import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MDCoderImpl implements MDCoder {

    /**
     * Must be set through setAlogrithm before any call; it is passed unchanged to MessageDigest,
     * Mac and KeyGenerator.
     */
    private String alogrithm = "";

    public MDCoderImpl() {

    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        MessageDigest sha = MessageDigest.getInstance(this.alogrithm);
        sha.update(data);
        return sha.digest();
    }

    @Override
    public String encrypt(byte[] data, ENCODE_TYPE eneType) throws Exception {
        MessageDigest sha = MessageDigest.getInstance(this.alogrithm);
        sha.update(data);
        if (eneType == ENCODE_TYPE.base64)
            return Base64Codec.encode(sha.digest());
        // Any eneType other than base64, null included, yields hex.
        return HexCodec.encode(sha.digest());
    }

    @Override
    public byte[] encrypt(byte[] data, String key) throws Exception {

        // Names starting with HMAC, in any case, switch to a keyed MAC instead of hashing the key
        // in.
        if (this.alogrithm.toUpperCase().startsWith("HMAC")) {
            return this.encryptHmac(data, key);
        }


        // Digest of the data followed by the decoded key bytes; swapping the two updates changes
        // every result.
        byte[] key_byte = Base64Codec.decode(key);
        MessageDigest sha = MessageDigest.getInstance(this.alogrithm);
        sha.update(data);
        sha.update(key_byte);
        return sha.digest();
    }

    @Override
    public String encrypt(byte[] data, String key, ENCODE_TYPE eneType)
            throws Exception {


        if (this.alogrithm.toUpperCase().startsWith("HMAC")) {
            return this.encryptHmac(data, key, eneType);
        }

        byte[] key_byte = Base64Codec.decode(key);
        MessageDigest sha = MessageDigest.getInstance(this.alogrithm);
        sha.update(data);
        sha.update(key_byte);

        if (eneType == ENCODE_TYPE.base64)
            return Base64Codec.encode(sha.digest());
        return HexCodec.encode(sha.digest());

    }

    public byte[] encryptHmac(byte[] data, String key) throws Exception {
        byte[] key_byte = Base64Codec.decode(key);

        // The algorithm name is reused as the key's algorithm; an empty decoded key makes
        // SecretKeySpec throw.
        SecretKey secretKey = new SecretKeySpec(key_byte, this.alogrithm);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    public String encryptHmac(byte[] data, String key, ENCODE_TYPE eneType)
            throws Exception {
        byte[] key_byte = Base64Codec.decode(key);

        SecretKey secretKey = new SecretKeySpec(key_byte, this.alogrithm);
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);

        byte[] cipher = mac.doFinal(data);

        if (eneType == ENCODE_TYPE.base64)
            return Base64Codec.encode(cipher);
        return HexCodec.encode(cipher);

    }


    public byte[] initMacKey() throws Exception {

        // Returns raw key bytes; Base64-encode them before passing them as the key to the keyed
        // overloads.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(this.alogrithm);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }


    public void setAlogrithm(String alogrithm) {
        this.alogrithm = alogrithm;
    }

}
