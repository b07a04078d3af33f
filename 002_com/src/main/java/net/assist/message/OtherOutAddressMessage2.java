/*
 * Parses the lookup reply into five fields read in wire order: public address and UDP port, then
 * LAN address and UDP port, then network type.
 */
package net.assist.message;

import java.net.DatagramPacket;
import java.net.InetAddress;

import net.beltelor.message.Message;

/**
 * OtherOutAddressMessage 的回复（sType_Assist_OtherOutAddressMessage2），即该用户登记的：
 * outIp、int outPortUDP、lanIp、int lanPortUDP、int netType。
 */
public class OtherOutAddressMessage2 extends Message
{
	InetAddress outIp;

	int outPortUDP;

	InetAddress lanIp;

	int lanPortUDP;

	int netType;

	public OtherOutAddressMessage2(DatagramPacket dp)
	{
		super(dp);
		// Unlike RegMessage, this reply carries no TCP ports, so only a UDP port is read after
		// each address.
		outIp = getAddress();
		outPortUDP = bb.getInt();
		lanIp = getAddress();
		lanPortUDP = bb.getInt();
		netType = bb.getInt();
	}

	public InetAddress getOutIp()
	{
		return outIp;
	}

	public int getOutPortUDP()
	{
		return outPortUDP;
	}

	public InetAddress getLanIp()
	{
		return lanIp;
	}

	public int getLanPortUDP()
	{
		return lanPortUDP;
	}

	public int getNetType()
	{
		return netType;
	}
}
