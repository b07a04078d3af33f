/*
 * Decides whether an IPv4 address is public from its first two octets, read off its string form.
 */
package net.renmeto;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  IP地址是否为公网地址判断
 */
public class IpChecker {
	public static void main(String[] args) throws UnknownHostException {
		InetAddress ip = InetAddress.getByName("172.18.199.55");
		boolean r = isPubIp(ip);
	    System.out.println(r);
	}
	
	
	
	/*
	 * 判断ip是否是公网ip    是为真  否为false
	 */
	public static boolean isPubIp(InetAddress ip) {
		boolean isPublic = true;
		String ips = ip.toString();
		int i = ips.indexOf(".");
		int j = ips.indexOf(".",i+1);
		String a = ips.substring(1,i);
		String b = ips.substring(i+1,j);
	    
		if (a.equals("10")|a.equals("127")) {isPublic = false;}
		if ((a.equals("192")&b.equals("168"))) {isPublic = false;}
		if (a.equals("172")) {
			int c = Integer.parseInt(b);
			if ((c>=16 & c<=31)){isPublic = false;}
		}
		return isPublic;
	}

}
