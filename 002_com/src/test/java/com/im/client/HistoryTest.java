/*
 * Drives the client's local Derby store the way the running client feeds it: a login reply through
 * the HTTP packet parser, received messages as IMEvents to DBClientLogic.onEvent and sent ones
 * through its save methods. It then reads them back through the paging queries and the recent-talk
 * list. The login and the database are set up once for the class, so rows written by one test stay
 * there for the others.
 */
package com.im.client;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.im.client.db.DBClientLogic;
import com.im.client.db.DialogMessage;
import com.im.client.db.PagingData;
import com.im.client.listener.IMEvent;
import com.im.client.protocol.HttpPacketWraper;
import com.im.client.ui.manager.DataManager;

/**
 * Local history and recent contacts: Derby in a temporary folder, reached as
 * ChatManager and HttpPacketWorker reach DBClientLogic.
 */
public class HistoryTest {

	/**
	 * As a class rule the folder exists before the class setup runs and is removed after the last
	 * test, so each run starts with an empty database.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static DBClientLogic db;

	@BeforeClass
	public static void login() throws Exception {
		IMClient app = new IMClient();
		IMClient.setApp(app);
		// Derby keeps its databases under derby.system.home, so this must be set before anything
		// boots Derby.
		System.setProperty("derby.system.home", tmp.getRoot().getPath());
		app.getLoginInfo().setUsername("alice");
		// Users known to DataManager let history rows carry display names; the first test expects
		// sender bob to read as "Bob".
		DataManager.getDataManager().addUserData(user("alice", "Alice"));
		DataManager.getDataManager().addUserData(user("bob", "Bob"));

		// The parser takes the reply map with its JSON under "data"; status 0 is expected to leave
		// the client logged in, as asserted.
		HashMap reply = new HashMap();
		reply.put("data", JSONObject.fromObject("{\"cmd\":\"LOGIN\",\"status\":0}"));
		app.getClientLogic().getHttpPacketParser().onPacket(reply);
		assertTrue(app.getClientLogic().isLogined());
		db = app.getDbClientLogic();
	}

	private static JSONObject user(String id, String name) {
		return JSONObject.fromObject("{\"userid\":\"" + id + "\",\"internalname\":\"" + name
				+ "\",\"deptid\":1,\"status\":0,\"companyid\":7}");
	}

	/**
	 * n gives the id, the content and a send time whose minutes are n / 60 and seconds n % 60, so
	 * n = 59 gives 10:00:59 and n = 101 gives 10:01:41, and time order follows n. The dialog id
	 * goes under "d" only when one is given.
	 */
	private static JSONObject message(int n, String from, String to, String dlgid) {
		JSONObject m = new JSONObject();
		m.put("msgid", "m" + n);
		m.put("from", from);
		m.put("fromtype", 1);
		m.put("to", to);
		m.put("totype", 1);
		m.put("sendtime", String.format("2026-01-01 10:%02d:%02d", n / 60, n % 60));
		m.put("content", "text " + n);
		if (dlgid != null) {
			m.put("d", dlgid);
		}
		return m;
	}

	@Test
	public void receivedAndSentMessagesPageThroughHistory() throws Exception {
		for (int n = 0; n < 60; n++) {
			db.onEvent(new IMEvent(200, message(n, "bob", "alice", null)));
		}
		db.saveSendedMessage(HttpPacketWraper.toUserMessagePacket("bob", "sent by alice", 5).get("data"));

		// 60 received plus 1 sent makes 61 for bob; pages of 50 come oldest first, so page 1 holds
		// texts 0 to 49.
		PagingData<DialogMessage> first = db.getMessageHistoryPaging("bob", 50, 1);
		assertEquals(61, first.getTotalcount());
		assertEquals(50, first.getDatalist().size());
		assertEquals("text 0", first.getDatalist().get(0).getContent());
		assertEquals("Bob", first.getDatalist().get(0).getSendnickname());

		// Page 2 holds the remaining 11: texts 50 to 59 at positions 0 to 9, then the message
		// alice sent, with alice as sender.
		List<DialogMessage> last = db.getMessageHistoryPaging("bob", 50, 2).getDatalist();
		assertEquals(11, last.size());
		assertEquals("text 59", last.get(9).getContent());
		assertEquals("sent by alice", last.get(10).getContent());
		assertEquals("alice", last.get(10).getSender());

		// A peer with no rows gives a total of 0 rather than failing.
		assertEquals(0, db.getMessageHistoryPaging("carol", 50, 1).getTotalcount());
	}

