/*
 * Works in both directions: one constructor writes the session id after the header for sending,
 * and the other reads it back from a received packet.
 */
package net.assist.message;

import java.net.DatagramPacket;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/** 对请求者的反向ping（sType_ReversePingMessage3）：包头后 int pingSessionId */
public class ReversePingMessage3 extends Message
{
	int pingSessionId;

	public ReversePingMessage3(int pingSessionId)
	{
		super(MessageType.sType_ReversePingMessage3);
		// The field is set as well as written, so getPingSessionId also works on the sending side.
		this.pingSessionId = pingSessionId;
		bb.putInt(pingSessionId);
	}

	public ReversePingMessage3(DatagramPacket dp)
	{
		super(dp);
		pingSessionId = bb.getInt();
	}

	public int getPingSessionId()
	{
		return pingSessionId;
	}
}
