/*
 * Keeps one lazily created shared instance that maps group ids to business-friend groups. The
 * constructor seeds the map with the default group (id 0), and clean reseeds it the same way.
 * Friends are filed into the group whose id they carry, while single-friend lookups go to the
 * shared data helper instead of the group table.
 */
package com.im.client.ui.manager;

import java.util.HashMap;

public class BusinessFriendManager {
	HashMap<Integer, BusinessFriendGroup> groupTable = new HashMap<Integer, BusinessFriendGroup>();
	static String defaultGroupName = "默认分组";
	static int defaultGroupId = 0;
	static BusinessFriendManager businessFriendManager;

	BusinessFriendManager() {
		addGroup(defaultGroupId, defaultGroupName);
	}

	public static BusinessFriendManager getBusinessFriendManager() {
		if (businessFriendManager == null)
			businessFriendManager = new BusinessFriendManager();
		return businessFriendManager;
	}

	public void addGroup(int groupId, String groupName) {
		BusinessFriendGroup group = new BusinessFriendGroup(groupId, groupName);
		groupTable.put(groupId, group);
	}

	public void clean() {
		groupTable.clear();
		addGroup(defaultGroupId, defaultGroupName);
	}

	public void addFriend(User user) {
		getGroup(user.getBFGroupId()).addUser(user);
	}

	public BusinessFriendGroup getGroup(int groupId) {
		return groupTable.get(groupId);
	}

	public User getFriend(String userId) {
		return DataManagerHelper.getDataManagerHelper().getUser(userId);
	}

	public HashMap<Integer, BusinessFriendGroup> getGroupTable() {
		// Returns a shallow clone, so callers can add or remove map entries without changing this
		// table, but the group objects themselves are shared with it.
		return (HashMap<Integer, BusinessFriendGroup>) groupTable.clone();
	}

	public void setGroupTable(HashMap<Integer, BusinessFriendGroup> groupTable) {
		this.groupTable = groupTable;
	}
}
