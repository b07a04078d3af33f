package net.renmeto;

//short与byte拆分与合并工具
public class ByteByteSwitch {
	/**
	 * Only the low 8 bits survive the round trip, so a value of 300 (0x12C) comes back as 44
	 * (0x2C).
	 */
	public static void main(String[] args) {
		//test
		short shortNum = 8;
		byte b = toByte(shortNum);
		shortNum = toShort(b);
		System.out.println(shortNum);
	}
	
	/**
	 * @函数: byte转short
	 * @参数b 1个byte类型
	 * @返回值:short 2byte长度
	 */
	public static short toShort(byte b) {
		short i = 0;
		// Masking with 0xFF keeps the byte unsigned, so a byte of -1 becomes 255, not -1.
		i += ((b & 0xFF) << 0);
		return i;
	}

	/**
	 * @函数: short取低8位转byte
	 * @参数n short类型数值
	 * @返回值:1个byte类型数值
	 */
	public static byte toByte(short n) {
		return (byte) (((n >> 0) & 0xFF));
	}
}
