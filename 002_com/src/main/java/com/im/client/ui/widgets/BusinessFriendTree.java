/*
 * Builds a Swing tree of friend groups and users with flat indentation and its own cell renderer.
 * A single click selects the row under the cursor and toggles that row between expanded and
 * collapsed. A double left-click on a user row opens a one-to-one chat window. Opening the chat
 * runs through the main window's display with syncExec, builds a dialog id from the logged-in
 * username and the friend's id, then passes that user's pending events to the window. The
 * double-click handler reads the tree's current selection rather than the mouse position.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.User;
import com.im.common.IMConstant;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class BusinessFriendTree extends JTree {
	private static final long serialVersionUID = -4327330593951959944L;

	BusinessFriendTree() {
		
    	this.setCellRenderer(new BusinessFriendTreeCellRenderer()); 
		BasicTreeUI myUI=(BasicTreeUI)	this.getUI();
		// Zero left and right child indents keep user rows level with their group rows instead of
		// stepping them in.
		myUI.setLeftChildIndent(0);
		myUI.setRightChildIndent(0);
        this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5)); 
		this.setRowHeight(25);
		this.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				JTree tree=(JTree)e.getSource();
				TreePath path=tree.getPathForLocation(e.getX(), e.getY());
				// A click on empty space clears the selection, so no earlier row stays
				// highlighted.
				if(path != null){
			         tree.setSelectionPath(path);
			     }else{
			         tree.clearSelection();
			     }
				 TreePath ppath=tree.getSelectionPath();
			     // The expansion state of the selected row picks the toggle: an expanded group
			     // collapses and a collapsed one expands.
			     boolean isexpand = tree.isExpanded(ppath);
			     if(isexpand == true){
			         tree.collapsePath(tree.getSelectionPath());
			     }else{
			         tree.expandPath(tree.getSelectionPath());
			     } 
			     
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

		});
		this.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				
				final JTree tree = (JTree)e.getSource();			
				// Only a double click with the left button opens a chat, and the node comes from
				// the selection.
				if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					if(tree.getSelectionPath() == null) {
						return;
					}
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
					// Exact class comparison: only nodes whose user object is exactly User open a
					// chat, so group nodes and subclasses of User are ignored.
					if(node.getUserObject().getClass().equals(User.class)) {
						final User user =(User)node.getUserObject();
						// The dialog id joins the own username and the friend's id with a dash,
						// e.g. username "me" and userid "42" give "me-42".
						final String dialogid =  IMClient.getApp().getLoginInfo().getUsername()+"-"+user.getUserid();
						// syncExec makes this listener wait until the window has been set up on
						// the display thread.
						IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable() {
							public void run() {
								   // chat type 1: one-to-one chat
								   ChatWindow chatWindow = ChatManager.getChatManager().getToUserChatWindow(IMConstant.DLG_TYPE_S_TO_S,dialogid,user.getUserid());
								   chatWindow.addUser(user.getUserid());
							       chatWindow.setTitle(getUserDisplayName(user.getUserid()));
							       // Pending events for this user and dialog are handed over only
							       // after the window has its user and title.
							       IMClient.getApp().getChatManager().popupPendingEvent(user.getUserid(),dialogid,chatWindow);
							}							
						});
					}
				}
				
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

		});
	}
	
	/**
	 * Looks the user up by id and falls back to the raw id when the lookup returns null; otherwise
	 * the nickname is the title.
	 */
	private String getUserDisplayName(String userid) {
		User user = DataManagerHelper.getDataManagerHelper().getUser(userid);
		if (user == null) {
			return userid;
		}
		String displayname = "";
		displayname += user.getNickname();
		return displayname;
	}
}
