/*
 * Checks for a newer client version. checkUpdateSyn loads the bundled update.properties, takes the
 * update URL from it, loads update.properties from that directory and compares the two version
 * numbers. load applies 5-second timeouts only when setUpdateTimeout(true) was called first. Any
 * failure in loading or parsing prints a message and reports no update.
 */
package com.im.client.update;

import com.im.client.IMClient;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * 版本检查：比较本地 update.properties 的版本号与升级地址(目录)下 update.properties 的版本号。
 */
public class Updater {

	private static final int TIMEOUT = 5000;

	private boolean showAskDialog = true;
	private boolean updateTimeout = false;

	public void setShowAskDialog(boolean showAskDialog) {
		this.showAskDialog = showAskDialog;
	}

	/** true 时读取升级地址限时 5 秒 */
	public void setUpdateTimeout(boolean updateTimeout) {
		this.updateTimeout = updateTimeout;
	}

	/**
	 * 有新版本时返回 true；读不到任何一个版本都返回 false。showAskDialog 时先询问，同意则运行升级程序。
	 */
	public boolean checkUpdateSyn() {
		try {
			UpdateConfig local = new UpdateConfig(load(getClass().getResource("/update.properties")));
			// A trailing slash is appended only when missing, so the remote file name joins the
			// directory correctly.
			String dir = local.getUpdateUrl().endsWith("/") ? local.getUpdateUrl() : local.getUpdateUrl() + "/";
			UpdateConfig remote = new UpdateConfig(load(new URL(dir + "update.properties")));
			boolean newer = compareVersion(remote.getVersionNum(), local.getVersionNum()) > 0;
			// The dialog appears only when a newer version exists and asking is enabled; the
			// return value does not depend on the user's answer.
			if (newer && showAskDialog && JOptionPane.showConfirmDialog(null, "发现新版本，是否立即更新？", "更新",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				IMClient.updateDirect();
			}
			return newer;
		} catch (Exception e) {
			System.out.println("检查更新失败 " + e);
			return false;
		}
	}

	private Properties load(URL url) throws Exception {
		URLConnection con = url.openConnection();
		if (updateTimeout) {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
		}
		Properties prop = new Properties();
		try (InputStream in = con.getInputStream()) {
			prop.load(in);
		}
		return prop;
	}

	/** 按点分的数字逐段比较，如 1.10.0 大于 1.9.3 */
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		// Missing segments count as 0, so 1.2 equals 1.2.0. A non-numeric segment throws, and
		// checkUpdateSyn then returns false.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
					i < y.length ? Integer.parseInt(y[i].trim()) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public void downloadFail() {
		System.out.println("更新下载失败");
	}

	public void downloadComplete() {
		System.out.println("更新下载完成");
	}
}
