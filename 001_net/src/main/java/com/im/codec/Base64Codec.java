package com.im.codec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Static Base64 helpers; every key string in this package passes through decode.
 */
public class Base64Codec {

	public Base64Codec() {
	}

	public static byte[] decode(String base64Str) throws Exception {
		return (new BASE64Decoder()).decodeBuffer(base64Str);
	}

	public static String encode(byte[] buf) throws Exception {
		return (new BASE64Encoder()).encode(buf);
	}
}
