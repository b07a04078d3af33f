/*
 * Part of the IM server replacement, a stand-in for the real server this project does not have:
 * the UDP relay that UDPPacketWorker talks to (JSON text, UTF-8, {"data":{...}}). It keeps the
 * address of each user's last good LOGIN, relays SEND_MSG (MSG, MSG_FILE) to the receiver when it
 * is connected here and hands it to the Store otherwise, keeps MSG texts in the Store's message log
 * and spreads U_PRESENCE.
 */
package imstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONObject;

public class UdpRelay {

	private final Store store;
	private final int port;
	private DatagramSocket socket;
	private final Map<String, SocketAddress> online = new ConcurrentHashMap<String, SocketAddress>();
	private final AtomicInteger nextMessageId = new AtomicInteger();

	public UdpRelay(Store store, int port) {
		this.store = store;
		this.port = port;
	}

	public void start() {
		try {
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		} catch (IOException e) {
			throw new IllegalStateException("UDP relay cannot bind port " + port, e);
		}
		Thread thread = new Thread("udp-relay") {
			public void run() {
				byte[] buffer = new byte[65535];
				while (true) {
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(dp);
						handle(JSONObject.fromObject(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8))
								.getJSONObject("data"), dp.getSocketAddress());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void handle(JSONObject data, SocketAddress source) throws IOException {
		String cmd = data.optString("cmd");
		String user = data.optString("s");
		if (cmd.equals("LOGIN")) {
			boolean ok = store.checkPassword(user, data.optString("password"));
			if (ok) {
				online.put(user, source);
			}
			send(source, reply("LOGIN", ok ? 0 : 200));
		} else if (cmd.equals("PING")) {
			send(source, reply("PING_ACK", online.containsKey(user) ? 0 : 3));
		} else if (cmd.equals("LOGOUT")) {
			online.remove(user);
		} else if (cmd.equals("SEND_MSG")) {
			String msgtype = data.optString("msgtype");
			if (msgtype.equals("U_PRESENCE")) {
				presence(data.getString("from"), data.getInt("status"));
			} else if (msgtype.equals("MSG") || msgtype.equals("MSG_FILE")) {
				relay(data, msgtype, source);
			}
		}
		// ACK_MSG from a receiver needs no answer: the sender was acknowledged when the message left here.
	}

	private void relay(JSONObject data, String msgtype, SocketAddress source) throws IOException {
		String from = data.getString("from");
		String to = data.getString("to");
		SocketAddress receiver = online.get(to);
		int messageId = nextMessageId.incrementAndGet();
		if (msgtype.equals("MSG_FILE") && data.getInt("code") == 10 && receiver == null) {
			// The file's sender is not on UDP, so it offered the file over HTTP and uploads it there:
			// tell the asking side that the upload is complete once the file with that uuid is in the store.
			final JSONObject done = wrap(fileMessage(data, 11, to, from));
			final SocketAddress asker = source;
			final String uuid = data.getString("uuid");
			new Thread() {
				public void run() {
					try {
						synchronized (store) {
							while (!store.files.containsKey(uuid))
								store.wait();
						}
						send(asker, done);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			return;
		}
		JSONObject message = new JSONObject();
		message.put("msgid", String.valueOf(messageId));
		message.put("from", from);
		message.put("fromtype", data.optString("fromtype", "1"));
		message.put("to", to);
		message.put("totype", data.optString("totype", "1"));
		message.put("sendtime", data.getString("sendtime"));
		message.put("msgtype", msgtype);
		if (msgtype.equals("MSG")) {
			message.put("content", data.getString("content"));
		} else {
			JSONObject content = new JSONObject();
			for (String key : new String[] { "filename", "file", "uuid", "file_command", "code" }) {
				content.put(key, data.optString(key));
			}
			message.put("content", content.toString());
		}
		if (data.has("msgid_udp")) {
			message.put("msgid_udp", data.getString("msgid_udp"));
		}
		if (receiver != null) {
			JSONObject out = msgtype.equals("MSG") ? JSONObject.fromObject(data) : fileMessage(data, data.getInt("code"), from, to);
			out.remove("d");
			out.put("cmd", "MSG");
			out.put("msgid", messageId);
			send(receiver, wrap(out));
		} else {
			store.deliver(to, message);
		}
		if (msgtype.equals("MSG")) {
			synchronized (store) {
				store.log.add(message); // on the history page (s_msglog) as the HTTP route's texts are
			}
			JSONObject ack = new JSONObject();
			ack.put("cmd", "ACK_MSG");
			ack.put("msgid", data.getInt("msgid"));
			ack.put("from", to);
			ack.put("to", from);
			send(source, wrap(ack));
		}
	}

	/** The MSG_FILE form that UDPPacketWorker reads. */
	private JSONObject fileMessage(JSONObject data, int code, String from, String to) {
		JSONObject out = new JSONObject();
		out.put("cmd", "MSG");
		out.put("msgtype", "MSG_FILE");
		out.put("code", code);
		for (String key : new String[] { "uuid", "filename", "file", "file_command", "totype", "fromtype" }) {
			out.put(key, data.optString(key));
		}
		out.put("from", from);
		out.put("to", to);
		return out;
	}

	/** To the users on UDP only: the client sends the same change over HTTP, where the Store records and spreads it. */
	private void presence(String user, int status) throws IOException {
		JSONObject notice = new JSONObject();
		notice.put("cmd", "MSG_SYSTEM");
		notice.put("msgtype", "U_PRESENCE");
		notice.put("status", status);
		notice.put("s", user);
		for (Map.Entry<String, SocketAddress> entry : online.entrySet()) {
			if (!entry.getKey().equals(user) && store.companyOf(entry.getKey()) == store.companyOf(user)) {
				send(entry.getValue(), wrap(notice));
			}
		}
	}

	private static JSONObject reply(String cmd, int status) {
		JSONObject data = new JSONObject();
		data.put("cmd", cmd);
		data.put("status", status);
		return wrap(data);
	}

	private static JSONObject wrap(JSONObject data) {
		JSONObject packet = new JSONObject();
		packet.put("data", data);
		return packet;
	}

	private void send(SocketAddress address, JSONObject packet) throws IOException {
		byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(bytes, bytes.length, address));
	}
}
