/*
 * Runs the client's UDP channel to the IM server. init resolves the server from the connection
 * config, opens a socket and builds the worker threads, and startup, run on a thread of its own,
 * starts them, logs in and brings up the assist client and Route. A receive thread queues
 * datagrams, a process thread hands each one to the main window's display thread, and
 * processPacket parses the JSON and dispatches on the "cmd" field to update connection state,
 * acknowledge messages, wake upload waiters and fire events to registered listeners. A heartbeat
 * thread logs in or pings as needed. A scan thread checks pending messages and upload waits for
 * timeouts once a second.
 */
package com.im.client.connection;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.listener.FileListener;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.protocol.UDPPacketWraper;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.User;
import com.im.common.IMConstant;
import com.im.util.JsonUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.beltelor.Route;
import net.beltelor.TunnelInputStream;
import net.beltelor.TunnelOutputStream;
import net.beltelor.TunnelUDP;
import net.beltelor.command.GetFileCommand;
import net.beltelor.command.GetFileCommand2;
import net.beltelor.serverrdp.TunnelProcessor;
import net.sf.json.JSONObject;

public class UDPPacketWorker extends AbstractPacketWorker implements IMEventListener {

	/**
	 * A copy-on-write list lets fireEvent iterate while other threads add or remove listeners.
	 */
	private CopyOnWriteArrayList<IMEventListener> listeners = new CopyOnWriteArrayList<IMEventListener>();
	private DatagramSocket udpSocket;
	/**
	 * The receive thread fills this queue and the process thread drains it; it is unbounded, so
	 * add never blocks the receiver.
	 */
	private LinkedBlockingQueue<DatagramPacket> receivePacketQueue;
	private Thread receiveThread;
	private Thread processThread;
	private InetAddress serverAddress;
	private int serverPort;
	private int assistPort;

	private boolean connected = false;
	private Thread heartBeatThread;
	/**
	 * Refreshed by a successful LOGIN reply and by a successful PING_ACK; the heartbeat thread
	 * treats the link as down once this is older than sendLiveInterval * 4.
	 */
	private long lastActiveTime = System.currentTimeMillis();
	private long lastSendHeartBeatTime = System.currentTimeMillis();
	private long lastLoginTime = System.currentTimeMillis();
	/**
	 * While not connected, the heartbeat thread sends a new login only after this many
	 * milliseconds have passed since the last attempt.
	 */
	private int loginInterval = 5000;// 最长登录间隔
	private int sendLiveInterval = 5000;// 实际的发包间隔
	private Random ran = new Random();
	/**
	 * Keyed by message id. sendUserMessage adds entries; an ACK_MSG or a sendTimeout expiry found
	 * by scanSendFailed removes them. All access goes through methods synchronized on this object.
	 */
	private HashMap<Integer, ToUserMessage> unAckMessageTable = new HashMap<Integer, ToUserMessage>();

	/**
	 * 以下客户端同客户端网络封装用
	 */
	private Thread scanThread;
	private int sendTimeout = 5000;// 发送超时时间
	private AssistClient assistClient;
	/**
	 * Picked at random in init and shared by AssistClient and Route so both use the same port
	 * number.
	 */
	private int routePort;// 路由内部分配端口

	public void sendLoopbackPacket(HashMap t) {

	}

	private Route route;
	/**
	 * Keyed by upload uuid. waitForHttpUploadComplete adds an entry, and scanWaitHttpUploadTimeout
	 * removes it on timeout.
	 */
	private HashMap<String, RequestWait> waitHttpUploadTable = new HashMap<String, RequestWait>();
	private boolean haveInit = false;

