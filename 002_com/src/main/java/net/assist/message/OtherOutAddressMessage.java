/*
 * Builds the lookup request for another user's registered addresses, carrying only that username
 * after the header.
 */
package net.assist.message;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/** 查询已登记用户的地址（sType_Assist_OtherOutAddressMessage）：包头后 username；用户未登记时不回复 */
public class OtherOutAddressMessage extends Message
{
	public OtherOutAddressMessage(String username)
	{
		super(MessageType.sType_Assist_OtherOutAddressMessage);
		putString(username);
	}
}
