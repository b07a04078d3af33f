/*
 * Builds the reverse TCP connection request, writing the two int session ids, then the target
 * address, then its port.
 */
package net.assist.message;

import java.net.InetAddress;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/** 请辅助服务器协助反向TCP连接（sType_ReverseConnTCPMessage1）：包头后 int pingSessionId、int assistSessionId、dstIp、int dstPort */
public class ReverseConnTCPMessage1 extends Message
{
	public ReverseConnTCPMessage1(int pingSessionId, int assistSessionId, InetAddress dstIp, int dstPort)
	{
		super(MessageType.sType_ReverseConnTCPMessage1);
		bb.putInt(pingSessionId).putInt(assistSessionId);
		putAddress(dstIp);
		bb.putInt(dstPort);
	}
}
