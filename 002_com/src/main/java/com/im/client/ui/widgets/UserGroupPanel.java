/*
 * Shows the logged-in user's groups as a tree and drives the group actions a user can start from
 * it. Each panel keeps either temporary groups or permanent groups, depending on the discussion
 * flag given at construction. updateData rebuilds the tree from a group table. A double-click
 * opens a group's chat window, and a right-click builds a fresh context menu from the current
 * selection. Work that touches the main window, browser windows or chat windows runs through the
 * SWT display's syncExec. Confirmation and result dialogs run on new threads.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.logic.IMClientLogic;
import com.im.client.protocol.HttpPacketWraper;
import com.im.client.ui.BrowserWindow;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.UserGroup;
import com.im.common.IMConstant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.eclipse.swt.browser.BrowserFunction;

/**
 * Scrollable group list. One instance shows either temporary (discussion) groups or permanent
 * groups, chosen by the discussion flag given at construction.
 */
public class UserGroupPanel extends JScrollPane{
	private static final long serialVersionUID = -6620505379394644982L;
	/**
	 * Tree that shows the groups; it is created in the constructor and its model is replaced by
	 * each updateData call.
	 */
	UserGroupTree groupTree;
	/**
	 * Model last built by updateData; its groupNodeTable size gives the count shown in the root
	 * label.
	 */
	UserGroupTreeModel model;
	
	/**
	 * True for a panel of temporary groups and false for a panel of permanent groups; read through
	 * isDiscussionGroupPanel.
	 */
	boolean discussion;
	/**
	 * Base text of the root node, kept so updateData can rebuild the root and append the group
	 * count to it.
	 */
	String rootName;
	/**
	 * Puts a tree labelled rootName in the viewport and turns off horizontal scrolling. The tree
	 * has only its root until updateData fills it.
	 */
	public UserGroupPanel(String rootName,boolean discussion)
	{
		groupTree = new UserGroupTree(rootName);
		this.rootName=rootName;
		this.discussion=discussion;
		setViewportView(groupTree);
		this.setWheelScrollingEnabled(true);
		this.setRequestFocusEnabled(true);
		this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Prints each wheel event to standard output and does nothing else.
		addMouseWheelListener(new MouseWheelListener(){

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				System.out.println(e);
			}
		});
	
