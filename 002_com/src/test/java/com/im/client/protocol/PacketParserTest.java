package com.im.client.protocol;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;

import com.im.client.listener.IMEvent;

/**
 * Replies turned into events: login and a batch of received messages over HTTP
 * and UDP.
 */
public class PacketParserTest {

	private final List<IMEvent> events = new ArrayList<IMEvent>();

	private static HashMap reply(String json) {
		HashMap p = new HashMap();
		p.put("data", JSONObject.fromObject(json));
		return p;
	}

	@Test
	public void loginSuccessIsOneEvent() {
		HttpPacketParser parser = new HttpPacketParser();
		parser.addEventListener(events::add);
		parser.onPacket(reply("{\"cmd\":\"LOGIN\",\"status\":0}"));
		assertEquals(1, events.size());
		assertEquals(100, events.get(0).getCmd());
	}

	@Test
	public void aTextThatLooksLikeJsonWithoutCmdIsAPlainMessageAndTheBatchGoesOn() {
		String batch = "{\"cmd\":\"GET_MSG\",\"status\":0,\"data\":["
				+ "{\"msgid\":\"1\",\"from\":\"bob\",\"fromtype\":1,\"to\":\"alice\",\"totype\":1,\"sendtime\":\"2026-01-01 10:00:00\",\"msgtype\":\"\",\"content\":\"{\\\"a\\\":1}\"},"
				+ "{\"msgid\":\"2\",\"from\":\"bob\",\"fromtype\":1,\"to\":\"alice\",\"totype\":1,\"sendtime\":\"2026-01-01 10:00:01\",\"msgtype\":\"MSG\",\"content\":\"hi\"}]}";
		HttpPacketParser http = new HttpPacketParser();
		http.addEventListener(events::add);
		http.onPacket(reply(batch));
		UDPPacketParser udp = new UDPPacketParser();
		udp.addEventListener(events::add);
		udp.onPacket(reply(batch));

		assertEquals(4, events.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(200, events.get(i).getCmd());
		}
		assertEquals("{\"a\":1}", ((JSONObject) events.get(2).getSource()).getString("content"));
		assertEquals("hi", ((JSONObject) events.get(3).getSource()).getString("content"));
	}
}
