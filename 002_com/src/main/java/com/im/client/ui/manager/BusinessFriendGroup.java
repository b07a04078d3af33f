/*
 * Holds one named business-friend group and its members, keyed by user id, so adding a user whose
 * id is already present replaces the earlier entry. toString shows the name with the member count;
 * for example, a group "Sales" with three users prints "Sales [3]".
 */
package com.im.client.ui.manager;

import java.util.HashMap;

public class BusinessFriendGroup {
	String groupName;
	int groupId;
	HashMap<String, User> userTable;

	BusinessFriendGroup(int groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
		userTable = new HashMap<String, User>();
	}

	public void addUser(User user) {
		userTable.put(user.getUserid(), user);
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public HashMap<String, User> getUserTable() {
		return userTable;
	}

	public void setUserTable(HashMap<String, User> userTable) {
		this.userTable = userTable;
	}

	public String toString() {
		return groupName + " [" + userTable.size() + "]";
	}
}
