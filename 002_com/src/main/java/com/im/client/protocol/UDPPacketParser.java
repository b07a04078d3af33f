/*
 * Turns JSON packets received over UDP into IMEvent objects for registered listeners. onPacket
 * handles only LOGIN, GET_MSG and INIT, ignores any other cmd, and has no session-id check or
 * follow-up action. A successful GET_MSG carries a message batch, which parseMessagePacket copies
 * into a common shape and routes by the cmd found inside each message's content.
 */
package com.im.client.protocol;

import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.listener.PacketListener;
import com.im.common.IMConstant;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UDPPacketParser implements PacketListener {


	@Override
	public void onPacket(HashMap p) {
		JSONObject packet = (JSONObject) p.get("data");

		String cmd = packet.getString("cmd");
		if (cmd.equalsIgnoreCase("LOGIN")) {
			int status =packet.getInt("status");
			if (status == IMConstant.ERROR_SUCCESS
					|| status == IMConstant.ERROR_VER_UPDATE) {
				IMEvent event = new IMEvent(IMEvent.EVN_LOGIN_SUCCESS, packet);
				fireEvent(event);
			} else {
				IMEvent event = new IMEvent(IMEvent.EVN_LOGIN_FAILURE, packet);
				fireEvent(event);
			}
				
		} else if (cmd.equalsIgnoreCase("GET_MSG")) {
            // A failed GET_MSG reply is dropped without an event.
            int status =packet.getInt("status");
            if(status!=IMConstant.ERROR_SUCCESS){
                return;
            }
			JSONArray msgs=packet.getJSONArray("data");
			parseMessagePacket(msgs);
		} else if (cmd.equalsIgnoreCase("INIT")) {
            int status =packet.getInt("status");
            if(status==IMConstant.ERROR_SUCCESS){
                IMEvent e = new IMEvent(IMEvent.EVN_INIT_SUCCESS, packet);
                fireEvent(e);
            }else{
                IMEvent e = new IMEvent(IMEvent.EVN_INIT_FAILURE, packet);
                fireEvent(e);
            }
        }
	}

	private static final Logger logger = LogManager
    .getLogger(UDPPacketParser.class);
	
	/**
	 * Listeners are called in order of registration on the caller's thread.
	 */
	private CopyOnWriteArrayList<IMEventListener> listeners = new CopyOnWriteArrayList<IMEventListener>(); 
	
	public void addEventListener(IMEventListener listener){
		listeners.add(listener);
	}
	
	public void removeEventListener(IMEventListener listener){
		listeners.remove(listener);		
	}
	
	
	/**
	 * An exception from a listener reaches the caller and skips the remaining listeners and any
	 * remaining messages of the batch.
	 */
	public void fireEvent(IMEvent event){
		for(int i=0;i<listeners.size();i++){
			listeners.get(i).onEvent(event);
		}
	}
	
	private void parseMessagePacket(JSONArray msgs){
		for(int i=0;i<msgs.size();i++){
			JSONObject p=msgs.getJSONObject(i);
			JSONObject contentJ=null;
			try{
				// Content that is not JSON leaves contentJ null, which sends the message down the
				// MSG path below.
				contentJ = JSONObject.fromObject(p.getString("content"));
			}catch(Exception ex){
				
			}
			JSONObject p1=new JSONObject();
			p1.put("msgid", p.getString("msgid"));
			
			// Without dlgid no d key is set at all, unlike the HTTP parser's empty default.
			if(p.containsKey("dlgid")){
				p1.put("d", p.getString("dlgid"));
			}
			
			p1.put("from", p.getString("from"));
			p1.put("fromtype", p.getString("fromtype"));
			p1.put("to", p.getString("to"));
			p1.put("totype", p.getString("totype"));
			
			p1.put("sendtime", p.getString("sendtime"));
			
			// msgtype comes only from the content's cmd. Content that is not JSON, or has no cmd,
			// counts as MSG.
			String msgtype = null;
			try{
			 msgtype = contentJ.getString("cmd");
			} catch (NullPointerException | JSONException e) {
               msgtype = "MSG";
			}

			IMEvent e = null;
			
            // A plain message carries the raw content string, and no duplicate check is made on
            // this path.
            if (msgtype.equals("MSG")) {
				p1.put("content", p.getString("content"));
				e = new IMEvent(IMEvent.EVN_PLAIN_MSG, p1);
			} else if (msgtype.equals("MSG_FILE")) {
				p1.put("filename", contentJ.getString("filename"));
				p1.put("file", contentJ.getString("file"));
				p1.put("uuid", contentJ.getString("uuid"));
				p1.put("file_command", contentJ.getString("file_command"));
				int code = contentJ.getInt("code");
				// The event id is EVN_FILE_REQ_MSG offset by code; for example, code 3 gives
				// EVN_FILE_REQ_MSG + 3.
				e = new IMEvent(IMEvent.EVN_FILE_REQ_MSG + code, p1);
			} else if (msgtype.equals("MSG_AUDIO")) {
				int code = contentJ.getInt("code");
				
				// A code outside the cases keeps EVN_AV_UNKNOWN and is still fired.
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
				int status =contentJ.getInt("status");
				p1.put("status", status);
				// The event id is EVN_VISITOR_ONLINE plus status. Browse and offline carry the
				// content itself, invite and dialog carry p1 with s, waiting carries p1 without s,
				// and any other status fires nothing.
				switch (status) {
				case IMConstant.STATUS_VISITOR_BROWSE:
				case IMConstant.STATUS_VISITOR_OFFLINE:
					e = new IMEvent(IMEvent.EVN_VISITOR_ONLINE + status, contentJ);
					break;
				case IMConstant.STATUS_VISITOR_INVITE:
				case IMConstant.STATUS_VISITOR_DIALOG:
					p1.put("s",contentJ.getString("s"));
					e = new IMEvent(IMEvent.EVN_VISITOR_ONLINE + status, p1);
					break;
				case IMConstant.STATUS_VISITOR_WAITING:
					e = new IMEvent(IMEvent.EVN_VISITOR_ONLINE + status, p1);
					break;
				}

			} else if (msgtype.equals("MSG_VISITOR_REFUSE")) {
				e = new IMEvent(IMEvent.EVN_VISITOR_REFUSE, p1);
			}else if (msgtype.equals("U_PRESENCE")) {
				int status=contentJ.getInt("status");
				p1.put("status", status);
				// There is no range check on status.
				e = new IMEvent(IMEvent.EVN_USER_ONLINE+status, p1);
			} else {

				// Message types other than those above are logged and fire nothing.
				logger.warn("未知的包：" + p.toString());
			}
			
			
	
			if (e != null) {
				fireEvent(e);
			}
		}
	
	}
	
}
