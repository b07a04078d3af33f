/*
 * Keeps one shared table of UserGroup objects keyed by their getId value. addUserGroup and
 * updateUserGroup both put by id, replacing any group already stored under it. getUserGroup
 * returns null for an unknown id, and getUserGroupTable hands out the live map.
 */
package com.im.client.ui.manager;

import java.util.HashMap;

public class UserGroupManager {
	static UserGroupManager userGroupManager;
	
	public static UserGroupManager getUserGroupManager(){
		if(userGroupManager==null){
			userGroupManager = new UserGroupManager();
		}
		return userGroupManager;
	}
	
	HashMap<Integer,UserGroup> userGroupTable = new HashMap<Integer,UserGroup>();
	
	UserGroupManager(){
		
	}
	
	public void clean(){
		userGroupTable.clear();
	}
	
	public void updateUserGroup(UserGroup group){
		userGroupTable.put(group.getId(), group);
	}
	
	public void addUserGroup(UserGroup group){
		userGroupTable.put(group.getId(), group);
	}
	
	public UserGroup getUserGroup(int id){
		return userGroupTable.get(id);
	}

	public HashMap<Integer, UserGroup> getUserGroupTable() {
		return userGroupTable;
	}
	
}