		groupTree.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {

				// Only a double-click with the left button opens a chat. Single clicks are handled
				// by UserGroupTree's own listener.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					
					// Nothing happens if there is no selection, for example after a click on empty
					// space.
					if (groupTree.getSelectionPath() == null)
						return;

					DefaultMutableTreeNode node = (DefaultMutableTreeNode) groupTree.getSelectionPath().getLastPathComponent();

					// Only exact UserGroup user objects open a chat. The root's user object is a
					// String, so double-clicking the root is ignored.
					if (node.getUserObject().getClass().equals(UserGroup.class)) {
						
						final UserGroup group = (UserGroup) node.getUserObject();
						// The group id as a string, used as the key for the chat manager's pending
						// events.
						final String thisDlgId = group.getId()+""; //对方ID
						// syncExec runs the chat-window work on the SWT display thread and blocks
						// this Swing thread until that work finishes.
						IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){	//需要同步调用

							@Override
							public void run() 
							{
								int chattype = IMConstant.DLG_TYPE_USER_GROUP;
								ChatWindow chatWindow = null;
								
								// Asks ChatManager for the window of this group-chat type and
								// group, and then binds the group to it and sets the title from
								// the dialog type.
								chatWindow = ChatManager.getChatManager().getChatWindow(chattype,group);	
								
								chatWindow.setUserGroup(group);//set chat userGroup
								
								chatWindow.setTitleByDlgtype();
								// Delivers any events queued under this group's id to the window;
								// the id is passed as both key arguments.
								ChatManager.getChatManager().popupPendingEvent(thisDlgId, thisDlgId, chatWindow);
								
								final int userGroupId = group.getId();
								// After the window is ready, asks the server for this group's
								// information; the second argument is passed as 0.
								IMClientLogic.getHttpPacketWorker().sendPacket(HttpPacketWraper.getUserGroupInfoPacket(userGroupId,0));
								
								
							}
							
						});
						
					}
					
				}

				
			}

			
			@Override
			public void mousePressed(MouseEvent e) {
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				// The menu is shown on release of the right button and built anew each time, so
				// its items match the selection at that moment.
				if(e.getButton()==MouseEvent.BUTTON3)
				{
					
					createMenu().show(groupTree, e.getX(), e.getY());
					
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
	 * Builds the context menu. The create, create-discussion and find/join items are always
	 * present. "View info" appears only when a group is selected. A selected group gets "Leave" if
	 * the user is not its admin and "Dissolve" if the user is.
	 */
	JPopupMenu createMenu()
	{
		boolean isMyGroup=false;
		boolean isSelected=false;
		UserGroup group=null;
		//选定get 用户组
		if (groupTree.getSelectionPath() !=null)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) groupTree.getSelectionPath().getLastPathComponent();
			if (node.getUserObject().getClass().equals(UserGroup.class)) 
			
				group = (UserGroup) node.getUserObject();
			if(group!=null)
			{
				// A group counts as the user's own when its admin name equals the login username,
				// ignoring case.
				if(group.getAdmin().equalsIgnoreCase(IMClient.getApp().getLoginInfo().getUsername()))
					isMyGroup=true;
				
				
				isSelected=true;
				System.out.println("AAAAAAA "+group.getAdmin());
			}
			
		}

		
		
		JPopupMenu menu=new JPopupMenu();
		JMenuItem menuItem;
		
		//创建群
		menuItem = new JMenuItem("创建群");
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e) 
				{
						IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){

							@Override
							public void run() 
							{
								// Opens the group-creation page in a 600 by 430 browser window and
								// then registers the page's two result callbacks on that browser.
								BrowserWindow bw=BrowserWindow.openWithBrowseWindow(IMClientConst.URL_CREATE_GROUP, "创建群", 600, 430, true);
								// JavaScript on the page calls this function by the constant's
								// name when creation succeeds. The callback closes the window,
								// asks for a fresh group list so the new group appears, and
								// returns null to the script.
								new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CREATE_GROUP_COMPLETE)
								{
									public Object function(Object[] args)
									{
										
										System.out.println("创建成功! "+args);
										bw.close();
										
										//重新发送请求,得到创建的群
										IMClient.getApp().getClientLogic().sendGetUserGroupList();
										
										// The modal message box runs on its own thread, so the
										// browser callback returns without waiting for the user to
										// close it.
										new Thread() {

											public void run() {

												JOptionPane.showMessageDialog(null, "创建成功!");

											}

										}.start();

											return null;
									}
								};
								
								// Called by the page when creation fails; it shows a failure
								// message on a new thread and closes the window.
								new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CREATE_GROUP_FAILED)
								{
									public Object function(Object[] args)
									{
										String text=(String)args[0];
										System.out.println("创建失败");
										
										

										new Thread() {

											public void run() {

												JOptionPane.showMessageDialog(null, "创建失败!");

											}

										}.start();
										bw.close();
											return null;
									}
								};
							}
							
						});
				}
			});

		//创建讨论组
		menuItem = new JMenuItem("创建讨论组");
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e) 
				{
						IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){

							@Override
							public void run() 
							{
								// Same flow as group creation, but it loads the temporary-group
								// page; the success and failure callback names are the same as for
								// permanent groups.
								BrowserWindow bw=BrowserWindow.openWithBrowseWindow(IMClientConst.URL_CREATE_GROUP_TEMP, "创建讨论组", 600, 430, true);
								new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CREATE_GROUP_COMPLETE)
								{
									public Object function(Object[] args)
									{
										
										System.out.println("创建成功! "+args);
										bw.close();
										
										//重新发送请求,得到创建的群
										IMClient.getApp().getClientLogic().sendGetUserGroupList();
										
										new Thread() {

											public void run() {

												JOptionPane.showMessageDialog(null, "创建成功!");

											}

										}.start();

											return null;
									}
								};
								
								new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CREATE_GROUP_FAILED)
								{
									public Object function(Object[] args)
									{
										String text=(String)args[0];
										System.out.println("创建失败");
										
										

										new Thread() {

											public void run() {

												JOptionPane.showMessageDialog(null, "创建失败!");

											}

										}.start();
										bw.close();
											return null;
									}
								};
							}
							
						});
				}
			});
		
		//加群
		String titleJoin = "查找添加群"; // 页面标题
		

		// Item that opens the find-and-join page.
		JMenuItem addGroupMenuItem = new JMenuItem(titleJoin);
		menu.add(addGroupMenuItem);
		addGroupMenuItem.addActionListener(new ActionListener() 
		{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable() 
					{
							@Override
							public void run() 
							{
								// The find/join page gets three callbacks: close, join complete,
								// and join failed.
								BrowserWindow bw = BrowserWindow.openWithBrowseWindow(IMClientConst.URL_ADD_GROUP,"查找添加群", 530, 270, true);
								// Lets the page close its own window.
								new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CLOSE_WINDOW) 
								{
									public Object function(Object[] args) {

										bw.close();
										return null;
									}
								};
								// On a successful join, the callback shows a message, closes the
								// window and reloads the group list so the joined group shows up.
								new BrowserFunction(bw.getBrowser(),
										IMClientConst.IMCLIENTJS_ADD_GROUP_COMPLETE) 
								{

									@Override
									public Object function(Object[] args) 
									{
										String text = (String) args[0];
										
										
										new Thread() {

											public void run() {
												
												JOptionPane.showMessageDialog(null, "加入成功!");

											}

										}.start();

										bw.close();

										//发送请求,得到创建的群
										IMClient.getApp().getClientLogic().sendGetUserGroupList();
										
										return null;
									}
								};

								// On a failed join, the callback shows a failure message and
								// closes the window.
								new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_ADD_GROUP_FAILED)
								{
									public Object function(Object[] args)
									{
										String text=(String)args[0];

										new Thread() {

											public void run() {

												JOptionPane.showMessageDialog(null, "加入失败!");

											}

										}.start();
										bw.close();
											return null;
									}
								};
							}

						});
				}
		});
				//显示查看群资料
				if(isSelected)
				{
					// The info page's URL is URL_VIEW_GROUP with the group id appended. If the id
					// is 42, the window loads URL_VIEW_GROUP followed by "42".
					menuItem = new JMenuItem("查看群资料");
					menu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{

							@Override
							public void actionPerformed(ActionEvent e) 
							{
									IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){

										@Override
										public void run() 
										{
											
											// The selection is read again when the item is
											// clicked; if it is no longer a group, no window
											// opens.
											UserGroup group=getSelectGroup();
											if(group!=null)
											{
												
												BrowserWindow bw=BrowserWindow.openWithBrowseWindow(IMClientConst.URL_VIEW_GROUP+group.getId(), "查看群资料", 530, 420, true);

												new BrowserFunction(bw.getBrowser(),IMClientConst.IMCLIENTJS_CLOSE_WINDOW) 
												{
													public Object function(Object[] args) {

														bw.close();
														return null;
													}
												};


											}
											
										}
										
									});
							}
						});
						
				}
				//退出群
				if(!isMyGroup&isSelected)
				{
					// The non-short-circuit & on two booleans gives the same result as &&, so this
					// item is added only for a selected group the user does not administer.
					menuItem = new JMenuItem("退出群组");
					menu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{

							@Override
							public void actionPerformed(ActionEvent e) 
							{
								// The selection is read once, here on the Swing event thread, so the
								// group asked about is the one the menu was opened for.
								final TreePath path = groupTree.getSelectionPath();
								// The confirmation dialog runs on a new thread, off the Swing
								// event thread. The exit request, with the admin name and group
								// id, is sent only on YES.
								new Thread()
								{
									public void run()
									{
										UserGroup group=null;
										if (path !=null)
										{
											DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
											if (node.getUserObject().getClass().equals(UserGroup.class)) 
											
												group = (UserGroup) node.getUserObject();
											
											if(group!=null)
											{
												int result = JOptionPane.showConfirmDialog(null,"确定退出群组 " + group.getName() + " 吗", "消息", JOptionPane.YES_NO_OPTION);
												if(result==JOptionPane.YES_OPTION)
												{
													IMClient.getApp().getClientLogic().ExitUserGroup(group.getAdmin(), group.getId());
												}
												
											}
										}
									}
								}.start();
							}
						});
				}
				// Only the group's admin gets the dissolve item.
				if(isMyGroup&isSelected)
				{
					//解散群组
					JMenuItem deleteItem = new JMenuItem("解散群组");
					menu.add(deleteItem);
					deleteItem.addActionListener(new ActionListener()
						{

							@Override
							public void actionPerformed(ActionEvent e) 
							{
								// The selection is captured on the event thread before the worker
								// thread starts, as it is for the leave item.
								final TreePath path = groupTree.getSelectionPath();
								new Thread()
								{
									public void run()
									{
										boolean enable=false;
										UserGroup group=null;
										if (path !=null)
										{
											DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
											if (node.getUserObject().getClass().equals(UserGroup.class)) 
											
												group = (UserGroup) node.getUserObject();
											
											if(group!=null)
											{
												System.out.println("MMM "+group.getAdmin()+" "+IMClient.getApp().getLoginInfo().getUsername());
												//检查管理权限
												if(group.getAdmin().equalsIgnoreCase(IMClient.getApp().getLoginInfo().getUsername()))
												{
													
													
													int result = JOptionPane.showConfirmDialog(null,"确定解散群组 " + group.getName() + " 吗", "消息", JOptionPane.YES_NO_OPTION);
													if(result==JOptionPane.YES_OPTION)
													{
														// On YES, sends the dissolve request with the admin
														// name and group id.
														IMClient.getApp().getClientLogic().DeleteUserGroup(group.getAdmin(), group.getId());
													}
												}else
												{
													
													JOptionPane.showMessageDialog(null, "非管理员不可解散群");
													
												}
												
											}
										}
									}
								}.start();
							}
						});
					
				}
		return menu;
	}
	
	/**
	 * Returns the selected group, or null when nothing is selected or the selected node is not
	 * exactly a UserGroup, such as the root.
	 */
	public UserGroup getSelectGroup()
	{
		UserGroup group=null;
		if (groupTree.getSelectionPath() == null)
			return null;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) groupTree.getSelectionPath().getLastPathComponent();

		if (node.getUserObject().getClass().equals(UserGroup.class)) 
		
			group = (UserGroup) node.getUserObject();
		
		return group;
	}
	
	/**
	 * Rebuilds the whole tree from groupTable and keeps only the groups that match this panel's
	 * discussion flag. The tree's previous contents are dropped.
	 */
	public void updateData(HashMap<Integer,UserGroup> groupTable)
	{
		// A new root is created each time, so groups removed from the table disappear from the
		// tree.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootName);
		groupTree.setModel(new UserGroupTreeModel(root));
		model=new UserGroupTreeModel(root);

			int sum=0;

		for (Iterator it = groupTable.keySet().iterator(); it.hasNext();) 
		{
			int id = (Integer) it.next();
			UserGroup group=groupTable.get(id);

			// & binds tighter than |, so this reads (discussion and temp) or (not discussion and
			// not temp). A discussion panel keeps only temporary groups, the other panel keeps
			// only permanent ones, and null entries are skipped by &&.
			if(group!=null&&(isDiscussionGroupPanel()&group.isTemp()|!isDiscussionGroupPanel()&!group.isTemp()))
			{
				
				model.addGroup(group.getId(), group);
			}
		}
		
		// The root's label is set after the loop so it can include the count. If rootName is
		// "Groups" and three groups pass the filter, the root reads "Groups[3]".
		root.setUserObject(rootName+"["+model.groupNodeTable.size()+"]");

		// Installing the filled model replaces the empty model set at the start of this method.
		groupTree.setModel(model);
		
	}
	
	/**
	 * Used by updateData's filter to pick temporary or permanent groups.
	 */
	boolean isDiscussionGroupPanel()
	{
		return discussion;
	}
}
