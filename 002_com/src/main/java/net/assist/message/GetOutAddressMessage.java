/*
 * Builds an outgoing message that carries only its type, with nothing appended after the header.
 */
package net.assist.message;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/** 向辅助服务器查询本端口的出口地址，只有包头（sType_getOutAddressMessage） */
public class GetOutAddressMessage extends Message
{
	public GetOutAddressMessage()
	{
		super(MessageType.sType_getOutAddressMessage);
	}
}
