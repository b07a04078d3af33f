/*
 * Swing tree model that puts each UserGroup in a node directly under the root and indexes those
 * nodes by group id.
 */
package com.im.client.ui.widgets;

import com.im.client.ui.manager.UserGroup;

import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class UserGroupTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = -5012016783922952224L;
    /**
     * A repeated group id replaces its entry here, while the earlier node stays under the root.
     */
    HashMap<Integer, DefaultMutableTreeNode> groupNodeTable = new HashMap();

    public UserGroupTreeModel(TreeNode root) {
        super(root);
    }

    public void addGroup(int groupId, UserGroup ug) {
        // The root passed to the constructor must be a DefaultMutableTreeNode, or the cast below
        // throws ClassCastException.
        DefaultMutableTreeNode tn = new DefaultMutableTreeNode(ug, true);
        ((DefaultMutableTreeNode) this.getRoot()).add(tn);
        groupNodeTable.put(groupId, tn);
    }
}
