/*
 * Holds a root with group nodes under it and user nodes under their group. addGroup records each
 * group node by id, so addUser finds the parent through the user's group id. A group must be added
 * before any of its users.
 */
package com.im.client.ui.widgets;

import com.im.client.ui.manager.BusinessFriendGroup;
import com.im.client.ui.manager.User;

import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class BusinessFriendTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 5922958212863276438L;
	 HashMap<Integer,DefaultMutableTreeNode> groupNodeTable =  new HashMap<Integer,DefaultMutableTreeNode>();
	public BusinessFriendTreeModel(MutableTreeNode root) {
		super(root);
		
	}
	public void addGroup(int groupid,BusinessFriendGroup group){
	    
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(group,true);
		((DefaultMutableTreeNode)getRoot()).add(node);
		// A second group with the same id replaces the first in this map, and later users go under
		// the newer node.
		groupNodeTable.put(groupid, node);
	}
	
	public void addUser(String userid,User user){
		
		// The parent comes from the user's own group id; the userid argument plays no part here.
		DefaultMutableTreeNode groupnode = groupNodeTable.get(user.getBFGroupId());
		DefaultMutableTreeNode usernode = new DefaultMutableTreeNode(user, true);
		groupnode.add(usernode);
		
	}

}
