/*
 * Fills b[offset] to b[offset+7] from n; the array needs that room.
 */
package net.renmeto;

//long与byte数组拆分工具（高位在前）
public class ByteLongSwitch {

	public static void toByteArray(long n, byte[] b, int offset) {
		for (int i = 0; i < 8; i++) {
			b[offset + i] = (byte) (n >> (56 - 8 * i));
		}
	}
}
