/*
 * Splits writes into chunks and hands each one to the Sender, which may block until its window has
 * room.
 */
package net.beltelor;

import net.renmeto.ByteShortSwitch;

/** 连接的输出流：数据按一个数据消息能装下的大小分块，每块前加2字节 tunnelId */
public class UDPOutputStream
{
	/** 一块的数据字节数：PacketProcessor 收1024字节，减去8字节消息头和2字节 tunnelId */
	static final int MAX_DATA = 1024 - 8 - 2;

	ConnectionUDP conn;

	public UDPOutputStream(ConnectionUDP conn)
	{
		this.conn = conn;
	}

	/** 写0字节时只发 tunnelId，即关闭该隧道 */
	public void write(short tunnelId, byte[] b, int off, int len) throws ConnectException
	{
		// A do-while loop, so a zero-length write still sends one 2-byte chunk. For example, 2500
		// bytes go out as 1014, 1014 and 472.
		do
		{
			int n = Math.min(len, MAX_DATA);
			byte[] chunk = new byte[n + 2];
			ByteShortSwitch.toByteArray(tunnelId, chunk, 0);
			System.arraycopy(b, off, chunk, 2, n);
			conn.sender.sendData(chunk);
			off += n;
			len -= n;
		}
		while (len > 0);
	}
}
