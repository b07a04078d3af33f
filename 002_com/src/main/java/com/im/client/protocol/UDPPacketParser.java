package com.im.client.protocol;

import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.listener.PacketListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * UDP counterpart of HttpPacketParser, handling fewer commands. Each message in a batch yields at
 * most one event.
 */
public class UDPPacketParser implements PacketListener {


	@Override
	public void onPacket(HashMap p) {
		JSONObject packet = (JSONObject) p.get("data");

		String cmd = packet.getString("cmd");
		// LOGIN fires exactly once: status 0 or 202 gives 100, and anything else gives 101.
		if (cmd.equalsIgnoreCase("LOGIN")) {
			int status =packet.getInt("status");
			if (status == 0
					|| status == 202) {
				IMEvent event = new IMEvent(100, packet);
				fireEvent(event);
			} else {
				IMEvent event = new IMEvent(101, packet);
				fireEvent(event);
			}
				
		} else if (cmd.equalsIgnoreCase("GET_MSG")) {
            int status =packet.getInt("status");
            // A non-zero GET_MSG status is dropped without any event.
            if(status!=0){
                return;
            }
			JSONArray msgs=packet.getJSONArray("data");
			parseMessagePacket(msgs);
		} else if (cmd.equalsIgnoreCase("INIT")) {
            int status =packet.getInt("status");
            if(status==0){
                IMEvent e = new IMEvent(104, packet);
                fireEvent(e);
            }else{
                IMEvent e = new IMEvent(105, packet);
                fireEvent(e);
            }
        }
	}

	private static final Logger logger = LogManager
    .getLogger(UDPPacketParser.class);
	
	private CopyOnWriteArrayList<IMEventListener> listeners = new CopyOnWriteArrayList<IMEventListener>(); 
	
	public void addEventListener(IMEventListener listener){
		listeners.add(listener);
	}
	
	public void removeEventListener(IMEventListener listener){
		listeners.remove(listener);		
	}
	
	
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
				contentJ = JSONObject.fromObject(p.getString("content"));
			}catch(Exception ex){
				
			}
			JSONObject p1=new JSONObject();
			p1.put("msgid", p.getString("msgid"));
			
			// Unlike the HTTP path, d is absent when dlgid is missing.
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
			
            if (msgtype.equals("MSG")) {
				p1.put("content", p.getString("content"));
				e = new IMEvent(200, p1);
			} else if (msgtype.equals("MSG_FILE")) {
				p1.put("filename", contentJ.getString("filename"));
				p1.put("file", contentJ.getString("file"));
				p1.put("uuid", contentJ.getString("uuid"));
				p1.put("file_command", contentJ.getString("file_command"));
				int code = contentJ.getInt("code");
				e = new IMEvent(201 + code, p1);
			} else if (msgtype.equals("MSG_AUDIO")) {
				int code = contentJ.getInt("code");
				
				int event = 212;
				switch (code) {
				case 0:
					event = 213;
					break;
				case 2:
					event = 206;
					break;
				case 3:
					event = 207;
					break;
				case 4:
					event = 208;
					break;
				}
				e = new IMEvent(event, p1);
			} else if (msgtype.equals("MSG_VEDIO")) {
				int code = contentJ.getInt("code");
				int event = 212;
				switch (code) {
				case 1:
					event = 214;
					break;
				case 2:
					event = 209;
					break;
				case 3:
					event = 210;
					break;
				case 4:
					event = 211;
					break;
				}
				e = new IMEvent(event, p1);
			} else if (msgtype.equals("V_PRESENCE")) {
				int status =contentJ.getInt("status");
				p1.put("status", status);
				// The status mapping differs from the HTTP path. 0 and 4 pass contentJ without d,
				// 1 and 3 add s, and 2 passes p1 alone.
				switch (status) {
				case 0:
				case 4:
					e = new IMEvent(106 + status, contentJ);
					break;
				case 1:
				case 3:
					p1.put("s",contentJ.getString("s"));
					e = new IMEvent(106 + status, p1);
					break;
				case 2:
					e = new IMEvent(106 + status, p1);
					break;
				}

			} else if (msgtype.equals("MSG_VISITOR_REFUSE")) {
				e = new IMEvent(111, p1);
			}else if (msgtype.equals("U_PRESENCE")) {
				int status=contentJ.getInt("status");
				p1.put("status", status);
				e = new IMEvent(121+status, p1);
			} else {

				logger.warn("未知的包：" + p.toString());
			}
			
			
	
			// Listener exceptions are not caught here, so one failure stops the rest of the batch.
			if (e != null) {
				fireEvent(e);
			}
		}
	
	}
	
}
