package com.im.client.update;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The version in update.properties against the one served at its update URL.
 */
public class UpdaterTest {

	private String remoteVersion;

	@Test
	public void onlyANewerServedVersionIsAnUpdate() throws Exception {
		Properties local = new Properties();
		local.load(getClass().getResourceAsStream("/update.properties"));
		URL url = new URL(local.getProperty("updateUrl"));
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath() + "/update.properties", ex -> {
			byte[] body = ("versionNum=" + remoteVersion + "\n").getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			Updater updater = new Updater();
			updater.setShowAskDialog(false);
			updater.setUpdateTimeout(true);
			String[] parts = local.getProperty("versionNum").split("\\.");
			parts[parts.length - 1] = String.valueOf(Integer.parseInt(parts[parts.length - 1]) + 1);

			remoteVersion = String.join(".", parts);
			assertTrue(updater.checkUpdateSyn());
			remoteVersion = local.getProperty("versionNum");
			assertFalse(updater.checkUpdateSyn());
		} finally {
			server.stop(0);
		}
		assertFalse(new Updater().checkUpdateSyn());
	}
}
