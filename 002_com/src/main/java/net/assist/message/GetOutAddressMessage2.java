/*
 * Parses the reply holding the caller's public address, reading the address and then an int port
 * from the body.
 */
package net.assist.message;

import java.net.DatagramPacket;
import java.net.InetAddress;

import net.beltelor.message.Message;

/** GetOutAddressMessage 的回复（sType_getOutAddressMessage2）：包头后为查询者的出口地址 outIp、int outPort */
public class GetOutAddressMessage2 extends Message
{
	InetAddress outIp;

	int outPort;

	public GetOutAddressMessage2(DatagramPacket dp)
	{
		super(dp);
		// The fields are read in the same order the sender wrote them.
		outIp = getAddress();
		outPort = bb.getInt();
	}

	public InetAddress getOutIp()
	{
		return outIp;
	}

	public int getOutPort()
	{
		return outPort;
	}
}
