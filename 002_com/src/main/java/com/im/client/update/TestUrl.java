/*
 * Standalone probe that opens an HTTP connection to a fixed image URL, requests its input stream
 * without reading it, then sleeps 999999 ms, about 17 minutes.
 */
package com.im.client.update;

import java.net.HttpURLConnection;
import java.net.URL;

public class TestUrl {

	public static void main(String[] args) throws Exception {
		String downloadUrl="http://203.0.113.10:89/update/updatefile/images/status/忙碌.png";
				URL url;
				HttpURLConnection httpConnection;
				url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setUseCaches(false);
				
				httpConnection.getInputStream();
				httpConnection.setConnectTimeout(5000);
				
				Thread.sleep(999999);
				
	}
}
