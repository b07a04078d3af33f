/*
 * Runs a thread that reads packets from the connection's socket until the connection drops. Data
 * chunks go into receiveTable, keyed by sequence. read waits on this object until the next
 * expected sequence arrives, so chunks are delivered in order even when packets arrive out of
 * order. Incoming ack lists go to the Sender to release its window, and received sequences are
 * batched and acknowledged through the Sender. close wakes both the waiting reader and the
 * socket's receive.
 */
package net.beltelor;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.HashMap;

import net.renmeto.MessageCheck;
import net.renmeto.MessageType;

/**
 * 连接的接收线程（消息布局见 Sender）。数据块按序号排好交给 UDPInputStream，重复的丢弃；
 * 收到的序号攒成确认列表，在没有待处理的包时发出。
 */
public class Receiver implements Runnable
{
	ConnectionUDP conn;

	HashMap<Integer, byte[]> receiveTable = new HashMap<Integer, byte[]>();

	/** 下一个交给读者的序号 */
	int readSequence = 0;

	int[] ackList = new int[250];

	int ackSum = 0;

	public Receiver(ConnectionUDP conn)
	{
		this.conn = conn;
	}

	public void connectReady()
	{
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		try
		{
			while (conn.isConnected())
			{
				DatagramPacket dp = conn.ds2.receive();
				if (dp == null)
					continue;
				conn.live();
				int sType = MessageCheck.checkSType(dp);
				ByteBuffer bb = ByteBuffer.wrap(dp.getData(), 4, dp.getLength() - 4);
				if (sType == MessageType.sType_DataMessage)
				{
					int sequence = bb.getInt();
					synchronized (this)
					{
						// Sequences already delivered and duplicates are not stored again, but
						// they are still acknowledged below, so the sender stops resending them.
						if (sequence >= readSequence && !receiveTable.containsKey(sequence))
						{
							byte[] chunk = new byte[bb.remaining()];
							bb.get(chunk);
							receiveTable.put(sequence, chunk);
							notifyAll();
						}
					}
					ackList[ackSum++] = sequence;
				}
				else if (sType == MessageType.sType_AckListMessage)
				{
					while (bb.remaining() >= 4)
						conn.sender.receiveAck(bb.getInt());
				}
				else if (sType == MessageType.sType_CloseMessage)
				{
					conn.close2();
				}
				// The list is sent as soon as all 250 slots fill, or otherwise when the socket
				// buffer is empty, so a burst of packets gets one ack message.
				if (ackSum > 0 && (ackSum == ackList.length || conn.ds2.getBuffer().isEmpty()))
				{
					conn.sender.sendAckList(ackList, ackSum);
					ackSum = 0;
				}
			}
		}
		catch (Exception e)
		{
			// 连接关闭时 DatagramSocket2 抛出异常，线程结束
		}
	}

	/** 按序取下一块，没有时等待；连接断开时抛出异常 */
	synchronized byte[] read() throws ConnectException
	{
		while (!receiveTable.containsKey(readSequence))
		{
			if (!conn.isConnected())
				throw new ConnectException("RDP连接断开");
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				throw new ConnectException("中断读取");
			}
		}
		return receiveTable.remove(readSequence++);
	}

	public void close()
	{
		synchronized (this)
		{
			notifyAll();
		}
		synchronized (conn.ds2)
		{
			conn.ds2.exceptionThrow = true;
			conn.ds2.notifyAll();
		}
	}
}
