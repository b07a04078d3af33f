/*
 * Returns the next in-order chunk from the Receiver, blocking until it arrives, and reports the
 * chunk length as the count read.
 */
package net.beltelor;

/** 连接的输入流：按序每次读出一块（tunnelId 在前） */
public class UDPInputStream
{
	ConnectionUDP conn;

	public UDPInputStream(ConnectionUDP conn)
	{
		this.conn = conn;
	}

	public int read(byte[] b, int off, int len) throws ConnectException
	{
		byte[] chunk = conn.receiver.read();
		System.arraycopy(chunk, 0, b, off, chunk.length);
		return chunk.length;
	}
}
