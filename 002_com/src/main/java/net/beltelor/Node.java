/*
 * Records one remote peer: its external address, assist node address, ping state, punch flags and
 * a count of failed connection attempts. connectUDP asks the Route for a connection to the
 * external address, and connectAvail decides when another attempt is allowed.
 */
package net.beltelor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class Node{
	// 助手地址
	private int assistSessionId;
	private String assistNodeAddress;
	private InetAddress assistNodeIp;
	private int assistNodePort;
	private boolean ping = false;
	private Thread pingThread;
	private Random ran = new Random();
	private int pingSessionId; // 探查时在Ping包中就带有本SessionId
	private InetAddress outIp; // 外部IP
	private int outPortUDP; // 外部UDP端口
	private Route route;
	private boolean connected = false;
	private boolean connecting = false;
	private int netType;
	private boolean haveGetOutAddress;

	private boolean lockConnect = false;

	public long pingReceiveTime = 0; //最后收到ping包的时间

	long lastConnectFailTime;
	boolean isGetOutAddress = false;

	public int connectFailTimes = 0;

	String username;

	boolean punchComplete = false;
	boolean punchOK = false;

	public boolean isPunchOK()
	{
		return punchOK;
	}

	public void setPunchOK(boolean punchOK)
	{
		this.punchOK = punchOK;
	}

	public boolean isPunchComplete()
	{
		return punchComplete;
	}

	public void setPunchComplete(boolean punchComplete)
	{
		this.punchComplete = punchComplete;
	}

	public Node()
	{
		this.pingSessionId = ran.nextInt();
		pingReceiveTime = System.currentTimeMillis();
	}

	public long getPingReceiveTime()
	{
		return pingReceiveTime;
	}

	public void setPingReceiveTime(long pingReceiveTime)
	{
		this.pingReceiveTime = pingReceiveTime;
	}

	/**
	 * True only when the node is not connected, not locked and more than reConnectDelay ms past
	 * the last failure. lastConnectFailTime starts at 0, so the first attempt is allowed; after a
	 * failure at time t, the 2000 ms default allows the next attempt after t+2000.
	 */
	public boolean connectAvail()
	{
		return !this.isConnected() & !lockConnect &
				((System.currentTimeMillis() - lastConnectFailTime) >
				 RUDPConfig.reConnectDelay);
	}

	public void unLockConnect()
	{
		lockConnect = false;

	}

	public boolean isLockConnect()
	{
		return lockConnect;
	}

	public void setAssistNodeAddress(String assistNodeAddress, int assistNodePort)
	{
		try
		{
			// If the name cannot be resolved, the previous address is kept but the port is still
			// updated.
			this.assistNodeIp = InetAddress.getByName(assistNodeAddress);
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}

		this.assistNodePort = assistNodePort;
	}

	public void setOutAddress(String outAddress, int outPort)
	{
		try
		{
			this.outIp = InetAddress.getByName(outAddress);
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		this.outPortUDP = outPort;
	}

	public void setOutAddress(InetAddress outIp, int outPort)
	{
		this.outIp = outIp;
		this.outPortUDP = outPort;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setRoute(Route route)
	{
		this.route = route;
	}

	/**
	 * Success marks the node connected and resets the failure count, and any exception adds one
	 * and stamps the failure time. The ping thread is stopped in every case.
	 */
	public void connectUDP()
	{

		try
		{

			// Blocks until the Route returns or throws; the returned connection is not kept here.
			route.getConnection(outIp, outPortUDP);

			connected = true;
			connectFailTimes = 0;

		} catch (ConnectException e1)
		{
			e1.printStackTrace();
			this.connectFailTimes += 1; // 失败增加失败次数
			this.lastConnectFailTime = System.currentTimeMillis();
			return;
		} catch (Exception e)
		{
			e.printStackTrace();
			this.connectFailTimes += 1; // 失败增加失败次数
			this.lastConnectFailTime = System.currentTimeMillis();
			return;
		} finally
		{
			// Runs after success and after both failure paths.
			stopPingThread();
		}
	}

	void stopPingThread()
	{
		this.ping = false;
		if (pingThread != null)
		{
			pingThread.interrupt();
		}
	}

}
