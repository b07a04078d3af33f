/*
 * Maintains one UDP connection to a remote address and port, handshaking as initiator when mode is
 * 1 or as responder when mode is 2, and then carries many tunnels over it, each named by a
 * two-byte id at the head of every data block. The constructor runs the handshake through a
 * DatagramSocket2 from the Route, then starts the receiver, the sender and its own thread, whose
 * run loop sorts incoming blocks into per-tunnel buffers. Readers block in receive and accept
 * until run or closep wakes them. getMe callers wait on this until construction ends.
 */
package net.beltelor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import net.beltelor.serverrdp.ConnectionProcessor;
import net.renmeto.ByteShortSwitch;
import net.renmeto.RandomNum;

public class ConnectionUDP implements Runnable
{
	ConnectionUDP conn;
	public DatagramSocket2 ds2;
	public InetAddress dstIp;
	public int dstPort;

	public Sender sender; 
	UDPOutputStream uos;
	UDPInputStream uis; 
	public Receiver receiver;
	long connectionId;
	Route route;
	int mode;
	TunnelUDP tun = null;
	/** key===tunnelId*/
	public HashMap<Short, TunnelUDP> tunnelTable;
	// key===tunnelId
	HashMap<Short, Long> closedTunnelTable;
	/**
	 * Tunnels opened by the peer wait here for accept; the list is also the lock for tunnel
	 * creation and the monitor that accept waits on.
	 */
	ArrayList<TunnelUDP> tunnelList;
	/**
	 * Becomes true only after the handshake succeeds and is cleared once by closep; blocking
	 * methods recheck it after waking so they fail once the connection is gone.
	 */
	private boolean connected = false;
	/** 主线程引用*/
	Thread mainThread;
	DS2Ident di = null;
	
	public long receiveCM2StartTime = 0;
	public long receiveCM3StartTime = 0;

	ConnectionProcessor conp = null;

	long createTime;

