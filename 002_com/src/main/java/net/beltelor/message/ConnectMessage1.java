/*
 * Handshake step one: a message made of the header alone.
 */
package net.beltelor.message;

import net.renmeto.MessageType;

/** 连接握手第1步，只有包头（sType_ConnectMessage1） */
public class ConnectMessage1 extends Message
{
	public ConnectMessage1()
	{
		super(MessageType.sType_ConnectMessage1);
	}
}
