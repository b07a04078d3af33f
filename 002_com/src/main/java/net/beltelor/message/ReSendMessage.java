/*
 * Resends a data message of a connection by asking that connection's sender for the bytes kept
 * under the sequence number. It sends them unchanged to the destination set on this message and
 * builds no buffer of its own.
 */
package net.beltelor.message;

import java.net.DatagramPacket;

import net.beltelor.ConnectionUDP;

/**
 * 重发连接中序号为sequence的数据消息，字节与原消息相同（布局见 Sender）。
 * 该序号已被确认时没有数据包（getDatagramPacket 返回 null）。
 */
public class ReSendMessage extends Message
{
	ConnectionUDP conn;

	int sequence;

	public ReSendMessage(ConnectionUDP conn, int sequence)
	{
		this.conn = conn;
		this.sequence = sequence;
	}

	@Override
	public DatagramPacket getDatagramPacket()
	{
		byte[] data = conn.sender.getSentData(sequence);
		if (data == null)
			return null;
		return new DatagramPacket(data, data.length, dstAddress, dstPort);
	}
}
