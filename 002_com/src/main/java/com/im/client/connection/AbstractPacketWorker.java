/*
 * Base for packet workers: it holds the listener list, the inbound and outbound queues and the
 * stop, init, login, connection and cancel-reconnect flags. sendPacket only appends to outQueue
 * while not stopped. Neither queue is read in this class, so moving packets between the queues and
 * the network is left to subclasses, which report inbound packets through firePacketEvent and
 * update the flags through the protected setters.
 */
package com.im.client.connection;

import com.im.client.listener.PacketListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 网络包查询工作(数据包入，出队列)，注册了的监听器处理数据。
 * 
 * 
 */
public abstract class  AbstractPacketWorker implements PacketWorker{
	
	//注册数据包监听器
	protected CopyOnWriteArrayList<PacketListener> plisteners=new CopyOnWriteArrayList<PacketListener>();
	//收发数据队列。
	protected LinkedBlockingQueue inQueue=new LinkedBlockingQueue();
	/**
	 * Both queues are unbounded and untyped, so add never blocks or fails for capacity and accepts
	 * any object.
	 */
	protected LinkedBlockingQueue outQueue=new LinkedBlockingQueue();

	//是否停止
	private boolean stop=false;
	//初始化成功
	private boolean inited=false;
	//登录成功
	private boolean logined=false;
	//连接成功
	private boolean connected=false;
	//取消重连
	private boolean cancelReconnect=false;
	
	public AbstractPacketWorker(){}
	
	@Override
	public void sendPacket(final HashMap packet){
		// While stopped, packets are dropped silently instead of queued.
		if(isStop()){
			return;
		}

			outQueue.add(packet);
		
	}

	@Override
	public void addPacketListener(final PacketListener listener) {
		// The copy-on-write list permits duplicates, so a listener added twice is called twice per
		// packet.
		plisteners.add(listener);
		
	}

	@Override
	public void removePacketListener(final PacketListener listener) {
		plisteners.remove(listener);
		
	}

	/**
	 * Listeners run in registration order on the calling thread. An exception from one skips the
	 * rest for this packet. The copy-on-write list's iterator lets a listener be removed meanwhile.
	 */
	protected void firePacketEvent(final HashMap packet){
		for(PacketListener pl:plisteners){
			pl.onPacket( packet);
		}
	}
	protected void setStop(final boolean stop){
		this.stop=stop;
	}
	
	protected boolean isStop(){
		return stop;
	}


	@Override
	public boolean isInited() {
		return inited;
	}

	protected void setInited(final boolean inited) {
		this.inited = inited;
	}



	@Override
	public boolean isLogined() {
		return logined;
	}


	protected void setLogined(final boolean logined) {
		this.logined = logined;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}

	protected void setConnected(final boolean connected) {
		this.connected = connected;
	}
	//--------------------------------------------------
	@Override
	public void cancelReconnect() {
		// The flag stays set until a subclass calls resetCancelReconnect; nothing in this class
		// acts on it.
		this.cancelReconnect=true;
		
	}

	protected boolean isCancelReconnect() {
		return cancelReconnect;
	}

	protected void resetCancelReconnect() {
		this.cancelReconnect = false;
	}
}
