/*
 * Drives the chat client end to end. start launches the server replacement and the client's main
 * on a daemon thread, waits for a visible main window, and feeds every event the packet parser
 * raises into one shared queue. JUnit runs the tests in name order against that one session, so
 * each test depends on what the earlier ones left: the login in j03, bob's server session, the
 * visitor id kept for the file test, and the logout near the end. UI work goes through
 * display.syncExec or asyncExec, while the colleague and visitor sides speak HTTP through one
 * cookie-keeping client.
 */
package com.im.client;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import net.beltelor.Route;
import net.beltelor.TunnelInputStream;
import net.beltelor.TunnelUDP;
import net.beltelor.command.GetFileCommand;
import net.beltelor.command.GetFileCommand2;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.im.client.common.IMClientConst;
import com.im.client.common.IMUtils;
import com.im.client.config.ClientCfg;
import com.im.client.connection.HttpPacketWorker;
import com.im.client.listener.IMEvent;
import com.im.client.logic.IMClientLogic;
import com.im.client.logic.file.DownloadHelper;
import com.im.client.ui.BrowserWindow;
import com.im.client.ui.MainWindow;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.chat.SelectUserWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.User;
import com.im.client.ui.widgets.BusinessFriendRequestDialog;
import com.im.client.ui.widgets.ColleagueTree;
import com.im.util.DigestUtil;

import imstub.ImServer;