	public ConnectionUDP(Route ro, InetAddress dstIp, int dstPort, int mode) throws Exception
	{
		// Set before any handshake step so that getMe callers arriving meanwhile wait on this
		// object instead of seeing it unconnected.
		this.inConnect = true;
		this.route = ro;
		this.dstIp = dstIp;
		this.dstPort = dstPort;
		this.mode = mode;
		if (mode == 1)
			System.out.println("                 发起连接RUDP " + this);
		else if (mode == 2)
			System.out.println("                 接受连接RUDP " + this);

		createTime = System.currentTimeMillis();
		// This key is the connection's entry in the route's ds2Table and is removed again if setup
		// fails.
		di = new DS2Ident(dstIp, dstPort);

		tunnelList = new ArrayList<TunnelUDP>();

		connectionId = RandomNum.randomLong();
		try
		{
			// 发起UDP连接==================================================
			this.ds2 = ro.createDS2(dstIp, dstPort, this); // 开始连接
			// The handshake must finish before the sender, receiver, streams and tunnel maps are
			// built, so a failed handshake leaves them unset.
			this.connect();// 握手
			this.connected = true;

			this.sender = new Sender(this);
			this.receiver = new Receiver(this);

			this.uos = new UDPOutputStream(this);
			this.uis = new UDPInputStream(this);

			this.tunnelTable = new HashMap<Short, TunnelUDP>(); // tunnelId--TunnelUDP
			this.closedTunnelTable = new HashMap<Short, Long>();
			this.receiver.connectReady(); // 连接后启动接收线程
			this.sender.connectReady(); // 连接后启动定时发送消息
			this.mainThread = new Thread(this);
			mainThread.start();

			this.processor = new ConnectionProcessor(this);
			// The route learns of the connection only after every worker is running.
			ro.newConnection(this); // 有新的连接建立
		}
		catch (Exception e) // 连接失败
		{
			// On failure the main thread is interrupted if it started and the ds2Table entry is
			// dropped. getMe waiters are woken and then throw because connected is false, and the
			// original exception is rethrown.
			e.printStackTrace();
			connected = false;
			if (this.mainThread != null)
			{
				this.mainThread.interrupt();
			}
			ro.ds2Table.remove(this.di);

			e.printStackTrace();
			System.out.println("                 连接失败RUDP " + this);
			inConnect = false;
			synchronized (this)
			{
				this.notifyAll();
			}
			throw e;
		}

		System.out.println("                 连接成功RUDP " + this);
		inConnect = false;
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	public Route getRoute()
	{
		return route;
	}

	public boolean isConnecting()
	{
		return inConnect;
	}

	/**
	 * Waits at most once while the constructor is still connecting, relying on its notifyAll, and
	 * swallows an interrupt; it returns this only if connected.
	 */
	synchronized ConnectionUDP getMe() throws Exception
	{
		if (inConnect)
			try
			{
				this.wait();
			}
			catch (InterruptedException e)
			{}
		if (connected)
			return this;
		else
			throw new Exception("连接建立失败");
	}

	@Override
	public String toString()
	{
		return new String(dstIp + ":" + dstPort);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public int getTunnelSum()
	{
		return tunnelTable.size();
	}

	public int getTranseTunnelSum()
	{
		return transeTunnelSum;
	}

	/**set RemoteConnection ConnectionProcessor*/
	public void setConnectionProcessor(ConnectionProcessor conp)
	{
		this.conp = conp;
	}

	/**
	 * Only an active connection sends the close message; close2 (peer closed) and close3 (timeout)
	 * skip it, and all three end in closep.
	 */
	public void close()
	{
		if (connected == true)
		{
			sender.sendCloseMessage(); // 发送关闭连接消息
			closep();
		}
		System.out.println("主动关闭RDP连接");
	}

	public void close2()
	{
		closep();
		System.out.println("对方关闭RDP连接");
	}

	public void close3()
	{
		closep();
		System.out.println("超时关闭RDP连接");
	}

	/**
	 * The body runs once, since the first call clears connected. It stops the sender and receiver,
	 * deregisters from the route, and wakes a waiting accept, each tunnel's reader and the threads
	 * waiting on sender.haveOb. It then interrupts the main thread; the woken readers see
	 * connected false and throw ConnectException.
	 */
	void closep()
	{
		if (connected == true)
		{
			connected = false;
			sender.close();
			receiver.close();
			this.route.removeConnection(this);

			synchronized (tunnelList)
			{
				tunnelList.notify();
				for (Iterator it = tunnelTable.keySet().iterator(); it.hasNext();)
				{
					short tunnelId = (Short) it.next();
					TunnelUDP tun = tunnelTable.get(tunnelId);
					synchronized (tun)
					{ // 唤醒等待该tun数据的线程
						tun.notify();
					}
					synchronized (sender.haveOb)
					{
						sender.haveOb.notifyAll();
					}
				}
			}

			this.mainThread.interrupt();

		}
		else
		{
			return;
		}
	}

	void connect1() throws Exception
	{
		// 持有 ds2 锁直到开始等待，以免连接信息2在等待前到达而丢失唤醒
		synchronized (ds2) {
			ds2.sendConnectMessage1();// 发送连接信息1
			ds2.receiveConnectMessage2(dstIp, dstPort);// 接收连接信息2
		}
		// Message 3 goes out after the lock is released, 1 ms after message 2 arrives.
		Thread.sleep(1); // 延时1毫秒

		ds2.sendConnectMessage3();// 发送连接信息3
	}

	void connect2() throws Exception
	{

		// The responder sends message 2 and waits for message 3 while holding the ds2 lock, as
		// connect1 does.
		synchronized (ds2) {
			ds2.sendConnectMessage2(); // 发送连接信息2，然后等待连接信息3
			ds2.receiveConnectMessage3(this.di);
		}

	}

	// 转交内部建立连接后创建的输出流
	UDPOutputStream getUdpOutputStream()
	{
		return this.uos;
	}

	// 转交内部建立连接后创建的输入流
	UDPInputStream getUdpInputStream()
	{
		return this.uis;
	}

	// 按模式发起或接受连接握手
	public void connect() throws Exception
	{
		// Any other mode performs no handshake, and the constructor then marks the connection as
		// connected.
		if (mode == 1)
		{
			this.connect1();
		}
		else if (mode == 2)
		{
			this.connect2();
		}
	}

	long getConnectionId()
	{
		return connectionId;
	}

	int transeTunnelSum = 0;

	// create a tunnel with a random tunnelId
	public TunnelUDP createTunnel(boolean transeTunnel) throws ConnectException
	{
		if (connected)
		{
			Random r = new Random();
			// nextInt(0xfe01) yields 0 to 65024, and the short cast wraps values above 32767, so
			// 40000 becomes -25536; an id already in tunnelTable is overwritten.
			short tunnelId = (short) Math.abs(r.nextInt(0xfe01));
			TunnelUDP tun = new TunnelUDP(this, tunnelId, transeTunnel);
			// put tunnelId & tunnel into tunnelTable, under the lock its other writers take
			synchronized (tunnelList)
			{
				// The tunnel goes into tunnelTable but not into tunnelList, so accept never
				// returns tunnels created here.
				this.tunnelTable.put(tunnelId, tun);
				return this.tunnelTable.get(tunnelId);
			}
		}
		else
			throw new ConnectException("RDP连接为建立222");
	}

	@Override
	public void run()
	{
		try
		{
			// 持续接受数据
			while (connected)
			{

				byte[] b = new byte[1024];
				int length = uis.read(b, 0, b.length);
				// Blocks shorter than the two-byte id are skipped.
				if (length < 2)
					continue;

				// 查找tunnelId===============================
				short tunnelId = checkTunnel(b);

				// 查找已关闭的tunnel
				if (closedTunnelTable.containsKey(tunnelId))
				{
					long closedTime = closedTunnelTable.get(tunnelId);
					// Entries in closedTunnelTable older than 5 ms are dropped, after which the id
					// can create a new tunnel.
					if (System.currentTimeMillis() - closedTime > 5L)
						closedTunnelTable.remove(tunnelId);
				}
				// 未知且未关闭的tunnelId、且不是控制消息时,就创建新TUN
				synchronized (tunnelList)
				{
					// A block of exactly 2 bytes holds only an id and never creates a tunnel; for
					// a known tunnel it is passed on as an empty array.
					if ((tunnelTable.containsKey(tunnelId) == false) & (closedTunnelTable.containsKey(tunnelId) == false)
							& (length != 2))
					{
						tun = new TunnelUDP(this, tunnelId, false);
						tunnelList.add(tun);
						tunnelTable.put(tunnelId, tun);

						tunnelList.notify();
					}
				}
				if (tunnelTable.containsKey(tunnelId))
				{// 数据属于已有的tun
					TunnelUDP tun2 = tunnelTable.get(tunnelId);
					if (tun2 != null)
					{
						synchronized (tun2)
						{

							byte[] b2 = this.deleTunnelId(b, 0, length);

							tun2.addBuffer(b2);

							tun2.notify();
						}
					}
				}
			}
		}
		catch (ConnectException e)
		{
			System.out.print("关闭Connection run()");
			e.printStackTrace();
		}
	}

	// 从tun缓冲中读取数据，缓冲为空时等待
	int receive(TunnelUDP tun, byte[] dst, int off, int len)
			throws ConnectException
	{
		if (connected == false)
			throw new ConnectException("RDP连接未建立");

		synchronized (tun)
		{

			try
			{
				// Waits only when the buffer is empty, and only once. Wakeups come from run, which
				// adds data, or from closep, which marks the connection closed.
				if (tun.getBufferSize() == 0)
				{ // 缓冲为0才等待，连接中断抛异常
					tun.wait(); // receive Wait!!
				}
			}
			catch (InterruptedException e)
			{
				throw new ConnectException("中断TUN连接");
			}
		}
		// 唤醒后的动作
		if (connected == false)
			throw new ConnectException("RDP连接断开111111111");
		if (tun.open == false)
			throw new ConnectException("TUN断开555");
		// The copy is sized by the buffer, not by len, so dst needs src.length free bytes after
		// off. An empty buffer is taken as the peer closing the tunnel and returns -1.
		byte[] src = tun.getBuffer();
		active();
		if (src.length > 0)
		{
			System.arraycopy(src, 0, dst, off, src.length);
			return src.length;
		}
		else
		{
			tun.close2(); // 对方关闭TUN
			return -1;
		}
	}

	/**TUN发送数据*/
	void send(TunnelUDP tun, byte[] data, int offset, int length) throws
			ConnectException
	{
		try
		{

			// lastActiveTime is refreshed only if the write does not throw.
			uos.write(tun.tunnelId, data, offset, length);

		}
		catch (ConnectException e)
		{

			throw e;
		}
		this.active();
	}

	void active()
	{
		lastActiveTime = System.currentTimeMillis();
	}

	void live()
	{
		lastLiveTime = System.currentTimeMillis();
	}

	long lastLiveTime = System.currentTimeMillis();

	long lastSendLiveTime = 0;

	long lastActiveTime = System.currentTimeMillis();

	boolean inConnect = false; // 正在连接标志

	ConnectionProcessor processor;

	// 从数据头部读取tunnelId
	short checkTunnel(byte[] b)
	{
		return ByteShortSwitch.toShort(b, 0);
	}

	// 去掉数据头部的tunnelId
	byte[] deleTunnelId(byte[] b, int offset, int length)
	{
		// length must be at least 2; for example, length 10 gives an 8-byte array of bytes 2 to 9,
		// and length 2 gives an empty one.
		byte[] b2 = new byte[length - 2];
		System.arraycopy(b, 2, b2, 0, length - 2);
		return b2;
	}

	// 在数据头部加上tunnelId
	byte[] addTunnelId(TunnelUDP tun, byte[] data, int offset, int length)
	{
		// Produces length+2 bytes: the tunnel id in bytes 0 and 1, then data copied from index 0.
		byte[] b2 = new byte[length + 2];
		ByteShortSwitch.toByteArray(tun.tunnelId, b2, 0);
		System.arraycopy(data, 0, b2, 2, length);
		return b2;
	}

	public TunnelUDP accept() throws ConnectException
	{
		if (connected)
		{
			synchronized (tunnelList)
			{
				// Waits once for run or closep to notify, then rechecks connected before taking
				// the oldest queued tunnel.
				if (tunnelList.size() == 0)
				{
					try
					{
						tunnelList.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				if (connected == false)
					throw new ConnectException("RDP连接断开222222222");
				TunnelUDP tun = tunnelList.get(0);
				tunnelList.remove(0);
				return tun;
			}
		}
		else
			throw new ConnectException("RDP连接为建立333");
	}

}
