/*
 * Handshake step two: a message made of the header alone.
 */
package net.beltelor.message;

import net.renmeto.MessageType;

/** 连接握手第2步，只有包头（sType_ConnectMessage2） */
public class ConnectMessage2 extends Message
{
	public ConnectMessage2()
	{
		super(MessageType.sType_ConnectMessage2);
	}
}
