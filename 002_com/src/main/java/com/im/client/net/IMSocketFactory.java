package com.im.client.net;

import com.im.client.IMClient;
import com.im.client.config.LoginInfo;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;

public class IMSocketFactory {

	/**
	 * Returns a plain socket factory only when no proxy is configured. When a proxy is set, the
	 * result is null.
	 */
	public static SocketFactory getSocketFactory(){
		LoginInfo loginInfo=IMClient.getApp().getLoginInfo();
				
		if(loginInfo.getProxyInfo()==null){
			return new PlainSocketFactory();
		} else 
			return null;
	}
}
