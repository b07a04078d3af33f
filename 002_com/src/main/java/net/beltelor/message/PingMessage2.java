/*
 * A second ping type with the same layout as PingMessage under its own type: an int session id
 * written when built and read back when received.
 */
package net.beltelor.message;

import java.net.DatagramPacket;

import net.renmeto.MessageType;

/** 包头（sType_PingMessage2）后 int pingSessionId 在4 */
public class PingMessage2 extends Message
{
	int pingSessionId;

	public PingMessage2(int pingSessionId)
	{
		super(MessageType.sType_PingMessage2);
		this.pingSessionId = pingSessionId;
		bb.putInt(pingSessionId);
	}

	public PingMessage2(DatagramPacket dp)
	{
		super(dp);
		pingSessionId = bb.getInt();
	}

	public int getPingSessionId()
	{
		return pingSessionId;
	}
}
