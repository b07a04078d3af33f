/*
 * Builds the reverse ping request: an int session id followed by the target username, and nothing
 * else.
 */
package net.assist.message;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/**
 * 请辅助服务器让用户 username 反向ping本端（sType_ReversePingMessage1）：包头后 int pingSessionId、username。
 * 服务器把本消息的来源地址放进 ReversePingMessage2 发给该用户。
 */
public class ReversePingMessage1 extends Message
{
	public ReversePingMessage1(int pingSessionId, String username)
	{
		super(MessageType.sType_ReversePingMessage1);
		bb.putInt(pingSessionId);
		putString(username);
	}
}
