/*
 * Parses the forwarded reverse ping request: the session id, then the requester's address and
 * port. These give the destination for a ReversePingMessage3 that carries the same session id.
 */
package net.assist.message;

import java.net.DatagramPacket;
import java.net.InetAddress;

import net.beltelor.message.Message;

/** 辅助服务器转来的反向ping请求（sType_ReversePingMessage2）：包头后 int pingSessionId、dstIp、int dstPort（请求者地址） */
public class ReversePingMessage2 extends Message
{
	int pingSessionId;

	InetAddress dstIp;

	int dstPort;

	public ReversePingMessage2(DatagramPacket dp)
	{
		super(dp);
		pingSessionId = bb.getInt();
		dstIp = getAddress();
		dstPort = bb.getInt();
	}

	public int getPingSessionId()
	{
		return pingSessionId;
	}

	public InetAddress getDstIp()
	{
		return dstIp;
	}

	public int getDstPort()
	{
		return dstPort;
	}
}
