/*
 * Part of the IM server replacement, a stand-in for the real server this project does not have:
 * the assist server that AssistClient and Route talk to. It tells a client its outer address,
 * keeps each user's registered addresses, answers lookups and passes reverse pings on. The layout
 * is the one in net.assist.message: header short ver 0 and short sType, big-endian; strings a
 * short length then UTF-8; addresses a byte length then the bytes; ports and ids ints.
 */
package imstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static net.renmeto.MessageType.*;

public class AssistServer {

	/** What a RegMessage registered, and where it came from. */
	static class Registration {
		byte[] outIp;
		int outPortUDP;
		byte[] lanIp;
		int lanPortUDP;
		int netType;
		SocketAddress source;
	}

	private final int port;
	private DatagramSocket socket;
	private final Map<String, Registration> users = new ConcurrentHashMap<String, Registration>();

	public AssistServer(int port) {
		this.port = port;
	}

	public void start() {
		try {
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		} catch (IOException e) {
			throw new IllegalStateException("assist server cannot bind port " + port, e);
		}
		Thread thread = new Thread("assist-server") {
			public void run() {
				byte[] buffer = new byte[1500];
				while (true) {
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(dp);
						handle(dp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void handle(DatagramPacket dp) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(dp.getData(), 0, dp.getLength());
		in.getShort();
		short sType = in.getShort();
		if (sType == sType_getOutAddressMessage) {
			ByteBuffer out = header(sType_getOutAddressMessage2);
			putAddress(out, dp.getAddress().getAddress());
			out.putInt(dp.getPort());
			send(out, dp.getSocketAddress());
		} else if (sType == sType_Assist_RegMessage) {
			String username = getString(in);
			Registration r = new Registration();
			r.outIp = getAddress(in);
			r.outPortUDP = in.getInt();
			in.getInt();
			r.lanIp = getAddress(in);
			r.lanPortUDP = in.getInt();
			in.getInt();
			r.netType = in.getInt();
			r.source = dp.getSocketAddress();
			users.put(username, r);
			send(header(sType_Assist_RegMessage2), r.source);
		} else if (sType == sType_Assist_LiveMessage) {
			// Only a registered user is kept alive; any other registers again when no answer comes.
			if (users.containsKey(getString(in))) {
				send(header(sType_Assist_LiveMessage2), dp.getSocketAddress());
			}
		} else if (sType == sType_Assist_OtherOutAddressMessage) {
			Registration r = users.get(getString(in));
			if (r != null) {
				ByteBuffer out = header(sType_Assist_OtherOutAddressMessage2);
				putAddress(out, r.outIp);
				out.putInt(r.outPortUDP);
				putAddress(out, r.lanIp);
				out.putInt(r.lanPortUDP).putInt(r.netType);
				send(out, dp.getSocketAddress());
			}
		} else if (sType == sType_ReversePingMessage1) {
			int pingSessionId = in.getInt();
			Registration r = users.get(getString(in));
			if (r != null) {
				ByteBuffer out = header(sType_ReversePingMessage2);
				out.putInt(pingSessionId);
				putAddress(out, dp.getAddress().getAddress());
				out.putInt(dp.getPort());
				send(out, r.source);
			}
		}
	}

	private static ByteBuffer header(short sType) {
		return ByteBuffer.allocate(1024).putShort((short) 0).putShort(sType);
	}

	private static String getString(ByteBuffer in) {
		byte[] b = new byte[in.getShort()];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] getAddress(ByteBuffer in) {
		byte[] b = new byte[in.get()];
		in.get(b);
		return b;
	}

	private static void putAddress(ByteBuffer out, byte[] address) {
		out.put((byte) address.length).put(address);
	}

	private void send(ByteBuffer out, SocketAddress address) throws IOException {
		socket.send(new DatagramPacket(out.array(), out.position(), address));
	}
}
