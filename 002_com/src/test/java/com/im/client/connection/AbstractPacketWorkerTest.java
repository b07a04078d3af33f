/*
 * Checks firePacketEvent with a worker whose transport methods do nothing: when the first listener
 * removes itself while being called, the second listener must still receive the same packet.
 */
package com.im.client.connection;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.im.client.listener.PacketListener;

/**
 * Handing a received packet to the registered listeners, which every job's replies go through.
 */
public class AbstractPacketWorkerTest {

	@Test
	public void aListenerThatRemovesItselfSkipsNoOther() {
		AbstractPacketWorker worker = new AbstractPacketWorker() {
			public void sendLoopbackPacket(HashMap data) {}
			public void init() {}
			public void startup() {}
			public void close() {}
			public void logout() {}
			public void reconnect() {}
		};
		List<String> got = new ArrayList<String>();
		worker.addPacketListener(new PacketListener() {
			public void onPacket(HashMap packet) {
				got.add("first");
				worker.removePacketListener(this);
			}
		});
		worker.addPacketListener(packet -> got.add("second"));
		worker.firePacketEvent(new HashMap());
		// If the removal shifted the listener list under the dispatch loop, "second" would be
		// missing here.
		assertEquals("[first, second]", got.toString());
	}
}
