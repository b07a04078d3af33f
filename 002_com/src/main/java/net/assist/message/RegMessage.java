/*
 * Builds the registration message; the write order here must match the order in which the assist
 * server reads the fields.
 */
package net.assist.message;

import java.net.InetAddress;

import net.beltelor.message.Message;
import net.renmeto.MessageType;

/**
 * 向辅助服务器登记（sType_Assist_RegMessage），回复 RegMessage2。包头后依次为：
 * username、outIp、int outPortUDP、int outPortTCP、lanIp、int lanPortUDP、int lanPortTCP、int netType。
 * 服务器记下本消息的来源地址，ReversePingMessage2 发往该地址。
 */
public class RegMessage extends Message
{
	public RegMessage(String username, InetAddress outIp, int outPortUDP, int outPortTCP, InetAddress lanIp,
			int lanPortUDP, int lanPortTCP, int netType)
	{
		super(MessageType.sType_Assist_RegMessage);
		putString(username);
		putAddress(outIp);
		// bb.putInt returns the buffer, so the chained calls write the ports back to back in
		// argument order.
		bb.putInt(outPortUDP).putInt(outPortTCP);
		putAddress(lanIp);
		bb.putInt(lanPortUDP).putInt(lanPortTCP).putInt(netType);
	}
}
