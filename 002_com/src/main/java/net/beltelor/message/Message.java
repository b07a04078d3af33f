/*
 * Base for UDP messages. An outgoing message writes the version and type header into a 1024-byte
 * buffer, and its subclass then appends the body. An incoming message wraps the received bytes
 * from the body onward, and its subclass reads the fields in the order they were written.
 * getDatagramPacket sends the bytes written so far to the address and port set beforehand.
 */
package net.beltelor.message;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.beltelor.MessageInterface;
import net.beltelor.RUDPConfig;

/**
 * 所有UDP消息的基类。包头：short ver 在0，short sType 在2（MessageCheck），消息体从4起，大端。
 * 消息体中的字符串为 short 字节数 + UTF-8，地址为 byte 字节数 + 地址字节，端口为 int。
 */
public abstract class Message implements MessageInterface
{
	protected ByteBuffer bb;

	InetAddress dstAddress;

	int dstPort;

	protected Message()
	{
	}

	/** 待发送的消息：写好包头，消息体随后写入 */
	protected Message(short sType)
	{
		// 1024 bytes is the most a sent message can hold; a longer body overflows the buffer.
		bb = ByteBuffer.allocate(1024);
		bb.putShort((short) RUDPConfig.ver).putShort(sType);
	}

	/** 收到的消息：从消息体开始读 */
	protected Message(DatagramPacket dp)
	{
		// The wrapped buffer still holds the whole array, so reading starts at the body while
		// absolute indices can still reach the header.
		bb = ByteBuffer.wrap(dp.getData(), dp.getOffset() + 4, dp.getLength() - 4);
	}

	public void setDstAddress(InetAddress dstAddress)
	{
		this.dstAddress = dstAddress;
	}

	public void setDstPort(int dstPort)
	{
		this.dstPort = dstPort;
	}

	public int getVer()
	{
		return bb.getShort(0);
	}

	public int getSType()
	{
		return bb.getShort(2);
	}

	public DatagramPacket getDatagramPacket()
	{
		// The length is bb.position(), the number of bytes written so far, so the body must be
		// complete before this is called.
		return new DatagramPacket(bb.array(), bb.position(), dstAddress, dstPort);
	}

	protected void putString(String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		bb.putShort((short) b.length).put(b);
	}

	protected String getString()
	{
		byte[] b = new byte[bb.getShort()];
		bb.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	protected void putAddress(InetAddress ip)
	{
		byte[] b = ip.getAddress();
		bb.put((byte) b.length).put(b);
	}

	protected InetAddress getAddress()
	{
		// A single signed byte gives the address length, for example 4 for IPv4 or 16 for IPv6.
		byte[] b = new byte[bb.get()];
		bb.get(b);
		try
		{
			return InetAddress.getByAddress(b);
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
