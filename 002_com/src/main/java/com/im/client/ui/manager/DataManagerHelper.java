/*
 * Builds User and Visitor wrappers on demand around the JSON records held by DataManager,
 * returning null when no record exists for the id. The new-message setters fetch a fresh wrapper
 * and pass the flag to it; for users this writes "message" into the stored record itself.
 */
package com.im.client.ui.manager;

import net.sf.json.JSONObject;

public class DataManagerHelper {
	
	private static DataManagerHelper dataManagerHelper;
	
	public static DataManagerHelper getDataManagerHelper(){
		if(dataManagerHelper == null) {
			dataManagerHelper = new DataManagerHelper();
		}
		return dataManagerHelper;
	}
	
	/**
	 * A new Visitor is built around the stored record on each call.
	 */
	public Visitor getVisitor (String vid) {
		JSONObject jo = DataManager.getDataManager().getVisitorData(vid);
		Visitor v = null;
		if(jo != null) {
			v = new Visitor(jo);
		}
		return v;
	}
	
	/**
	 * 设置访客是否有新消息到达
	 * @param vid 访客id
	 * @param arrival 是否到达
	 */
	public void setVisitorNewMessageArrival(String vid,boolean arrival) {
		// An unknown vid is ignored and nothing is changed.
		Visitor visitor = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if(visitor !=null) {
			visitor.setHasmessage(arrival);
		}
	}
	
	/**
	 * 获取员工信息
	 */
	public User getUser (String uid) {
		JSONObject jo = DataManager.getDataManager().getUserData(uid);
		User u = null;
		if(jo != null) {
			u = new User(jo);
		}
		return u;
	}
	
	/**
	 * 设置员工是否有新消息到达
	 * @param uid 员工id
	 * @param arrival 是否到达
	 */
	public void setUserNewMessageArrival(String uid,boolean arrival) {
		// An unknown uid is ignored; otherwise User.setHasmessage updates the stored record and
		// calls save.
		User user = DataManagerHelper.getDataManagerHelper().getUser(uid);
		if(user !=null) {
			user.setHasmessage(arrival);
		}
	}
}
