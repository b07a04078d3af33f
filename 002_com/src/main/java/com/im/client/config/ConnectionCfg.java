/*
 * The constructor fills every field from the properties file, and setConnectionCfgDynamic may
 * later overwrite the server-controlled subset in place, so each getter returns whichever value
 * was set last. Every numeric key must be present in the file, since Integer.parseInt(null) throws
 * NumberFormatException and the constructor then fails. websiteUrl, ver, avUrl and rtmpUrl come
 * only from the file.
 */
package com.im.client.config;

import com.im.common.IMConstant;

import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 连接设置：默认值来自随客户端发布的 /connection.properties，
 * 服务端下发的系统参数 (syscfgdata, JSON 对象，键为 IMConstant.KEY_SYSCFG_*) 覆盖其中的值。
 */
public class ConnectionCfg {
	private static final Logger logger = LogManager.getLogger(ConnectionCfg.class);

	private String chatUrl;
	private String cometChatUrl;
	private String websiteUrl;
	private String fileUrl;
	private int chatPort;
	private String imServerAddress;
	private int imServerPort;
	private int imAssistPort;
	private int readPacketsInterval;
	private int writePacketsInterval;
	private int updateStatusInterval;
	private int pingPacketsInterval;
	private boolean enableComet;
	private String ver;
	private String avUrl;
	private String rtmpUrl;

	public ConnectionCfg() {
		Properties prop = new Properties();
		// A missing resource gives a null stream; prop.load then throws, the error is only logged,
		// and the numeric parses below fail.
		try (InputStream in = ConnectionCfg.class.getResourceAsStream("/connection.properties")) {
			prop.load(in);
		} catch (Exception e) {
			logger.error("", e);
		}
		chatUrl = prop.getProperty("chatUrl");
		cometChatUrl = prop.getProperty("cometChatUrl");
		websiteUrl = prop.getProperty("websiteUrl");
		fileUrl = prop.getProperty("fileUrl");
		chatPort = Integer.parseInt(prop.getProperty("chatPort"));
		imServerAddress = prop.getProperty("imServerAddress");
		imServerPort = Integer.parseInt(prop.getProperty("imServerPort"));
		imAssistPort = Integer.parseInt(prop.getProperty("imAssistPort"));
		readPacketsInterval = Integer.parseInt(prop.getProperty("readPacketsInterval"));
		writePacketsInterval = Integer.parseInt(prop.getProperty("writePacketsInterval"));
		updateStatusInterval = Integer.parseInt(prop.getProperty("updateStatusInterval"));
		// The file key is read as pingPaketsInterval, so the properties file must use that
		// spelling.
		pingPacketsInterval = Integer.parseInt(prop.getProperty("pingPaketsInterval"));
		// parseBoolean gives true only for "true" in any case; a missing key or other text gives
		// false.
		enableComet = Boolean.parseBoolean(prop.getProperty("enableComet"));
		ver = prop.getProperty("ver");
		avUrl = prop.getProperty("avUrl");
		rtmpUrl = prop.getProperty("rtmpUrl");
	}

	/**
	 * cfgs is a JSON object; keys that are absent leave their values as they are.
	 */
	public void setConnectionCfgDynamic(String cfgs) {
		// Only the keys read below can change; the server has no key for websiteUrl, ver, avUrl or
		// rtmpUrl.
		JSONObject jo;
		try {
			// Text that is not a JSON object is logged and ignored, leaving every value as it was.
			jo = JSONObject.fromObject(cfgs);
		} catch (Exception e) {
			logger.error("bad syscfgdata: " + cfgs, e);
			return;
		}
		// optString and optInt fall back to the current value when a key is absent, so the server
		// may send any subset.
		fileUrl = jo.optString(IMConstant.KEY_SYSCFG_FILEURL, fileUrl);
		chatUrl = jo.optString(IMConstant.KEY_SYSCFG_CHATURL, chatUrl);
		chatPort = jo.optInt(IMConstant.KEY_SYSCFG_CHATPORT, chatPort);
		updateStatusInterval = jo.optInt(IMConstant.KEY_SYSCFG_UPDATESTATINTERVAL, updateStatusInterval);
		readPacketsInterval = jo.optInt(IMConstant.KEY_SYSCFG_READINTERVAL, readPacketsInterval);
		writePacketsInterval = jo.optInt(IMConstant.KEY_SYSCFG_SENDINTERVAL, writePacketsInterval);
		pingPacketsInterval = jo.optInt(IMConstant.KEY_SYSCFG_PINGINTERVAL, pingPacketsInterval);
		if (jo.containsKey(IMConstant.KEY_SYSCFG_ENABLECOMET)) {
			String comet = jo.getString(IMConstant.KEY_SYSCFG_ENABLECOMET);
			// "TRUE" or "1" turns comet on, while "yes" or "0" turns it off; a missing key keeps
			// the earlier value.
			enableComet = comet.equalsIgnoreCase("true") || comet.equals("1");
		}
		imServerAddress = jo.optString(IMConstant.KEY_SYSCFG_UDPSERVER, imServerAddress);
		imServerPort = jo.optInt(IMConstant.KEY_SYSCFG_UDPPORT, imServerPort);
		imAssistPort = jo.optInt(IMConstant.KEY_SYSCFG_UDPASSISTPORT, imAssistPort);
		cometChatUrl = jo.optString(IMConstant.KEY_SYSCFG_CHATCOMETURL, cometChatUrl);
	}

	public String getChatUrl() {
		return chatUrl;
	}

	public String getCometChatUrl() {
		return cometChatUrl;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	/**
	 * The host of the chat URL.
	 */
	public String getChatHostName() {
		return URI.create(chatUrl).getHost();
	}

	public int getChatPort() {
		return chatPort;
	}

	public String getImServerAddress() {
		return imServerAddress;
	}

	public int getImServerPort() {
		return imServerPort;
	}

	public int getImAssistPort() {
		return imAssistPort;
	}

	public int getReadPacketsInterval() {
		return readPacketsInterval;
	}

	public int getWritePacketsInterval() {
		return writePacketsInterval;
	}

	public int getUpdateStatusInterval() {
		return updateStatusInterval;
	}

	public int getPingPacketsInterval() {
		return pingPacketsInterval;
	}

	public boolean isEnableComet() {
		return enableComet;
	}

	public String getVer() {
		return ver;
	}

	public String getAvUrl() {
		return avUrl;
	}

	public String getRtmpUrl() {
		return rtmpUrl;
	}
}
