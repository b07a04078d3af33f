/*
 * Route runs a UDP endpoint on one DatagramSocket bound to routePort and keeps one DatagramSocket2
 * per remote IP and port in ds2Table, keyed by DS2Ident. The constructor starts three threads:
 * run() dispatches packets taken from the PacketProcessor by message type, a monitor turns the
 * speed counters into per-second figures, and a timer thread wakes waiters whose deadlines have
 * passed, sends heartbeats and closes idle connections. Handshake and punch callers block on a
 * DatagramSocket2 or Node monitor until the receive loop or the timer notifies them. punch asks an
 * assist server for a user's outside address, then pings that address while receivePing waits for
 * the answer. newConnection and accept pass finished connections from producer threads to the
 * thread calling accept.
 */
package net.beltelor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.assist.message.OtherOutAddressMessage;
import net.assist.message.OtherOutAddressMessage2;
import net.assist.message.ReverseConnTCPMessage1;
import net.assist.message.ReversePingMessage1;
import net.assist.message.ReversePingMessage3;
import net.beltelor.message.PingMessage;
import net.beltelor.message.PingMessage2;
import net.beltelor.serverrdp.TunnelProcessor;
import net.renmeto.MessageCheck;
import net.renmeto.MessageType;

public class Route implements Runnable
{
	public DatagramSocket ds;
	
	/**
	 * Holds one entry per remote address; createDS2 refuses a second entry for the same key, and
	 * run() routes each incoming packet by looking up its source address and port here.
	 */
	public HashMap<DS2Ident,DatagramSocket2> ds2Table;
	
	/**
	 * Monitor shared by newConnection and accept: accept waits on it and newConnection notifies it
	 * after queueing a connection.
	 */
	Object waitConnectionOb =new Object();
	
	
	/**
	 * Maps a pingSessionId to the Node a receivePing caller waits on; run() notifies that Node on
	 * PingMessage2 or ReversePingMessage3, and the timer thread notifies it after pingTimeOut.
	 */
	HashMap<Integer,Node> waitPingTable;
	//用超时机制 对付丢包
	Thread receiveTimerThread;
	
	//重连接段   进入这个分段 是等待服务器回复
	HashMap<DS2Ident,DatagramSocket2> waitConnectMessage2Table;
	/**
	 * receiveConnectMessage3 registers waiters here; the timer thread wakes one after
	 * connectTimeOut, but only if its connection is still not connected.
	 */
	HashMap<DS2Ident,DatagramSocket2> waitConnectMessage3Table;
	
	
	Route route;
	
	/**
	 * FIFO of connections filled by newConnection and drained by accept.
	 */
	Queue<ConnectionUDP> connectionList;
	
	
	Thread mainThread;
	
	PacketProcessor pp;
	
	
	//总共多少个连接
	public static int connectSum=0;
	
	//通讯量
	long upSum=0;
	long downSum=0;
	
	public static int upSpeed=0;
	public static int downSpeed=0;

	/**
	 * monitThread copies upSpeed/1024 into upSpeed2 once a second and then zeroes upSpeed, so
	 * upSpeed2 is the last second's count in units of 1024; for example 307200 becomes 300.
	 */
	public static int upSpeed2=0;
	public static int downSpeed2=0;
	
	Thread monitThread;
	

	//线程池
	public static ThreadPoolExecutor transeThreadPool;
	public static ThreadPoolExecutor tunnelProcessorThreadPool;
	public static ThreadPoolExecutor connectProcessorThreadPool;
	public static ThreadPoolExecutor tunnelCloseThreadPool;
	
	public static ThreadPoolExecutor connectThreadPool;
	
	
	
	/**
	 * Static, so every Route in the process shares these three managers.
	 */
	public static  ALManage delayAckManage =new ALManage();
	public static  ReSendManage reSendManage =new ReSendManage();
	public static  AskFillManage askFillManage =new AskFillManage();
	
	 TunnelProcessor tunnelProcessor;
	
	static Random ran=new Random();
	
