package com.im.client.config;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.prefs.Preferences;

import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

import com.im.client.proxy.ProxyInfo;

/**
 * java.util.prefs is pointed at target/prefs by the build (surefire's argLine).
 */
public class SettingsTest {

	@Test
	public void rememberedAccountIsOfferedAfterRestartAndForgottenWithoutRemember() throws Exception {
		LoginInfo login = new LoginInfo();
		login.setRememberPassword(true);
		login.setAutoLogin(true);
		login.addAccount("settings-alice", "s3cret");
		login.save();

		String stored = Preferences.userRoot().node("uinicall/login/accounts/settings-alice").get("password", "");
		assertFalse(stored.isEmpty());
		assertFalse(stored.contains("s3cret"));

		LoginInfo restarted = new LoginInfo();
		assertEquals("settings-alice", restarted.getUsernames()[0]);
		assertEquals("s3cret", restarted.getPasswordByAccount("settings-alice"));
		assertTrue(restarted.isAutoLogin());

		restarted.setRememberPassword(false);
		restarted.save();
		LoginInfo again = new LoginInfo();
		assertTrue(Arrays.asList(again.getUsernames()).contains("settings-alice"));
		assertEquals("", again.getPasswordByAccount("settings-alice"));
	}

	@Test
	public void userSettingsAreSavedPerUser() {
		ClientCfg cfg = new ClientCfg("settings-bob");
		cfg.setSendkey(1);
		cfg.setAutoHide(true);
		cfg.setFormpos("10,20");
		cfg.setFontRGB(new RGB(1, 2, 3));
		cfg.setPickMsgHotkey("CTRL + SHIFT + K");
		cfg.save("settings-bob");

		ClientCfg read = new ClientCfg("settings-bob");
		assertEquals(1, read.getSendkey());
		assertTrue(read.isAutoHide());
		assertEquals("10,20", read.getFormpos());
		assertEquals(new RGB(1, 2, 3), read.getFontRGB());
		assertEquals("CTRL + SHIFT + K", read.getPickMsgHotkey());

		ClientCfg other = new ClientCfg("settings-carol");
		assertEquals(0, other.getSendkey());
		assertFalse(other.isAutoHide());
		assertEquals("CTRL + ALT + M", other.getPickMsgHotkey());
	}

	@Test
	public void proxySettingsAreSavedAndReadBack() {
		ProxyInfo proxy = new ProxyInfo();
		proxy.setProxyType(ProxyInfo.ProxyType.SOCKS5);
		proxy.setProxyAddress("127.0.0.1");
		proxy.setProxyPort(1080);
		proxy.setProxyUsername("u");
		proxy.setProxyPassword("p");
		proxy.save();

		ProxyInfo read = new ProxyInfo();
		assertEquals(ProxyInfo.ProxyType.SOCKS5, read.getProxyType());
		assertEquals("127.0.0.1", read.getProxyAddress());
		assertEquals(1080, read.getProxyPort());
		assertEquals("u", read.getProxyUsername());
		assertEquals("p", read.getProxyPassword());
	}

	@Test
	public void serverPushedKeysOverrideOnlyThemselves() {
		ConnectionCfg cfg = new ConnectionCfg();
		String chatUrl = cfg.getChatUrl();
		assertFalse(cfg.isEnableComet());

		cfg.setConnectionCfgDynamic("{\"kscecomet\":\"1\",\"kscuport\":9001,\"kscfileurl\":\"http://127.0.0.1:9000/f\"}");
		assertTrue(cfg.isEnableComet());
		assertEquals(9001, cfg.getImServerPort());
		assertEquals("http://127.0.0.1:9000/f", cfg.getFileUrl());
		assertEquals(chatUrl, cfg.getChatUrl());

		cfg.setConnectionCfgDynamic("not json");
		assertEquals(9001, cfg.getImServerPort());
	}
}
