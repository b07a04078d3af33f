/*
 * toShort reads back exactly what toByteArray writes at the same offset.
 */
package net.renmeto;

//short与byte数组拆分与合并工具（高位在前）
public class ByteShortSwitch {

	public static short toShort(byte[] b, int offset) {
		// & 0xFF stops sign extension: bytes 0x01, 0xFF give 0x01FF = 511; without the masks the
		// result would be -1.
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}

	public static void toByteArray(short n, byte[] b, int offset) {
		b[offset] = (byte) (n >> 8);
		b[offset + 1] = (byte) n;
	}
}
