/*
 * Builds the request map for a file message. getFilePacketByCommand starts from the map made by
 * getBasicPacket, which holds only the target url, then adds the form pairs from getBasicNVPair
 * plus the file command. The sender name is read from the current login info, so a user must be
 * logged in before a packet is built.
 */
package com.im.client.protocol.packet.file;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.protocol.HttpPacketWraper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 文件消息
 */
public class FilePacket extends HttpPacketWraper {
	
	/**
	 * 获取基本参数
	 */
	private static List<NameValuePair> getBasicNVPair(String receiver,int receiverType,String dlgid,String fileName,int opercode,double progress,String uuid) {
		List<NameValuePair> nvps=new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("cmd","SEND_MSG"));
		nvps.add(new BasicNameValuePair("msgtype","MSG_FILE"));
		nvps.add(new BasicNameValuePair("to",receiver));
		nvps.add(new BasicNameValuePair("totype",String.valueOf(receiverType)));
		nvps.add(new BasicNameValuePair("from",IMClient.getApp().getLoginInfo().getUsername()));
		nvps.add(new BasicNameValuePair("fromtype",String.valueOf(1)));
		nvps.add(new BasicNameValuePair("filename",fileName));
		nvps.add(new BasicNameValuePair("code",String.valueOf(opercode)));
		nvps.add(new BasicNameValuePair("progress",String.valueOf(progress)));
		nvps.add(new BasicNameValuePair("uuid",uuid));
		// Keeps only the part after the last platform separator. With no separator, lastIndexOf
		// gives -1, so the index is 0 and the whole name is kept; on Windows "C:\docs\a.txt" gives
		// "a.txt".
		String file=fileName.substring(fileName.lastIndexOf(File.separator)+1);
		nvps.add(new BasicNameValuePair("file",file));
		return nvps;
	}
	
	/**
	 * 获取基本封装包
	 */
	private static HashMap getBasicPacket() {
		HashMap packet=new HashMap();
		packet.put("url",IMClientConst.URL_USERGET);
		return packet;
	}
	
	public static HashMap getFilePacketByCommand(String receiver,int receiverType,String dlgid,String fileName,int opercode,double progress,String uuid,String command) {
		HashMap packet=getBasicPacket();
		List<NameValuePair> nvp=getBasicNVPair(receiver, receiverType, dlgid, fileName, opercode, progress,uuid);
		// The command pair goes after all the basic pairs, under "file_command".
		nvp.add(new BasicNameValuePair("file_command",command));
		// "data" holds the form pairs and "url" holds the target set in getBasicPacket.
		packet.put("data", nvp);
		return packet;
	}

}
