/*
 * UDP client for an assist server that finds its own public address, registers under a username,
 * keeps the registration alive, answers reverse pings and tracks user messages awaiting
 * acknowledgement. Calls must run in order: construct, setUsername, init (resolves the host, opens
 * the socket, builds three threads), then startup. startup blocks in getOutAddressUDP until the
 * server answers, then starts the threads and sends the first registration. The receive thread
 * queues datagrams for the process thread, which updates connected and lastActiveTime. The
 * heartbeat thread reads those each second to send heartbeats or re-register, and hands timed-out
 * entries of unAckMessageTable back to the client logic.
 */
package com.im.client.connection;

import com.im.client.IMClient;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.protocol.UDPPacketWraper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.assist.message.GetOutAddressMessage;
import net.assist.message.GetOutAddressMessage2;
import net.assist.message.LiveMessage;
import net.assist.message.OtherOutAddressMessage;
import net.assist.message.OtherOutAddressMessage2;
import net.assist.message.RegMessage;
import net.assist.message.RegMessage2;
import net.assist.message.ReversePingMessage2;
import net.assist.message.ReversePingMessage3;
import net.beltelor.RUDPConfig;
import net.sf.json.JSONObject;
import net.renmeto.MessageCheck;
import net.renmeto.MessageType;

/**
 * 辅助路由具体实现。
 */

public class AssistClient {

   /**
    * fireEvent calls these in registration order on the caller's thread.
    */
   private CopyOnWriteArrayList<IMEventListener> listeners = new CopyOnWriteArrayList<IMEventListener>();

   //memory.
   private DatagramSocket socket;
   /**
    * Filled only by receiveThread and drained only by processThread, so slow handling does not
    * delay socket reads.
    */
   private LinkedBlockingQueue<DatagramPacket> receivePacketQueue;
   private Thread receiveThread;
   private Thread processThread;

   private InetAddress assistServerIP;//路由出口IP
   private int assistServerPort = 0;//路由UDP对外端口

   private boolean connected = false;

   private Thread heartBeatThread;
   /**
    * Refreshed only by registration and live replies from the server; the heartbeat thread
    * compares it with 4 × sendLiveInterval.
    */
   private long lastActiveTime = System.currentTimeMillis();
   private long lastSendHeartBeatTime = System.currentTimeMillis();
   private long lastLoginTime = System.currentTimeMillis();
   /**
    * With both intervals at 5000 ms, silence of more than 20000 ms marks the client disconnected,
    * after which it re-registers about every 5 seconds.
    */
   private int loginInterval = 5000;//断线后，登录重连时间间隔
   private int sendLiveInterval = 5000;//保活心跳发送间隔
   private Random ran = new Random();

   /**
    * Keyed by message id; reached only through synchronized methods, so the heartbeat thread and
    * senders don't interleave on it.
    */
   private HashMap<Integer, ToUserMessage> unAckMessageTable = new HashMap<Integer, ToUserMessage>();//未确认到达对方的消息队列
   private Thread sendFailedScanThread;
   /**
    * The scan runs about once a second, so an unacknowledged message is handed back between
    * roughly 3 and 4 seconds after it was sent.
    */
   private int sendTimeout = 3000;

   // 路由信息
   private String assistNodeAddress;

   //路由登录监听端口。
   private int routePort;

   //------------------------
   /**
    * 测试
    * @param args
    */
   public static void main(String args[]) {
      // The route socket is bound only after startup, because getOutAddressUDP binds this same
      // port and closes it once it gets an answer.
      int routePort = 2222;
      AssistClient ac = new AssistClient("localhost", 1234, routePort);
      ac.setUsername("bbb");
      ac.init();
      ac.startup();

      try {
         DatagramSocket routeSocket = new DatagramSocket(routePort);
         ac.setRouteSocket(routeSocket);

      } catch (SocketException e) {
         e.printStackTrace();
      }
   }
   //--------------------------------------------

   public AssistClient(final String assistNodeAddress, final int assistServerPort,
                       final int routePort) {
      this.assistServerPort = assistServerPort;
      this.assistNodeAddress = assistNodeAddress;
      this.routePort = routePort;
   }

   /**
    * 设置路由socket
    *
    * @param routeSocket
    */
   public void setRouteSocket(final DatagramSocket routeSocket) {
      // Until this is set, reverse-ping replies are skipped.
      this.routeSocket = routeSocket;
   }

   //---
   private String username;

   public void setUsername(final String username) {
      this.username = username;
   }
   //-----------------------