	@Test
	public void groupMessagesPageByDialog() throws Exception {
		// Paging by dialog counts only g-1's 55 rows and leaves out the g-2 one, so page 2 holds
		// texts 50 to 54.
		for (int n = 0; n < 55; n++) {
			db.onEvent(new IMEvent(401, message(n, "bob", "alice", "g-1")));
		}
		db.onEvent(new IMEvent(401, message(99, "bob", "alice", "g-2")));

		PagingData<DialogMessage> second = db.getMessageGroupHistoryPaging("g-1", 50, 2);
		assertEquals(55, second.getTotalcount());
		assertEquals(5, second.getDatalist().size());
		assertEquals("text 54", second.getDatalist().get(4).getContent());
		assertEquals(1, db.getMessageGroupHistoryPaging("g-2", 50, 1).getDatalist().size());

		// a group text addressed to the group itself, received and sent over UDP
		JSONObject toGroup = message(100, "carol", "3", "3");
		// Event code 602 carries the received one; saveUDPSendedMessage takes the sent one wrapped
		// under "data" with its cmd and msgtype, and both are expected under dialog "3", the sent
		// one last.
		db.onEvent(new IMEvent(602, toGroup));
		JSONObject udp = new JSONObject();
		udp.put("data", message(101, "alice", "3", "3"));
		udp.getJSONObject("data").put("cmd", "SEND_MSG");
		udp.getJSONObject("data").put("msgtype", "GROUP_TEXT_MSG");
		db.saveUDPSendedMessage(udp);
		List<DialogMessage> group = db.getMessageGroupHistoryPaging("3", 50, 1).getDatalist();
		assertEquals(2, group.size());
		assertEquals("text 101", group.get(1).getContent());
	}

	@Test
	public void messageToAVisitorNotKnownByItsDialogIsStillSaved() throws Exception {
		// The visitor id is given for both arguments; the history for "v-9" is expected to hold
		// the sent text.
		db.saveSendedMessage(HttpPacketWraper.toVisitorMessagePacket("v-9", "v-9", "to the visitor").get("data"));
		assertEquals("to the visitor", db.getMessageHistoryPaging("v-9", 50, 1).getDatalist().get(0).getContent());
	}

	@Test
	public void recentColleagueAddedTwiceIsOneRowWithTheNewerTime() throws Exception {
		db.addRecentTalkColleague("bob", "Bob");
		ResultSet rs = db.getRecentTalkList();
		assertTrue(rs.next());
		long first = rs.getTimestamp("sendtime").getTime();
		// The pause makes the second add's time measurably later than the first.
		Thread.sleep(20);
		db.addRecentTalkColleague("bob", "Bob B.");
		// A group entry naming bob among its members must not count as another bob row.
		db.addRecentTalkColleagueGroup("bob,carol", "group", "g-1");

		rs = db.getRecentTalkList();
		// Kept to check that the next getRecentTalkList call closes it, so a caller must finish
		// reading one result set before asking for the next.
		Statement query = rs.getStatement();
		int bobRows = 0;
		while (rs.next()) {
			if (rs.getString("sender").equals("bob")) {
				bobRows++;
				assertEquals("Bob B.", rs.getString("sendnickname"));
				assertTrue(rs.getTimestamp("sendtime").getTime() > first);
			}
		}
		assertEquals(1, bobRows);
		db.getRecentTalkList();
		assertTrue("the next query closes the last one's statement", query.isClosed());
	}
}
