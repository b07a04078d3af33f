package com.im.client.net;

import com.im.client.IMClient;
import com.im.client.config.LoginInfo;
import com.im.client.proxy.ProxyInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;

public class IMSocketFactory {

	/**
	 * Returns a plain socket factory, whose sockets connect through the proxy when a SOCKS5
	 * proxy is configured. An HTTP proxy is set on the client instead.
	 */
	public static SocketFactory getSocketFactory(){
		LoginInfo loginInfo=IMClient.getApp().getLoginInfo();
				
		if(loginInfo.getProxyInfo()==null||loginInfo.getProxyInfo().getProxyType()!=ProxyInfo.ProxyType.SOCKS5){
			return new PlainSocketFactory();
		} else {
			final Proxy proxy=new Proxy(Proxy.Type.SOCKS,new InetSocketAddress(loginInfo.getProxyInfo().getProxyAddress(),loginInfo.getProxyInfo().getProxyPort()));
			return new PlainSocketFactory(){
				@Override
				public Socket createSocket(){
					return new Socket(proxy);
				}
			};
		}
	}
}
