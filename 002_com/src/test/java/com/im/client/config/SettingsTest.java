/*
 * Exercises settings end to end on the running client: saved accounts in java.util.prefs, the
 * proxy window carrying the next login through a small SOCKS5 relay, settings pages read back by
 * fresh ClientCfg objects, and server-pushed connection keys. Tests run in name order, so
 * loginGoesThroughTheProxySavedInItsWindow logs alice in with 123456 before
 * normalPageSettingsAreInForceAfterRestart expects that name and password to be stored. Widgets
 * are touched only inside syncExec or asyncExec on the client's display, and the helpers find
 * shells and controls by their texts from the client's resource bundle.
 */
package com.im.client.config;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.im.client.ClientJobsTest;
import com.im.client.IMClient;

/**
 * java.util.prefs is pointed at target/prefs by the build (surefire's argLine). The client runs as
 * main starts it, against the server replacement (started as ClientJobsTest starts them); the
 * settings windows are used in order, the second where the first ended (logged in as alice).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	/**
	 * Taken once from the started client and shared by every test; widget calls must run on this
	 * display's thread.
	 */
	private static Display display;
	private static Shell shell;
	private static ResourceBundle texts;

	@BeforeClass
	public static void start() throws Exception {
		ClientJobsTest.start();
		display = IMClient.getApp().getMainWnd().getDisplay();
		shell = IMClient.getApp().getMainWnd().getMainShell();
		// Window titles and button labels are looked up through this bundle, so the tests follow
		// the client's language.
		texts = IMClient.getApp().getClientCfg().getResBundle();
	}

	@Test
	public void rememberedAccountIsOfferedAfterRestartAndForgottenWithoutRemember() throws Exception {
		// A fresh LoginInfo saving its own account name, so the account the login test uses is
		// left alone.
		LoginInfo login = new LoginInfo();
		login.setRememberPassword(true);
		login.setAutoLogin(true);
		login.addAccount("settings-alice", "s3cret");
		login.save();

		// The password is read raw from the account's preference node: it must be stored, and not
		// as the plain text.
		String stored = Preferences.userRoot().node("uinicall/login/accounts/settings-alice").get("password", "");
		assertFalse(stored.isEmpty());
		assertFalse(stored.contains("s3cret"));

		// A new LoginInfo reads everything back from preferences, as a restart would.
		LoginInfo restarted = new LoginInfo();
		assertEquals("settings-alice", restarted.getUsernames()[0]);
		assertEquals("s3cret", restarted.getPasswordByAccount("settings-alice"));
		assertTrue(restarted.isAutoLogin());

		// Without remember-password, saving keeps the account name but its password reads back as
		// empty.
		restarted.setRememberPassword(false);
		restarted.save();
		LoginInfo again = new LoginInfo();
		assertTrue(Arrays.asList(again.getUsernames()).contains("settings-alice"));
		assertEquals("", again.getPasswordByAccount("settings-alice"));
	}

	/** A SOCKS5 proxy saved in the proxy window after the start carries the next login. */
	@Test
	public void loginGoesThroughTheProxySavedInItsWindow() throws Exception {
		// Copy-on-write because the proxy's accept thread adds targets while the test thread later
		// reads them.
		List<String> targets = new CopyOnWriteArrayList<String>();
		int port = socks5(targets);
		// syncExec waits until the proxy settings are confirmed with OK, so they are saved before
		// the login starts; the host and port go into the window's first two text fields in
		// widget-tree order.
		display.syncExec(() -> {
			IMClient.getApp().getMainWnd().tryOpenProxySettingWindow();
			Shell window = shell(texts.getString("LoginWindow.setnetwork"));
			controls(window, Combo.class).get(0).select(1);
			controls(window, Text.class).get(0).setText("127.0.0.1");
			controls(window, Text.class).get(1).setText(port + "");
			press(window, texts.getString("SetWindow.ok"));
		});
		// asyncExec queues the login without waiting, leaving the test thread free to poll for its
		// result.
		display.asyncExec(() -> {
			controls(shell, Combo.class).get(0).setText("alice");
			controls(shell, Text.class).get(0).setText("123456");
			press(shell, texts.getString("LoginWindow.login"));
		});
		// Polls up to 200 times at 100 ms, about 20 seconds.
		for (int i = 0; i < 200 && !IMClient.getApp().getClientLogic().isLogined(); i++) {
			Thread.sleep(100);
		}
		assertTrue(IMClient.getApp().getClientLogic().isLogined());
		ConnectionCfg server = IMClient.getApp().getConnectionCfg();
		// The set drops repeats, so every connection made through the proxy, and at least one,
		// went to the chat server's host and port. Targets are noted as numeric addresses, so this
		// matches only when the chat host name is given as one.
		assertEquals(Collections.singleton(server.getChatHostName() + ":" + server.getChatPort()), new HashSet<String>(targets));
	}

	/** Auto-login and auto-hide ticked on the normal page are in force at the next start. */
	@Test
	public void normalPageSettingsAreInForceAfterRestart() {
		// setSelection ticks the boxes directly; OK then saves the page.
		display.syncExec(() -> {
			IMClient.getApp().getMainWnd().tryOpenSystemSettingWindow();
			Shell window = shell(texts.getString("SetWindow.title"));
			button(window, texts.getString("SetWindow.autologin")).setSelection(true);
			button(window, texts.getString("SetWindow.autohide")).setSelection(true);
			press(window, texts.getString("SetWindow.ok"));
		});
		// A new ClientCfg reads the saved settings back; alice and 123456 come from the login test
		// that runs earlier in name order.
		ClientCfg restarted = new ClientCfg();
		assertEquals("alice", restarted.getLoginInfo().getUsername());
		assertTrue(restarted.getLoginInfo().isAutoLogin());
		assertEquals("123456", restarted.getLoginInfo().getPassword());
		assertTrue(restarted.isAutoHide());
		// Auto-hide is stored per user, so bob's stays off.
		assertFalse(new ClientCfg("bob").isAutoHide());
	}

	/** The personal page saved by Apply leaves no change to save or to ask about at OK or Cancel. */
	@Test
	public void personalPageSavedByApplyLeavesNothingToSave() {
		display.syncExec(() -> {
			IMClient.getApp().getMainWnd().tryOpenSystemSettingWindow();
			Shell window = shell(texts.getString("SetWindow.title"));
			// The window object is fetched by its managed name so call can reach its private
			// methods.
			Object setting = IMClient.getApp().getMainWnd().getManagedWindow("systemsetting");
			// what the page's setModified callback runs
			call(setting, "setBrowserModified");
			press(window, texts.getString("SetWindow.apply"));
			assertFalse((Boolean) call(setting, "isModified"));
			// If OK still asked about unsaved changes, that question would wait for an answer
			// inside this syncExec and the test would not end.
			press(window, texts.getString("SetWindow.ok"));
		});
	}

	@Test
	public void serverPushedKeysOverrideOnlyThemselves() {
		// A fresh ConnectionCfg gives the values before any push; the chat URL is kept to show an
		// unpushed key keeps its value.
		ConnectionCfg cfg = new ConnectionCfg();
		String chatUrl = cfg.getChatUrl();
		assertFalse(cfg.isEnableComet());

		// Only the three pushed keys change: kscecomet "1" turns comet on, kscuport sets the IM
		// server port and kscfileurl the file URL.
		cfg.setConnectionCfgDynamic("{\"kscecomet\":\"1\",\"kscuport\":9001,\"kscfileurl\":\"http://127.0.0.1:9000/f\"}");
		assertTrue(cfg.isEnableComet());
		assertEquals(9001, cfg.getImServerPort());
		assertEquals("http://127.0.0.1:9000/f", cfg.getFileUrl());
		assertEquals(chatUrl, cfg.getChatUrl());

		// Text that is not JSON leaves the earlier pushed values as they were.
		cfg.setConnectionCfgDynamic("not json");
		assertEquals(9001, cfg.getImServerPort());
	}

	/** A SOCKS5 proxy (no authentication, CONNECT to an address) that relays and notes each target. */
	private static int socks5(List<String> targets) throws IOException {
		// Port 0 lets the system choose a free loopback port, which is returned to the caller.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			// Connections are taken one at a time, but each relays on its own threads, so an open
			// connection does not hold up the next accept; an IOException here ends the proxy.
			try {
				while (true) {
					Socket client = server.accept();
					DataInputStream in = new DataInputStream(client.getInputStream());
					// The greeting is version, method count and methods: the unsigned short takes
					// the first two bytes, its low byte is the method count, and those method
					// bytes are skipped. The reply 5, 0 picks no authentication.
					in.readFully(new byte[in.readUnsignedShort() & 0xff]);
					client.getOutputStream().write(new byte[] { 5, 0 });
					// The request head is version, command, reserved and address type; type 4 is
					// IPv6 with 16 bytes, any other type is read as a 4-byte IPv4 address, then
					// the 2-byte port follows.
					byte[] head = new byte[4];
					in.readFully(head);
					byte[] address = new byte[head[3] == 4 ? 16 : 4];
					in.readFully(address);
					InetSocketAddress target = new InetSocketAddress(InetAddress.getByAddress(address), in.readUnsignedShort());
					targets.add(target.getHostString() + ":" + target.getPort());
					Socket upstream = new Socket(target.getAddress(), target.getPort());
					// Success reply: version 5, status 0, reserved, IPv4 type, zero address and
					// port.
					client.getOutputStream().write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
					relay(client, upstream);
					relay(upstream, client);
				}
			} catch (IOException e) {
				// the test's JVM ends
			}
		});
		// Daemon, so the JVM can exit while accept still blocks.
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	private static void relay(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				// Copies until the source ends, then half-closes the other side to pass the end
				// on; one relay runs in each direction.
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static Shell shell(String title) {
		// The first open shell with exactly this title; get throws NoSuchElementException when
		// none is open.
		return Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().get();
	}

	/**
	 * Depth first in child order, each match added before its own children, so the indices the
	 * tests use follow the widget tree; a matching Composite is also searched.
	 */
	private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(controls((Composite) c, type));
			}
		}
		return found;
	}

	private static Button button(Composite parent, String text) {
		return controls(parent, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	private static void press(Composite parent, String text) {
		// Sends a selection event straight to the button's listeners on the calling thread, which
		// must be the display thread; the button's own state is not changed.
		button(parent, text).notifyListeners(SWT.Selection, new Event());
	}

	private static Object call(Object owner, String method) {
		try {
			// getDeclaredMethod finds only no-argument methods declared on the object's own class,
			// not inherited ones; setAccessible lets private ones be called.
			Method m = owner.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(owner);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, including an exception thrown by the called method itself,
			// fails the test.
			throw new AssertionError(e);
		}
	}
}
