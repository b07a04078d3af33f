/*
 * Wraps one user's JSON record and mirrors selected keys into typed fields for quick reading. The
 * constructor and setField first fill in default keys missing from the record, then copy known
 * keys into the fields. Most setters change both the field and the record and then call save,
 * which merges the record into DataManager's entry for the same userid. When the record came from
 * DataManager, as in DataManagerHelper.getUser, it is the stored object itself, so the writes land
 * there directly.
 */
package com.im.client.ui.manager;

import com.im.client.IMClient;

import net.sf.json.JSONObject;

public class User  {
	
	private JSONObject jo;

	private String userid;
	private String onlinetime;
	private String nickname;
	private String dialogid;
	private boolean hasmessage;
	
	private int status;//状态离开在线等
	private String headimgurl;
	
	//主题名
	private String styleName;
	
	private int bfGroupId=0;
	
	private boolean twinkling = true;//是否闪烁
	
	public User(JSONObject jo){
		setField(jo);
	}
	
	/**
	 * Defaults go in before the fields are read, so a record without "status" ends up with status
	 * 4 in both the record and the field, and one without "message" gives hasmessage false.
	 */
	public void setField(JSONObject jo){
		this.jo = jo;
		initExtraField();
		userid = jo.getString("userid");
		if(jo.containsKey("internalname"))
			nickname = jo.getString("internalname");
		if(jo.containsKey("message"))
			hasmessage = jo.getBoolean("message");
		if(jo.containsKey("d"))
			dialogid = jo.getString("d");
		if(jo.containsKey("status"))//状态
			status = jo.getInt("status");
		if(jo.containsKey("stylename"))
			styleName = jo.getString("stylename");
		// Only the field gets the chat URL and a slash prefixed, e.g. "h.png" becomes
		// "<chatUrl>/h.png"; the record keeps the unprefixed value.
		if(jo.containsKey("headimgurl")){//头像URL
			headimgurl = jo.getString("headimgurl");
			headimgurl = IMClient.getApp().getConnectionCfg().getChatUrl()+"/"+headimgurl;
		}
		if(jo.containsKey("twinkling"))
			twinkling = jo.getBoolean("twinkling");
		if(jo.containsKey("partid")){
			bfGroupId = jo.getInt("partid");
		}
	}
	
	public int getBFGroupId() {
		return bfGroupId;
	}

	public void setBFGroupId(int bfGroupId) {
		this.bfGroupId = bfGroupId;
	}

	private void initExtraField(){
		if(!jo.has("message"))
			jo.put("message", false);
		if(!jo.has("d"))
			jo.put("d", "");
		if(!jo.has("dialogfounded"))
			jo.put("dialogfounded", false);
		if(!jo.has("status"))
			jo.put("status", 4);//状态
	}

	/**
	 * Does nothing when DataManager has no record under userid; setUserid saves under the new id,
	 * so a changed id needs a record stored under it.
	 */
	private void save(){
		DataManager.getDataManager().updateUserField(userid, jo);
	}
	
	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
		this.jo.put("userid", userid);
		save();
	}
	
	public boolean isTwinkling() {
		return twinkling;
	}

	/**
	 * Updates the record but, unlike the setters around it, does not call save; setStyleName and
	 * setHeadimgurl change only the field.
	 */
	public void setTwinkling(boolean twinkling) {
		this.twinkling = twinkling;
		this.jo.put("twinkling", twinkling);
	}

	public String getOnlinetime() {
		return onlinetime;
	}
	public void setOnlinetime(String onlinetime) {
		this.onlinetime = onlinetime;
		this.jo.put("onlinetime", onlinetime);
		save();
	}
	public boolean isHasmessage() {
		return hasmessage;
	}
	public void setHasmessage(boolean hasmessage) {
		this.hasmessage = hasmessage;
		this.jo.put("message", hasmessage);
		save();
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
		this.jo.put("internalname", nickname);
		save();
	}
	
	public String getNickname() {
		return nickname;
	}

	public String getDialogid() {
		return dialogid;
	}
	
	public void setDialogid(String dialogid) {
		this.dialogid = dialogid;
		this.jo.put("d", dialogid);
		save();
	}

	/**
	 * Returns the live record rather than a copy, so changes made to it are not reflected in the
	 * typed fields until setField runs again.
	 */
	public JSONObject getJsonData(){
		return this.jo;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		this.jo.put("status", status);
		save();
	}

	@Override
	public String toString() {
		return nickname;
	}
	
	
}