	public TunnelProcessor getTunnelProcessor() {
		return tunnelProcessor;
	}
	/**
	 * The pools are static fields, so building a second Route replaces the pools every other
	 * instance uses. The tables, socket and PacketProcessor are all set up before mainThread
	 * starts, because run() uses pp and ds2Table at once.
	 */
	public Route(TunnelProcessor tunnelProcessor,int routePort) throws SocketException
	{
		this.tunnelProcessor=tunnelProcessor;
		// With an ArrayBlockingQueue of 500, a pool runs more than 10 threads only once 500 tasks
		// are queued; with 200 threads busy and the queue full, execute throws
		// RejectedExecutionException.
		connectThreadPool = new ThreadPoolExecutor(10, 200, 5L, TimeUnit.SECONDS,
	            new ArrayBlockingQueue<Runnable>(500));
		connectProcessorThreadPool = new ThreadPoolExecutor(10, 200, 5L, TimeUnit.SECONDS,
	            new ArrayBlockingQueue<Runnable>(500));
		tunnelCloseThreadPool = new ThreadPoolExecutor(10, 200, 5L, TimeUnit.SECONDS,
	            new ArrayBlockingQueue<Runnable>(500));
		
		tunnelProcessorThreadPool = new ThreadPoolExecutor(10, 200, 5L, TimeUnit.SECONDS,
	            new ArrayBlockingQueue<Runnable>(500));
		
		// Same sizes as the other pools, but threads above the core 10 are dropped after only 100
		// ms idle.
		transeThreadPool = new ThreadPoolExecutor(10, 200, 100L, TimeUnit.MILLISECONDS,
	                new   LinkedBlockingQueue <Runnable>(500));
		
		connectionList=new LinkedList<ConnectionUDP>();
		route=this;
		waitPingTable=new HashMap<Integer,Node>();
		waitConnectMessage2Table=new HashMap<DS2Ident,DatagramSocket2>();
		waitConnectMessage3Table=new HashMap<DS2Ident,DatagramSocket2>();
		ds=new DatagramSocket(routePort);
		
		// Asks for about 5 MB of kernel buffer in each direction; the operating system may grant
		// less.
		ds.setSendBufferSize(5120000);
		ds.setReceiveBufferSize(5120000);
		
		ds2Table=new HashMap<DS2Ident,DatagramSocket2>(1000);
		
		pp=new PacketProcessor(this);

		mainThread=new Thread(this);
		
		mainThread.start();
		
		monitThread = new Thread()
		{
		
			public void run()
			{
				while(true)
				{
				
					upSpeed2=upSpeed/1024;
					
					downSpeed2=downSpeed/1024;
					
					upSpeed=0;
					downSpeed=0;
					try
					{
						Thread.sleep(1*1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		monitThread.start();
		
		
		// Runs about once a second. Each pass works on a clone of each table so the live maps can
		// change during the scan, and it re-reads the live map so that entries removed meanwhile
		// (null) are skipped.
		receiveTimerThread = new Thread()
		{
			public void run()
			{
				while(true)
				{
					//等待中的 Ping 超时则唤醒
					HashMap<Integer,Node> waitPingTable2=(HashMap<Integer,Node>)waitPingTable.clone();
					Iterator<Integer> it=waitPingTable2.keySet().iterator();
					while(it.hasNext())
					{
						int pingSessionId=it.next();
						Node sn=waitPingTable.get(pingSessionId);
						if(sn==null)
							continue;
						// A Node whose pingReceiveTime is older than pingTimeOut is woken so that
						// receivePing can re-check the time and throw ReceivePingException.
						if(System.currentTimeMillis()-sn.pingReceiveTime>RUDPConfig.pingTimeOut)
						{
							synchronized (sn)
							{
								sn.notify();
							}
						}
					}
					
					
					HashMap<DS2Ident,DatagramSocket2> hm2=(HashMap<DS2Ident,DatagramSocket2>)waitConnectMessage2Table.clone();
					
					Iterator<DS2Ident> it2=hm2.keySet().iterator();
					while(it2.hasNext())
					{
						DS2Ident di=it2.next();
						DatagramSocket2 ds2=waitConnectMessage2Table.get(di);
						if(ds2==null)
							continue;
						
						ConnectionUDP conn=ds2.conn;
						
						// Wakes receiveConnectMessage2, which then checks the elapsed time itself
						// and removes the entry if it is too late.
						if(System.currentTimeMillis()-conn.receiveCM2StartTime>RUDPConfig.connectTimeOut)
						{
							synchronized (ds2)
							{
								ds2.notifyAll();
							}
						}
					}
					
					
					HashMap<DS2Ident,DatagramSocket2> hm3=(HashMap<DS2Ident,DatagramSocket2>)waitConnectMessage3Table.clone();
					
					Iterator<DS2Ident> it3=hm3.keySet().iterator();
					while(it3.hasNext())
					{
						DS2Ident di=it3.next();
						DatagramSocket2 ds2=waitConnectMessage3Table.get(di);
						if(ds2==null)
							continue;
						
						ConnectionUDP conn=ds2.conn;
						
						//已经连上的不用唤醒
						if(System.currentTimeMillis()-conn.receiveCM3StartTime>RUDPConfig.connectTimeOut&&conn.isConnected()==false)
						{
							synchronized (ds2)
							{
								ds2.notifyAll();
							}
						}
					}
					
					//统计下总共有多少个连接 并维护心跳
					HashMap<DS2Ident,DatagramSocket2> DS2Table2=(HashMap<DS2Ident,DatagramSocket2>)(ds2Table.clone());
					Iterator<DS2Ident> it4=DS2Table2.keySet().iterator();
					
					// connectSum is zeroed and recounted on every pass, so readers in other
					// threads may see a partial count while the scan runs.
					connectSum=0;
					
					while(it4.hasNext())
					{
						DS2Ident di=it4.next();
						DatagramSocket2 ds2=DS2Table2.get(di);
						
						if(ds2==null)
							continue;
						
						ConnectionUDP conn=ds2.conn;
						
						if(conn==null)
							continue;
						
						if(conn.isConnected())
						{
							connectSum++;
							// Regular heartbeat: once more than sendLiveIntervalNomal has passed
							// since the last one sent, send another and restart that clock.
							if(System.currentTimeMillis()-conn.lastSendLiveTime>RUDPConfig.sendLiveIntervalNomal&&conn.sender!=null)
							{
								conn.sender.sendLiveMessage();
								conn.lastSendLiveTime=System.currentTimeMillis();
							}
							
							//如果超过 正常发送的时间 则说明繁忙 略微增加发送心跳包的频率  这里要小于时间值
							if(System.currentTimeMillis()-conn.lastLiveTime>RUDPConfig.sendLiveIntervalNomal+2
									&&System.currentTimeMillis()-conn.lastSendLiveTime>RUDPConfig.sendLiveIntervalBusy&&conn.sender!=null)
							{
								// Runs when nothing has been received for more than
								// sendLiveIntervalNomal+2 and the last heartbeat is older than
								// sendLiveIntervalBusy, so the shorter busy interval takes over.
								conn.sender.sendLiveMessage();
								conn.lastSendLiveTime=System.currentTimeMillis();
							}
							
							//接收RUDPConfig.liveTimeOut 时间没有接收到任何包 则关闭连接
							if(System.currentTimeMillis()-conn.lastLiveTime>RUDPConfig.liveTimeOut)
							{
								// The liveTimeOut and rdpActiveTimeOut checks are independent, so
								// both close calls can run on the same connection in one pass.
								conn.close3();
							}
							//接收RUDPConfig.rdpActiveTimeOut 时间内没有接收到数据 则关闭RDP连接
							if(System.currentTimeMillis()-conn.lastActiveTime>RUDPConfig.rdpActiveTimeOut)
							{
								
								System.out.println("RDP关闭不活跃连接");
								conn.close();
							}
						}
					}
					
					
					try
					{
						Thread.sleep(1*1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		receiveTimerThread.start();
		

		
	
	}
	
	
	/**
	 * Removing the key lets a later createDS2 or getConnection for the same address build a fresh
	 * DatagramSocket2.
	 */
	void removeConnection(ConnectionUDP conn)
	{
		
		ds2Table.remove(conn.di);
		
	}
	
	
	//返回 可以用的连接
	public ConnectionUDP getConnection2(InetAddress outIp,int outPort) throws Exception 
	{
		// Reuses the connection already stored for this address; otherwise it builds a
		// ConnectionUDP with mode 2, the mode run() uses when a ConnectMessage1 arrives from an
		// unknown source.
		DS2Ident di=new DS2Ident(outIp, outPort);
		DatagramSocket2 ds2=ds2Table.get(di);
		if(ds2!=null)
		{
			return ds2.conn.getMe();
		}
		
		return new ConnectionUDP(this,outIp,outPort,2).getMe();
	}
	
	/**
	 * Same lookup as getConnection2, but a new connection is built with mode 1.
	 */
	public ConnectionUDP getConnection(InetAddress outIp,int outPort) throws Exception 
	{
		
		DS2Ident di=new DS2Ident(outIp, outPort);
		
		DatagramSocket2 ds2=ds2Table.get(di);
		
		if(ds2!=null)
		{
			System.out.println("虚连接");
			return ds2.conn.getMe();
		}
		
		return new ConnectionUDP(this,outIp,outPort,1).getMe();
	}
	
	public ConnectionUDP getConnection(InetSocketAddress address) throws Exception 
	{
		
		return getConnection(address.getAddress(),address.getPort());
	}
	
	
	public boolean containsConnection(InetAddress outIp,int outPort) 
	{
		DS2Ident di=new DS2Ident(outIp, outPort);
		return ds2Table.containsKey(di);
	}
	

	
	
	/**
	 * Rejects the node's own outside address and UDP port (the & on two booleans gives the same
	 * result as &&) and any address that already has an entry, so each remote address gets at most
	 * one DatagramSocket2.
	 */
	public DatagramSocket2 createDS2(InetAddress dstIp,int dstPort,ConnectionUDP conn) throws  ConnectException 
	{
		
		DS2Ident di=new DS2Ident(dstIp, dstPort);
		if(dstIp.equals(RUDPConfig.outIp)&dstPort==RUDPConfig.outPortUDP)
		{
			throw new ConnectException("不支持回环"+this);
		}
		else
		{
			if(!ds2Table.containsKey(di))
			{
				DatagramSocket2 ds2=new DatagramSocket2(this,di,conn);
				ds2Table.put(di, ds2);
				return ds2;
			}
			else
			{
				throw new ConnectException("DS2Ident存在 不可重复使用");
			}
		}
	}
	
	
	/**
	 * Returns at once if the address has no entry. Otherwise it stamps receiveCM2StartTime,
	 * registers in waitConnectMessage2Table and blocks until run() sees ConnectMessage2 or the
	 * timer fires; if more than receivePingTimeOut has passed on waking, the entry is dropped and
	 * ConnectException is thrown.
	 */
	void receiveConnectMessage2(InetAddress dstIp,int dstPort) throws ConnectException
	{
		DS2Ident di=new DS2Ident(dstIp, dstPort);
		DatagramSocket2 ds2=ds2Table.get(di);
		if(ds2==null)
			return;
		ds2.conn.receiveCM2StartTime=System.currentTimeMillis();
		waitConnectMessage2Table.put(di, ds2);
		synchronized (ds2)
		{
			try
			{
				ds2.wait();
				waitConnectMessage2Table.remove(di);
				
				ConnectionUDP conn= ds2.conn;
				
				if(System.currentTimeMillis()-conn.receiveCM2StartTime>RUDPConfig.receivePingTimeOut)
				{
					ds2Table.remove(di);
					throw new ConnectException("receiveConnectMessage2超时"+(System.currentTimeMillis()-conn.receiveCM2StartTime));
				}
			} catch (InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Expects di to be in ds2Table already, since ds2 is used without a null check. Unlike
	 * receiveConnectMessage2, a late wake-up only removes the entry and throws nothing, so callers
	 * must check the connection state themselves.
	 */
	void receiveConnectMessage3(DS2Ident di) throws Exception
	{
		DatagramSocket2 ds2=ds2Table.get(di);
		
		ds2.conn.receiveCM3StartTime=System.currentTimeMillis();
		waitConnectMessage3Table.put(di, ds2);
		synchronized (ds2)
		{
			try
			{
				ds2.wait();
				waitConnectMessage3Table.remove(di);
				ConnectionUDP conn= ds2.conn;
				if(System.currentTimeMillis()-conn.receiveCM3StartTime>RUDPConfig.receivePingTimeOut)
				{
					ds2Table.remove(di);
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Returns the AddressInfo from the assist server whether or not the punch succeeded; it
	 * returns null if the host name does not resolve or no address reply came. The ping thread
	 * starts only when an address was obtained.
	 */
	public AddressInfo punch(String assistAddress,int assistPort,String username)
	{
		int tryTimes=10;
		Node node =new Node();
		try
		{
			final InetAddress assistIP=InetAddress.getByName(assistAddress);
			AddressInfo addressInfo=getUserOutAddress(assistIP,assistPort,username);
			
			final int pingSessionId=ran.nextInt();
			
			if(addressInfo!=null)
			{
				Thread pingThread=new Thread()
				{
					public void run()
					{
						int i=0;
						boolean ping=true;
						// At most 10 rounds 300 ms apart (about 3 seconds). Each round sends a
						// direct ping and a reverse ping, and the loop stops early once
						// receivePing marks the Node complete.
						while((i<10)&(!node.isPunchComplete()))
						{
							sendPing(pingSessionId,addressInfo.getOutAddress().getAddress(),addressInfo.getOutAddress().getPort());
							reversePing(pingSessionId,username,assistIP,assistPort);
							try
							{
								Thread.sleep(300);
								i++;
							} catch (InterruptedException e)
							{
								System.out.println("停止ping线程");
								break;
							}
						}
					}
				};
				
				
				pingThread.start();
				
				try
				{
					// Blocks this thread until a PingMessage2 or ReversePingMessage3 for
					// pingSessionId arrives or the timer wakes it after pingTimeOut.
					receivePing(pingSessionId,node);
				
				} catch (ReceivePingException e)
				{
					e.printStackTrace();
				}
			}
			System.out.println("穿透结束 "+node+" "+node.isPunchComplete()+" "+pingSessionId);
			return addressInfo;
		}
		catch (UnknownHostException e1)
		{
			e1.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * A temporary socket with a 1-second timeout is used, so the reply arrives on its own port and
	 * is read here instead of by run() on ds. There are three attempts; a timeout, an I/O error or
	 * a reply with the wrong version or type uses one up, and null is returned after all three
	 * fail.
	 */
	public AddressInfo getUserOutAddress(InetAddress assistServerIP,int assistServerPort,String username)
	{
		InetSocketAddress outAddress=null;
		InetSocketAddress lanAddress=null;
		AddressInfo addressInfo=null;
		
		DatagramSocket ds=null;
		try
		{
			ds=new DatagramSocket();
			ds.setSoTimeout(1*1000);
			// Datagrams longer than 1024 bytes are cut to fit this buffer.
			byte[] data=new byte[1024];
			DatagramPacket dp=new DatagramPacket(data,data.length);
			OtherOutAddressMessage oom=new OtherOutAddressMessage(username);
			oom.setDstAddress(assistServerIP);
			oom.setDstPort(assistServerPort);
			for(int i=0;i<3;i++)
			{
				try
				{
					ds.send(oom.getDatagramPacket());
					ds.receive(dp);
				} catch (IOException e)
				{
					//超时没收到
					continue;
				}
				//收到了
				int sType=MessageCheck.checkSType(dp);
				
				if(MessageCheck.checkVer(dp)==RUDPConfig.ver)
				{

					if(sType==MessageType.sType_Assist_OtherOutAddressMessage2)
					{
						OtherOutAddressMessage2 oom2=new OtherOutAddressMessage2(dp);
						InetAddress outIp=oom2.getOutIp();
						int outPortUDP=oom2.getOutPortUDP();
						outAddress=new InetSocketAddress(outIp,outPortUDP);
						
						lanAddress=new InetSocketAddress(oom2.getLanIp(), oom2.getLanPortUDP());
						
						
						addressInfo=new AddressInfo(outAddress,lanAddress);
						return addressInfo;
					}
				}
			}
		}
		catch (SocketException e1)
		{
			e1.printStackTrace();
		}
		finally
		{
			// The temporary socket is closed on every exit path, including the early return with
			// an address.
			if(ds!=null)
				ds.close();
		}
		
		return addressInfo;
	}
	
	/**
	 * Sent from the main socket so the peer sees this node's routePort mapping; the peer's run()
	 * answers with PingMessage2. Send errors are printed, not thrown.
	 */
	public void sendPing(int pingSessionId,InetAddress outIp,int outPort)
	{
		PingMessage pm=new PingMessage(pingSessionId);
		pm.setDstAddress(outIp);
		pm.setDstPort(outPort);
		try
		{
			
			ds.send(pm.getDatagramPacket());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sends the session id and username to the assist node. The reply that completes the punch is
	 * a ReversePingMessage3, handled in run().
	 */
	public void reversePing(int pingSessionId,String username,InetAddress assistNodeIp,int assistNodePort)
	{
		ReversePingMessage1 rpm1=new ReversePingMessage1(pingSessionId,username);
		rpm1.setDstAddress(assistNodeIp);
		rpm1.setDstPort(assistNodePort);
		try
		{
			ds.send(rpm1.getDatagramPacket());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void reverseConnTCP(int pingSessionId,int assistSessionId,InetAddress assistNodeIp
			,int assistNodePort,InetAddress dstIp,int dstPort)
	{
		ReverseConnTCPMessage1 rpm1=new ReverseConnTCPMessage1(pingSessionId,assistSessionId,dstIp,dstPort);
		rpm1.setDstAddress(assistNodeIp);
		rpm1.setDstPort(assistNodePort);
		try
		{
			ds.send(rpm1.getDatagramPacket());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void sendReversePingMessage3(int pingSessionId,InetAddress dstIp,int dstPort)
	{
		ReversePingMessage3 rpm3=new ReversePingMessage3(pingSessionId);
		
		
		rpm3.setDstAddress(dstIp);
		rpm3.setDstPort(dstPort);
		try
		{
			ds.send(rpm3.getDatagramPacket());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends dp through the shared main socket to the destination already set in the packet.
	 */
	void dsSend(DatagramPacket dp) throws IOException
	{
		
		ds.send(dp);
	}
	
	
	/**
	 * The Node is registered while its lock is held, and run() notifies only under that same lock,
	 * so a reply cannot be lost between the put and the wait. On a timeout it throws before
	 * setPunchComplete, so the ping thread keeps going for its full 10 rounds; after an interrupt
	 * the Node is still marked complete.
	 */
	public void receivePing(int pingSessionId,Node sn) throws ReceivePingException
	{
		synchronized (sn)
		{
			waitPingTable.put(pingSessionId, sn);
			try
			{
				sn.wait();
				waitPingTable.remove(pingSessionId);
				if(System.currentTimeMillis()-sn.pingReceiveTime>RUDPConfig.pingTimeOut)
				{
					throw new ReceivePingException("接收Ping超时");
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			sn.setPunchComplete(true);
		}
	}
	//永不能断的线程
	@Override
	public void run()
	{
		
		while(true)
		{
			// Each packet is keyed by its source address and port, handled by its message type,
			// and then also queued on that source's DatagramSocket2 if that connection is already
			// connected.
			DatagramPacket dp =pp.getBufferPacket();
			if(dp!=null)
			{
				DS2Ident di=new DS2Ident(dp.getAddress(),dp.getPort());
				
				int sType=MessageCheck.checkSType(dp);
				
				//收到 ConnectMessage1 且还没有这个连接时 建立新连接
				
				if(sType==MessageType.sType_ConnectMessage1)
				{
					if(ds2Table.containsKey(di))
					{
						DatagramSocket2 socket=ds2Table.get(di);
					}

					// The handshake for an unknown sender runs on connectThreadPool so that its
					// blocking waits do not stall this loop; any exception it throws is dropped.
					if(!ds2Table.containsKey(di))
					{
						connectThreadPool.execute(new Runnable()
						{
							public void run()
							{
								try
								{
									getConnection2(di.dstIp,di.dstPort);
								} catch (Exception e)
								{
									
								}
							}
						});
						
						
					}
				}
				
				
				// A separate if, not part of the else-if chain below, so a ConnectMessage1 also
				// passes through the chain and matches no branch there.
				if(sType==MessageType.sType_ConnectMessage3)
				{
					
					DatagramSocket2 ds2=ds2Table.get(di);
					if(ds2!=null)
					{
						ConnectionUDP conn= ds2.conn;
						if(conn.isConnected()==false)
						{
							synchronized (ds2)
							{
								ds2.notifyAll();
							}
						}
					}
				}
				else if(sType==MessageType.sType_PingMessage)
				{
					// Answers a ping by echoing its session id in a PingMessage2 to the address
					// and port it came from.
					PingMessage pm =new PingMessage(dp);
					PingMessage2 pm2=new PingMessage2(pm.getPingSessionId());
					pm2.setDstAddress(dp.getAddress());
					pm2.setDstPort(dp.getPort());
					try
					{
						ds.send(pm2.getDatagramPacket());
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else if(sType==MessageType.sType_PingMessage2)
				{
					PingMessage2 pm2=new PingMessage2(dp);
					int pingSessionId=pm2.getPingSessionId();
					Node sn=waitPingTable.get(pingSessionId);
					if(sn!=null)
					{
						synchronized (sn)
						{
							sn.notifyAll();
						}
					}
				}
				else if(sType==MessageType.sType_ReversePingMessage3)
				{
					ReversePingMessage3 rpm3=new ReversePingMessage3(dp);
					System.out.println("ReversePing3 From "+dp.getAddress()+" "+dp.getPort()+" "+rpm3.getPingSessionId());
					
					int pingSessionId=rpm3.getPingSessionId();
					Node sn=waitPingTable.get(pingSessionId);
					
					System.out.println("RRRRRRRREEEEEE "+sn+" "+pingSessionId);
					if(sn!=null)
					{
						// The source address of this reply is recorded as the peer's reachable
						// outside address before the waiter is woken.
						sn.setOutAddress(dp.getAddress(),dp.getPort());
						sn.setPunchOK(true);
						synchronized (sn)
						{
							sn.notifyAll();
						}
					}
				}
				//如果是ConnectMessage2  唤醒他
				else if(sType==MessageType.sType_ConnectMessage2)
				{
					DatagramSocket2 ds2=ds2Table.get(di);
					
					
					if(ds2!=null)
					{
						synchronized (ds2)
						{
							if(!ds2.conn.isConnected())
							{
								ds2.notifyAll();
							}
						}
					}
					
				}
				
				
				// Every packet from a connected peer is queued here, including the handshake and
				// ping types handled above, and a thread blocked in getPacket is woken.
				DatagramSocket2 ds3=ds2Table.get(di);
				if(ds3!=null)
				{
					if(ds3.conn.isConnected())
					{
						synchronized (ds3)
						{
							ds3.getBuffer().add(dp);
							if(ds3.getBuffer().size()!=0)
								ds3.notifyAll();
						}
					}
				}
				
			}
		}
	}
	
	
	
	/**
	 * di is not used; dp goes out through the main socket to the destination already set in it.
	 */
	public void sendPacket(DatagramPacket dp,DS2Ident di) throws IOException
	{
		ds.send(dp);
	}
	
	/**
	 * Throws ConnectException if the address has no entry or the socket was flagged with
	 * exceptionThrow while the caller waited. It waits at most once, so it can return null when
	 * woken with an empty buffer, and callers must handle null.
	 */
	public DatagramPacket getPacket(DS2Ident di) throws IOException, ConnectException
	{
		
		DatagramSocket2 ds2=ds2Table.get(di);
		if(ds2==null)
			throw  new ConnectException("DatagramSocket2 异常");
		synchronized (ds2)
		{
			if(ds2.getBuffer().size()==0)
			{
				try
				{
					ds2.wait();
					if(ds2.exceptionThrow==true)
						throw  new ConnectException("DatagramSocket2 异常");
				} catch (InterruptedException e)
				{
				}
			}
			
			DatagramPacket dp=null;
			
			if(ds2.getBuffer().size()!=0)
				dp=ds2.getBuffer().remove();
			return dp;
		}
	}
	
	/**
	 * The connection is queued before the notify, so a thread woken in accept finds it there.
	 */
	void newConnection(ConnectionUDP conn)
	{
		connectionList.add(conn);
		synchronized (waitConnectionOb)
		{
			waitConnectionOb.notifyAll();
		}
	}
	
	/**
	 * Waits only when the queue is empty and then takes the head; Queue.remove throws
	 * NoSuchElementException if the queue is still empty after the wait ends.
	 */
	public ConnectionUDP accept()
	{
		ConnectionUDP conn=null;
		synchronized ( waitConnectionOb )
		{
			if(connectionList.size()==0)
			{
				try
				{
					waitConnectionOb.wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			conn=connectionList.remove();
		}
		return conn;
	}
	

	
}
