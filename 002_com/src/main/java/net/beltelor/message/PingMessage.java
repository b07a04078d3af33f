/*
 * A ping carrying an int session id after the header. One constructor writes the id for sending,
 * and the other reads it back from a received datagram.
 */
package net.beltelor.message;

import java.net.DatagramPacket;

import net.renmeto.MessageType;

/** 包头（sType_PingMessage）后 int pingSessionId 在4 */
public class PingMessage extends Message
{
	int pingSessionId;

	public PingMessage(int pingSessionId)
	{
		super(MessageType.sType_PingMessage);
		this.pingSessionId = pingSessionId;
		bb.putInt(pingSessionId);
	}

	public PingMessage(DatagramPacket dp)
	{
		super(dp);
		pingSessionId = bb.getInt();
	}

	public int getPingSessionId()
	{
		return pingSessionId;
	}
}
