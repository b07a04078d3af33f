/*
 * Loads the proxy settings from the uinicall/proxy preferences node when constructed, keeps them
 * in fields changed through the setters, and writes all five back with save. The node is the same
 * for every user, unlike the per-user nodes of ClientCfg.
 */
package com.im.client.proxy;

import java.util.prefs.Preferences;

/**
 * 代理设置，与登录信息一起保存在 java.util.prefs 中。
 */
public class ProxyInfo {
	public enum ProxyType {
		NONE, SOCKS5, HTTP
	}

	private ProxyType proxyType;
	private String proxyAddress;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;

	/**
	 * Loads the saved values; with nothing saved there is no proxy.
	 */
	public ProxyInfo() {
		Preferences pref = getPref();
		// The saved name goes through valueOf, which is case-sensitive and throws
		// IllegalArgumentException for anything but NONE, SOCKS5 or HTTP.
		proxyType = ProxyType.valueOf(pref.get("type", ProxyType.NONE.name()));
		proxyAddress = pref.get("address", "");
		// Port defaults to 80 when none is saved.
		proxyPort = pref.getInt("port", 80);
		proxyUsername = pref.get("username", "");
		proxyPassword = pref.get("password", "");
	}

	private static Preferences getPref() {
		return Preferences.userRoot().node("uinicall/proxy");
	}

	public void save() {
		Preferences pref = getPref();
		// The type is stored by enum name so that the constructor's valueOf reads it back.
		pref.put("type", proxyType.name());
		// Preferences.put throws on null, so address, user name and password must be non-null at
		// save; the constructor gives each at least "".
		pref.put("address", proxyAddress);
		pref.putInt("port", proxyPort);
		pref.put("username", proxyUsername);
		pref.put("password", proxyPassword);
	}

	public ProxyType getProxyType() {
		return proxyType;
	}

	public void setProxyType(ProxyType proxyType) {
		this.proxyType = proxyType;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
