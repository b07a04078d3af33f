/*
 * Feeds the comet connection's private exchange through the response callbacks Jetty would call,
 * with no network, and records each message its listeners receive. onResponseStatus opens a
 * response and onResponseContent hands on one chunk; each message must reach listeners whole and
 * once.
 */
package com.im.client.connection;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.junit.Before;
import org.junit.Test;

/**
 * The comet long poll's pushed chunks, fed to its exchange as Jetty hands them on.
 */
public class CometConnectionTest {

	private final List<String> received = new ArrayList<String>();
	private CometConnection comet;
	private ContentExchange exchange;

	@Before
	public void setUp() throws Exception {
		comet = new CometConnection();
		comet.addCometEventListener(e -> received.add(e.getData()));
		// The exchange is reached through the private field named "exchange"; renaming that field
		// breaks these tests.
		Field f = CometConnection.class.getDeclaredField("exchange");
		f.setAccessible(true);
		exchange = (ContentExchange) f.get(comet);
	}

	private void chunk(byte[] bytes) throws Exception {
		Method m = exchange.getClass().getDeclaredMethod("onResponseContent", Buffer.class);
		m.setAccessible(true);
		m.invoke(exchange, new ByteArrayBuffer(bytes));
	}

	private void newResponse() throws Exception {
		Method m = exchange.getClass().getDeclaredMethod("onResponseStatus", Buffer.class, int.class, Buffer.class);
		m.setAccessible(true);
		m.invoke(exchange, new ByteArrayBuffer("HTTP/1.1"), 200, new ByteArrayBuffer("OK"));
	}

	@Test
	public void aMessageSplitInsideACharacterArrivesOnceAndWhole() throws Exception {
		// In UTF-8 the text before the first Chinese character is 12 bytes and each of the two
		// characters is 3, 20 bytes in all, so a split at 13 cuts the first character after its
		// first byte.
		byte[] message = "{\"content\":\"你好\"}".getBytes(StandardCharsets.UTF_8);
		newResponse();
		chunk(Arrays.copyOfRange(message, 0, 13));
		chunk(Arrays.copyOfRange(message, 13, message.length));
		assertEquals(Arrays.asList("{\"content\":\"你好\"}"), received);
	}

	@Test
	public void aFragmentLeftByAnEndedPollDoesNotSpoilTheNextMessage() throws Exception {
		newResponse();
		chunk("{\"content\":\"cut".getBytes(StandardCharsets.UTF_8));
		// A new status starts a new response, which must drop the unfinished fragment from the one
		// before, so only the second message arrives.
		newResponse();
		chunk("{\"content\":\"next\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("{\"content\":\"next\"}"), received);
	}
}
