/*
 * Holds the client's in-memory JSON records in one shared instance: user records keyed by their
 * "userid" value, visitor records keyed by "visitid", and arrays for users, departments and
 * servicers that callers set as a whole. Records are stored by reference. Field updates through
 * updateUserField or updateVisitorField, and writes made through wrappers built on a fetched
 * record, therefore change the stored object itself.
 */
package com.im.client.ui.manager;

import com.im.client.IMClient;

import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DataManager {
	
	private static DataManager datamanager;
	private HashMap<String,JSONObject> userData;
	
	private HashMap<String,JSONObject> visitorData;
	
	private JSONArray users;
	private JSONArray department;
	
	public static DataManager getDataManager(){
		if(datamanager==null){
			datamanager = new DataManager();
		}
		return datamanager;
	}
	 
	private DataManager(){
		userData = new HashMap<String,JSONObject>();
		visitorData = new HashMap<String,JSONObject>();
	}

	
	/**
	 * Empties the two maps and the department and servicers arrays in place, so anyone holding
	 * those same arrays sees them emptied; the users array is not touched.
	 */
	public void clearAll(){
		if(userData!=null){
			userData.clear();
		}
		if(visitorData!=null){
			visitorData.clear();
		}
		if(department!=null){
			department.clear();
		}
		if(servicers!=null){
			servicers.clear();
		}
	}
	
	/**
	 * Keyed by the record's "userid" value; adding a record with an id already present replaces
	 * the earlier one.
	 */
	public void addUserData(JSONObject user){
		userData.put(user.getString("userid"), user);
	}
	
	public JSONObject getUserData(String userid){
		return userData.get(userid);
	}
	
	public void delUserData(String userid){
		userData.remove(userid);
	}
	
	public void addVisitorData(JSONObject visitor){
		visitorData.put(visitor.getString("visitid"), visitor);
	}
	
	public void delVisitorData(String vid){
		this.visitorData.remove(vid);
	}
	
	public JSONObject getVisitorData(String vid){
		return visitorData.get(vid);
	}
	
	/**
	 * Merges every key of value into the stored record, overwriting keys they share; value must be
	 * a JSONObject or the cast throws, and an unknown userid is ignored.
	 */
	public void updateUserField(String userid,Object value){
		JSONObject j = userData.get(userid);
		if(j!=null){
			j.putAll((JSONObject) value);
		}
	}
	
	/**
	 * Sets one key on the stored record; an unknown userid is ignored.
	 */
	public void updateUserField(String userid,String key,Object value){
		JSONObject j = userData.get(userid);
		if(j!=null){
			j.put(key, value);
		}
	}
	
	public void updateVisitorField(String vid,Object value){
		JSONObject j = visitorData.get(vid);
		if(j!=null){
			j.putAll((JSONObject) value);
		}
	}
	
	/**
	 * Looks up the record whose userid equals the login username and reads its "companyid";
	 * returns 0 when no such record is stored.
	 */
	public int getCompanyId(){
		JSONObject j = DataManager.getDataManager().getUserData(IMClient.getApp().getLoginInfo().getUsername());
		if (j==null) return 0;
		return j.getInt("companyid");
	}

	public JSONArray getUsers() {
		return users;
	}

	public void setUsers(JSONArray users) {
		this.users = users;
	}

	public JSONArray getDepartment() {
		return department;
	}

	public void setDepartment(JSONArray department) {
		this.department = department;
	}
	
	/**
	 * Read by position: element 0 is returned by getSameGroupServicers and element 1 by
	 * getUnderingServicers.
	 */
	private JSONArray servicers = null;
	public void setServicers(JSONArray servicers){
		this.servicers = servicers;
	}
	
	/**
	 * Returns "" when no array is set, it has no element 0, or that element is not a String,
	 * because the index or cast failure is swallowed. Example: servicers ["a"] gives "a" here and
	 * "" from getUnderingServicers.
	 */
	public String getSameGroupServicers(){
		String ss = "";
		if(servicers!=null){
			try{
				ss = (String)servicers.get(0);
			}catch (Exception e) {
			}
		}
		return ss;
	}
	
	public String getUnderingServicers(){
		String ss = "";
		if(servicers!=null){
			try{
				ss = (String)servicers.get(1);
			}catch (Exception e) {
			}
		}
		return ss;
	}
	
}
