/*
 * Contract for digest coders: an algorithm name is set first, then data, optionally with a key, is
 * hashed to raw bytes or Base64 or hex text.
 */
package com.im.codec;

public interface MDCoder {
    public enum ENCODE_TYPE {
        base64, hex;
    }

    public void setAlgorithm(String algorithm);

    public byte[] encrypt(byte[] data)
            throws Exception;

    public String encrypt(byte[] data, ENCODE_TYPE encodeType) throws Exception;

    public byte[] encrypt(byte[] data, String key)
            throws Exception;

    public String encrypt(byte[] data, String key, ENCODE_TYPE encodeType)
            throws Exception;
}
