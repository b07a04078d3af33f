/*
 * Contract for the client's packet transport: sending and loopback delivery of packets, listener
 * registration, and the lifecycle of init, startup, login, reconnect and close.
 */
package com.im.client.connection;

import com.im.client.listener.PacketListener;

import java.util.HashMap;

public interface PacketWorker {
		
		   public void sendPacket(HashMap data);
		   public void sendLoopbackPacket(HashMap data);
		   public void addPacketListener(PacketListener listener);
		   public void removePacketListener(PacketListener listener);
		   public boolean isInited();
		   public void init();
		   public void startup();
		   public void close();
		   public void logout();
		   public boolean isLogined();
		   public boolean isConnected();
		   public void reconnect();
		   public void cancelReconnect();
		   
	
}
