/*
 * Carries the IM client's packets over HTTP, using two HttpClient instances that share one
 * connection pool and one cookie store. init builds the pool, the clients and the worker threads,
 * and startup starts them. The writer thread drains outQueue and posts each packet, the reader
 * thread polls the server with GETs, and a comet connection and a scheduled keep-alive ping run
 * beside them. Replies from the reader, writer, reconnect and comet paths, and the
 * CONNECTED/DISCONNECTED markers, all pass through one single-thread listener executor to
 * firePacketEvent, so listeners get them in submit order. Replies also update lastActiveTime,
 * which drives the online/offline indicator.
 */
package com.im.client.connection;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.config.LoginInfo;
import com.im.client.listener.FileListener;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.net.IMSocketFactory;
import com.im.client.protocol.HttpPacketWraper;
import com.im.client.proxy.ProxyInfo;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.common.IMConstant;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.james.mime4j.util.CharsetUtil;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HttpPacketWorker extends AbstractPacketWorker implements IMEventListener, CometEventListener {
    private static final Logger logger = LogManager.getLogger(HttpPacketWorker.class);
    /**
     * Static, so it is shared by every instance; writePackets, reconnect and the keep-alive ping
     * take it while they build or send a request.
     */
    private static final Object writeLock = new Object();
    private Thread readerThread = null;
    private Thread readerWithCometThread = null;
    private Thread writerThread = null;
    private Thread statusUpdateThread = null;
    private ExecutorService listenerExecutor = null;
    private ScheduledExecutorService keepAliveExecutor = null;
    private BasicHttpContext localContext = null;
    private DefaultHttpClient readerHttpClient = null;
    private DefaultHttpClient writerHttpClient = null;
    private ClientConnectionManager cm;
    private HttpParams params;
    /**
     * Set when a request goes out and when a heartbeat reply arrives; KeepAliveTask pings only
     * when at least 10000 ms have passed since this time.
     */
    private long lastSendPacketTime = 0;
    /**
     * Incremented once per poll and sent with the GUID, so each read URL differs, e.g. "1@guid",
     * then "2@guid".
     */
    private int readPacketSerial = 0;
    /**
     * True while getMessagePacketFromServer runs; because that method is public and may run on
     * other threads, readPackets uses this flag to skip a poll while another is in flight.
     */
    private boolean isReadingPackets = false;
    private CometConnection cometConnection = null;
    /**
     * Updated on any reply from the reader, the writer or the heartbeat; the constructor's watcher
     * compares it against 20000 ms.
     */
    long lastActiveTime = System.currentTimeMillis();

    /**
     * Starts a watcher that loops once a second and sets no daemon flag. Once the main window
     * exists and the client is logged in, it runs the check on the UI thread through syncExec. The
     * window goes offline if no reply has come for more than 20000 ms, for example when the last
     * reply was 25 s ago, and online otherwise.
     */
    public HttpPacketWorker() {
	new Thread() {
	    public void run() {
		while (true) {
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }

		    if (IMClient.getApp() != null && IMClient.getApp().getMainWnd() != null)
			IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable() {
			    public void run() {
				if (IMClient.getApp().getClientLogic().isLogined()) {
				    if (System.currentTimeMillis() - lastActiveTime > 20000) {
					IMClient.getApp().getMainWnd().setOffline();
				    } else {
					IMClient.getApp().getMainWnd().setOnline();
				    }
				}
			    }
			});
		}
	    }
	}.start();
    }

    /**
     * Must run before the client builders, which both take cm and params from here. The pool
     * allows 1000 connections in total and 3 per route, and the chat host's route is also capped
     * at 3.
     */
    private void initHttpConnectionPool() {
	params = new BasicHttpParams();
	ConnManagerParams.setMaxTotalConnections(this.params, 1000);
	ConnPerRouteBean connPerRoute = new ConnPerRouteBean(3);
	HttpHost chathost = new HttpHost(IMClient.getApp().getConnectionCfg().getChatHostName(), IMClient.getApp()
		.getConnectionCfg().getChatPort());
	logger.info("ChatHostName " + IMClient.getApp().getConnectionCfg().getChatHostName() + ":"
		+ IMClient.getApp().getConnectionCfg().getChatPort());
	connPerRoute.setMaxForRoute(new HttpRoute(chathost), 3);
	ConnManagerParams.setMaxConnectionsPerRoute(this.params, connPerRoute);

	SchemeRegistry schemeRegistry = new SchemeRegistry();

	// SchemeRegistry keys schemes by name, so each second register for "http" and "https" replaces
	// the first. The effective http scheme uses IMSocketFactory with default port 8080, and https
	// defaults to port 8443.
	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	schemeRegistry.register(new Scheme("http", IMSocketFactory.getSocketFactory(), 8080));
	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 8443));
	this.cm = new ThreadSafeClientConnManager(params, schemeRegistry);
    }

    /**
     * A poll that gets no data within 20 s ends in SocketTimeoutException, which
     * getMessagePacketFromServer logs and does not treat as a disconnect.
     */
    private void initReaderHttpClient() {
	this.readerHttpClient = new DefaultHttpClient(this.cm, params);
	setHttpClientProxy(this.readerHttpClient);
	this.readerHttpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
	this.readerHttpClient.getParams().setParameter("http.connection.timeout", 10000);
	this.readerHttpClient.getParams().setParameter("http.socket.timeout", 20000);
    }

    /**
     * Both timeouts are 30 s, longer than the reader's, since this client also carries file
     * uploads.
     */
    private void initWriterHttpClient() {
	this.writerHttpClient = new DefaultHttpClient(this.cm, params);
	setHttpClientProxy(this.writerHttpClient);
	HttpConnectionParams.setConnectionTimeout(this.writerHttpClient.getParams(), 30000);
	HttpConnectionParams.setSoTimeout(this.writerHttpClient.getParams(), 30000);
	this.writerHttpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
    }

    /**
     * Reads the saved proxy again, so a login after a change in the proxy window goes through it.
     */
    public void initProxy() {
	// Needs init first, since cm and both clients are created there; re-registering replaces the
	// "http" scheme in the shared registry, so both clients pick up the new factory.
	cm.getSchemeRegistry().register(new Scheme("http", IMSocketFactory.getSocketFactory(), 8080));
	setHttpClientProxy(this.readerHttpClient);
	setHttpClientProxy(this.writerHttpClient);
    }

    /**
     * An HTTP proxy is set on the client; a SOCKS5 proxy is in the socket factory
     * (IMSocketFactory). Credentials are added only for a non-empty username, and they apply to
     * any host and port.
     */
    private void setHttpClientProxy(DefaultHttpClient httpClient) {
	LoginInfo info = IMClient.getApp().getLoginInfo();
	// Removed first so that switching from an HTTP proxy to another type leaves no old proxy on
	// the client.
	httpClient.getParams().removeParameter("http.route.default-proxy");
	if (info.getProxyInfo().getProxyType() == ProxyInfo.ProxyType.HTTP) {
	    HttpHost proxy = new HttpHost(info.getProxyInfo().getProxyAddress(), info.getProxyInfo().getProxyPort());
	    httpClient.getParams().setParameter("http.route.default-proxy", proxy);
	    if (info.getProxyInfo().getProxyUsername() != null && !info.getProxyInfo().getProxyUsername().isEmpty()) {
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(info.getProxyInfo()
			.getProxyUsername(), info.getProxyInfo().getProxyPassword());
		// A port of -1 in AuthScope matches any port.
		credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), creds);
		httpClient.setCredentialsProvider(credsProvider);
	    }
	}
    }

    /**
     * All requests share localContext's cookie store, so one session; each runs in a child context
     * of its own, as HttpClient keeps a request's connection there. The threads
     * are only built here; startup() starts them, so init must run first.
     */
    @Override
    public void init() {
	// Clears the stop flag, so that after a logout the loops can run again on the fresh threads
	// built below.
	setStop(false);
	BasicCookieStore store = new BasicCookieStore();
	this.localContext = new BasicHttpContext();
	this.localContext.setAttribute("http.cookie-store", store);

	initHttpConnectionPool();
	initReaderHttpClient();
	initWriterHttpClient();

	this.readerThread = new Thread() {
	    public void run() {
		readPackets();
	    }
	};
	this.readerThread.setName("HTTP Packet Reader");
	this.readerThread.setDaemon(true);

	this.readerWithCometThread = new Thread() {
	    public void run() {
		readPacketsWithComet();
	    }
	};
	this.readerWithCometThread.setName("HTTP Packet Reader with Comet");
	this.readerWithCometThread.setDaemon(true);

	this.writerThread = new Thread() {
	    public void run() {
		writePackets();
	    }
	};
	this.writerThread.setName("HTTP Packet Writer");
	this.writerThread.setDaemon(true);

	this.statusUpdateThread = new Thread() {
	    public void run() {
		updateStatus();
	    }
	};
	this.statusUpdateThread.setName("thread for updating visitor/colleage status");
	this.statusUpdateThread.setDaemon(true);

	// A single thread runs listener callbacks one at a time in submit order, off the network
	// threads.
	this.listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "HTTP Listener Processor");
		thread.setDaemon(true);
		return thread;
	    }
	});

	// One thread runs KeepAliveTask, so its runs never overlap even though each run sleeps 3 s.
	this.keepAliveExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "HTTP Keep Alive Processor");
		thread.setDaemon(true);
		return thread;
	    }
	});

	this.cometConnection = new CometConnection();
	// The comet connection hands its data back through onReceiveData.
	this.cometConnection.addCometEventListener(this);

	setInited(true);
    }

    /**
     * Waits for login, polling once a second. Then, until stopped, it sleeps 1 s while
     * disconnected; otherwise it sleeps the configured update interval and asks the client logic
     * to refresh the init info.
     */
    protected void updateStatus() {
	while (!isLogined()) {
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {
		logger.error("", e);
	    }
	}

	while (!isStop()) {
	    if (!isConnected()) {
		try {
		    Thread.sleep(1000);
		} catch (Exception e) {
		    logger.error("", e);
		}
	    } else {
		try {
		    Thread.sleep(IMClient.getApp().getConnectionCfg().getUpdateStatusInterval());
		} catch (Exception e) {
		    logger.error("", e);
		}

		IMClient.getApp().getClientLogic().getInitInfo();
	    }
	}
    }

    /**
     * Every 10 s while connected, this sends one comet packet. If comet is disabled at the time of
     * a check, the method returns, and this thread does not send again for the rest of its life.
     */
    protected void readPacketsWithComet() {
	while (!isLogined()) {
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {
		logger.error("", e);
	    }
	}

	while (!isStop()) {
	    if (!isConnected()) {
		try {
		    Thread.sleep(1000);
		} catch (Exception e) {
		    logger.error("", e);
		}
	    } else {
		try {
		    Thread.sleep(1000 * 10);
		} catch (InterruptedException e) {
		    logger.error(e);
		}

		if (!IMClient.getApp().getConnectionCfg().isEnableComet()) {
		    return;
		}
		cometConnection.sendCometPacket();
	    }
	}
    }

    /**
     * Polls only after login and while connected, waiting the configured read interval between
     * polls; getMessagePacketFromServer runs on this thread, so each poll ends before the next
     * sleep starts.
     */
    protected void readPackets() {
	while (!isLogined()) {
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {
		logger.error("", e);
	    }
	}

	while (!isStop()) {
	    if (!isConnected()) {
		try {
		    Thread.sleep(1000);
		} catch (Exception e) {
		    logger.error("", e);
		}
	    } else {
		try {
		    Thread.sleep(IMClient.getApp().getConnectionCfg().getReadPacketsInterval());
		} catch (Exception e) {
		    logger.error("", e);
		}

		if (isReadingPackets) {
		    continue;
		}
		getMessagePacketFromServer();
	    }
	}
    }

    private String getReadPacketSerial() {
	String uid = IMClient.getGUID();
	return String.valueOf(++readPacketSerial) + "@" + uid;
    }

    /**
     * Builds a GET from the packet's url, its URL-encoded data and a serial. It sends the request
     * in a child context of localContext, so the session cookies go with it. A 200 reply with a
     * non-empty body is parsed as JSON and queued for the listeners. lastActiveTime is updated
     * even for an empty body.
     */
    public void getMessagePacketFromServer() {
	this.isReadingPackets = true;
	HashMap reqPacket = HttpPacketWraper.getMessagePacket();
	HttpEntity entity = null;
	try {
	    lastSendPacketTime = System.currentTimeMillis();
	    String readPacketUri = reqPacket.get("url") + "?"
		    + URLEncodedUtils.format((List) reqPacket.get("data"), "UTF-8") + "&serial="
		    + getReadPacketSerial();
	    logger.info("发送接收消息请求包：" + readPacketUri);
	    HttpGet httpGet = new HttpGet(readPacketUri);
	    httpGet.getParams().setParameter("http.protocol.content-charset", "UTF-8");
	    HttpResponse response = readerHttpClient.execute(httpGet, new BasicHttpContext(localContext));
	    if (response.getStatusLine().getStatusCode() == 200) {
		entity = response.getEntity();
		if (entity != null) {
		    HashMap packet = new HashMap();
		    String str = EntityUtils.toString(entity);
		    logger.info("Http收到消息包:" + str);
		    lastActiveTime = System.currentTimeMillis();
		    if (!str.isEmpty()) {
			try {
			    packet.put("data", JSONObject.fromObject(str));

			    listenerExecutor.submit(new ListenerNotification(packet));
			} catch (Exception e) {
			    logger.error("", e);
			}
		    }
		}

		// Reading the rest of the entity frees the pooled connection for reuse.
		entity.consumeContent();
	    } else {
		// Aborting frees the connection without reading a non-200 body.
		httpGet.abort();
	    }
	} catch (SocketTimeoutException e) {
	    // This must be caught before IOException, which it extends; a quiet poll is expected and
	    // does not fire DISCONNECTED.
	    logger.info("读消息包超时.");
	} catch (IOException e) {
	    logger.error("HTTP连接已经断开", e);
	    // Any other I/O failure queues a DISCONNECTED packet for the listeners.
	    processDisconnected();
	    return;
	} catch (Exception e) {
	    logger.error("", e);
	    return;
	} finally {
	    this.isReadingPackets = false;
	}
    }

    /**
     * Runs until the stop flag is set and outQueue is empty, so packets queued before logout are
     * still sent. Shutting down the writer's connection manager closes the pool the reader shares.
     */
    protected void writePackets() {
	while (true) {
	    if (isStop() && outQueue.isEmpty()) {
		setInited(false);
		setLogined(false);
		setConnected(false);
		listenerExecutor.shutdown();
		writerHttpClient.getConnectionManager().shutdown();
		return;
	    }

	    // After login but while disconnected, packets stay queued until the connection returns;
	    // before login they go out, so the login request itself can be sent.
	    if (isLogined() && !isConnected()) {
		try {
		    Thread.sleep(1000);
		} catch (Exception e) {
		    logger.error("", e);
		}
		continue;
	    }

	    HashMap reqPacket = (HashMap) outQueue.poll();
	    if (reqPacket == null) {
		try {
		    Thread.sleep(IMClient.getApp().getConnectionCfg().getWritePacketsInterval());
		} catch (Exception e) {
		    logger.error("", e);
		}
		continue;
	    }

	    // The request is built and saved under the lock, but the post runs on a new thread started
	    // inside the block. So the lock orders request building and thread starts, not the network
	    // exchanges, and replies can come back in any order.
	    synchronized (writeLock) {
		System.out.println("http发送包 " + reqPacket);
		String url = (String) reqPacket.get("url");
		Object reqData = reqPacket.get("data");
		// A non-null "send_file" entry switches the URL to the upload address and the body to
		// multipart.
		if (reqPacket.get("send_file") != null) {
		    url = IMClientConst.URL_SENDFILE;
		}
		final HttpPost httpPost = new HttpPost(url);
		try {
		    lastSendPacketTime = System.currentTimeMillis();

		    if (reqPacket.get("send_file") != null) {
			String uuid = (String) reqPacket.get("uuid");
			String dlgid = (String) reqPacket.get("d");
			List<NameValuePair> params = (List<NameValuePair>) reqData;
			// The first name/value pair supplies the uuid as its name and the file path as its
			// value, overriding the packet's "uuid" entry.
			uuid = params.get(0).getName();
			File file = new File(params.get(0).getValue());
			FileListener listener = null;
			if (dlgid != null) {
			    listener = ChatManager.getChatManager().getChatWindow(dlgid);
			}

			String receiver = (String) reqPacket.get("to");
			String dialogid = IMClient.getApp().getLoginInfo().getUsername() + "-" + receiver;
			ChatManager cm = ChatManager.getChatManager();
			ChatWindow cw = cm.getChatWindow(dialogid);
			// The chat window for "username-receiver" replaces the listener only when both that
			// window and the window for "d" exist.
			if ((cw != null) & (listener != null))
			    listener = cw;

			final CountingMultiPartEntity data = new CountingMultiPartEntity(listener, file, uuid,
				HttpMultipartMode.BROWSER_COMPATIBLE, "attachment",
				CharsetUtil.getCharset("UTF-8"));
			// The file part is named by the uuid.
			data.addPart(params.get(0).getName(), new FileBody(file));
			httpPost.setEntity(data);
			System.out.println("上传文件 " + uuid + " " + file);
		    } else {
			final UrlEncodedFormEntity data = new UrlEncodedFormEntity((List<NameValuePair>) reqData,
				"UTF-8");
			httpPost.setEntity(data);
		    }

		    // The data is saved as sent before the post runs, so it is stored even if the request
		    // later fails.
		    IMClient.getApp().getDbClientLogic().saveSendedMessage(reqData);

		    new Thread() {
			public void run() {
			    try {
				HttpResponse response = writerHttpClient.execute(httpPost, new BasicHttpContext(localContext));

				// This is set on any response, whatever its status.
				lastActiveTime = System.currentTimeMillis();

				if (response.getStatusLine().getStatusCode() == 200) {
				    HttpEntity entity = response.getEntity();
				    if (entity != null) {
					HashMap packet = new HashMap();
					String str = EntityUtils.toString(entity);
					if (!str.isEmpty()) {
					    try {
						packet.put("data", JSONObject.fromObject(str));

						listenerExecutor.submit(new ListenerNotification(packet));
					    } catch (Exception e) {
						logger.info("JSON格式错误:" + str);
						logger.error("errorLoginReplyLoopbackPacket111", e);
						packet = new HashMap();
						packet.put("data", HttpPacketWraper.errorLoginReplyLoopbackPacket(e));
						// a login reply that is no JSON fails the login
						if (!isLogined())
						    listenerExecutor.submit(new ListenerNotification(packet));
					    }
					} else {
					    // An empty 200 body is reported as a failed login reply, but only while
					    // not yet logged in.
					    packet = new HashMap();
					    packet.put("data", HttpPacketWraper
						    .errorLoginReplyLoopbackPacket(new Exception()));
					    if (!isLogined())
						listenerExecutor.submit(new ListenerNotification(packet));
					}
				    }

				    entity.consumeContent();

				    // For an upload flagged "UploadForUDP", a 200 reply triggers sendFileUDP with
				    // the upload-complete code, using the packet's "to", "uuid" and "d" entries.
				    Boolean uploadForUDP = (Boolean) reqPacket.get("UploadForUDP");
				    if (uploadForUDP != null && uploadForUDP) {
					String receiver = (String) reqPacket.get("to");
					String uuid = (String) reqPacket.get("uuid");
					String dialogid = (String) reqPacket.get("d");

					IMClient.getApp().getClientLogic()
						.sendFileUDP(uuid, receiver, 1, dialogid, "", IMConstant.CODE_FILE_HTTP_UPLOAD_COMPLETE, 0.0);
				    }
				} else {
				    httpPost.abort();
				}
			    } catch (Exception e) {
				// Before login, a failure becomes a network-error loopback packet so the login
				// flow gets an answer; after login it is treated as a lost connection.
				if (!isLogined()) {
				    HashMap packet = new HashMap();
				    packet.put("data", HttpPacketWraper.networkErrorLoopbackPacket(e));

				    listenerExecutor.submit(new ListenerNotification(packet));

				    logger.error("HTTP网络错误", e);
				} else {
				    logger.error("HTTP连接已经断开", e);
				    processDisconnected();
				}
			    }

			}
		    }.start();

		} catch (IOException e) {
		    // Failures while building the entity are handled the same way as failures of the post.
		    if (!isLogined()) {
			HashMap packet = new HashMap();
			packet.put("data", HttpPacketWraper.networkErrorLoopbackPacket(e));

			listenerExecutor.submit(new ListenerNotification(packet));

			logger.error("HTTP网络错误", e);
		    } else {
			logger.error("HTTP连接已经断开", e);
			processDisconnected();
		    }
		}
	    }
	}
    }

    /**
     * Shows the dialog on a thread of its own, so the caller does not wait for it to close.
     */
    void popupMessage(final String title, final String msg) {
	new Thread() {
	    public void run() {
		JOptionPane.showInputDialog(title, msg);
	    }
	}.start();
    }

    @Override
    public void startup() {
	// Requires init; a Thread can be started only once, so a second call fails until init builds
	// new threads.
	this.readerThread.start();
	this.writerThread.start();
	this.statusUpdateThread.start();
	this.readerWithCometThread.start();
	// The first keep-alive check runs after 1 s, then one runs every 5 s.
	this.keepAliveExecutor.scheduleAtFixedRate(new KeepAliveTask(), 1L, 5L, TimeUnit.SECONDS);
	this.cometConnection.start();
    }

    @Override
    public void logout() {
	// Flags are cleared first so that the loops exit at their next check. Each shutdown step has
	// its own try, so one failure does not skip the rest. Interrupting wakes threads that are
	// sleeping.
	if (isInited()) {
	    setLogined(false);
	    setConnected(false);
	    setStop(true);

	    try {
		keepAliveExecutor.shutdown();
	    } catch (Exception e) {
	    }
	    try {
		readerThread.interrupt();
	    } catch (Exception e) {
	    }
	    try {
		writerThread.interrupt();
	    } catch (Exception e) {
	    }
	    try {
		statusUpdateThread.interrupt();
	    } catch (Exception e) {
	    }
	    try {
		readerWithCometThread.interrupt();
	    } catch (Exception e) {
	    }
	    try {
		cometConnection.stop();
		cometConnection = null;
	    } catch (Exception e) {
	    }
	}
	setInited(false);
    }

    @Override
    public void close() {
	// Only raises the stop flag; each thread ends at its next check, and the writer still drains
	// outQueue before shutting down the pool.
	if (isInited())
	    setStop(true);
    }

    @Override
    public void reconnect() {
	resetCancelReconnect();
	long startTime = System.currentTimeMillis();
	while ((System.currentTimeMillis() - startTime < 60000L) && (!isCancelReconnect())) {
	    HashMap reqPacket = HttpPacketWraper.loginPacket();

	    synchronized (writeLock) {
		// The login data goes in the query string of a POST with no body.
		HttpPost httpPost = new HttpPost(reqPacket.get("url") + "?"
			+ URLEncodedUtils.format((List) reqPacket.get("data"), "UTF-8"));
		HttpEntity entity = null;
		try {
		    lastSendPacketTime = System.currentTimeMillis();

		    HttpResponse response = this.writerHttpClient.execute(httpPost, new BasicHttpContext(this.localContext));
		    if (response.getStatusLine().getStatusCode() == 200) {
			entity = response.getEntity();
			if (entity != null) {
			    HashMap packet = new HashMap();
			    String str = EntityUtils.toString(entity);
			    logger.info("重连时, 服务器返回结果:" + str);
			    packet.put("data", JSONObject.fromObject(str));

			    this.listenerExecutor.submit(new ListenerNotification(packet));

			    processConnected();
			    break;
			}

			entity.consumeContent();
		    } else {
			httpPost.abort();
		    }

		} catch (IOException e) {
		    logger.error("重连服务器失败", e);
		    try {
			Thread.sleep(1000);
		    } catch (Exception e2) {
			logger.error("", e);
		    }
		}
	    }
	}
    }

    @Override
    public void onEvent(IMEvent event) {
	switch (event.getCmd()) {
	case IMEvent.EVN_HTTP_CONN_DISCONNECTED:
	    setConnected(false);
	    reconnect();
	    break;
	case IMEvent.EVN_HTTP_CONN_CONNECTED:
	    setConnected(true);
	    break;
	case IMEvent.EVN_LOGIN_SUCCESS:
	    setLogined(true);
	    setConnected(true);
	    break;
	default:
	    break;
	}
    }

    /**
     * Returns unless logged in and connected. Otherwise it waits 3 s, then pings only if no
     * request has gone out for 10000 ms; for example, with the last send at 0 s and the check at
     * 11 s, a ping is sent.
     */
    private class KeepAliveTask implements Runnable {
	private long lastpingcomettime = 0;

	public KeepAliveTask() {
	}

	public void run() {
	    if (!isLogined()) {
		return;
	    }

	    if (isLogined() && !isConnected()) {
		return;
	    }

	    try {
		Thread.sleep(3000);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }

	    int sendPingInterval = 10000;
	    if (System.currentTimeMillis() - lastSendPacketTime >= sendPingInterval)
		sendKeepAlivePacket(HttpPacketWraper.pingPacket());
	}

	private void sendKeepAlivePacket(HashMap reqPacket) {
	    HttpPost httpPost = new HttpPost(reqPacket.get("url") + "?"
		    + URLEncodedUtils.format((List) reqPacket.get("data"), "UTF-8"));
	    HttpEntity entity = null;

	    synchronized (writeLock) {
		try {
		    logger.info("发送心跳包...");
		    // The heartbeat does not pass localContext, so the session is sent in an explicit
		    // Cookie header taken from HttpClientUtils.
		    httpPost.addHeader("Cookie", HttpClientUtils.getSessionCookieHeader()[0]);
		    HttpResponse response = writerHttpClient.execute(httpPost);
		    if (response.getStatusLine().getStatusCode() == 200) {
			entity = response.getEntity();
			logger.info("收到HTTP心跳包, " + EntityUtils.toString(entity));
			lastSendPacketTime = System.currentTimeMillis();
			// Only a 200 heartbeat reply refreshes both timestamps; a failed heartbeat is logged
			// and fires no DISCONNECTED.
			lastActiveTime = System.currentTimeMillis();
		    } else {
			httpPost.abort();
		    }
		} catch (IOException e) {
		    logger.error("HTTP连接已经断开", e);
		} catch (Exception e) {
		    logger.error("", e);
		} finally {
		    if (null != entity)
			try {
			    entity.consumeContent();
			} catch (Exception e) {
			    logger.error("", e);
			}
		}
	    }
	}
    }

    /**
     * Runs firePacketEvent on the listener executor's thread, so listeners never run on a network
     * thread.
     */
    private class ListenerNotification implements Runnable {
	private HashMap packet;

	public ListenerNotification(HashMap packet) {
	    this.packet = packet;
	}

	public void run() {
	    firePacketEvent(this.packet);
	}
    }

    private void processDisconnected() {
	HashMap packet = new HashMap();
	// Marker packets carry a "cmd" key and no "data".
	packet.put("cmd", "DISCONNECTED");

	this.listenerExecutor.submit(new ListenerNotification(packet));
    }

    private void processConnected() {
	HashMap packet = new HashMap();
	packet.put("cmd", "CONNECTED");

	this.listenerExecutor.submit(new ListenerNotification(packet));
    }

    public List<Cookie> getCookies() {
	// localContext exists only after init, so this needs init to have run.
	CookieStore cookieStore = (CookieStore) this.localContext.getAttribute("http.cookie-store");
	return cookieStore.getCookies();
    }

    @Override
    public void sendLoopbackPacket(HashMap packet) {
	// Locally made packets go through the same executor, so they keep their order relative to
	// server packets.
	this.listenerExecutor.submit(new ListenerNotification(packet));
    }

    @Override
    public void onReceiveData(CometEvent e) {
	String str = e.getData();
	logger.info("Receive comet data:" + str);
	// Comet data that is empty is ignored, and data that does not parse as JSON is dropped without
	// logging.
	if (!str.isEmpty()) {
	    HashMap packet = new HashMap();

	    if (!str.isEmpty()) {
		try {
		    JSONObject jo = JSONObject.fromObject(str);
		    packet.put("data", jo);

		    listenerExecutor.submit(new ListenerNotification(packet));
		} catch (Exception ex) {

		}
	    }
	}
    }
}
