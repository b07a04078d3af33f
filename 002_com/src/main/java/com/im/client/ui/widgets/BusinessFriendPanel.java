/*
 * Shows business friends as a Swing tree inside a scroll pane, with a right-click menu to add or
 * delete a friend. Adding opens a browser window on the SWT display thread and registers page
 * callbacks that close it; on success they also reload user data. Deleting asks for confirmation
 * on a worker thread, sends the delete through the client logic, and reloads user data two seconds
 * later. updateData rebuilds the tree from a table of groups and their users.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.ui.BrowserWindow;
import com.im.client.ui.manager.BusinessFriendGroup;
import com.im.client.ui.manager.User;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.eclipse.swt.browser.BrowserFunction;

public class BusinessFriendPanel extends JScrollPane {

	private static final long serialVersionUID = 1986534953577166742L;
	/**
	 * updateData replaces model with a new instance, so any reference held to the old model no
	 * longer matches the tree.
	 */
	BusinessFriendTree businessFriendTree = new BusinessFriendTree();
	BusinessFriendTreeModel model;

	public BusinessFriendPanel() {
		this.setViewportView(businessFriendTree);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("商友");
		model = new BusinessFriendTreeModel(root);
		businessFriendTree.setModel(model);
		// The root holds only a label and is hidden.
		businessFriendTree.setRootVisible(false);
		// One popup menu holds both items; the mouse listener below shows it.
		final JPopupMenu menu = new JPopupMenu();
		JMenuItem addBusinessFriendMenuItem = new JMenuItem("添加商友");
		menu.add(addBusinessFriendMenuItem);
		addBusinessFriendMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The browser window is SWT, so it is created on the SWT display thread; syncExec
				// blocks this Swing event thread until the window is open and its callbacks are
				// registered.
				IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable() {
					public void run() {
						final BrowserWindow bw = BrowserWindow.openWithBrowseWindow(
								IMClientConst.URL_ADD_BUSINESS_FRIEND, 
								"添加商友", 530, 270, true);
						// Registers a function that the page's JavaScript can call by this name.
						// It expects args[0] to be a string, reloads user data, then closes the
						// window.
						new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_ADD_BUSINESS_FRIEND_COMPLETE) {
							public Object function(Object[] args) {
								String text = (String) args[0];
								System.out.println("添加商友成功! " + text);
								IMClient.getApp().getMainWnd().reInitUserData();
								bw.close();
								return null;
							}
						};
						// Failure callback: the text argument is read, but the only effect is
						// closing the window.
						new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_ADD_BUSINESS_FRIEND_FAILED) {
							public Object function(Object[] args) {
								String text = (String) args[0];
								bw.close();
								return null;
							}
						};
						
						
						// Lets the page close its own window with no other effect.
						new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CLOSE_WINDOW) {
							public Object function(Object[] args) {
								bw.close();
								return null;
							}
						};
					}
				});
				
			}
		});
		JMenuItem menuItem = new JMenuItem("删除");
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection is read once, here on the Swing event thread; the rest runs on a new
				// thread, and the confirm dialog is shown from there.
				final TreePath path = businessFriendTree.getSelectionPath();
				new Thread() {
					public void run() {
						User friend = null;
						if (path != null) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
							// Only a node whose user object is exactly User, not a subclass, leads
							// to a confirm dialog; any other selection does nothing.
							if (node.getUserObject().getClass()
									.equals(User.class)) {
								friend = (User) node.getUserObject();
							}
							if (friend != null) {
								int r = JOptionPane.showConfirmDialog(null,
										"确定删除商友 " + friend.getNickname() + "("
												+ friend.getUserid() + ")"
												+ " 吗", "消息",
										JOptionPane.YES_NO_OPTION);
								// On Yes the delete goes to the client logic, and a further thread
								// waits 2000 ms before reloading user data, so this thread ends
								// without waiting.
								if (r == JOptionPane.YES_OPTION) {
									IMClient.getApp().getClientLogic()
											.deleteBusinessFriend(friend.getUserid());
									new Thread() {
										public void run() {
											try {
												Thread.sleep(2000);
												IMClient.getApp().getMainWnd().reInitUserData();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}.start();
								}
							}
						}
					}
				}.start();

			}
		});
		businessFriendTree.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Only a right-button release opens the menu, placed at the pointer position
				// relative to the tree.
				if (e.getButton() == MouseEvent.BUTTON3) { 
					 menu.show(businessFriendTree, e.getX(), e.getY());
				 }
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
		});

	}

	/**
	 * Rebuilds the tree from groupTable: each non-null group is added to the model under its own
	 * group id, then every user in that group's table under its user id. The tree first gets an
	 * empty model and shows the filled one only at the end. An empty table gives an empty tree,
	 * and insertion order follows HashMap iteration.
	 */
	public void updateData(HashMap<Integer, BusinessFriendGroup> groupTable) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("商友");
		businessFriendTree.setModel(new BusinessFriendTreeModel(root));
		model = new BusinessFriendTreeModel(root);
		Iterator<Integer> it = groupTable.keySet().iterator();
		while (it.hasNext()) {
			int id = it.next();
			BusinessFriendGroup group = groupTable.get(id);
			// Keys mapped to null are skipped.
			if (group != null) {
				model.addGroup(group.getGroupId(), group);
				HashMap<String, User> userTable = group.getUserTable();
				Iterator<String> it2 = userTable.keySet().iterator();
				while (it2.hasNext()) {
					String userId = it2.next();
					User user = userTable.get(userId);
					model.addUser(userId, user);
				}
			}
		}
		businessFriendTree.setModel(model);
	}

}