/**
 * The client started as main starts it, against the server replacement started from its
 * one command: login refused and accepted, presence, colleague chat, visitor
 * chat, multi-user and group chat, business friend, a visitor passed to
 * the client, system message, font and send key, audio/video signalling,
 * a file sent to a visitor, a file fetched peer to peer from the client's route and one cancelled by the peer,
 * screen capture, a main-window page, log out. The
 * colleague bob and the visitor speak plain HTTP. Needs a display; in order, each job starting
 * where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientJobsTest {

	/**
	 * Filled by the parser listener on network threads and drained by await. Each await drops the
	 * events it takes that do not match, so order between tests matters.
	 */
	private static final LinkedBlockingQueue<IMEvent> events = new LinkedBlockingQueue<IMEvent>();
	/**
	 * One HttpClient with a CookieManager serves every peer request, so cookies the server sets,
	 * for example on bob's login, are sent again on later calls.
	 */
	private static final HttpClient peer = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static Display display;
	private static Shell shell;
	private static ResourceBundle texts;
	private static IMClientLogic logic;
	private static String userget;
	private static String site;
	/**
	 * Set by the pass-request test and reused by the file-to-visitor test, which sorts after it by
	 * name.
	 */
	private static String visitor;

	@BeforeClass
	public static void start() throws Exception {
		// The server replacement must be running before the client starts; its data file is named
		// relative to the working directory.
		ImServer.main(new String[] { "../stubs/data.json" });
		// a first start: nothing remembered
		Preferences.userRoot().node("uinicall").removeNode();
		// The client's main runs its UI loop on this daemon thread, so the test thread stays free
		// and the JVM can exit when the tests end.
		Thread ui = new Thread(() -> IMClient.main(new String[0]), "ui");
		ui.setDaemon(true);
		ui.start();
		// A single 30-second budget covers both waits: the main window being created, and then
		// being shown.
		long end = System.currentTimeMillis() + 30000;
		while (IMClient.getApp() == null || IMClient.getApp().getMainWnd() == null) {
			assertTrue("no main window within 30 s", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		display = IMClient.getApp().getMainWnd().getDisplay();
		shell = IMClient.getApp().getMainWnd().getMainShell();
		boolean[] visible = { false };
		while (!visible[0]) {
			assertTrue("the main window not shown within 30 s", System.currentTimeMillis() < end);
			Thread.sleep(100);
			// Visibility is read on the UI thread with asyncExec, so the answer lands on a later
			// pass of the loop rather than at once.
			display.asyncExec(() -> visible[0] = shell.isVisible());
		}
		texts = IMClient.getApp().getClientCfg().getResBundle();
		logic = IMClient.getApp().getClientLogic();
		// Every parsed event goes into the queue, so tests can wait for logins, messages and
		// visitor events by their command numbers.
		logic.getHttpPacketParser().addEventListener(events::add);
		userget = IMClient.getApp().getConnectionCfg().getChatUrl() + "/user/userget";
		// site keeps whatever comes before the first /im/ in userget, the root for the visitor and
		// admin pages; if the chat URL had no /im/, indexOf would give -1 and substring would
		// throw.
		site = userget.substring(0, userget.indexOf("/im/"));
	}

	/** Types into the login panel and presses its login button, as a user does. */
	public static void clickLogin(String user, String password) {
		display.syncExec(() -> {
			// The first visible Combo and Text in the shell are taken as the user and password
			// fields.
			find(shell, Combo.class, null).setText(user);
			find(shell, Text.class, null).setText(password);
			Button login = find(shell, Button.class, texts.getString("LoginWindow.login"));
			// The press is queued with asyncExec so the syncExec returns first; the handler may
			// open a modal box, which would otherwise block this thread.
			display.asyncExec(() -> login.notifyListeners(SWT.Selection, null));
		});
	}

	/** Waits for the modal message box, closes it and returns its text. */
	private static String closeBox() throws Exception {
		String[] text = { null };
		// Up to 150 tries 100 ms apart, about 15 s; a null result means no box appeared in that
		// time.
		for (int i = 0; i < 150 && text[0] == null; i++) {
			Thread.sleep(100);
			display.syncExec(() -> {
				// SWT's GTK port records the current modal dialog on the display under this key;
				// only a MessageBox is read.
				Object dialog = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (dialog instanceof MessageBox) {
					text[0] = ((MessageBox) dialog).getMessage();
					try {
						Field handle = MessageBox.class.getDeclaredField("handle");
						handle.setAccessible(true);
						// The native handle is reached by reflection and the GTK window hidden, so
						// no user click is needed to close the box.
						GTK.gtk_widget_set_visible(handle.getLong(dialog), false);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			});
		}
		return text[0];
	}

	public static IMEvent await(int cmd) throws InterruptedException {
		// One 15-second deadline is shared by all polls. Each event taken that has another command
		// number is dropped, and poll returns null once the remaining time is used up, which ends
		// the loop.
		long end = System.currentTimeMillis() + 15000;
		for (IMEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (e.getCmd() == cmd) {
				return e;
			}
		}
		throw new AssertionError("no event " + cmd);
	}

	public static JSONObject http(String url, String form) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		if (form != null) {
			// With a form the request is a urlencoded POST, otherwise a GET; in both cases the
			// reply body must be a JSON object.
			b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return JSONObject.fromObject(peer.send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/** Polls until the url's "data" array has something. */
	private static JSONArray poll(String url) throws Exception {
		JSONArray data = new JSONArray();
		// Up to 50 reads 100 ms apart; the empty array comes back if nothing arrives in that time.
		for (int i = 0; i < 50 && data.isEmpty(); i++, Thread.sleep(100)) {
			data = http(url, null).getJSONArray("data");
		}
		return data;
	}

	/** Polls bob's messages until one of the type arrives. */
	private static JSONObject bobGets(String msgtype) throws Exception {
		// Up to 50 reads 100 ms apart; messages of other types in each batch are passed over.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			for (Object m : http(userget + "?cmd=GET_MSG&s=bob", null).getJSONArray("data")) {
				if (((JSONObject) m).getString("msgtype").equals(msgtype)) {
					return (JSONObject) m;
				}
			}
		}
		throw new AssertionError("bob got no " + msgtype);
	}

	@Test
	public void j01_opensOnLoginPanelAndAsksForTheNameAndPasswordFirst() throws Exception {
		display.syncExec(() -> assertEquals(texts.getString("MainWindow.title"), shell.getText()));
		// With an empty password the client asks for the name and password in a box, and no login
		// is stored for alice.
		clickLogin("alice", "");
		assertEquals(texts.getString("LoginWindow.inputusername"), closeBox());
		assertNotEquals("alice", IMClient.getApp().getLoginInfo().getUsername());
		assertFalse(logic.isLogined());
	}

	@Test
	public void j03_wrongPasswordIsRefusedThenTheColleaguesArrive() throws Exception {
		clickLogin("alice", "wrong");
		assertTrue(closeBox().endsWith(texts.getString("Error.200")));
		// Event 101 is the refused login; its status 200 matches the error text shown in the box.
		assertEquals(200, ((JSONObject) await(101).getSource()).getInt("status"));
		assertFalse(logic.isLogined());

		clickLogin("alice", "123456");
		// Event 100 comes after the accepted login, then event 104 brings the initial data, whose
		// users list must include bob.
		await(100);
		JSONObject init = (JSONObject) await(104).getSource();
		assertTrue(logic.isLogined());
		assertTrue(init.getJSONArray("users").toString().contains("\"bob\""));
		// Bob logs in on the server with the SHA hex of his password, which lets later tests read
		// his messages; status 0 is expected.
		assertEquals(0, http(userget, "cmd=LOGIN&s=bob&ver=1&status=0&password=" + DigestUtil.shaHex("123456")).getInt("status"));
	}

	@Test
	public void j05_ownStatusReachesTheColleague() throws Exception {
		// bob's messages are read once before the change, so bobGets looks at what arrives after
		// it.
		http(userget + "?cmd=GET_MSG&s=bob", null);
		logic.sendStatusChange(2);
		JSONObject presence = bobGets("U_PRESENCE");
		assertEquals("alice", presence.getString("from"));
		// The status travels as JSON inside the content string, hence the second parse.
		assertEquals(2, JSONObject.fromObject(presence.getString("content")).getInt("status"));
	}

	@Test
	public void j07_cometLongPollDeliversWhileThePollSleeps() throws Exception {
		assertTrue(IMClient.getApp().getConnectionCfg().isEnableComet());
		// the poll's path off for the check: its next sleep is long (kscreadi), and the one poll still due runs first
		String interval = "{\"kscreadi\":" + IMClient.getApp().getConnectionCfg().getReadPacketsInterval() + "}";
		IMClient.getApp().getConnectionCfg().setConnectionCfgDynamic("{\"kscreadi\":600000}");
		Field reader = HttpPacketWorker.class.getDeclaredField("readerThread");
		reader.setAccessible(true);
		try {
			Thread.sleep(2500);
			http(userget, "cmd=SEND_MSG&msgtype=MSG&to=alice&totype=1&from=bob&fromtype=1&content=comet");
			assertEquals("comet", ((JSONObject) await(200).getSource()).getString("content"));
		} finally {
			IMClient.getApp().getConnectionCfg().setConnectionCfgDynamic(interval);
			((Thread) reader.get(IMClientLogic.getHttpPacketWorker())).interrupt();
		}
	}

	@Test
	public void j08_colleaguesExchangeMessages() throws Exception {
		// The text is URL-encoded as UTF-8 so the Chinese characters and the space survive the
		// form body.
		http(userget, "cmd=SEND_MSG&msgtype=MSG&to=alice&totype=1&from=bob&fromtype=1&content="
				+ URLEncoder.encode("你好 alice", StandardCharsets.UTF_8));
		JSONObject received = (JSONObject) await(200).getSource();
		assertEquals("bob", received.getString("from"));
		assertEquals("你好 alice", received.getString("content"));

		logic.sendUserMessage("bob", "hello bob", 7);
		JSONObject sent = bobGets("MSG");
		assertEquals("hello bob", sent.getString("content"));
		assertEquals("alice", sent.getString("from"));
	}

	@Test
	public void j09_visitorAndAgentExchangeMessages() throws Exception {
		String vid = http(site + "/visitor/enter?nickname=Tom", null).getString("vid");
		// Entering as a visitor returns the vid, and event 106 announces that same visitor to the
		// client.
		assertEquals(vid, ((JSONObject) await(106).getSource()).getString("vid"));

		http(site + "/visitor/say?vid=" + vid + "&text=help", null);
		// queued to alice, first of the two agents without a visitor
		assertEquals("alice", ((JSONObject) await(108).getSource()).getString("s"));
		JSONObject said = (JSONObject) await(200).getSource();
		assertEquals("help", said.getString("content"));

		// The reply is sent under the dialog id taken from the d field of the visitor's message.
		logic.sendVisitorMessage(vid, said.getString("d"), "how can I help?");
		// The visitor reads the agent's reply through its own read page, polled until it is there.
		assertEquals("how can I help?", poll(site + "/visitor/read?vid=" + vid).getJSONObject(0).getString("content"));

		// shielded on its shield page, the visitor's texts reach nobody until the shield is off
		HttpRequest shield = HttpRequest.newBuilder(URI.create(site + "/im/admin/showshield.do?vid=" + vid))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("do=shield")).build();
		// The same POST toggles the shield: first on, so hidden reaches nobody, then off, so shown
		// arrives. Had hidden reached alice, it would be the next event 200 and fail the check.
		peer.send(shield, HttpResponse.BodyHandlers.ofString());
		http(site + "/visitor/say?vid=" + vid + "&text=hidden", null);
		peer.send(shield, HttpResponse.BodyHandlers.ofString());
		http(site + "/visitor/say?vid=" + vid + "&text=shown", null);
		assertEquals("shown", ((JSONObject) await(200).getSource()).getString("content"));
	}

	@Test
	public void j10_multiUserChatReachesEveryMember() throws Exception {
		// A null group id and the members bob and carol, under the dialog id d-multi.
		logic.sendGroupMessage(null, new LinkedList<String>(Arrays.asList("bob", "carol")), "d-multi", "hi both");
		JSONObject msg = bobGets("GROUP_MSG");
		assertEquals("d-multi", msg.getString("dlgid"));
		JSONObject content = JSONObject.fromObject(msg.getString("content"));
		// msgdata arrives HTML-encoded, hence the decode, and gusers names the members.
		assertEquals("hi both", IMUtils.htmlDecode(content.getString("msgdata")));
		assertTrue(content.getString("gusers").contains("carol"));
	}

	@Test
	public void j11_groupChatReachesTheGroupBothWays() throws Exception {
		// Group 1 with a Chinese name; the markup is sent as text and comes back encoded in
		// msgdata.
		logic.sendUserGroupMessage(1, "项目群", "<b>team</b>");
		JSONObject msg = bobGets("GROUP_TEXT_MSG");
		assertEquals("<b>team</b>", IMUtils.htmlDecode(JSONObject.fromObject(msg.getString("content")).getString("msgdata")));

		http(userget, "cmd=SEND_MSG&msgtype=GROUP_TEXT_MSG&to=1&totype=2&from=bob&fromtype=1&d=1&toname=x&content=back");
		// Bob's answer into group 1 reaches the client as event 602, carrying the group id 1 in d.
		assertEquals("1", ((JSONObject) await(602).getSource()).getString("d"));
	}

	@Test
	public void j12_acceptedBusinessFriendIsInBothTrees() throws Exception {
		// bob asks on the add page; alice accepts in the request window
		peer.send(HttpRequest.newBuilder(URI.create(site + "/im/admin/bussfriend.jsp?bfid=2"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("do=add&to=alice&partid=0&text=hi")).build(), HttpResponse.BodyHandlers.ofString());
		// Event 700 announces bob's request, after which the Swing request dialog should appear.
		await(700);
		JButton[] ok = { null };
		// The request dialog is a Swing frame, so visible frames are searched for it and its
		// confirm button for up to 5 s.
		for (int i = 0; i < 50 && ok[0] == null; i++, Thread.sleep(100)) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof BusinessFriendRequestDialog && f.isVisible()) {
					ok[0] = swingButton(f, "确定");
				}
			}
		}
		// doClick runs on the Swing event thread, as a user's click would.
		SwingUtilities.invokeAndWait(ok[0]::doClick);

		// The business friend tree is reached through the main window's private scroll pane by
		// reflection.
		JTree tree = (JTree) ((JScrollPane) field(IMClient.getApp().getMainWnd(), "businessFriendPanel")).getViewport().getView();
		String friends = "";
		// The user ids of all User nodes are listed again every 100 ms for up to 8 s, until bob is
		// among them.
		for (int i = 0; i < 80 && !friends.contains("bob"); i++, Thread.sleep(100)) {
			friends = "";
			for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
				Object node = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
				friends += node instanceof User ? ((User) node).getUserid() + " " : "";
			}
		}
		assertTrue(friends, friends.contains("bob"));
		// After alice accepts, bob's BUSSINESS_FRIEND message must carry code 2, and the INIT
		// answer on the peer's session must list alice among the business friends.
		assertEquals(2, JSONObject.fromObject(bobGets("BUSSINESS_FRIEND").getString("content")).getInt("code"));
		assertTrue(http(userget, "cmd=INIT").getJSONArray("bfusers").toString().contains("\"alice\""));
	}

	@Test
	public void j13_passRequestAcceptedInThePopupMovesTheVisitorsNextTextToTheClient() throws Exception {
		// This visitor's vid is kept in the static field for the later file test.
		visitor = http(site + "/visitor/enter?nickname=Ann", null).getString("vid");
		await(106);
		// The visitor is taken on the peer's session first, so it can then be passed on to alice.
		http(userget, "cmd=CMD_RECEIVE_VISITOR&v=" + visitor);
		// bob's pass request, as passDialogPacket builds it for code 0
		String accept = "<a href='javascript:takeOverVisitor(\"alice\", \"" + visitor + "\", \"" + visitor + "\");'>接受</a>";
		http(userget, "cmd=SEND_MSG&msgtype=MSG_PASS_DLG&to=alice&totype=1&from=bob&fromtype=1&code=0&vid=" + visitor
				+ "&innerdlgid=" + visitor + "&content=" + URLEncoder.encode(IMUtils.htmlEncode(accept), StandardCharsets.UTF_8));
		// The accept link is HTML-encoded and then URL-encoded; event 410 shows that the pass
		// request reached the client.
		await(410);
		// the popup's accept link, clicked once its page is in
		boolean[] clicked = { false };
		// Every shell is searched for the popup titled 系统消息 whose page has links; clicking the
		// first link runs takeOverVisitor.
		for (int i = 0; i < 100 && !clicked[0]; i++, Thread.sleep(100)) {
			display.syncExec(() -> {
				for (Shell s : display.getShells()) {
					Browser b = find(s, Browser.class, null);
					if (b != null && "系统消息".equals(s.getText()) && (Boolean) b.evaluate("return document.links.length > 0")) {
						b.execute("document.links[0].click()");
						clicked[0] = true;
					}
				}
			});
		}
		// Bob then gets MSG_PASS_DLG with code 1 in answer to his code 0 request, and the
		// visitor's next text arrives as event 200.
		assertEquals("1", JSONObject.fromObject(bobGets("MSG_PASS_DLG").getString("content")).getString("code"));
		http(site + "/visitor/say?vid=" + visitor + "&text=next", null);
		assertEquals("next", ((JSONObject) await(200).getSource()).getString("content"));
	}

	@Test
	public void j13_queuedVisitorMovedToItselfWithCode3IsQueuedThereAndSpeaksToIt() throws Exception {
		String vid = http(site + "/visitor/enter?nickname=Kim", null).getString("vid");
		await(106);
		http(site + "/visitor/say?vid=" + vid + "&text=hi", null);
		// alice has the two visitors before, bob none
		assertEquals("bob", ((JSONObject) await(108).getSource()).getString("s"));
		// what the visitor tree's 转交自己 sends
		logic.sendPassDialog("alice", vid, vid, 3, "");
		// Code 3 to herself places the visitor in alice's queue, raising a second event 108, this
		// time with s set to alice.
		assertEquals("alice", ((JSONObject) await(108).getSource()).getString("s"));
		http(site + "/visitor/say?vid=" + vid + "&text=again", null);
		assertEquals("again", ((JSONObject) await(200).getSource()).getString("content"));
	}

	@Test
	public void j14_systemMessageArrives() throws Exception {
		http(userget, "cmd=SEND_MSG&msgtype=MSG_SYSTEM&to=alice&totype=1&from=bob&fromtype=1&content=notice");
		// A MSG_SYSTEM message reaches the client as event 400 with its content.
		assertEquals("notice", ((JSONObject) await(400).getSource()).getString("content"));
	}

	@Test
	public void j15_chosenFontAndSendKeyHoldInAReopenedChatWindow() throws Exception {
		Shell chat = openChatWithBob();
		display.syncExec(() -> {
			ToolItem font = tool(chat, texts.getString("ChatWindow.font"));
			// The font item is pressed with asyncExec because the dialog it opens is modal and
			// would block a syncExec.
			display.asyncExec(() -> font.notifyListeners(SWT.Selection, new Event()));
		});
		// in the font dialog: a font chosen, then its select button
		boolean[] chosen = { false };
		for (int i = 0; i < 50 && !chosen[0]; i++, Thread.sleep(100)) {
			display.syncExec(() -> {
				if (display.getData("org.eclipse.swt.internal.gtk.getModalDialog") instanceof FontDialog) {
					// GTK's top-level windows are walked to find the visible modal one. A bold
					// 15-point font is set on it and an OK response emitted, with C strings ended
					// by a zero byte.
					for (long l = GTK.gtk_window_list_toplevels(); l != 0 && !chosen[0]; l = OS.g_list_next(l)) {
						long w = OS.g_list_data(l);
						if (GTK.gtk_window_get_modal(w) && GTK.gtk_widget_get_visible(w)) {
							GTK.gtk_font_chooser_set_font(w, "DejaVu Serif Bold 15\0".getBytes());
							OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_OK);
							chosen[0] = true;
						}
					}
				}
			});
		}
		// the send key button's menu: Ctrl+Enter
		Menu[] menu = { null };
		// A display-wide Show filter catches the popup menu that the send-key arrow button opens.
		Listener shown = e -> menu[0] = e.widget instanceof Menu ? (Menu) e.widget : menu[0];
		display.syncExec(() -> {
			display.addFilter(SWT.Show, shown);
			find(chat, Button.class, "\u25BE").notifyListeners(SWT.Selection, new Event());
		});
		for (int i = 0; i < 50 && menu[0] == null; i++) {
			Thread.sleep(100);
		}
		display.syncExec(() -> {
			display.removeFilter(SWT.Show, shown);
			for (MenuItem item : menu[0].getItems()) {
				if (item.getText().equals(texts.getString("ChatWindow.sendkey.ctrlenter"))) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			// The menu is hidden and the chat closed, so the chat opened below is a new window
			// built from the saved settings.
			menu[0].setVisible(false);
			find(chat, Button.class, texts.getString("ChatWindow.close")).notifyListeners(SWT.Selection, new Event());
		});

		openChatWithBob();
		String state = "";
		// Polls the editor page until sendKey starts with 1, the Ctrl+Enter choice, then compares
		// font family, size and weight.
		for (int i = 0; i < 50 && !state.startsWith("1"); i++, Thread.sleep(100)) {
			state = String.valueOf(editor("return window.editor ? sendKey + ' ' + editor().style.fontFamily + ' ' + editor().style.fontSize + ' ' + editor().style.fontWeight : ''"));
		}
		// The 15-point bold choice shows in the editor as 19px bold.
		assertEquals("1 \"DejaVu Serif\" 19px bold", state);
	}

	@Test
	public void j16_audioVideoRequestAcceptAndCloseReachBothSides() throws Exception {
		Shell closed = openChatWithBob();
		display.syncExec(() -> find(closed, Button.class, texts.getString("ChatWindow.close")).notifyListeners(SWT.Selection, new Event()));
		// bob asks for audio while alice has no chat with him open; she opens it, accepts with the link in the history and closes on the AV page
		http(userget, "cmd=SEND_MSG&msgtype=MSG_AUDIO&to=alice&totype=1&from=bob&fromtype=1&code=0");
		// Event 213 shows that bob's audio request arrived while his chat was closed.
		await(213);
		Shell chat = openChatWithBob();
		Browser history = page(chat, "historymsgwnd", "有音频聊天请求");
		// The click is wrapped in setTimeout so execute returns before the link's handler runs on
		// the page.
		display.syncExec(() -> history.execute("setTimeout(function() { document.querySelector('a[href*=acceptJS]').click(); })"));
		// Accepting sends bob MSG_AUDIO with code 2, and the AV page's button then sends him
		// MSG_VEDIO with code 4.
		assertEquals(2, JSONObject.fromObject(bobGets("MSG_AUDIO").getString("content")).getInt("code"));
		Browser av = page(chat, "audioandvideos", "othername: bob");
		display.syncExec(() -> av.execute("setTimeout(function() { document.querySelector('button').click(); })"));
		assertEquals(4, JSONObject.fromObject(bobGets("MSG_VEDIO").getString("content")).getInt("code"));
		// A null text waits until no AV page is shown any more.
		page(chat, "audioandvideos", null);
		// alice asks for video with the tool bar; bob accepts, then closes
		click(chat, texts.getString("ChatWindow.video"));
		// The video tool item sends bob code 1. His code 2 opens the AV page with chattype 1, and
		// his code 4 closes it.
		assertEquals(1, JSONObject.fromObject(bobGets("MSG_VEDIO").getString("content")).getInt("code"));
		http(userget, "cmd=SEND_MSG&msgtype=MSG_VEDIO&to=alice&totype=1&from=bob&fromtype=1&code=2");
		page(chat, "audioandvideos", "chattype: 1");
		http(userget, "cmd=SEND_MSG&msgtype=MSG_VEDIO&to=alice&totype=1&from=bob&fromtype=1&code=4");
		page(chat, "audioandvideos", null);
	}

	@Test
	public void j17_fileSentToTheVisitorDownloadsByteForByte() throws Exception {
		// 70000 bytes from a seeded Random, so the content is the same on every run.
		byte[] bytes = new byte[70000];
		new Random(17).nextBytes(bytes);
		Path file = Files.write(Path.of("target/offer.bin"), bytes);
		// what the visitor dialog's send-file item runs for the chosen file
		logic.sendFile(visitor, 0, visitor, file.toString(), 0, 0.0);
		JSONObject offer = poll(site + "/visitor/read?vid=" + visitor).getJSONObject(0);
		assertEquals(file.getFileName().toString(), offer.getJSONObject("content").getString("file"));
		HttpResponse<byte[]> got = null;
		// The offered url is fetched again every 100 ms, up to 50 times, until it answers 200.
		for (int i = 0; i < 50 && (got == null || got.statusCode() != 200); i++, Thread.sleep(100)) {
			got = peer.send(HttpRequest.newBuilder(URI.create(offer.getString("url"))).build(), HttpResponse.BodyHandlers.ofByteArray());
		}
		assertArrayEquals(bytes, got.body());
	}

	@Test(timeout = 20000)
	public void j18_anOfferedFileIsFetchedPeerToPeerFromTheClientsRoute() throws Exception {
		// A 300 KiB random file, read back through the tunnel in chunks of 100 KiB.
		byte[] file = new byte[300 * 1024];
		new Random().nextBytes(file);
		Path path = Files.write(Files.createTempFile("offer", ".bin"), file);
		// Offering the file over UDP has the client open its route; the loop waits until that
		// route exists.
		logic.sendFileUDP("uuid-p2p", "bob", 1, "alice-bob", path.toString(), 0, 0.0);
		while (logic.getUDPPacketWorker().getRoute() == null) {
			Thread.sleep(100);
		}

		// bob's side: a route of its own asks the client's route for the offered file
		TunnelUDP tun = new Route(null, 0).getConnection(new InetSocketAddress("127.0.0.1",
				logic.getUDPPacketWorker().getRoute().ds.getLocalPort())).createTunnel(false);
		// The request names bob and the offered uuid. The GetFileCommand2 reply must say ok and
		// give the full length before the bytes follow.
		tun.getTunnelOutputStream().writeCommand(new GetFileCommand("bob", "uuid-p2p"));
		TunnelInputStream tis = tun.getTunnelInputStream();
		GetFileCommand2 answer = new GetFileCommand2(tis.readCommand());
		assertTrue(answer.isOK());
		assertEquals(file.length, answer.getLength());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] data = new byte[100 * 1024];
		// Reads until the stream returns -1, then compares every byte with the file.
		for (int n; (n = tis.read(data, 0, data.length)) > -1;) {
			got.write(data, 0, n);
		}
		assertArrayEquals(file, got.toByteArray());
	}

	@Test(timeout = 30000)
	public void j18_cancelledTransferStopsAndIsNotReportedDone() throws Exception {
		Shell chat = openChatWithBob();
		Path path = Files.createTempFile("offer", ".bin");
		try (RandomAccessFile f = new RandomAccessFile(path.toFile(), "rw")) {
			// 100 << 20 is 104857600 bytes, large enough for the cancel to land while the transfer
			// is still running.
			f.setLength(100 << 20);
		}
		logic.sendFileUDP("uuid-cancel", "bob", 1, "alice-bob", path.toString(), 0, 0.0);
		TunnelUDP tun = new Route(null, 0).getConnection(new InetSocketAddress("127.0.0.1",
				logic.getUDPPacketWorker().getRoute().ds.getLocalPort())).createTunnel(false);
		tun.getTunnelOutputStream().writeCommand(new GetFileCommand("bob", "uuid-cancel"));
		TunnelInputStream tis = tun.getTunnelInputStream();
		// The reply's length shows that sending of the whole file has begun.
		assertEquals(100 << 20, new GetFileCommand2(tis.readCommand()).getLength());
		// at the first bytes bob presses 取消: his window sends the cancel, and alice's sending loop stops
		http(userget, "cmd=SEND_MSG&msgtype=MSG_FILE&to=alice&totype=1&from=bob&fromtype=1&code=3&file_command=cancel&uuid=uuid-cancel&file=x&filename="
				+ URLEncoder.encode(path.toString(), StandardCharsets.UTF_8));
		long got = 0;
		// Counts bytes until the stream ends; a total below the file size shows the sending loop
		// stopped early.
		for (int n; (n = tis.read(new byte[1024], 0, 1024)) > -1;) {
			got += n;
		}
		assertTrue(got + " bytes", got < 100 << 20);
		// The history must show the cancel text and never the done text.
		Browser history = page(chat, "historymsgwnd", texts.getString("ChatWindow.cancelfile"));
		display.syncExec(() -> assertFalse(history.getText().contains(texts.getString("ChatWindow.donefile"))));
	}

	@Test
	public void j19_screenCaptureIsUploadedAndPutInTheEditor() throws Exception {
		Shell chat = openChatWithBob();
		display.syncExec(() -> {
			// After the capture item is pressed, the overlay is found as a visible shell whose
			// only child is a Canvas.
			tool(chat, texts.getString("ChatWindow.capturescreen")).notifyListeners(SWT.Selection, new Event());
			// the overlay: a rectangle dragged, then a double-click
			for (Shell s : display.getShells()) {
				if (s.isVisible() && s.getChildren().length == 1 && s.getChildren()[0] instanceof Canvas) {
					Control canvas = s.getChildren()[0];
					// a double-click with nothing dragged yet copies nothing and leaves the overlay open
					canvas.notifyListeners(SWT.MouseDoubleClick, new Event());
					// A drag from (20,20) to (70,50) selects 50 by 30 pixels, the size then
					// checked on the uploaded JPEG.
					for (int[] drag : new int[][] { { SWT.MouseDown, 20, 20 }, { SWT.MouseMove, 70, 50 }, { SWT.MouseUp, 70, 50 } }) {
						Event e = new Event();
						e.button = 1;
						e.x = drag[1];
						e.y = drag[2];
						canvas.notifyListeners(drag[0], e);
					}
					// The final double-click is queued so that this syncExec returns before the
					// capture and upload run.
					display.asyncExec(() -> canvas.notifyListeners(SWT.MouseDoubleClick, new Event()));
				}
			}
		});
		String src = "";
		// Polls the editor for an img for up to 10 s, then fetches its src, which must start with
		// the screenshot URL.
		for (int i = 0; i < 100 && src.isEmpty(); i++, Thread.sleep(100)) {
			src = String.valueOf(editor("var i = window.editor && editor().querySelector('img'); return i ? i.getAttribute('src') : ''"));
		}
		assertTrue(src, src.startsWith(IMClientConst.URL_SCREENSHOT));
		BufferedImage jpeg = ImageIO.read(peer.send(HttpRequest.newBuilder(URI.create(src)).build(), HttpResponse.BodyHandlers.ofInputStream()).body());
		assertEquals(50, jpeg.getWidth());
		assertEquals(30, jpeg.getHeight());
	}

	@Test
	public void j24_mainWindowPageOpensWithTheSessionCookie() throws Exception {
		click(shell, texts.getString("MainWindow.historymsg"));
		// the server knows alice by the browser's cookie alone: her history lists what she sent bob
		page(shell, "s_msglog.jsp", "hello bob");
	}

	@Test
	public void j99_logoutFromTheMainMenuEndsTheSession() throws Exception {
		// what the main menu's logout item runs
		Method logout = MainWindow.class.getDeclaredMethod("logout");
		// logout is private in MainWindow, so it is called by reflection on the UI thread.
		logout.setAccessible(true);
		display.syncExec(() -> {
			try {
				logout.invoke(IMClient.getApp().getMainWnd());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// Event 102 follows the logout; the loop then waits until the login button is shown again
		// and isLogined is false.
		await(102);
		Button[] login = { null };
		for (int i = 0; i < 50 && (login[0] == null || logic.isLogined()); i++, Thread.sleep(100)) {
			display.syncExec(() -> login[0] = find(shell, Button.class, texts.getString("LoginWindow.login")));
		}
		assertNotNull(login[0]);
		assertFalse(logic.isLogined());
	}

	/** Double-clicks bob in the colleague tree, as a user opens a chat; returns its window. */
	private static Shell openChatWithBob() throws Exception {
		ColleagueTree colleagues = (ColleagueTree) field(IMClient.getApp().getMainWnd(), "colleagueTree");
		Shell[] chat = { null };
		display.syncExec(() -> {
			// bob is selected and the tree double-clicked, and in the same UI task the chat is
			// looked up under the dialog id alice-bob.
			TreeItem bob = colleagues.getTreeItem("bob");
			bob.getParent().setSelection(bob);
			bob.getParent().notifyListeners(SWT.MouseDoubleClick, new Event());
			chat[0] = ChatManager.getChatManager().getChatWindow("alice-bob").getChatWnd();
		});
		return chat[0];
	}

	/** Runs a script in the editor page of the chat with bob and returns its result. */
	private static Object editor(String script) throws Exception {
		// editorWnd is the chat's private Browser; evaluate runs on the UI thread and returns the
		// script's value.
		Browser editor = (Browser) field(ChatManager.getChatManager().getChatWindow("alice-bob"), "editorWnd");
		Object[] result = { null };
		display.syncExec(() -> result[0] = editor.evaluate(script));
		return result[0];
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared by the owner's own class, not those of its
		// superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Waits for a shown page whose address holds url and whose text holds text; a null text waits for none. */
	private static Browser page(Shell in, String url, String text) throws Exception {
		Object[] page = { null, null };
		// Up to 150 tries 100 ms apart; the body text is read only once readyState is complete,
		// and null before that.
		for (int i = 0; i < 150; i++, Thread.sleep(100)) {
			display.syncExec(() -> {
				page[0] = find(in, Browser.class, url);
				page[1] = page[0] == null ? null
						: ((Browser) page[0]).evaluate("return document.readyState == 'complete' ? document.body.innerText : null");
			});
			// With a null text, success means no matching browser is left; otherwise the loaded
			// text must contain the given text.
			if (text == null ? page[0] == null : page[1] != null && ((String) page[1]).contains(text)) {
				return (Browser) page[0];
			}
		}
		throw new AssertionError(url + (text == null ? " still shown" : " shows no " + text));
	}

	/** Clicks the tool bar item of that text or tool tip, as a user does. */
	private static void click(Composite parent, String name) {
		display.syncExec(() -> tool(parent, name).notifyListeners(SWT.Selection, new Event()));
	}

	private static ToolItem tool(Composite parent, String name) {
		for (Control c : parent.getChildren()) {
			// Depth first through composites; an item matches on its text or its tool tip, and
			// null comes back if none matches.
			for (ToolItem t : c instanceof ToolBar ? ((ToolBar) c).getItems() : new ToolItem[0]) {
				if (name.equals(t.getText()) || name.equals(t.getToolTipText())) {
					return t;
				}
			}
			ToolItem found = c instanceof Composite ? tool((Composite) c, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JButton swingButton(Container parent, String text) {
		for (Component c : parent.getComponents()) {
			// Depth first over Swing containers, returning the first JButton whose text matches
			// exactly.
			JButton found = c instanceof JButton && text.equals(((JButton) c).getText()) ? (JButton) c
					: c instanceof Container ? swingButton((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			// Only visible controls count. When a text is given, a Browser matches on its URL and
			// any other control is cast to Button and matched on its label, so text is passed only
			// when looking for a Button or a Browser.
			if (type.isInstance(c) && c.isVisible() && (text == null
					|| (c instanceof Browser ? ((Browser) c).getUrl().contains(text) : text.equals(((Button) c).getText())))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void j17b_aDownloadAnsweredWithAnErrorFailsAndLeavesNoFile() throws Exception {
		Path target = Path.of("target/no-such-download.bin");
		// The target is deleted first, so a file left by an earlier run cannot hide one left by
		// this download.
		Files.deleteIfExists(target);
		// Downloading the unknown uuid must throw and leave no file at the target path.
		assertThrows(RuntimeException.class, () -> new DownloadHelper().download("x.bin", target.toString(), "x.bin", "no-such-uuid", null));
		assertFalse(Files.exists(target));
	}

	@Test
	public void j10_departmentPickedBesideAColleagueOpensTheChatWithThatColleague() throws Exception {
		Shell chat = openChatWithBob();
		// The open chat windows are copied before the choice, so the window opened by it is the
		// one not in the copy.
		Object windows = field(ChatManager.getChatManager(), "chatWindows");
		ChatWindow[] opened = { null };
		display.syncExec(() -> {
			Collection<?> before = new ArrayList<Object>(((Map<?, ?>) windows).values());
			new SelectUserWindow(0, 0, ChatManager.getChatManager().getChatWindow("alice-bob")).open();
			for (Shell s : display.getShells()) {
				if (s.isVisible() && texts.getString("ChatWindow.selectuser").equals(s.getText())) {
					Tree tree = find(s, Tree.class, null);
					// The second root's second item must be carol, checked through its data.
					TreeItem carol = tree.getItem(1).getItem(1);
					assertEquals("carol", carol.getData());
					// carol and her department, 客服部, whose other colleague is bob
					tree.setSelection(new TreeItem[] { carol.getParentItem(), carol });
					find(s, Button.class, texts.getString("SetWindow.ok")).notifyListeners(SWT.Selection, new Event());
				}
			}
			for (Object w : ((Map<?, ?>) windows).values()) {
				opened[0] = before.contains(w) ? opened[0] : (ChatWindow) w;
			}
		});
		// Picking carol together with her department still opens a chat with carol alone.
		assertEquals(Arrays.asList("carol"), opened[0].getUsers());
		// the members' list: carol, offline, after alice
		display.syncExec(() -> {
			try {
				// rightViews holds the side panels. In the members panel alice comes first and
				// carol second, and both windows are then closed.
				for (Object v : (Object[]) field(opened[0], "rightViews")) {
					if (v != null && v.getClass().getSimpleName().equals("ChatUsersPanel")) {
						Tree members = (Tree) field(v, "userlist");
						assertEquals("alice", members.getItem(0).getData());
						assertEquals("carol", members.getItem(1).getData());
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			find(opened[0].getChatWnd(), Button.class, texts.getString("ChatWindow.close")).notifyListeners(SWT.Selection, new Event());
			find(chat, Button.class, texts.getString("ChatWindow.close")).notifyListeners(SWT.Selection, new Event());
		});
	}

	@Test
	public void j21_recentListGoesOnPastAGroupTheClientNoLongerKnows() throws Exception {
		IMClient.getApp().getDbClientLogic().addRecentTalkColleague("carol", "Carol");
		Thread.sleep(50);
		IMClient.getApp().getDbClientLogic().addRecentTalkColleagueUserGroup("carol,bob", "left", "999");
		// After a synchronous refresh, carol must be in the recent list while the entry for group
		// 999, which the client does not know, is left out.
		IMClient.getApp().getMainWnd().getRecentTalkTree().refreshSyn();
		Tree recent = (Tree) field(IMClient.getApp().getMainWnd().getRecentTalkTree(), "userlist");
		StringBuilder senders = new StringBuilder();
		display.syncExec(() -> {
			for (TreeItem item : recent.getItems()) {
				senders.append(item.getData()).append(' ');
			}
		});
		assertTrue(senders.toString(), senders.toString().contains("carol "));
		assertFalse(senders.toString(), senders.toString().contains("carol,bob"));
	}

	@Test
	public void j24_aClosedBrowserWindowIsDisposedAndOneMadeHiddenOpensFullyWhenShown() throws Exception {
		String url = site + "/im/admin/s_msglog.jsp";
		Shell[] first = { null };
		display.syncExec(() -> {
			// A window opened as shown and then closed must be disposed.
			first[0] = BrowserWindow.openWithBrowseWindow(url, "log", true).getBrowser().getShell();
			first[0].close();
		});
		display.syncExec(() -> {
			assertTrue(first[0].isDisposed());
			// Opened hidden, then opened again for the same url with show true, this shell must
			// show and take the main window's title.
			Shell hidden = BrowserWindow.openWithBrowseWindow(url, null, false).getBrowser().getShell();
			assertFalse(hidden.isVisible());
			BrowserWindow.openWithBrowseWindow(url, null, true);
			// the first show loads the page and sets the title, the main window's for none given
			assertEquals(shell.getText(), hidden.getText());
			hidden.close();
		});
	}

	@Test
	public void j99_visitorTreeAfterLogoutHasItsTitledRootsAlone() throws Exception {
		Object visitors = field(IMClient.getApp().getMainWnd(), "visitorTree");
		TreeItem[] roots = (TreeItem[]) field(visitors, "visitorTreeRoots");
		display.syncExec(() -> {
			// After logout each visitor root must have no children and a title ending with a count
			// of zero.
			for (TreeItem root : roots) {
				assertEquals(root.getText(), 0, root.getItemCount());
				assertTrue(root.getText().endsWith("[0]"));
			}
		});
	}

	/** With auto-popup on, a colleague's text opens its window, made on the UI thread. */
	@Test
	public void j08b_autoPopupOpensTheColleaguesWindowWithTheText() throws Exception {
		// autoPopupWnd is private in ClientCfg, so it is set by reflection and turned off again in
		// finally for the later tests.
		Field auto = ClientCfg.class.getDeclaredField("autoPopupWnd");
		auto.setAccessible(true);
		auto.set(IMClient.getApp().getClientCfg(), true);
		try {
			http(userget, "cmd=SEND_MSG&msgtype=MSG&to=alice&totype=1&from=bob&fromtype=1&content=popped");
			await(200);
			assertTrue(historyText("alice-bob", "popped").contains("popped"));
		} finally {
			auto.set(IMClient.getApp().getClientCfg(), false);
		}
	}

	/** The tray's click for pending texts, while a text goes to its open window, does not hang the client. */
	@Test(timeout = 30000)
	public void j08b_trayClickWhileATextGoesToItsOpenWindowDoesNotHang() throws Exception {
		openChatWithBob();
		// A hand-made event 200 from bob, of the kind the network thread delivers.
		IMEvent text = new IMEvent(200, JSONObject.fromObject("{\"msgid\":\"tray\",\"from\":\"bob\",\"fromtype\":1,"
				+ "\"to\":\"alice\",\"totype\":1,\"sendtime\":\"2026-01-01 10:00:00\",\"content\":\"while clicked\"}"));
		boolean[] done = { false };
		// On the UI thread the event is handed over from another thread, and the tray popup runs
		// 500 ms later; done is set only if neither step blocks.
		display.asyncExec(() -> {
			// the network thread hands the text to the window, then the tray is clicked
			new Thread(() -> ChatManager.getChatManager().onEvent(text)).start();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ChatManager.getChatManager().popupPendingEvent();
			done[0] = true;
		});
		// Waits up to 10 s for the UI task, well inside the 30-second test timeout.
		for (int i = 0; i < 100 && !done[0]; i++) {
			Thread.sleep(100);
		}
		assertTrue(done[0]);
		assertTrue(historyText("alice-bob", "while clicked").contains("while clicked"));
	}

	/** A group text that comes before its new window's page is in, and texts with quotes and backslashes, show as sent. */
	@Test
	public void j10b_groupTextsShowAsSentBeforeAndAfterTheWindowsPageIsIn() throws Exception {
		// A group message to alice in dialog d-quotes, with its members in gusers and its content
		// HTML-encoded.
		String group = "cmd=SEND_MSG&msgtype=GROUP_MSG&to=alice&totype=1&from=bob&fromtype=1&d=d-quotes&gusers=bob,carol,alice&content=";
		http(userget, group + URLEncoder.encode(IMUtils.htmlEncode("first of the group"), StandardCharsets.UTF_8));
		String shown = historyText("d-quotes", "first of the group");
		// The first text arrives before the new window's page is in and must show without the raw
		// gusers data.
		assertFalse(shown, shown.contains("gusers"));

		// This text holds quotes and backslashes and is checked both in the group window and in
		// the chat with bob.
		String path = "saved in \"C:\\temp\\\" ok";
		http(userget, group + URLEncoder.encode(IMUtils.htmlEncode(path), StandardCharsets.UTF_8));
		assertTrue(historyText("d-quotes", path).contains(path));
		Shell chat = openChatWithBob();
		http(userget, "cmd=SEND_MSG&msgtype=MSG&to=alice&totype=1&from=bob&fromtype=1&content=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
		await(200);
		// endsWith checks that the path is the last text shown in the chat with bob.
		assertTrue(historyText("alice-bob", path).endsWith(path));
		display.syncExec(() -> find(chat, Button.class, texts.getString("ChatWindow.close")).notifyListeners(SWT.Selection, new Event()));
	}

	/** Waits until the chat window's message page holds the text; returns the page's text. */
	private static String historyText(String dialogid, String text) throws Exception {
		String[] shown = { "" };
		// Up to 100 tries 100 ms apart. A missing window or history page reads as empty, and the
		// last trimmed reading is returned even when nothing matched.
		for (int i = 0; i < 100 && !shown[0].contains(text); i++, Thread.sleep(100)) {
			display.syncExec(() -> {
				ChatWindow w = ChatManager.getChatManager().getChatWindow(dialogid);
				Browser history = null;
				try {
					history = w == null ? null : (Browser) field(w, "historyMsgWnd");
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				Object t = history == null ? null : history.evaluate("return document.body ? document.body.innerText : ''");
				shown[0] = t == null ? "" : ((String) t).trim();
			});
		}
		return shown[0];
	}
}
