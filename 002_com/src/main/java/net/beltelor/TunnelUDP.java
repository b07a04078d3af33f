/*
 * One tunnel within a connection: a synchronized queue of received chunks, an open flag, and the
 * close methods. close2 removes the tunnel from the connection's table, records the closing time
 * in closedTunnelTable, and wakes the threads waiting on this object.
 */
package net.beltelor;

import java.util.LinkedList;

/**
 * 连接中的一条隧道，以 tunnelId 区分。收到的数据块按序放在缓冲中；空块表示对方关闭了隧道。
 */
public class TunnelUDP
{
	ConnectionUDP conn;

	public short tunnelId;

	public boolean open = true;

	LinkedList<byte[]> buffer = new LinkedList<byte[]>();

	public TunnelUDP(ConnectionUDP conn, short tunnelId, boolean transeTunnel)
	{
		this.conn = conn;
		this.tunnelId = tunnelId;
	}

	public synchronized void addBuffer(byte[] b)
	{
		buffer.add(b);
	}

	public synchronized int getBufferSize()
	{
		return buffer.size();
	}

	public synchronized byte[] getBuffer()
	{
		return buffer.poll();
	}

	public TunnelInputStream getTunnelInputStream()
	{
		return new TunnelInputStream(this);
	}

	public TunnelOutputStream getTunnelOutputStream()
	{
		return new TunnelOutputStream(this);
	}

	/** 主动关闭：只含 tunnelId 的数据块通知对方关闭 */
	public void close() throws ConnectException
	{
		if (open)
		{
			close2();
			// close2 runs first, so open is already false when the empty chunk goes out, and a
			// second close sends nothing.
			conn.send(this, new byte[0], 0, 0);
		}
	}

	/** 对方已关闭或本端关闭：移出隧道表，唤醒等待数据的线程 */
	public void close2()
	{
		open = false;
		synchronized (conn.tunnelList)
		{
			conn.tunnelTable.remove(tunnelId);
			conn.closedTunnelTable.put(tunnelId, System.currentTimeMillis());
		}
		synchronized (this)
		{
			notifyAll();
		}
	}
}
