/*
 * Builds the heartbeat sent after registration, with the username as its only body field.
 */
package net.assist.message;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/** 登记后的心跳（sType_Assist_LiveMessage）：包头后 username；回复只有包头（sType_Assist_LiveMessage2） */
public class LiveMessage extends Message
{
	public LiveMessage(String username)
	{
		super(MessageType.sType_Assist_LiveMessage);
		putString(username);
	}
}
