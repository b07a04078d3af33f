/*
 * Turns a dotted-quad string into an InetAddress without a name lookup, by cutting it at its three
 * dots, parsing each part as a short and keeping its low 8 bits.
 */
package net.renmeto;

import java.net.InetAddress;
import java.net.UnknownHostException;

//字符构成的Ip地址转化为InetAddress地址
public class String2Ip {
	public static void main(String[] args) {

		String ips = "8.111.123.22";
		InetAddress ip = toIp(ips);
		System.out.println("dfh"+ip);
	}

	public static InetAddress toIp(String ips) {
		InetAddress ip = null;
		byte[] b = new byte[4];
		// With fewer than three dots an index comes back -1 and one of the substring calls throws.
		int i = ips.indexOf('.');
		int j = ips.indexOf('.', i +1);
		int k = ips.indexOf('.', j +1);
		String s = ips.substring(0, i);
		String s1 = ips.substring(i + 1, j);
		String s2 = ips.substring(j + 1, k);
		String s3 = ips.substring(k + 1);
		short a0 = Short.parseShort(s);
		short a1 = Short.parseShort(s1);
		short a2 = Short.parseShort(s2);
		short a3 = Short.parseShort(s3);
		// A part of 300 becomes byte 44, since 300 & 0xFF is 44.
		b[0] = ByteByteSwitch.toByte(a0);
		b[1] = ByteByteSwitch.toByte(a1);
		b[2] = ByteByteSwitch.toByte(a2);
		b[3] = ByteByteSwitch.toByte(a3);
		try {
			ip = InetAddress.getByAddress(b);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ip;

	}
}
