/*
 * One background thread, started by the constructor, reads datagrams from route.ds and appends
 * them to packetBuffer; getBufferPacket hands them out oldest first. lockOb guards the buffer and
 * carries the wakeups.
 */
package net.beltelor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;

/** 只实现单点监听*/
class PacketProcessor implements Runnable
{
	Route route;
	Thread mainThread;
	ArrayList<DatagramPacket> packetBuffer;
	Object lockOb = new Object();

	PacketProcessor(Route route)
	{
		packetBuffer = new ArrayList<DatagramPacket>();
		this.route = route;
		mainThread = new Thread(this);
		mainThread.start();
	}

	@Override
	public void run()
	{
		while (true)
		{
			// Each queued DatagramPacket keeps its own array, so a fresh one is made per packet;
			// datagrams longer than 1024 bytes are truncated by the socket.
			byte[] b = new byte[1024];
			DatagramPacket dp = new DatagramPacket(b, b.length);
			try
			{
				route.ds.receive(dp);
			} catch (IOException e)
			{
				e.printStackTrace();
				continue;
			}
			synchronized (lockOb)
			{
				packetBuffer.add(dp);
				if (packetBuffer.size() != 0)
				{
					lockOb.notifyAll();
				}
			}
		}
	}

	public static long i5 = 0;
	public static long i6 = 0;
	public static long i7 = 0;

	/**
	 * Waits while the queue is empty and then takes the oldest packet.
	 */
	synchronized DatagramPacket getBufferPacket()
	{
		synchronized (lockOb)
		{
			// Looping on the size keeps a spurious wakeup, or an interrupt that is printed and
			// ignored, from taking from an empty list.
			while (packetBuffer.size() == 0)
			{
				try
				{
					lockOb.wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			DatagramPacket dp = packetBuffer.get(0);
			packetBuffer.remove(0);
			return dp;
		}
	}
}
