/*
 * Builds outgoing JSON packets, each an object whose data member holds the command fields, with s
 * set to the logged-in username, read from the client at call time. Login, logout, ping and
 * acknowledgement packets carry a short, fixed set of fields. Message, file and status packets use
 * cmd SEND_MSG and name the kind of content in msgtype. The builders are static and keep no state,
 * so each call returns new objects.
 */
package com.im.client.protocol;

import com.im.client.IMClient;
import com.im.client.logic.file.FileCommand;

import java.io.File;

import net.sf.json.JSONObject;

public class UDPPacketWraper {

	 /**
	  * All builders are static, so no instance is needed.
	  */
	 UDPPacketWraper(){
		 
	 }
	
	 /**
	  * status is sent as a string, the password as getEncryptedPassword returns it, and ver comes
	  * from the connection config.
	  */
	 public static JSONObject loginPacket(){
		 JSONObject packet=new JSONObject();
		 JSONObject data=new JSONObject();
		 data.put("cmd", "LOGIN");
		 data.put("s", IMClient.getApp().getLoginInfo().getUsername());
		 data.put("password", IMClient.getApp().getLoginInfo().getEncryptedPassword());
		 data.put("ver", IMClient.getApp().getConnectionCfg().getVer());
		 data.put("status", String.valueOf(IMClient.getApp().getLoginInfo().getStatus()));
		 packet.put("data", data);
		 return packet;
	 }
	 public static JSONObject logoutPacket(){
		 JSONObject packet=new JSONObject();
		 JSONObject data=new JSONObject();
		 data.put("cmd", "LOGOUT");
		 data.put("s", IMClient.getApp().getLoginInfo().getUsername());
		 packet.put("data", data);
		 return packet;
	 }

	 /**
	  * The same messageId fills both msgid and msgid_udp; s and from are both the current user,
	  * and no content is sent.
	  */
	 public static JSONObject toUserAckPacket(String userid, int messageId){

         JSONObject packet = new JSONObject();
			JSONObject data=new JSONObject();

			data.put("cmd", "ACK_MSG");
			data.put("msgid", messageId);
            data.put("msgid_udp", messageId);

			data.put("s",IMClient.getApp().getLoginInfo().getUsername());
			data.put("from",IMClient.getApp().getLoginInfo().getUsername());
			data.put("to",userid);
			// data里面没有content
			
			packet.put("data", data);	
			return packet;
	 }
	 
	 
	 /**
	  * messageId is sent as both msgid and msgid_udp, the field the HTTP parser checks against
	  * messages already received over UDP; totype and fromtype are both the string 1.
	  */
	 public static JSONObject toUserMessagePacket(String userid,String content, int messageId){
		 JSONObject packet=new JSONObject();
		 JSONObject data=new JSONObject();		
		 data.put("s",IMClient.getApp().getLoginInfo().getUsername());
		 data.put("cmd", "SEND_MSG");
		 data.put("msgid", messageId);
         data.put("msgid_udp", messageId);
		 data.put("msgtype", "MSG");
		 data.put("to", userid);
		 data.put("totype", String.valueOf(1));
		 data.put("from", IMClient.getApp().getLoginInfo().getUsername());
		 data.put("fromtype", String.valueOf(1));
		 
		 data.put("content",content);
		 
		packet.put("data", data);	
		 return packet;
	 }
	 
	 
	 public static JSONObject pingPacket(){
		 JSONObject packet=new JSONObject();
		 JSONObject data=new JSONObject();		
		 data.put("s",IMClient.getApp().getLoginInfo().getUsername());
		 data.put("cmd", "PING");
		packet.put("data", data);	
		 return packet;
	 }

    /**
     * code and progress are sent as strings, so progress 0.5 becomes "0.5"; d carries the dialog
     * id, and file_command is always SEND here.
     */
    public static JSONObject filePacket(String receiver, int receiverType, String dlgid, String fileName, int opercode, double progress, String uuid){
        JSONObject packet = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("s", IMClient.getApp().getLoginInfo().getUsername());
        data.put("cmd", "SEND_MSG");
        data.put("msgtype", "MSG_FILE");
        data.put("d", dlgid);

        data.put("to", receiver);
        data.put("totype", String.valueOf(receiverType));
        data.put("from", IMClient.getApp().getLoginInfo().getUsername());
        data.put("fromtype", String.valueOf(1));
        
        data.put("filename", fileName);
        data.put("code", String.valueOf(opercode));
        data.put("progress", String.valueOf(progress));
        data.put("uuid", uuid);
        // file is the name after the last platform separator. With no separator, lastIndexOf gives
        // -1 and the whole name is kept; with a / separator, dir/a.txt gives a.txt.
        String file = fileName.substring(fileName.lastIndexOf( File.separator)+1);
        data.put("file", file);
        data.put("file_command", FileCommand.SEND);
        packet.put("data", data);
        return packet;
    }
    
    /**
     * Sends the same fields as filePacket, except that no d is sent and file_command is the given
     * command, such as a FileCommand value.
     */
    public static JSONObject getFilePacketByCommand(String receiver, int receiverType, String dlgid, String fileName, int opercode, double progress, String uuid, String command){
        JSONObject packet = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("s", IMClient.getApp().getLoginInfo().getUsername());
        data.put("cmd", "SEND_MSG");
        data.put("msgtype", "MSG_FILE");

        data.put("to", receiver);
        data.put("totype", String.valueOf(receiverType));
        data.put("from", IMClient.getApp().getLoginInfo().getUsername());
        data.put("fromtype", String.valueOf(1));
        
        data.put("filename", fileName);
        data.put("code", String.valueOf(opercode));
        data.put("progress", String.valueOf(progress));
        data.put("uuid", uuid);
        String file = fileName.substring(fileName.lastIndexOf( File.separator)+1);
        data.put("file", file);
        data.put("file_command", command);
        packet.put("data", data);
        return packet;
    }
    
    /**
     * A status change carries no to field, and status is sent as a string.
     */
    public static JSONObject userStatusChangePacket(int status) {
        JSONObject packet = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("s", IMClient.getApp().getLoginInfo().getUsername());
        data.put("cmd", "SEND_MSG");
        data.put("msgtype", "U_PRESENCE");
        data.put("fromtype", "1");
        data.put("s", IMClient.getApp().getLoginInfo().getUsername());
        data.put("from", IMClient.getApp().getLoginInfo().getUsername());
        data.put("status", String.valueOf(status));

        packet.put("data", data);
        return packet;
    }
}
