/*
 * Turns JSON replies from the server, handed over in a map under data, into IMEvent objects for
 * registered listeners. onPacket maps each reply's cmd and status to at most one event, fires it
 * after side effects such as applying a system config, and then, for successful replies only,
 * follows the reply's nextaction. A successful GET_MSG reply carries a batch of messages that
 * parseMessagePacket copies into a common JSON shape and routes by message type, dropping plain
 * messages the UDP worker has already received. Listeners are kept in a CopyOnWriteArrayList and
 * are called on the caller's thread.
 */
package com.im.client.protocol;

import com.im.client.IMClient;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.listener.PacketListener;
import com.im.client.ui.manager.DataManager;
import com.im.common.IMConstant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class HttpPacketParser implements PacketListener {


	@Override
	public void onPacket(HashMap p) {
		JSONObject packet = (JSONObject) p.get("data");
		String cmd = packet.getString("cmd");
		int status = packet.getInt("status");

		IMEvent event = null;
		System.out.println("http接收 "+cmd+" "+packet);
		// The session-id error is tested before cmd, so it applies to every command and the reply
		// gets no other event.
		if(status==IMConstant.ERROR_SESSION_ID){
			event = new IMEvent(IMEvent.EVN_SESSION_ID_ERROR, packet);
		} else
		if (cmd.equalsIgnoreCase("LOGIN")) {
			
			// Success gives event 100, fired once below like the others.
			if (status == IMConstant.ERROR_SUCCESS
					|| status == IMConstant.ERROR_VER_UPDATE) {
				event = new IMEvent(IMEvent.EVN_LOGIN_SUCCESS, packet);
			} else {
				event = new IMEvent(IMEvent.EVN_LOGIN_FAILURE, packet);
			}

		} else if (cmd.equalsIgnoreCase("GET_MSG")) {
            // Only a failed GET_MSG returns early: a not-logged-in reply fires EVN_NOT_LOGIN at
            // once, other errors stay silent, and in both cases the nextaction step below is
            // skipped.
            if(status!=IMConstant.ERROR_SUCCESS){
                if(status==IMConstant.ERROR_NOT_LOGINED){
                    logger.warn("没有登录!");
    				event = new IMEvent(IMEvent.EVN_NOT_LOGIN, packet);
    				fireEvent(event);
                }
                return;
            }
			// A successful reply holds its messages as a JSON array under data; this branch leaves
			// event null, and each message is reported on its own.
			JSONArray msgs = packet.getJSONArray("data");
			parseMessagePacket(msgs);
		} else if (cmd.equalsIgnoreCase("INIT")) {
            if (status == IMConstant.ERROR_SUCCESS) {
                event = new IMEvent(IMEvent.EVN_INIT_SUCCESS, packet);
            } else if(status==IMConstant.ERROR_NOT_LOGINED){
            	// not logged in: no event
            }

            else {
                event = new IMEvent(IMEvent.EVN_INIT_FAILURE, packet);
            }
        } else if (cmd.equalsIgnoreCase("LOGOUT")) {
            // LOGOUT maps to success whatever the status.
            event = new IMEvent(IMEvent.EVN_LOGOUT_SUCCESS, packet);
        } else if (cmd.equalsIgnoreCase("msgsyscfg")){
            event = new IMEvent(IMEvent.EVN_SYS_CONFIG, packet);
            // The config text in content is applied here, before the event is fired at the end, so
            // listeners see the updated connection settings.
            String cfgs=packet.getString("content");
            IMClient.getApp().getConnectionCfg().setConnectionCfgDynamic(cfgs);
        } else
         if (cmd.equalsIgnoreCase("CMD_INFO")){
                // A failed CMD_INFO reply raises no event.
                if(status==IMConstant.ERROR_SUCCESS){
                    event = new IMEvent(IMEvent.EVN_INFO_VISITOR, packet);
                }
        } else if (cmd.equals("GET_USER_GROUP_LIST")){
            event = new IMEvent(IMEvent.EVN_USER_GROUP_LIST_MSG, packet);
        } else if (cmd.equals("GET_USER_GROUP_INFO")){
            event = new IMEvent(IMEvent.EVN_USER_GROUP_INFO_MSG, packet);
        }

        // Every branch except GET_MSG hands its single event to this one call.
        if (event != null) {
            fireEvent(event);
        }
        // The follow-up action runs after listeners have seen the event, and only for successful
        // replies, so a failed reply never starts another request.
        if(status==IMConstant.ERROR_SUCCESS){
            processNextAction(cmd, packet);
        }
	}

    /**
     * Reads the server's follow-up instruction, ignoring case: act_getmsg pulls messages from the
     * server, GET_USER_GROUP_LIST asks for the group list, act_null does nothing and any other
     * value is logged.
     */
    private void processNextAction(String cmd, JSONObject packet){
        try{
            String nextaction = packet.getString("nextaction");
            System.out.println("nextaction: "+nextaction);
            if(nextaction.equalsIgnoreCase("act_null")==true){
                
            }else if (nextaction.equalsIgnoreCase("act_getmsg")== true){
            	IMClient.getApp().getClientLogic().getHttpPacketWorker().getMessagePacketFromServer();
            }else if (nextaction.equalsIgnoreCase("GET_USER_GROUP_LIST")==true)
            {
            	IMClient.getApp().getClientLogic().sendGetUserGroupList();
            }
            else{
            	logger.info("unknown action:"+nextaction);
            }
        }catch(Exception e){
            // packets without a usable nextaction are ignored
        }

    }

	private static final Logger logger = LogManager
    	.getLogger(HttpPacketParser.class);
	
	/**
	 * Listeners receive every event from both onPacket and parseMessagePacket, in the order they
	 * were added.
	 */
	private CopyOnWriteArrayList<IMEventListener> listeners = new CopyOnWriteArrayList<IMEventListener>(); 
	private HashSet receivedMessageTable =new HashSet();

	public void addEventListener(IMEventListener listener){
		listeners.add(listener);
	}
	
	public void removeEventListener(IMEventListener listener){
		listeners.remove(listener);		
	}
	
	
	/**
	 * Listeners run one after another on the caller's thread; an exception from one stops the
	 * rest, except inside parseMessagePacket, which catches it per message.
	 */
	public void fireEvent(IMEvent event){
		for(int i=0;i<listeners.size();i++){
			listeners.get(i).onEvent(event);
		}
	}
	
	/**
	 * Each array element must carry msgid, from, fromtype, to, totype, sendtime, msgtype and
	 * content; these are copied into a fresh object p1, which most events carry, with dlgid
	 * renamed to d.
	 */
	private void parseMessagePacket(JSONArray msgs){
		for(int i=0;i<msgs.size();i++){
			JSONObject p=msgs.getJSONObject(i);
			JSONObject contentJ=null;
			String content=p.getString("content");
			try{
				// When content is not JSON text, contentJ stays null, and only the branches that
				// don't read it can handle the message.
				contentJ = JSONObject.fromObject(content);
			}catch(Exception ex){
			}
						
			JSONObject p1=new JSONObject();
			p1.put("msgid", p.getString("msgid"));
            if(p.containsKey("msgid_udp") ){
                p1.put("msgid_udp", p.getString("msgid_udp"));
            }
			
			if(p.containsKey("dlgid")){
				p1.put("d", p.getString("dlgid"));
			}else{
				// A missing dlgid becomes an empty d, so listeners can read d without checking for
				// it.
				p1.put("d","");
			}
			
			p1.put("from", p.getString("from"));
			p1.put("fromtype", p.getString("fromtype"));
			p1.put("to", p.getString("to"));
			p1.put("totype", p.getString("totype"));			
			p1.put("sendtime", p.getString("sendtime"));
			String msgtype=p.getString("msgtype");
			// An empty msgtype falls back to the content's cmd, or to MSG when the content was not
			// JSON or has no cmd.
			if(msgtype==null || msgtype.equals("")){
				
	          	try{
	             msgtype = contentJ.getString("cmd");
		         } catch (NullPointerException | JSONException e) {
			   msgtype = "MSG";
		         }
		  }
			
			IMEvent e = null;	
			if (msgtype.equals("MSG")) {
				p1.put("content", content);
				e = new IMEvent(IMEvent.EVN_PLAIN_MSG, p1);
				// 过滤重复http消息推送
				if(p.containsKey("msgid_udp")){
					System.out.println("htttp messageId_UDP");
					// msgid_udp is read as an int here, so it must be numeric.
					int messageId_UDP=p.getInt("msgid_udp");
                    //如果udp已经接收过,则忽略，不报事件。否则继续
					if(IMClient.getApp().getClientLogic().getUDPPacketWorker().isReceivedMessage(messageId_UDP)){
						e=null;
						System.out.println("忽略重复http消息 "+messageId_UDP);
					}
				}
			}
			// This begins a separate if chain after the MSG test; none of its branches change e
			// for a MSG message, so the MSG event set above is kept.
			if(msgtype.equals("MSG_SYSTEM")){
				p1.put("content", content);
				e = new IMEvent(IMEvent.EVN_SYS_MSG, p1);
			}
			else if (msgtype.equals("MSG_FILE")) {
				// File messages need JSON content with filename, file, uuid, file_command and an
				// int code.
				p1.put("filename", contentJ.getString("filename"));
				p1.put("file", contentJ.getString("file"));
				p1.put("uuid", contentJ.getString("uuid"));
				p1.put("file_command", contentJ.getString("file_command"));
				int code = contentJ.getInt("code");
				System.out.println("HTTP IMConstant.CMD_FILE "+contentJ.getString("uuid"));
				// The event id is EVN_FILE_REQ_MSG offset by code: code 2 gives EVN_FILE_REQ_MSG +
				// 2, so each file code has its own event.
				e = new IMEvent(IMEvent.EVN_FILE_REQ_MSG + code, p1);
			} else if (msgtype.equals("MSG_AUDIO")) {
				int code = contentJ.getInt("code");
	
				// A code outside the four cases keeps EVN_AV_UNKNOWN, and an event is still fired.
				int event = IMEvent.EVN_AV_UNKNOWN;
				switch (code) {
				case IMConstant.CODE_AUDIO_REQ:
					event = IMEvent.EVN_AUDIO_REQ;
					break;
				case IMConstant.CODE_AV_ACCEPT:
					event = IMEvent.EVN_AUDIO_ACCEPT;
					break;
				case IMConstant.CODE_AV_REFUSE:
					event = IMEvent.EVN_AUDIO_REFUSE;
					break;
				case IMConstant.CODE_AV_CLOSE:
					event = IMEvent.EVN_AUDIO_CLOSE;
					break;
				}
				e = new IMEvent(event, p1);
			} else if (msgtype.equals("MSG_VEDIO")) {
				int code = contentJ.getInt("code");
				int event = IMEvent.EVN_AV_UNKNOWN;
				// This uses the same mapping as audio, with CODE_VIDEO_REQ in place of the audio
				// request; the accept, refuse and close codes are shared.
				switch (code) {
				case IMConstant.CODE_VIDEO_REQ:
					event = IMEvent.EVN_VIDEO_REQ;
					break;
				case IMConstant.CODE_AV_ACCEPT:
					event = IMEvent.EVN_VIDEO_ACCEPT;
					break;
				case IMConstant.CODE_AV_REFUSE:
					event = IMEvent.EVN_VIDEO_REFUSE;
					break;
				case IMConstant.CODE_AV_CLOSE:
					event = IMEvent.EVN_VIDEO_CLOSE;
					break;
				}
				e = new IMEvent(event, p1);
			} else if (msgtype.equals("V_PRESENCE")) {
				int status = contentJ.getInt("status");
				String vid = contentJ.getString("vid");

				// The dialog id is copied into contentJ because the browse and offline events
				// carry contentJ instead of p1.
				contentJ.put("d", p1.getString("d"));

				p1.put("status", status);
				p1.put("vid", vid);

				// The event id is EVN_VISITOR_ONLINE plus status; a status outside these five
				// cases leaves e null, and nothing is fired.
				switch (status) {
				case IMConstant.STATUS_VISITOR_BROWSE:
                    System.out.println("STATUS_VISITOR_BROWSE");
                    e = new IMEvent(IMEvent.EVN_VISITOR_ONLINE + status, contentJ);
					break;
				case IMConstant.STATUS_VISITOR_INVITE:
				case IMConstant.STATUS_VISITOR_WAITING:
				case IMConstant.STATUS_VISITOR_DIALOG:
					// The invite, waiting and dialog states need an s field in the content.
					p1.put("s", contentJ.getString("s"));
					e = new IMEvent(IMEvent.EVN_VISITOR_ONLINE + status, p1);
					break;
				case IMConstant.STATUS_VISITOR_OFFLINE:
					 e = new IMEvent(IMEvent.EVN_VISITOR_ONLINE + status, contentJ);
					
					break;
				}

			} else if (msgtype.equals("MSG_VISITOR_REFUSE")) {
				e = new IMEvent(IMEvent.EVN_VISITOR_REFUSE, p1);
			} else if (msgtype.equals("U_PRESENCE")) {
				int status=contentJ.getInt("status");
				p1.put("status", status);
				// The event id is EVN_USER_ONLINE plus the content's status, with no check on its
				// range.
				e = new IMEvent(IMEvent.EVN_USER_ONLINE + status, p1);
			} else if (msgtype.equals("GROUP_MSG")) {
				p1.put("content", content);
				e = new IMEvent(IMEvent.EVN_GROUP_MSG, p1);
			} else if (msgtype.equals("MSG_PASS_DLG")) {
				int code = contentJ.getInt("code");
				p1.put("content", content);
				// A code other than these three leaves e null.
				switch (code) {
				case IMConstant.CODE_PASSDIALOG_REQ:
					e = new IMEvent(IMEvent.EVN_PASSDLG_REQ, p1);
					break;
				case IMConstant.CODE_PASSDIALOG_ACCEPT:
					e = new IMEvent(IMEvent.EVN_PASSDLG_ACCEPT, p1);
					break;
				case IMConstant.CODE_PASSDIALOG_REFUSE:
					e = new IMEvent(IMEvent.EVN_PASSDLG_REFUSE, p1);
					break;
				}
			} else if(msgtype.equalsIgnoreCase("ECHO_MSG")){
				p1.put("content", content);
				e = new IMEvent(IMEvent.EVN_ECHO_MESSAGE, p1);
			}else if (msgtype.equals("V_CHGPAGE")){
					String vid = contentJ.getString("vid");
					// contentJ gets d, but the event carries p1 with vid and curl.
					contentJ.put("d", p1.getString("d"));
					p1.put("vid", vid);
					String curl=contentJ.getString("curl");
					p1.put("curl", curl);
	
					e = new IMEvent(IMEvent.EVN_VISITOR_CURL_CHANGE, p1);
				
	
			} else if (msgtype.equals("SHIELD_MSG")) {
				
				String vid = contentJ.getString("vid");
				contentJ.put("d", p1.getString("d"));
				p1.put("vid", vid);
				int code=contentJ.getInt("code");
				p1.put("code", code);
				// Codes other than on and off leave e null.
				if(code==IMConstant.CODE_SHIELD_ON){
					e = new IMEvent(IMEvent.EVN_VISITOR_SHIELD_ON, p1);
				} else
					if(code==IMConstant.CODE_SHIELD_OFF)
					{
						e = new IMEvent(IMEvent.EVN_VISITOR_SHIELD_OFF, p1);
						
					}

			}			
			else if (msgtype.equals("V_CHGINFO")) {
				
				String vid = contentJ.getString("vid");
				JSONObject v = contentJ.getJSONObject("data");
				// The visitor's new data is stored in DataManager before listeners are told, so
				// handlers can read it from there.
				DataManager.getDataManager().addVisitorData(v);
				
				p1.put("vid", vid);
                p1.put("data", v);
				
				e = new IMEvent(IMEvent.EVN_VISITOR_CHANGE_INFORMATION, p1);

			} else if(msgtype.equals("USER_GROUP")){
                    // These three types pass the raw message p instead of p1; GROUP_TEXT_MSG first
                    // copies d into it, which may be the empty default.
                    e = new IMEvent(IMEvent.EVN_USER_GROUP_MSG,p);
			} else if(msgtype.equals("GROUP_TEXT_MSG")){
				p.put("d",p1.getString("d"));
                e = new IMEvent(IMEvent.EVN_GROUP_TEXT_MSG, p);
			} else if(msgtype.equals("BUSSINESS_FRIEND")){
				 e = new IMEvent(IMEvent.EVN_BUSSINESS_FRIEND_MSG, p);
			} else {

				// Unknown types are logged and fire nothing.
				logger.warn("未知的包：" + p.toString());
			}

			if (e != null) {
				// A listener failure is printed and swallowed, so the remaining messages in the
				// batch are still delivered.
				try{
					fireEvent(e);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}			
		}
	}
}
