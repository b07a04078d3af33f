/*
 * Handshake step three: a message made of the header alone.
 */
package net.beltelor.message;

import net.renmeto.MessageType;

/** 连接握手第3步，只有包头（sType_ConnectMessage3） */
public class ConnectMessage3 extends Message
{
	public ConnectMessage3()
	{
		super(MessageType.sType_ConnectMessage3);
	}
}
