/*
 * Shows the participants of a chat in a single-column Tree, one row per user id plus the logged-in
 * user. refreshUsers clears the tree, takes the ChatWindow's current user list, adds the local
 * user and sorts the result. It then adds one row each through addUser, which labels the row with
 * the cached internal name and a status head image. The admin from setAdmin is drawn bold on the
 * info background colour, and only rows built after that call show it. The visitors and users
 * fields are only stored and returned here.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.manager.User;
import com.im.common.IMConstant;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ChatUsersPanel extends BasePanel {

	private ChatWindow chatWnd;
	private LinkedList<String> visitors;
	private LinkedList<String> users;

	Tree userlist = null;
	String admin;

	/**
	 * The tree is created here but stays empty until refreshUsers is called.
	 */
	public ChatUsersPanel(Composite parent, int style, ChatWindow chatWnd) {
		super(parent, style);
		this.chatWnd = chatWnd;
		this.initComponents();

		this.initContent();
	}

	

	private void initContent() {

		GridLayout gdlayout = new GridLayout(1, false);
		GridData gd = null;

		Composite userpnl = new Composite(this, SWT.NULL);
		userpnl.setLayout(gdlayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		userpnl.setLayoutData(gd);
		userpnl.setBackground(getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));

		userlist = new Tree(userpnl, SWT.FULL_SELECTION);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 0;
		gd.horizontalIndent = 0;
		userlist.setLayoutData(gd);

	}

	@Override
	public void initComponents() {
		// INHERIT_FORCE makes children that set no colour of their own draw with the panel's
		// background.
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(1, true);
		this.setLayout(layout);
	}

	/**
	 * @return the admin
	 */
	public String getAdmin() {
		return admin;
	}

	/**
	 * @param admin
	 *            the admin to set
	 */
	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public void refreshUsers() {
		// Skips the rebuild once the tree is disposed, since SWT throws when a disposed widget is
		// touched.
		if (!userlist.isDisposed()) {
			this.userlist.removeAll();
			for (String u : this.createUserList(this.chatWnd.getUsers())) {
				this.addUser(u);
			}
		}
	}

	Vector<String> createUserList(LinkedList<String> linkedList) {
		// Names sort in descending order. Users with status 3 or 4 come after all others, and
		// among themselves in the same order.
		Comparator<String> cp = new Comparator<String>() {
			public int compare(String u1, String u2) {
				// away gives 1 for offline or hidden users, so they sort after everyone else.
				// Example: zoe and amy online with bob hidden sort as zoe, amy, bob.
				int n = away(u1) - away(u2);
				return n != 0 ? n : u2.compareTo(u1);
			}

			private int away(String u) {
				// A user missing from the helper's cache counts as present and sorts with the
				// online group.
				User user = DataManagerHelper.getDataManagerHelper().getUser(u);
				return user != null && (user.getStatus() == IMConstant.STATUS_USER_OFFLINE | user.getStatus() == IMConstant.STATUS_USER_HIDE) ? 1 : 0;
			}
		};
		Vector<String> list = new Vector<String>();
		for(String u : linkedList)
			list.add(u);
		// The local user is appended with no duplicate check, so an id already in the chat's list
		// appears twice.
		list.add(IMClient.getApp().getLoginInfo().getUsername());
		Collections.sort(list, cp);
		return list;
	}

	private void addUser(String u) {
		String name = "";
		JSONObject uu = DataManager.getDataManager().getUserData(u);
		// Falls back to the raw id when no user data is cached.
		name = String.format("%s", uu!=null?uu.getString("internalname"):u);
		TreeItem ti = new TreeItem(this.userlist, SWT.NONE);
		ti.setData(u);
		ti.setText(name);
		
		if(admin!= null && admin.equals(u)){
			ti.setFont(UICache.getCache().getToolBarBoldFont());
			ti.setBackground(getDisplay().getSystemColor(
					SWT.COLOR_INFO_BACKGROUND));
		}
		
		u.equals(IMClient.getApp().getLoginInfo().getUsername());
		
		ti.getBounds();
		
		// If uu is null or has no status, the exception is swallowed and the row simply gets no
		// image, so one bad entry does not stop the refresh.
		try {
			int status = uu.getInt("status");
			ti.setImage(IMUtils.getUserHead(u, status, true));
		} catch (Exception e) {

		}
	}

	/**
	 * @param chatWnd
	 *            the chatWnd to set
	 */
	public void setChatWindow(ChatWindow chatWnd) {
		this.chatWnd = chatWnd;
	}

	/**
	 * @return the chatWnd
	 */
	public ChatWindow getChatWindow() {
		return chatWnd;
	}
	
	

	/**
	 * @return the visitors
	 */
	public LinkedList<String> getVisitors() {
		return visitors;
	}
	
	

	/**
	 * @param visitors the visitors to set
	 */
	public void setVisitors(LinkedList<String> visitors) {
		this.visitors = visitors;
	}

	/**
	 * @return the users
	 */
	public LinkedList<String> getUsers() {
		return users;
	}

	/**
	 * @param users the users to set
	 */
	public void setUsers(LinkedList<String> users) {
		this.users = users;
	}

}
