/*
 * Builds cookie strings from the packet worker's HTTP session cookies in three forms: with domain
 * and path for the SWT browser, bare name=value for request headers, and a jsessionid URL suffix.
 * setBrowserSessionCookie gives the browser the first cookie for the chat URL.
 */
package com.im.client.connection;

import com.im.client.IMClient;
import com.im.client.logic.IMClientLogic;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.browser.Browser;

public class HttpClientUtils {

	private static Logger logger=LogManager.getLogger(HttpClientUtils.class);
	
	
    public static void clearSessions(){
    	
    	// Clears the embedded browser's session cookies through SWT.
    	Browser.clearSessions();
    }
    
    public static void setBrowserSessionCookie(){
    	
   	   String[] cookies=getSessionCookie();
   	   logger.info("Cookie for "+IMClient.getApp().getConnectionCfg().getChatUrl());

    	if(cookies!=null&&Browser.setCookie(cookies[0], IMClient.getApp().getConnectionCfg().getChatUrl()))
    		logger.info("Set cookie successful");
    	else
    		logger.info("Set cookie failure");
    }
	
	
	/**
	 * Each entry looks like name=value;$domain=d;$path=p. It returns null when there are no
	 * cookies, which setBrowserSessionCookie checks.
	 */
	public static String[] getSessionCookie(){
		
		 String[] httpHead=null;
		 List<Cookie> cookies=IMClientLogic.getHttpPacketWorker().getCookies();
     	if(cookies.size()>0){
     		httpHead=new String[cookies.size()];
     		for(int i=0;i<cookies.size();i++){
     			Cookie cookie=cookies.get(i);
    			httpHead[i]=cookie.getName()+"="+cookie.getValue()+";$domain="+cookie.getDomain()+";$path="+cookie.getPath();
     		}
     	} 
     	    return httpHead;
     	    
	}
	
	public static String[] getSessionCookieHeader(){
		
		 String[] httpHead=null;
		 List<Cookie> cookies=IMClientLogic.getHttpPacketWorker().getCookies();
    	if(cookies.size()>0){
    		httpHead=new String[cookies.size()];
    		for(int i=0;i<cookies.size();i++){
    			Cookie cookie=cookies.get(i);
   			    httpHead[i]=cookie.getName()+"="+cookie.getValue();
    		}
    	} 
    	    return httpHead;
    	    
	}
	
	public static String getSessionIdUrlStr(){
		
		 List<Cookie> cookies=IMClientLogic.getHttpPacketWorker().getCookies();
	    if(cookies.size()>0){
	    	// the first cookie is taken as the session id
	    	Cookie cookie=cookies.get(0);
	    	return ";jsessionid="+cookie.getValue();
	    }
	    // An empty string when there are no cookies, so callers can append the result without
	    // checking it.
	    return "";
	}
	
}