	/**
	 * Builds the receive, process and heartbeat threads but does not start them; startup starts
	 * them. If resolution or socket creation throws, the error is printed, later fields stay
	 * unset, and haveInit is already true, so another call returns at once.
	 */
	public void init() {
		// 保证只初始化一次
		if (haveInit) {
			return;
		}
		haveInit = true;
		try {
			serverAddress = InetAddress.getByName(IMClient.getApp().getConnectionCfg().getImServerAddress());
			serverPort = IMClient.getApp().getConnectionCfg().getImServerPort();
			assistPort = IMClient.getApp().getConnectionCfg().getImAssistPort();
			receivePacketQueue = new LinkedBlockingQueue<DatagramPacket>();
			// The no-argument constructor binds to an ephemeral local port.
			udpSocket = new DatagramSocket();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			System.out.println("客户端本地监听UDP端口 " + udpSocket.getLocalPort());

			receiveThread = new Thread() {
				public void run() {
					while (true) {
						// Each datagram gets a fresh buffer because the queued packet keeps a
						// reference to it. receive truncates any datagram longer than 1500 bytes.
						byte[] data = new byte[1500];
						final DatagramPacket dp = new DatagramPacket(data, data.length);
						try {

							udpSocket.receive(dp);
							receivePacketQueue.add(dp);
						} catch (IOException e) {
							e.printStackTrace();
							try {
								Thread.sleep(1);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}

					}

				}

			};

			processThread = new Thread() {
				public void run() {
					while (true) {
						try {
							// take blocks until a packet arrives. Each packet is then queued for
							// the main window's display thread, so processPacket and the listeners
							// it fires run there, one packet at a time.
							final DatagramPacket dp = receivePacketQueue.take();
							// 异步处理每包
							IMClient.getApp().getMainWnd().getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									processPacket(dp);
								}

							});

						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}

				}
			};

			heartBeatThread = new Thread() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Example: with sendLiveInterval at 5000, 20000 ms without a LOGIN success
						// or PING_ACK success sets connected to false. On the next tick this leads
						// to a login attempt.
						if (System.currentTimeMillis() - lastActiveTime > sendLiveInterval * 4) {
							// 超过一定时间没有收到消息，则认为掉线
							connected = false;
						}
						// 进行初始化登录
						if (IMClient.getApp().getClientLogic().isConnected()) {
							// 登录前提是服务器探测通畅
							if (!connected) {
								// 发送登录消息
								if (System.currentTimeMillis() - lastLoginTime > loginInterval) {
									// The one-second tick compares elapsed time, so logins go out
									// at most once per loginInterval, and only while the client
									// logic reports the server reachable.
									lastLoginTime = System.currentTimeMillis();
									login();
								}
							} else {
								// 发送探测包
								if (System.currentTimeMillis() - lastSendHeartBeatTime > sendLiveInterval) {
									// Pings are paced the same way, at most once per
									// sendLiveInterval.
									lastSendHeartBeatTime = System.currentTimeMillis();
									sendHeartBeat();
								}

							}

						}

					}

				}
			};

			scanThread = new Thread() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Both scans run once a second on this thread, apart from the display
						// thread.
						scanSendFailed();

						scanWaitHttpUploadTimeout();
					}
				}
			};
			// Only the scan thread starts here; the other three wait for startup.
			scanThread.start();

			Random ran = new Random();
			// Yields a value from 0 to 65499.
			routePort = ran.nextInt(65500);
			assistClient = new AssistClient(IMClient.getApp().getConnectionCfg().getImServerAddress(), assistPort, routePort);

			// Running startup on a separate thread lets init return before the login and
			// assist-client setup finish.
			new Thread() {
				@Override
				public void run() {
					startup();
				}

			}.start();

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}

	// 本地已成功收到的消息列表
	private HashSet receivedMessageTable = new HashSet();

	/**
	 * 以udp_msgid为key，记录本地是否成功收到同客户端网络封装模式发送的udp消息
	 * 
	 * @param messageId
	 * @return
	 */
	public boolean isReceivedMessage(int messageId) {
		// Ids come from the msgid_udp field of incoming MSG packets. Nothing removes them, so the
		// set only grows.
		return receivedMessageTable.contains(messageId);
	}

	/**
	 * 获得Route，以便外部通过Route做相应的配置
	 * 
	 * @return
	 */
	public Route getRoute() {
		return route;
	}

	/**
	 * Iterates over a clone's keys so sendUserMessageFailed can remove entries from the live map
	 * inside the loop. Because the method is synchronized, sendUserMessage and ACK handling wait
	 * until the scan ends.
	 */
	private synchronized void scanSendFailed() {
		@SuppressWarnings("unchecked")
		Set<Integer> keySet = ((HashMap<Integer, ToUserMessage>) unAckMessageTable.clone()).keySet();
		for (Iterator<Integer> it = keySet.iterator(); it.hasNext();) {
			int messageId = it.next();
			ToUserMessage tm = unAckMessageTable.get(messageId);
			if (System.currentTimeMillis() - tm.getSendTime() > sendTimeout) {
				// 超时，发送失败
				sendUserMessageFailed(messageId);
			}

		}
	}

	/**
	 * Uses the same clone-then-iterate pattern. A timed-out entry is removed and then notified, so
	 * the thread blocked in waitForHttpUploadComplete wakes, sees isTimeout true and throws.
	 */
	void scanWaitHttpUploadTimeout() {
		@SuppressWarnings("unchecked")
		Set<String> keySet = ((HashMap<String, RequestWait>) waitHttpUploadTable.clone()).keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String uuid = it.next();
			RequestWait rw = waitHttpUploadTable.get(uuid);
			if (rw.isTimeout()) {
				// 超时，唤醒等待方
				waitHttpUploadTable.remove(uuid);
				synchronized (rw) {
					rw.notifyAll();
				}
			}

		}

	}

	/**
	 * Expects a JSON object whose "data" member holds a "cmd" field. A parse error or missing key
	 * is caught and printed, and the packet is dropped. Commands match case-insensitively, and
	 * unknown ones are ignored.
	 */
	public void processPacket(DatagramPacket dp) {
		try {
			String str = new String(dp.getData(), dp.getOffset(), dp.getLength(), "utf-8");
			IMEvent e;
			JSONObject receive = JSONObject.fromObject(str);
			JSONObject receiveData = receive.getJSONObject("data");
			String cmd = receiveData.getString("cmd");
			e = null;
			System.out.println("接收UDP消息 " + str);

			if (receiveData.containsKey("dlgid")) {
				// 判断是否文件传输
			}

			if (cmd.equalsIgnoreCase("LOGIN")) {
				// 登录
				int status = receiveData.getInt("status");
				// A reply asking for a version update still counts as a successful login.
				if (status == IMConstant.ERROR_SUCCESS || status == IMConstant.ERROR_VER_UPDATE) {
					lastActiveTime = System.currentTimeMillis();
					connected = true;

				} else {
					connected = false;
				}

			} else if (cmd.equalsIgnoreCase("MSG")) {
				// 收到发给自己的消息，进行确认回应
				String to = receiveData.getString("to");
				String totype = receiveData.getString("totype");
				String from = receiveData.getString("from");
				String fromtype = receiveData.getString("fromtype");
				String msgtype = receiveData.getString("msgtype");
				if (msgtype.equalsIgnoreCase("MSG")) {
					String content = receiveData.getString("content");

					int messageId = receiveData.getInt("msgid");
					// The acknowledgement goes to the sender before listeners see the message.
					sendUserAckMessage(from, messageId);
					e = new IMEvent(IMEvent.EVN_PLAIN_MSG, receiveData);
					fireEvent(e);

					// Recording the msgid_udp value lets isReceivedMessage report this message as
					// delivered.
					if (receiveData.containsKey("msgid_udp")) {
						// 固定UDP消息发送，必须满足本条件
						int messageId_UDP = receiveData.getInt("msgid_udp");
						receivedMessageTable.add(messageId_UDP);
					}

				} else if (msgtype.equalsIgnoreCase("MSG_FILE")) {

					int code = receiveData.getInt("code");

					e = new IMEvent(IMEvent.EVN_FILE_REQ_MSG + code, receiveData);
					// Example: an ordinary file request code fires its event; the two HTTP-upload
					// codes are handled below without one.
					if (code != IMConstant.CODE_FILE_REQ_HTTP_UPLOAD && code != IMConstant.CODE_FILE_HTTP_UPLOAD_COMPLETE) {
						fireEvent(e);
					}

					if (code == IMConstant.CODE_FILE_REQ_HTTP_UPLOAD) {
						// 需要等待对方http上传文件
						String uuid = receiveData.getString("uuid");
						String fileName = receiveData.getString("filename");
						String receiver = receiveData.getString("from");
						System.out.println("对方请求http上传文件 " + receiver + " " + code + " " + uuid + " " + fileName);
						// The peer asked for an HTTP upload, so the file named in the packet is
						// sent back to the original sender through the client logic.
						IMClient.getApp().getClientLogic().sendFileUDP(receiver, fileName, uuid);
					} else if (code == IMConstant.CODE_FILE_HTTP_UPLOAD_COMPLETE) {
						String uuid = receiveData.getString("uuid");
						// This only wakes the waiter; the waiting side removes the table entry.
						RequestWait rw = waitHttpUploadTable.get(uuid);// 移除放在http自己的线程中
						if (rw != null) {
							synchronized (rw) {
								rw.notifyAll();
							}
						}
					}
				}

			} else if (cmd.equalsIgnoreCase("PING_ACK")) {
				// 探测包确认信息
				int status = receiveData.getInt("status");
				if (status == IMConstant.ERROR_SUCCESS) {
					// 在线表中已经合法
					lastActiveTime = System.currentTimeMillis();
				} else if (status == IMConstant.ERROR_NOT_LOGINED) {
					// 不在在线表中
					connected = false;
					// A not-logged-in reply triggers a login at once instead of waiting for the
					// heartbeat thread.
					login();
				}

			} else if (cmd.equalsIgnoreCase("ACK_MSG")) {

				// 发出消息的回应
				int messageId = receiveData.getInt("msgid");
				String from = receiveData.getString("from");
				String to = receiveData.getString("to");
				// The "from" and "to" fields are read but not used; only the id matters for
				// clearing the pending entry.
				sendUserMessageOK(messageId);

			} else if (cmd.equalsIgnoreCase("MSG_FILE")) {
				// 不做处理
			} else if (cmd.equalsIgnoreCase("MSG_SYSTEM")) {
				String msgtype = receiveData.getString("msgtype");
				if (msgtype.equalsIgnoreCase("U_PRESENCE")) {
					// 更新状态为相应在线
					int status = receiveData.getInt("status");
					String userId = receiveData.getString("s");
					System.out.println("状态改变消息 " + userId + " " + status);
					// The user looked up by id "s" gets the new status, and the previous status is
					// passed along so the tree can update.
					User user = DataManagerHelper.getDataManagerHelper().getUser(userId);
					int beforeStatus = user.getStatus();
					user.setStatus(status);
					IMClient.getApp().getMainWnd().updateColleagueTreeUserStatus(userId, status, beforeStatus);
					IMClient.getApp().getMainWnd().getRecentTalkTree().refreshSyn();
					// 触发相关事件
					receiveData.put("from", userId);
					// The event code is EVN_USER_ONLINE offset by the new status value. "from" was
					// set just above so listeners can find the user the usual way.
					final IMEvent event = new IMEvent(status + IMEvent.EVN_USER_ONLINE, receiveData);
					IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							fireEvent(event);
						}
					});

				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Blocks the caller until a HTTP_UPLOAD_COMPLETE packet for this uuid, or the scan thread's
	 * timeout, notifies the wait object. It throws only when the wait ended by timeout.
	 */
	public void waitForHttpUploadComplete(String uuid) throws Exception {
		RequestWait rw = new RequestWait();
		waitHttpUploadTable.put(uuid, rw);
		synchronized (rw) {
			try {
				rw.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (rw.isTimeout()) {
			throw new Exception("等待http上传超时");
		}
	}

	public AssistClient getAssistClient() {
		return assistClient;
	}

	/**
	 * The entry is removed before the message is handed back, so the next scan does not trigger
	 * again for the same id.
	 */
	private synchronized void sendUserMessageFailed(int messageId) {
		ToUserMessage tm = unAckMessageTable.get(messageId);
		unAckMessageTable.remove(messageId);// 移除待发送消息的记录

		// 在重新发送时，必须使用原来的messageId
		IMClient.getApp().getClientLogic().sendUserMessage(tm.getUserId(), tm.getContent(), messageId);

	}

	private synchronized void sendUserMessageOK(int messageId) {
		unAckMessageTable.remove(messageId);// 移除待发送消息的记录

	}

	/**
	 * The threads start before the login so its reply can be received and processed. The Route
	 * must exist before its socket is given to the assist client.
	 */
	public void startup() {
		receiveThread.start();
		processThread.start();
		heartBeatThread.start();

		login();
		// 初始化同客户端网络封装
		assistClient.setUsername(IMClient.getApp().getLoginInfo().getUsername());
		assistClient.init();
		assistClient.startup();
		TunnelProcessor imTunnelProcessor = new IMTunnelProcessor();
		try {
			route = new Route(imTunnelProcessor, routePort);
			assistClient.setRouteSocket(route.ds);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends a GetFileCommand through the tunnel and reads a GetFileCommand2 reply. If the reply is
	 * OK, it streams tunnel data into savePath in 100 KB chunks until end of stream, reporting the
	 * running total after each chunk. Returns true only when the bytes received equal the
	 * announced length. Exceptions are rethrown after the file stream is closed.
	 */
	public boolean getFile(String fileName, String savePath, String uuid, TunnelUDP tun, FileListener listener) throws Exception {
		boolean ok = false;
		GetFileCommand sfc = new GetFileCommand(IMClient.getApp().getLoginInfo().getUsername(), uuid);
		TunnelOutputStream tos = tun.getTunnelOutputStream();
		TunnelInputStream tis = tun.getTunnelInputStream();
		FileOutputStream fos = null;
		try {
			// 向对方服务器发送主动要文件的命令
			tos.writeCommand(sfc);
			byte[] b2 = tis.readCommand();
			GetFileCommand2 sfc2 = new GetFileCommand2(b2);
			if (sfc2.isOK()) {
				System.out.println("开始接收 " + sfc2.getLength() + " " + savePath);
				fos = new FileOutputStream(savePath);
				int length = 0;
				byte[] data = new byte[1024 * 100];
				long transferred = 0;
				while ((length = tis.read(data, 0, data.length)) > -1) {
					fos.write(data, 0, length);
					transferred += length;
					listener.onFileTransfer(fileName, null, uuid, sfc2.getLength(), transferred);
				}
				System.out.println("接收 完成 ");
				// Example: if 307200 bytes are announced and the stream ends at 204800, the file
				// stays partial and false is returned.
				ok = transferred == sfc2.getLength();
				tun.close();
			} else {
				System.out.println("UDP获取文件失败 ");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return ok;
	}

	private void login() {
		sendPacket(UDPPacketWraper.loginPacket());
	}

	public void logout() {
		sendPacket(UDPPacketWraper.logoutPacket());
	}

	/**
	 * The message is recorded before it is sent, so an ACK that arrives quickly or the timeout
	 * scan always finds it. Synchronized with the scan and the ack handler.
	 */
	public synchronized void sendUserMessage(String userid, String content, int messageId) {
		System.out.println("UDP发送消息到 " + userid + "\n" + content);
		JSONObject message = UDPPacketWraper.toUserMessagePacket(userid, content, messageId);
		ToUserMessage tm = new ToUserMessage(userid, content);
		unAckMessageTable.put(messageId, tm);
		this.sendPacket(message);
		IMClient.getApp().getDbClientLogic().saveUDPSendedMessage(message);

	}

	public void sendUserAckMessage(String userid, int messageId) {

		this.sendPacket(UDPPacketWraper.toUserAckPacket(userid, messageId));
	}

	private void loginFailed() {
		System.out.println("UDP loginFailed");
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void close() {

	}

	public void reconnect() {

	}

	public void sendHeartBeat() {
		this.sendPacket(UDPPacketWraper.pingPacket());
	}

	/**
	 * Stamps "sendtime" into the packet's data object, which changes the caller's JSON. Any
	 * failure, whether encoding or socket, sets connected to false through loginFailed, so the
	 * heartbeat thread will send a new login.
	 */
	public void sendPacket(JSONObject jsonPacket) {
		try {
			JSONObject packetData = jsonPacket.getJSONObject("data");
			packetData.put("sendtime", JsonUtil.getJsonDate(new Date(IMUtils.getTime())));
			byte[] data = jsonPacket.toString().getBytes("utf-8");
			DatagramPacket dp = new DatagramPacket(data, data.length);
			dp.setAddress(serverAddress);
			dp.setPort(serverPort);
			System.out.println("UDP发送消息 " + jsonPacket);
			udpSocket.send(dp);
		} catch (Exception e) {
			e.printStackTrace();
			loginFailed();
		}
	}

	/**
	 * No cases are handled, so every event is ignored.
	 */
	public void onEvent(IMEvent event) {
		switch (event.getCmd()) {
		default:
			break;
		}

	}

	/**
	 * 以下集合事件处理机制
	 */

	public void addEventListener(IMEventListener listener) {
		listeners.add(listener);
	}

	public void removeEventListener(IMEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run on the caller's thread, in the order they were added.
	 */
	public void fireEvent(IMEvent event) {
		for (IMEventListener listener : listeners) {
			listener.onEvent(event);
		}
	}
}
