package com.im.codec;

public interface MDCoder {
    /**
     * Selects the text form returned by the String overloads.
     */
    public enum ENCODE_TYPE {
        base64, hex;
    }

    public void setAlogrithm(String alogrithm);

    public byte[] encrypt(byte[] data)
            throws Exception;

    public String encrypt(byte[] data, ENCODE_TYPE eneType) throws Exception;

    public byte[] encrypt(byte[] data, String key)
            throws Exception;

    public String encrypt(byte[] data, String key, ENCODE_TYPE eneType)
            throws Exception;
}
