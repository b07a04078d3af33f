/*
 * Lists recent conversations from the client database in a tree and opens the matching chat window
 * on double-click. Login success, group messages and the user-online event trigger refreshSyn,
 * which rebuilds the list on the UI thread. Each row's item data carries the sender, a "type" and
 * a "dlgid". The double-click handler reads these back to choose among group, multi-user and
 * one-to-one chats.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.logic.IMClientLogic;
import com.im.client.protocol.HttpPacketWraper;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.User;
import com.im.client.ui.manager.UserGroup;
import com.im.client.ui.manager.UserGroupManager;
import com.im.common.IMConstant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class RecentTalkTree extends Composite implements IMEventListener {

	Tree userlist = null;
	
	private ResourceBundle resBundle = null;
	
	private Display display = null;
	
	public RecentTalkTree(Composite parent, int style) {
		super(parent, style);
		display = IMClient.getApp().getMainWnd().getDisplay();
		resBundle = IMClient.getApp().getClientCfg().getResBundle();
		
		// The layout must be set before the tree is created, and the tree must exist before the
		// mouse listener is attached to it.
		initComponents();
		
		initContent();
		
		addTreeListener();
	}
	
	private void initContent() {
		userlist = new Tree(this, SWT.FULL_SELECTION);
		userlist.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
	}
	
	private void initComponents(){
		FillLayout layout = new FillLayout();
		
		this.setLayout(layout);
	}
	
	@Override
	public void onEvent(IMEvent event) {
		int cmd = event.getCmd();
		
		// The range holds a single value, so this fires only for EVN_USER_ONLINE.
		if (cmd >= IMEvent.EVN_USER_ONLINE & cmd <= IMEvent.EVN_USER_ONLINE) {
			refreshSyn();
		}
		
		switch (cmd) {
			case IMEvent.EVN_LOGIN_SUCCESS:
				refreshSyn();
				break;
			case IMEvent.EVN_GROUP_MSG:
				refreshSyn();
				break;
			default:
				break;
		}
	}
	
	public void refreshSyn() {
		// syncExec runs refresh on the display's UI thread and blocks the caller until the tree is
		// rebuilt.
		IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}
	
	private void refresh() {
		//清空原来的内容
		userlist.removeAll();

		//从数据库取最近联系列表
		ResultSet rs = IMClient.getApp().getDbClientLogic().getRecentTalkList();
		// With no result set the tree stays empty, since it was already cleared.
		if (rs == null) {
			return;
		}
		
		String sender = "";
		String sendernickname = "";
		int type = 0;
		String dlgid = "";
		
		int count = 0;
		try {
			while (rs.next()) {
				sender = rs.getString("sender");
				sendernickname = rs.getString("sendnickname");
				type = rs.getInt("type");
				dlgid = rs.getString("dlgid");
				
				// A row of an unknown group id is skipped; the rows after it are still added.
				if (type == 2) {		//群或讨论组
					// For type 2 rows dlgid must parse as an int; a NumberFormatException is not
					// caught by the SQLException handler below.
					UserGroup group = UserGroupManager.getUserGroupManager().getUserGroup(Integer.parseInt(dlgid));
					if (group == null) {
						continue;
					}
				}
				
				TreeItem ti = new TreeItem(userlist, SWT.NONE);
				// The double-click handler reads these three values back: sender as a user id or a
				// comma-separated id list, type to pick the chat kind, and dlgid as the group or
				// dialog id.
				ti.setData(sender);
				ti.setData("type", type);
				ti.setData("dlgid", dlgid);
				if (type == 0) {
					ti.setText(sendernickname);
				} else if (type == 2){ //群或讨论组
					UserGroup group = UserGroupManager.getUserGroupManager().getUserGroup(Integer.parseInt(dlgid));
					if (group != null) {
						String typeName = group.isTemp() ? "讨论组" : "群";
						ti.setText(typeName + ":" + group.getName());
					}
				} else if (type == 3) {
					ti.setText("讨论组:" + sendernickname);
				} else {
					ti.setText("组:" + sendernickname);
				}
				
				// Errors while looking up a friend's status, such as an unknown user, are
				// swallowed and leave the row without an image.
				if (type == 0) {
					try {
						User user = DataManagerHelper.getDataManagerHelper().getUser(sender);
						ti.setImage(IMUtils.getUserHead(sender, user.getStatus(), true));
					} catch (Exception e) {}
				} else {
					ti.setImage(IMUtils.getGroupHead(0));
				}
				
				// Only added rows are counted: the check sees 0 after the first row and 21 after
				// the 22nd, so at most 22 rows are shown.
				if (count++ > 20) {
					break;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void addTreeListener() {
		userlist.addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent event) {}
			public void mouseDown(MouseEvent event) {}
			
			public void mouseDoubleClick(MouseEvent e) {
				Tree tree = (Tree)e.getSource();
				TreeItem[] selection = tree.getSelection();
				if (selection.length == 0) {
					return;
				}
				TreeItem treeItem = selection[0];
				
				if (treeItem == null) {
					return;
				}
				
				processTreeDoubleClick(treeItem);
			}
			
			//树双击处理
			private void processTreeDoubleClick(TreeItem treeItem) {
				String users = (String) treeItem.getData();
				int type = Integer.parseInt(treeItem.getData("type") + "");
				String dlgid = (String) treeItem.getData("dlgid");
				
				// Group rows reuse or create the group chat window, then ask the server for the
				// group's details.
				if (type == 2) {		//群或讨论组
					int chattype = IMConstant.DLG_TYPE_USER_GROUP;

					ChatWindow fcw = null;

					UserGroup group = UserGroupManager.getUserGroupManager().getUserGroup(Integer.parseInt(dlgid));
					fcw = ChatManager.getChatManager().getChatWindow(chattype, group);
					fcw.setUserGroup(group);
					fcw.setTitleByDlgtype();
					
					//向服务器请求群组信息
					IMClientLogic.getHttpPacketWorker().sendPacket(HttpPacketWraper.getUserGroupInfoPacket(group.getId(), 0));
				} else {
					// Other positive types are multi-user dialogs: "a,,b" yields ids a and b, and
					// each is trimmed and added to the window keyed by dlgid.
					if (type > 0) {		//不是好友
						if (users.isEmpty()) {
							return;
						}
						
						int chattype = IMConstant.DLG_TYPE_GROUP_S;
						
						//取已经存在的聊天框或者创建一个新的
						ChatWindow cw = ChatManager.getChatManager().getChatWindow(chattype, dlgid, null, null);
						
						//取出用户并加入聊天窗口
						String[] userIds = users.split(",");
						for (int i = 0; i < userIds.length; i++) {
							if (!userIds[i].isEmpty()) {
								cw.addUser(userIds[i].trim());
							}
						}
						
						return;
					}
					
					//取对应的好友信息
					JSONObject item = DataManager.getDataManager().getUserData((String)treeItem.getData());

					if (item.getString("userid").equals(IMClient.getApp().getLoginInfo().getUsername())) { //自己不能与自己聊天
						return;
					}
					
					// One-to-one dialog ids take the form "<own id>-<peer id>", so an existing
					// window for the pair is reused through getChatWindow.
					String dialogid = IMClient.getApp().getLoginInfo().getUsername() + "-" + item.getString("userid");
					
					if (ChatManager.getChatManager().isChatWindowExisted(dialogid)) {
						ChatManager.getChatManager().getChatWindow(IMConstant.DLG_TYPE_S_TO_S, dialogid, "", "");
					} else {
						// A new window gets the peer, the peer's display name as its title, and
						// any events that were pending for that peer.
						ChatWindow chatWindow = ChatManager.getChatManager().getToUserChatWindow(IMConstant.DLG_TYPE_S_TO_S, dialogid, item.getString("userid"));
						chatWindow.addUser(item.getString("userid"));
						chatWindow.setTitle(getUserDisplayName(item.getString("userid")));
						IMClient.getApp().getChatManager().popupPendingEvent(item.getString("userid"), dialogid, chatWindow);
					}

				}
			}
		});
	}
	
	//取得用户显示名称
	private String getUserDisplayName(String userId) {
		// Falls back to the raw id when the user is unknown.
		User user = DataManagerHelper.getDataManagerHelper().getUser(userId);
		if (user == null) {
			return userId;
		}

		String displayName = "";
		
		displayName += user.getNickname();
		
		return displayName;
	}
}
