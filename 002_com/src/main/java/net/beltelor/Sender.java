/*
 * Sends on one connection. sendData, called by the output stream, blocks on haveOb while the
 * number of unacknowledged packets has reached win; it then stores the packet, registers a resend
 * task and sends it. receiveAck, called from the Receiver thread, drops the entry, grows the
 * window and wakes the waiting writers. getSentData lets the resend path fetch a stored packet,
 * and close wakes blocked writers so they can see the connection has closed.
 */
package net.beltelor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.beltelor.message.ReSendMessage;
import net.renmeto.MessageType;

/**
 * 连接的发送端。消息布局（包头 short ver 在0、short sType 在2）：
 * 数据 sType_DataMessage：int sequence 在4，数据块从8起；确认 sType_AckListMessage：从4起为各 int sequence；
 * 心跳 sType_LiveMessage 与关闭 sType_CloseMessage：只有包头。
 * 数据消息留在 sendTable 中直到被确认，其间由 Route.reSendManage 重发；未确认的消息数不超过窗口，
 * 窗口从 RUDPConfig.iniWin 起每次确认加一，至多 maxWin，重发时回到 iniWin。
 */
public class Sender
{
	ConnectionUDP conn;

	/** 等待窗口的写线程在此等待 */
	public Object haveOb = new Object();

	ConcurrentHashMap<Integer, byte[]> sendTable = new ConcurrentHashMap<Integer, byte[]>();

	int sequence = 0;

	int win = RUDPConfig.iniWin;

	Random ran = new Random();

	public Sender(ConnectionUDP conn)
	{
		this.conn = conn;
	}

	/** 连接后先发一个心跳，之后由 Route 定时发送 */
	public void connectReady()
	{
		sendLiveMessage();
	}

	synchronized void sendData(byte[] chunk) throws ConnectException
	{
		synchronized (haveOb)
		{
			// The loop also ends when the connection drops, and the check after it turns that case
			// into an exception instead of a send.
			while (sendTable.size() >= win && conn.isConnected())
			{
				try
				{
					haveOb.wait();
				}
				catch (InterruptedException e)
				{
					throw new ConnectException("中断发送");
				}
			}
		}
		if (!conn.isConnected())
			throw new ConnectException("RDP连接断开");
		ByteBuffer bb = message(MessageType.sType_DataMessage, 4 + chunk.length);
		bb.putInt(sequence).put(chunk);
		// The packet is stored and registered before it is sent, so an ack that arrives quickly
		// still finds its entry.
		sendTable.put(sequence, bb.array());
		Route.reSendManage.addTask(conn, sequence);
		sequence++;
		send(bb);
	}

	void receiveAck(int sequence)
	{
		Route.reSendManage.removeTask(conn, sequence);
		synchronized (haveOb)
		{
			// Only the first ack of a sequence counts; a repeated ack finds no entry and leaves
			// win unchanged.
			if (sendTable.remove(sequence) != null && win < RUDPConfig.maxWin)
				win++;
			haveOb.notifyAll();
		}
	}

	public byte[] getSentData(int sequence)
	{
		return sendTable.get(sequence);
	}

	public void sendReSendMessage(ReSendMessage rsm)
	{
		DatagramPacket dp = rsm.getDatagramPacket();
		if (dp != null)
		{
			win = RUDPConfig.iniWin;
			send(dp);
		}
	}

	void sendAckList(int[] sequences, int count)
	{
		ByteBuffer bb = message(MessageType.sType_AckListMessage, 4 * count);
		for (int i = 0; i < count; i++)
			bb.putInt(sequences[i]);
		send(bb);
	}

	public void sendLiveMessage()
	{
		send(message(MessageType.sType_LiveMessage, 0));
	}

	public void sendCloseMessage()
	{
		send(message(MessageType.sType_CloseMessage, 0));
	}

	public void close()
	{
		synchronized (haveOb)
		{
			haveOb.notifyAll();
		}
	}

	ByteBuffer message(short sType, int bodyLength)
	{
		// The buffer holds the header plus the body; ver and sType fill the first 4 bytes, leaving
		// the position at 4 for the body.
		return ByteBuffer.allocate(4 + bodyLength).putShort((short) RUDPConfig.ver).putShort(sType);
	}

	void send(ByteBuffer bb)
	{
		// The packet length is the buffer position, that is, only the bytes actually written.
		send(new DatagramPacket(bb.array(), bb.position(), conn.dstIp, conn.dstPort));
	}

	/** 发送失败只打印，丢失的数据消息会被重发；RUDPConfig.testDrop 时按 drop 比例模拟丢包 */
	void send(DatagramPacket dp)
	{
		if (RUDPConfig.testDrop && ran.nextFloat() < RUDPConfig.drop)
			return;
		try
		{
			conn.ds2.send(dp);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