   public void init() {

      try {
         // If the host can't be resolved or the socket can't be opened, the exception is printed
         // and the threads are not created.
         assistServerIP = InetAddress.getByName(this.assistNodeAddress);
         receivePacketQueue = new LinkedBlockingQueue<DatagramPacket>();
         socket = new DatagramSocket();

         //等待初始化socket，否则会影响到reg，getaddress
         try {
            Thread.sleep(100);
         } catch (InterruptedException e2) {
            e2.printStackTrace();
         }

         // 接收数据
         receiveThread = new Thread() {
            @Override
            public void run() {
               while (true) {
                  // A fresh 1500-byte buffer per datagram keeps queued packets from sharing
                  // storage; longer datagrams are cut to 1500 bytes.
                  byte[] data = new byte[1500];
                  DatagramPacket dp = new DatagramPacket(data, data.length);
                  try {
                     socket.receive(dp);
                     receivePacketQueue.add(dp);

                  } catch (IOException e) {
                     e.printStackTrace();
                     // After an I/O error the loop waits 1 ms and tries again; it has no exit.
                     try {
                        Thread.sleep(1);
                     } catch (InterruptedException e1) {
                        e1.printStackTrace();
                     }
                  }

               }
            }
         };
         // 处理数据
         processThread = new Thread() {
            @Override
            public void run() {
               while (true) {
                  try {
                     // take blocks until a packet arrives, and packets are handled one at a time
                     // in arrival order.
                     DatagramPacket dp = receivePacketQueue.take();
                     processPacket(dp);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }
            }
         };
         // 心跳保活
         heartBeatThread = new Thread() {
            @Override
            public void run() {
               while (true) {

                  try {
                     Thread.sleep(1000);
                  } catch (InterruptedException e1) {
                     e1.printStackTrace();
                  }

                  //1.掉线检测
                  if (System.currentTimeMillis() - lastActiveTime > 4 * sendLiveInterval) {
                     connected = false;
                  }

                  //2.1.在线时发心跳
                  if (connected) {
                     // Checked every second, so heartbeats go out about every 5 to 6 seconds.
                     if (System.currentTimeMillis() - lastSendHeartBeatTime > sendLiveInterval) {

                        //发心跳
                        lastSendHeartBeatTime = System.currentTimeMillis();
                        sendHeartBeat();

                     }
                  } else {
                     //2.2掉线后重新登录
                     if (System.currentTimeMillis() - lastLoginTime > loginInterval) {
                        // Only a registration reply handled in processPacket sets connected back
                        // to true; until then this repeats every loginInterval.
                        lastLoginTime = System.currentTimeMillis();
                        login();
                     }
                  }

                  //3.未确认消息超时扫描
                  scanSendFailed();
               }
            }
         };

      } catch (UnknownHostException e) {
         e.printStackTrace();
      } catch (SocketException e) {
         e.printStackTrace();
      }


   }

   //-------------------
   public void processPacket(final DatagramPacket dp) {
      // Only packets from the resolved server address are handled; the source port is not checked.
      if (assistServerIP == null || !assistServerIP.equals(dp.getAddress())) {
         return;
      }
      // A registration reply both marks the client connected and counts as activity.
      if (MessageCheck.checkSType(dp) == MessageType.sType_Assist_RegMessage2) {

         new RegMessage2(dp);

         lastActiveTime = System.currentTimeMillis();
         connected = true;

      } else if (MessageCheck.checkSType(dp) == MessageType.sType_Assist_LiveMessage2) {

         lastActiveTime = System.currentTimeMillis();

      } else if (MessageCheck.checkSType(dp) == MessageType.sType_ReversePingMessage2) {

         ReversePingMessage2 rpm2 = new ReversePingMessage2(dp);
         // The reply uses the routeSocket and the session id, address and port taken from the
         // server's request.
         sendReversePingMessage3(rpm2.getPingSessionId(), rpm2.getDstIp(), rpm2.getDstPort());
         System.out.println("sendReversePingMessage3 "
                 + rpm2.getDstIp() + " " + rpm2.getDstPort());

      }
   }


   private synchronized void scanSendFailed() {
      // Iterates over a copy of the keys because sendUserMessageFailed removes entries during the
      // loop.
      for (Integer messageId : new ArrayList<Integer>(unAckMessageTable.keySet())) {
         if (System.currentTimeMillis() - unAckMessageTable.get(messageId).getSendTime() > sendTimeout) {
            // 超时，发送失败
            sendUserMessageFailed(messageId);
         }
      }
   }

   private synchronized void sendUserMessageFailed(final int messageId) {
      ToUserMessage tm = unAckMessageTable.get(messageId);
      // The entry leaves the table before the resend, so a later scan won't report it again; the
      // same id is passed on to IMClient's client logic.
      unAckMessageTable.remove(messageId);

      IMClient.getApp().getClientLogic().sendUserMessage(tm.getUserId(), tm.getContent(), messageId);
   }

   private synchronized void sendUserMessageOK(final int messageId) {
      unAckMessageTable.remove(messageId);

   }

   //---------------
   public void startup() {
       

      // 获取出口地址
      getOutAddressUDP(this.routePort);

      //接收线程
      receiveThread.start();

      //处理线程
      processThread.start();

      //心跳保活线程
      heartBeatThread.start();

      //登录
      login();
   }

   //------------------------------------
   private InetAddress outIP;
   private int outPortUDP;
   private InetAddress lanIP;
   private boolean haveGetOutAddress = false;

   public InetAddress getOutIP() {
      return outIP;
   }

   public int getOutPortUDP() {
      return outPortUDP;
   }

   /**
    * 普通UDP获取 UDP出口地址 和局域网IP
    */
   void getOutAddressUDP(final int port) {


      DatagramSocket ds = null;
      try {
         // Binds routePort with a 3-second timeout so each receive attempt ends instead of waiting
         // forever.
         ds = new DatagramSocket(port);
         ds.setSoTimeout(3000);
      } catch (SocketException e) {
         e.printStackTrace();
      }
      GetOutAddressMessage goam = new GetOutAddressMessage();
      goam.setDstPort(assistServerPort);
      goam.setDstAddress(assistServerIP);
      byte[] data = new byte[1024];
      DatagramPacket dp2 = new DatagramPacket(data, data.length);
      // Repeats until a getOutAddressMessage2 reply arrives. An I/O error or timeout waits a
      // second before resending, and any other reply resends at once.
      while (true) {
         // 1.发
         try {
            ds.send(goam.getDatagramPacket());
            // 2.收,此处有阻塞问题。
            ds.receive(dp2);
         } catch (IOException e) {
            try {
               Thread.sleep(1000);//再来一次。
            } catch (InterruptedException e1) {
            }
            continue;

         }
         // 3.解析，退出
         if (MessageCheck.checkSType(dp2) == MessageType.sType_getOutAddressMessage2) {
            ds.close();
            GetOutAddressMessage2 goam2 = new GetOutAddressMessage2(dp2);
            outIP = goam2.getOutIp();
            outPortUDP = goam2.getOutPort();
            Enumeration enums = null;
            HashMap<InetAddress, ?> hm = new HashMap<InetAddress, Object>();
            InetAddress lip = null;
            try {
               lip = InetAddress.getByName("127.0.0.1");
            } catch (UnknownHostException e1) {
               e1.printStackTrace();
            }

            try {
               enums = NetworkInterface.getNetworkInterfaces();
               while (enums.hasMoreElements()) {
                  NetworkInterface ni = (NetworkInterface) enums.nextElement();
                  Enumeration ips = ni.getInetAddresses();

                  // Interfaces whose display name starts with VirtualBox or VMware are skipped.
                  if (ni.getDisplayName().startsWith("VirtualBox") ? false : true
                          & (ni.getDisplayName().startsWith("VMware") ? false : true)) {
                     while (ips.hasMoreElements()) {
                        InetAddress ip = (InetAddress) ips.nextElement();
                        hm.put(ip, null);//设置非VB和VM网卡
                        if (lip != null) {
                           if ((ip.equals(RUDPConfig.outIp) ? false : true)
                                   & (ip.equals(lip) ? false : true)) {
                              lanIP = ip;
                           }
                        }
                     }
                  }
               }

               if (lanIP == null) {
                  // With no other candidate, the public address also serves as the LAN address.
                  lanIP = this.outIP;
               }


            } catch (Exception e) {
               e.printStackTrace();
               //这里最好进行log记录。
               continue;
            }

            System.out.println("外部地址 " + outIP + ":" + this.outPortUDP + " 局域网IP" + this.lanIP);
            break;
         }
      }
   }

   DatagramSocket routeSocket;

   public void sendReversePingMessage3(final int pingSessionId,
                                       final InetAddress dstIp, final int dstPort) {

      ReversePingMessage3 rpm3 = new ReversePingMessage3(pingSessionId);
      rpm3.setDstAddress(dstIp);
      rpm3.setDstPort(dstPort);
      // Without a route socket the reply is not sent.
      if (routeSocket != null) {
         try {
            routeSocket.send(rpm3.getDatagramPacket());
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   //------------------------------------------------

   private void login() {
      sendLogin();
   }

   public void logout() {
      this.sendPacket(UDPPacketWraper.logoutPacket());
   }


   public synchronized void sendUserMessage(final String userid, final String content) {
      // A random id is recorded before sending, so the timeout scan can find the message even if
      // the send fails.
      int messageId = Math.abs(ran.nextInt());
      JSONObject message = UDPPacketWraper.toUserMessagePacket(userid, content, messageId);

      //放入未确认队列。
      ToUserMessage tm = new ToUserMessage(userid, content);
      unAckMessageTable.put(messageId, tm);

      sendPacket(message);
   }


   public void sendUserAckMessage(final String userid, final int messageId) {
      sendPacket(UDPPacketWraper.toUserAckPacket(userid, messageId));
   }

   //--------------------------------------------------------------------


   private void loginFailed() {
      this.connected = false;
   }


   public boolean isConnected() {
      return connected;
   }

   //------------------------------------------------

   //===================================================================


   public void sendLogin() {

         // The registration relies on outIP, outPortUDP and lanIP from getOutAddressUDP; before
         // that runs, they are null or 0.
         RegMessage rm = new RegMessage(this.username, outIP, outPortUDP, 0, lanIP, this.routePort, 0, 1);
         rm.setDstAddress(assistServerIP);
         rm.setDstPort(assistServerPort);

         try {
            socket.send(rm.getDatagramPacket());


         } catch (IOException e1) {
            e1.printStackTrace();
         }
      
   }

   public void sendHeartBeat() {
      LiveMessage lm = new LiveMessage(this.username);
      lm.setDstAddress(assistServerIP);
      lm.setDstPort(assistServerPort);

      try {
         socket.send(lm.getDatagramPacket());

      } catch (IOException e1) {
         e1.printStackTrace();
      }

   }

   private void sendPacket(final JSONObject jsonPacket) {

      try {
         // getBytes uses the platform default charset. Any failure marks the client disconnected
         // so the heartbeat thread re-registers.
         byte[] data = jsonPacket.toString().getBytes();
         DatagramPacket dp = new DatagramPacket(data, data.length);
         dp.setAddress(assistServerIP);
         dp.setPort(assistServerPort);
         socket.send(dp);

      } catch (Exception e) {
         e.printStackTrace();
         loginFailed();
      }

   }
   //====================================


   public void onEvent(final IMEvent event) {

      // No command is handled yet; every event falls to default.
      switch (event.getCmd()) {
         default:
            break;
      }
   }



   public void addEventListener(final IMEventListener listener) {
      listeners.add(listener);
   }

   public void removeEventListener(final IMEventListener listener) {
      listeners.remove(listener);
   }

   public void fireEvent(final IMEvent event) {
      for (IMEventListener listener : listeners) {
         listener.onEvent(event);
      }
   }

   public void close() {

   }


   public void reconnect() {

   }

   /**
    * 向路由查询指定用户的UDP出口地址
    */
   public InetSocketAddress getUserOutAddress(final String username) {
      InetSocketAddress userAddress = null;
      DatagramSocket ds = null;
      // Uses its own temporary socket so the reply isn't taken by receiveThread on the main
      // socket.
      try {
         ds = new DatagramSocket();
         ds.setSoTimeout(3000);
         byte[] data = new byte[1024];
         DatagramPacket dp = new DatagramPacket(data, data.length);
         OtherOutAddressMessage oom = new OtherOutAddressMessage(username);
         oom.setDstAddress(assistServerIP);
         oom.setDstPort(assistServerPort);

         // Up to 5 attempts, each waiting up to 3 seconds; a timeout or a reply of the wrong
         // version or type uses up an attempt, and null is returned if all fail.
         for (int i = 0; i < 5; i++) {
            try {
               ds.send(oom.getDatagramPacket());
               ds.receive(dp);
            } catch (IOException e) {
               e.printStackTrace();
               continue;
            }
            int sType = MessageCheck.checkSType(dp);
            if (MessageCheck.checkVer(dp) == RUDPConfig.ver) {
               if (sType == MessageType.sType_Assist_OtherOutAddressMessage2) {
                  OtherOutAddressMessage2 oom2 = new OtherOutAddressMessage2(dp);
                  InetAddress outIp = oom2.getOutIp();
                  int outPort = oom2.getOutPortUDP();
                  userAddress = new InetSocketAddress(outIp, outPort);
                  oom2.getNetType();
                  this.haveGetOutAddress = true;
                  return userAddress;

               }
            }
         }
      } catch (SocketException e) {
         e.printStackTrace();
      } finally {
         // The temporary socket is closed on every path, including the early return.
         if (ds != null) {
            ds.close();
         }
      }
      return userAddress;
   }
}
