/*
 * Holds one group's id, name, admin and temporary flag read from a server JSON object, plus a
 * member table keyed by user id that setUsers rebuilds from a JSON array.
 */
package com.im.client.ui.manager;

import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 用户群 (群或讨论组)，由服务端的 usergroup 对象构造：
 * g 群号，groupname 群名，admin 管理员，istemp 为 true 时是讨论组；users 为成员 (用户对象)。
 */
public class UserGroup {
	private int id;
	private String name;
	private String admin;
	private boolean temp;
	private HashMap<String, User> userTable = new HashMap<String, User>();

	public UserGroup(JSONObject jo) {
		id = jo.getInt("g");
		name = jo.getString("groupname");
		admin = jo.optString("admin");
		temp = jo.optBoolean("istemp");
	}

	public void setUsers(JSONArray users) {
		// Clearing first makes each call replace the member list; a user id repeated in the array
		// keeps only its last entry.
		userTable.clear();
		for (int i = 0; i < users.size(); i++) {
			User user = new User(users.getJSONObject(i));
			userTable.put(user.getUserid(), user);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAdmin() {
		return admin;
	}

	public boolean isTemp() {
		return temp;
	}

	public HashMap<String, User> getUserTable() {
		return userTable;
	}
}
