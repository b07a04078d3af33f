/*
 * Reads one tunnel's data by delegating to its connection's receive.
 */
package net.beltelor;

import java.util.Arrays;

/** 读隧道：每次读出对方一次写入的一个数据块（至多 UDPOutputStream.MAX_DATA 字节） */
public class TunnelInputStream
{
	TunnelUDP tun;

	TunnelInputStream(TunnelUDP tun)
	{
		this.tun = tun;
	}

	public byte[] readCommand() throws ConnectException
	{
		// The buffer is sized for one chunk of data and then trimmed to the bytes actually read; a
		// negative length means the tunnel is closed.
		byte[] b = new byte[UDPOutputStream.MAX_DATA];
		int length = read(b, 0, b.length);
		if (length < 0)
			throw new ConnectException("TUN已关闭");
		return Arrays.copyOf(b, length);
	}

	/** 返回读到的字节数，对方关闭隧道后返回 -1 */
	public int read(byte[] b, int off, int len) throws ConnectException
	{
		return tun.conn.receive(tun, b, off, len);
	}
}
