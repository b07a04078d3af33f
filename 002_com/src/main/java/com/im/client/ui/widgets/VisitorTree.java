/*
 * Shows web visitors in an SWT tree of four groups (browsing, queuing, accepted, offline), with
 * one row per visit, and keeps the rows current from server events. A full list arrives through
 * initVisitorsTree or updateVisitorsTree, and single changes arrive through onEvent. Every path
 * ends in addVisitorToTree, which picks the group from the visitor's status, reuses or moves the
 * row, fills the columns and records it in visitorTreeMap under the visit id. Two timers started
 * by startBackgroundThread hand work to the UI thread to refresh stay times and blink rows that
 * have unread messages. A popup menu and double-click open chats or transfer dialogs.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.ui.BrowserWindow;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.chat.ColleaguePanel;
import com.im.client.ui.chat.VisitorNotifyFrame;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.manager.Visitor;
import com.im.common.IMConstant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

// 该树管理显示
public class VisitorTree extends Composite implements IMEventListener {

	private static final Logger	logger	= LogManager.getLogger(VisitorTree.class);

	/**
	 * Indexes into visitorTreeRoots; they follow the order of the catalog labels built in
	 * initContent.
	 */
	private static final int TREENODE_BROWSE = 0;
	private static final int TREENODE_QUEUING = 1;
	private static final int TREENODE_ACCEPTED = 2;
	private static final int TREENODE_OFFLINE = 3;

	private ResourceBundle resBundle = null;

	private Tree visitorTree = null;

	private Display display = null;

	/**
	 * Holds the four group nodes, created once in initContent and never replaced; only their
	 * children are added and removed.
	 */
	private TreeItem[] visitorTreeRoots = null;

	/**
	 * Stays null until initVisitorsTree runs, and addVisitorToTree, updateVisitorsTree and
	 * clearAll all dereference it, so a full list must be loaded before any other update or event.
	 */
	private HashMap<String, TreeItem> visitorTreeMap = null;// 该HashMap管理所有访客的树节点,key是visitid

	/**
	 * Visit ids are removed from this set when a visitor goes offline.
	 */
	HashSet userOnlineTable=new HashSet();

	public VisitorTree(Composite parent, int style) {
		super(parent, style);
		// The display comes from the main window and is used for all the asyncExec and syncExec
		// calls that move work onto the UI thread.
		display = IMClient.getApp().getMainWnd().getDisplay();
		resBundle = IMClient.getApp().getClientCfg().getResBundle();
		initContent(parent);
		// Must run after initContent, because the menu is attached to the tree that initContent
		// creates.
		this.initVisitorPopupMenu(visitorTree);
	}

	private void initContent(Composite parent) {
		FillLayout layout = new FillLayout();
		this.setLayout(layout);
		this.setParent(parent);

		visitorTree = new Tree(this, 8388608);
		visitorTree.setHeaderVisible(true);
		visitorTree.setLinesVisible(true);
		visitorTree.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

		visitorTree.addMouseListener(new MouseAdapter() {
			// 处理访客列表的鼠标双击事件
			public void mouseDoubleClick(MouseEvent e) {
				Tree tree = (Tree) e.getSource();
				// Only the first selected row is used; an empty selection, such as a double-click
				// on blank space, does nothing.
				TreeItem[] selection = tree.getSelection();
				if (selection.length == 0)
					return;
				TreeItem treeItem = selection[0];
				processVisitorTreeDoubleClick(treeItem);
			}
		});

		// Columns are created in a fixed order, and addVisitorToTree and refreshVisitorStayTime
		// write to them by index: 0 nickname, 1 current agent, 2 previous agent, 3 enter time, 4
		// duration, 5 position, 6 IP, 7 current page, 8 referrer, 9 keyword.
		TreeColumn column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.nickname"));
		column.setWidth(150);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.service"));
		column.setWidth(60);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.preservice"));
		column.setWidth(60);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.entertime"));
		column.setWidth(60);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.duration"));
		column.setWidth(100);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.position"));
		column.setWidth(150);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.ip"));
		column.setWidth(100);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.cpage"));
		column.setWidth(250);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.furl"));
		column.setWidth(250);

		column = new TreeColumn(visitorTree, SWT.NONE);
		column.setText(resBundle.getString("MainWindow.vtree.keyword"));
		column.setWidth(140);

		// 初始化树结构的根节点
		String[] catalogs = { resBundle.getString("MainWindow.notaccepted"),
				resBundle.getString("MainWindow.queuing"),
				resBundle.getString("MainWindow.accepted"), resBundle.getString("MainWindow.offline") };
		// Group nodes carry no data, which is how other methods tell them apart from visitor rows
		// (their getData is null and their parent item is null).
		visitorTreeRoots = new TreeItem[4];

		for (int i = 0; i < catalogs.length; i++) {
			visitorTreeRoots[i] = new TreeItem(visitorTree, SWT.NONE);
			visitorTreeRoots[i].setText(catalogs[i]);
			visitorTreeRoots[i].setFont(UICache.getCache().getToolBarBoldFont());
			visitorTreeRoots[i].setExpanded(true);
		}
	}

	// 初始化访客列表右键菜单
	private void initVisitorPopupMenu(final Tree vtree) {

		final SelectionListener menulistener = new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// The command number is read from the menu item's data: 1 opens a chat, 2
				// transfers the visitor to the logged-in user, 3 transfers to a colleague, 4
				// reloads all.
				int mid = -1;
				MenuItem m = (MenuItem) e.getSource();
				TreeItem[] selection = vtree.getSelection();
				if (selection.length == 0) {
					return;
				}
				TreeItem treeItem = selection[0];
				if (treeItem == null) {
					return;
				}

				mid = ((Integer) m.getData()).intValue();

				Object itemData = treeItem.getData();

				String dialogid = "";
				String vid = "";

				// 除了刷新全部以外，其它的功能都需要先获取访客对话id和访客id
				if (mid < 4) {
					if (itemData == null || itemData.equals("")) {
						return;
					}

					vid = (String) itemData;
					Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
					if (vv != null) {
						// If the visitor is not found, dialogid stays empty and is sent as-is in
						// the transfer calls below.
						dialogid = vv.getDialogid();
					}
				}

				switch (mid) {
				case 1: {
					// show chat
					processVisitorTreeDoubleClick(treeItem);

					break;
				}
				case 2: {
					// transfer to me
					if (MsgBox.openQuestion(IMClient.getApp().getMainWnd().getMainShell(),
							"您确定要把访客转交给自己吗？", SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL) == SWT.OK) {
						vid = (String) itemData;
						IMClient.getApp().getClientLogic()
								.sendPassDialog(IMClient.getApp().getLoginInfo().getUsername(), dialogid, vid, IMConstant.CODE_PASSDIALOG_FORCE, "");
					}

					break;
				}
				case 3: {
					// transfer to collegue
					Point pt = vtree.getLocation();
					// The tree's position is mapped to display coordinates so the colleague picker
					// opens next to the tree, 1 pixel to the right.
					pt = display.map(vtree.getParent(), null, pt);
					pt.x += 1;
					String selcolleague = ColleaguePanel.showModal(IMClient.getApp().getMainWnd().getMainShell(), pt.x,
							pt.y);
					// A cancelled or empty choice sends nothing.
					if (selcolleague != null && !selcolleague.equals("")) {
						IMClient.getApp().getClientLogic().sendPassDialog(selcolleague, dialogid, vid, IMConstant.CODE_PASSDIALOG_FORCE, "");
					}

					break;
				}

				case 4: {
					// 请求获取当前所有访客的信息
					IMClient.getApp().getMainWnd().reInitUserData();

					// 提示
					MsgBox.openInfoMsg("已重新请求获取所有访客信息。");

				}
					break;

				default:
					break;
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};

		Menu visitorMenu = new Menu(IMClient.getApp().getMainWnd().getMainShell(), SWT.POP_UP);
		MenuItem menuItem = new MenuItem(visitorMenu, SWT.PUSH);
		// Menu positions matter: the MenuDetect handler enables items by index, so 0 is open-chat,
		// 1 a separator, 2 transfer-to-self and 3 transfer-to-colleague.
		menuItem.setData(1);
		menuItem.setText("打开对话");

		menuItem.addSelectionListener(menulistener);

		menuItem = new MenuItem(visitorMenu, SWT.SEPARATOR);

		menuItem = new MenuItem(visitorMenu, SWT.PUSH);
		menuItem.setData(2);
		menuItem.setText("转交自己");

		menuItem.addSelectionListener(menulistener);

		menuItem = new MenuItem(visitorMenu, SWT.PUSH);
		menuItem.setData(3);
		menuItem.setText("转交同事");

		menuItem.addSelectionListener(menulistener);

		menuItem = new MenuItem(visitorMenu, SWT.SEPARATOR);

		menuItem = new MenuItem(visitorMenu, SWT.PUSH);
		menuItem.setData(4);
		menuItem.setText("监控客服");

		// Opens the monitor page in a browse window. This item has its own listener rather than
		// menulistener, so its data value of 4 does not trigger the refresh-all branch.
		menuItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				BrowserWindow.openWithBrowseWindow(IMClientConst.URL_VIEWMONITOR, "监控客服", true);
			}
		});

		menuItem = new MenuItem(visitorMenu, SWT.PUSH);
		menuItem.setData(4);
		menuItem.setText("刷新全部");
		// Refresh-all shares data value 4 and goes through menulistener's case 4.
		menuItem.addSelectionListener(menulistener);

		final Menu fvm = visitorMenu;

		// Enables items each time the menu is requested, then shows it; with nothing selected the
		// menu does not open.
		vtree.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				TreeItem[] selection = vtree.getSelection();
				if (selection.length == 0)
					return;
				TreeItem treeItem = selection[0];
				if (treeItem != null) {
					Visitor vv = getVisitorByTreeNode(treeItem);
					treeItem = treeItem.getParentItem();
					// Open-chat is enabled only on visitor rows, which have a parent group; it is
					// disabled on group nodes.
					fvm.getItem(0).setEnabled(treeItem != null);
					if (treeItem != null) {
						// Transfers are allowed only for a queuing visitor who is found in the
						// helper and whose current agent passes the leaving-with-transfer
						// permission check. Accepted, browsing and offline rows get both transfer
						// items disabled.
						boolean enabled = treeItem.equals(visitorTreeRoots[TREENODE_QUEUING])
								&& vv != null && IMClient.getApp().getPermissions().checkLeavingWithTrans(vv.getUserid());
						fvm.getItem(2).setEnabled(enabled);
						fvm.getItem(3).setEnabled(enabled);
					} else {
						fvm.getItem(2).setEnabled(false);
						fvm.getItem(3).setEnabled(false);
					}

					fvm.setVisible(true);
				}
			}
		});
	}

	/**
	 * Group nodes are ignored; for a visitor row, the visit id stored as item data is used to look
	 * up the Visitor.
	 */
	private void processVisitorTreeDoubleClick(TreeItem treeItem) {
		if (treeItem == null || treeItem.getParentItem() == null)
			return;

		String vid = (String) treeItem.getData();

		Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if (vv == null) {
			logger.warn("can't get visitor by vid:" + vid);
			return;
		}
		// 未接受访客、排队中、未接入
		boolean canchat = false;
		ChatWindow chatWindow = null;
		String msg = null;
		// The outcome depends on the group. Browsing always opens the chat. Queuing and accepted
		// open it only when the visitor's current agent equals the logged-in user,
		// case-insensitively, and otherwise show a message. Offline opens the chat directly and
		// shows no message because msg stays null. For example, a queuing visitor held by another
		// agent gets the queue message and no window.
		if (treeItem.getParentItem() == visitorTreeRoots[0]) {
			// 未接受访客、排队中-当前接待客服为自己、未接入-当前接待客服为自己可以聊天
			canchat = true;
		} else if (treeItem.getParentItem() == visitorTreeRoots[1]) {
			// 未接受访客、排队中-当前接待客服为自己、未接入-当前接待客服为自己可以聊天
			canchat = vv.getUserid().equalsIgnoreCase(IMClient.getApp().getLoginInfo().getUsername());
			msg = "访客正在他人队列中，如要与其聊天，请先执行转交对话。";
		} else if (treeItem.getParentItem() == visitorTreeRoots[2]) {
			canchat = vv.getUserid().equalsIgnoreCase(IMClient.getApp().getLoginInfo().getUsername());
			msg = "访客正在他人接待中，如要聊与其天，请先执行转交对话。";
		} else {
			chatWindow = ChatManager.getChatManager().openVisitorChatWindow(vid);
		}

		if (canchat) {
			// 打开客户端对话窗口
			chatWindow = ChatManager.getChatManager().openVisitorChatWindow(vid);
		} else {
			if (msg != null)
				MsgBox.openInfoMsg(msg);
		}
	}

	// 根据树节点获取对应的Visitor对象
	private Visitor getVisitorByTreeNode(TreeItem ti) {
		Visitor vv = null;
		// Group nodes have no data, so they return null here without a lookup.
		String vid = (String) ti.getData();
		if (vid != null && !vid.isEmpty()) {
			vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		}
		return vv;
	}

	// 初始化前端浏览器访问者列表(所有访客）
	public void initVisitorsTree(JSONArray visitors) // 重新获得访客列表
	{

		logger.info("initVisitorsTree ...");

		// A null list leaves the current tree and map unchanged.
		if (visitors == null)
			return;

		// The tree is rebuilt from scratch: every row and every map entry is dropped before the
		// new list is added, so a visitor missing from the list disappears.
		for (int i = 0; i < visitorTreeRoots.length; i++)
			visitorTreeRoots[i].removeAll();

		if (visitorTreeMap != null)
			visitorTreeMap.clear();
		else
			visitorTreeMap = new HashMap<String, TreeItem>();

		for (int i = 0; i < visitors.size(); i++) {
			JSONObject v = visitors.getJSONObject(i);
			TreeItem ti = addVisitorToTree(v);
			// A null result means addVisitorToTree hid the visitor because of permissions, so
			// nothing is recorded.
			if (ti != null && !ti.isDisposed()) {
				String vid = v.getString("visitid");
				visitorTreeMap.put(vid, ti);
			}
		}

		// 更新树结点的标题
		refreshVisitorTreeRootItemTitle(-1);
	}

	/**
	 * Unlike initVisitorsTree, this merges the list into the existing rows. Rows for visit ids
	 * still present are reused in place or moved, and the rest are disposed. For example, an old
	 * map of {a, b} and a list of {b, c} disposes a's row and leaves the map as {b, c}. The map
	 * must already be non-null.
	 */
	public void updateVisitorsTree(JSONArray visitors) // 重新获得访客列表
	{
		logger.info("updateVisitorsTree ...");
		HashMap<String, TreeItem> visitorTreeMapTemp = new HashMap<String, TreeItem>();
		for (int i = 0; i < visitors.size(); i++) {
			JSONObject v = visitors.getJSONObject(i);
			// addVisitorToTree also writes into the old visitorTreeMap while this loop runs; the
			// temporary map records only the ids present in this list.
			TreeItem ti = addVisitorToTree(v);
			if (ti != null && !ti.isDisposed()) {
				visitorTreeMapTemp.put(v.getString("visitid"), ti);
			}
		}

		// 判断应该删除的Item进行删除
		for (String key : visitorTreeMap.keySet()) {
			if (!visitorTreeMapTemp.containsKey(key)) {
				TreeItem oldItem = visitorTreeMap.get(key);
				if (oldItem != null && !oldItem.isDisposed()) {
					oldItem.dispose();
					oldItem = null;
				}
			}
		}

		// Replacing the map drops entries for the disposed rows.
		visitorTreeMap = visitorTreeMapTemp;

		// 更新树结点的标题
		refreshVisitorTreeRootItemTitle(-1);
	}

	/**
	 * An index of -1 refreshes all four group labels; any other value refreshes only that group.
	 * Each label becomes its text plus the child count, for example queuing with 3 rows reads
	 * "<queuing> [3]".
	 */
	private void refreshVisitorTreeRootItemTitle(int index) {
		if (index == -1) {
			visitorTreeRoots[TREENODE_BROWSE].setText(resBundle.getString("MainWindow.notaccepted")
					+ " [" + visitorTreeRoots[TREENODE_BROWSE].getItemCount() + "]");
			visitorTreeRoots[TREENODE_QUEUING].setText(resBundle.getString("MainWindow.queuing") + " ["
					+ visitorTreeRoots[TREENODE_QUEUING].getItemCount() + "]");
			visitorTreeRoots[TREENODE_ACCEPTED].setText(resBundle.getString("MainWindow.accepted")
					+ " [" + visitorTreeRoots[TREENODE_ACCEPTED].getItemCount() + "]");
			visitorTreeRoots[TREENODE_OFFLINE].setText(resBundle.getString("MainWindow.offline")
					+ " [" + visitorTreeRoots[TREENODE_OFFLINE].getItemCount() + "]");
		} else if (index == TREENODE_BROWSE) {
			visitorTreeRoots[TREENODE_BROWSE].setText(resBundle.getString("MainWindow.notaccepted")
					+ " [" + visitorTreeRoots[TREENODE_BROWSE].getItemCount() + "]");
		} else if (index == TREENODE_QUEUING) {
			visitorTreeRoots[TREENODE_QUEUING].setText(resBundle.getString("MainWindow.queuing") + " ["
					+ visitorTreeRoots[TREENODE_QUEUING].getItemCount() + "]");
		} else if (index == TREENODE_ACCEPTED) {
			visitorTreeRoots[TREENODE_ACCEPTED].setText(resBundle.getString("MainWindow.accepted")
					+ " [" + visitorTreeRoots[TREENODE_ACCEPTED].getItemCount() + "]");
		} else if (index == TREENODE_OFFLINE) {
			visitorTreeRoots[TREENODE_OFFLINE].setText(resBundle.getString("MainWindow.offline")
					+ " [" + visitorTreeRoots[TREENODE_OFFLINE].getItemCount() + "]");
		}

		// Only the first three groups are expanded or collapsed by count. The loop stops before
		// the offline group, which keeps whatever expansion state it has.
		for (int i = 0; i < visitorTreeRoots.length - 1; i++) {
			if (visitorTreeRoots[i].getItemCount() > 0) {
				visitorTreeRoots[i].setExpanded(true);
			} else {
				visitorTreeRoots[i].setExpanded(false);
			}
		}
	}

	/**
	 * Returns the row for the visitor, or null when a queuing or accepted visitor is hidden
	 * because the logged-in user lacks the leaving-with-transfer permission; in that case any
	 * existing row is also disposed and unmapped.
	 */
	public TreeItem addVisitorToTree(JSONObject v) {
		TreeItem parentTreeItem = null;
		Image image = null;

		String userId = IMClient.getApp().getClientCfg().getLoginInfo().getUsername();
		// Checked against the logged-in user, unlike the menu handler, which checks the visitor's
		// current agent.
		boolean leavingwithtransright = IMClient.getApp().getPermissions().checkLeavingWithTrans(userId);

		boolean needcheckright = false;

		// 0表示未接受；2表示正在排队；3表示已接受；4表示离线
		switch (v.getInt("status")) {
		case IMConstant.STATUS_VISITOR_BROWSE: {
			parentTreeItem = visitorTreeRoots[TREENODE_BROWSE];
			image = UICache.getCache().getImage("images/status/online.ico");
			break;
		}
		case IMConstant.STATUS_VISITOR_WAITING: {
			if (!leavingwithtransright)
				logger.info("访客排队中,没有出列转接权限-当前接待客服:" + v.getString("userid"));
			parentTreeItem = visitorTreeRoots[TREENODE_QUEUING];
			image = UICache.getCache().getImage("images/status/online.ico");
			needcheckright = true;
			break;
		}
		case IMConstant.STATUS_VISITOR_DIALOG: {
			if (!leavingwithtransright)
				logger.info("访客接待中，没有出列转接权限-当前接待客服:" + v.getString("userid"));
			parentTreeItem = visitorTreeRoots[TREENODE_ACCEPTED];
			image = UICache.getCache().getImage("images/status/online.ico");
			needcheckright = true;
			break;
		}
		case IMConstant.STATUS_VISITOR_OFFLINE: {
			// Going offline removes the visit id from userOnlineTable.
			userOnlineTable.remove(v.getString("visitid"));
			parentTreeItem = visitorTreeRoots[TREENODE_OFFLINE];
			image = UICache.getCache().getImage("images/status/offline.ico");
			break;
		}
		}

		// 查看访客是否已显示,如果已存在树中就不再创建新Item
		TreeItem ti = null;
		TreeItem oldItem = visitorTreeMap.get(v.getString("visitid"));
		// Only queuing and accepted visitors are subject to the permission check; browsing and
		// offline visitors are always shown.
		if (needcheckright) {
			if (!leavingwithtransright) {
				if (oldItem != null) {
					visitorTreeMap.remove(v.getString("visitid"));
					oldItem.dispose();
					oldItem = null;
				}
				return ti;
			}
		}

		if (oldItem != null && !oldItem.isDisposed()) {
			TreeItem oldItemParent = oldItem.getParentItem();
			// A row already under the right group is updated in place and keeps its position. When
			// the status changed, the old row is disposed and a new one is appended at the end of
			// the new group, which is why the offline group's first child is its oldest entry.
			if (!oldItemParent.equals(parentTreeItem)) {
				oldItem.dispose();
				oldItem = null;
				ti = new TreeItem(parentTreeItem, SWT.NONE);
			} else {
				ti = oldItem;
			}
		} else
			ti = new TreeItem(parentTreeItem, SWT.NONE);

		ti.setText(0, v.getString("nickname"));

		// 设置当前接待客服
		String userid = v.getString("userid");
		// Skips the column when the id is empty or the text "null"; an agent unknown to
		// DataManager leaves the column blank.
		if (userid != null && !userid.isEmpty() && !userid.equals("null")) {
			JSONObject u = DataManager.getDataManager().getUserData(userid);
			ti.setText(1, u == null ? "" : u.getString("internalname"));
		}

		// 前一接待客服,注意返回的key名称为preuserid
		String preuserid = "";
		// Previous-agent text is set only when the key exists, so an updated row keeps its old
		// value if the key is missing.
		if (v.containsKey("preuserid")) {
			preuserid = v.getString("preuserid");
			if (preuserid != null && !preuserid.isEmpty() && !preuserid.equals("null")) {
				JSONObject u = DataManager.getDataManager().getUserData(preuserid);
				ti.setText(2, u == null ? "" : u.getString("internalname"));
			}
		}

		
		// 进入时间
		try {
			// onlinetime holds a JSON object whose "time" field is epoch milliseconds, formatted
			// as local hours and minutes, such as "14:05". Any parse failure leaves column 3 as it
			// was.
			JSONObject j = JSONObject.fromObject(v.getString("onlinetime"));
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(j.getLong("time"));
			String entertime = new SimpleDateFormat("HH:mm").format(cal.getTime());
			ti.setText(3, entertime);
		} catch (Exception e) {
			
		}

		// 停留时长由后台定时器更新

		// 位置
		ti.setText(5, v.getString("position"));

		// IP
		ti.setText(6, v.getString("ip"));

		// 当前页面
		ti.setText(7, v.getString("curl"));

		// 来路页面
		ti.setText(8, v.getString("referer"));

		// 关键词
		ti.setText(9, v.getString("keyword"));

		ti.setImage(image);
		// The default data slot holds the visit id, which every lookup in this class reads; the
		// visitor id is kept under its own key.
		ti.setData(v.getString("visitid"));
		ti.setData("visitorid", v.getString("visitorid"));
		if (DataManager.getDataManager().getVisitorData(v.getString("visitid")) == null)
			DataManager.getDataManager().addVisitorData(v);

		// 更新树Map
		visitorTreeMap.put(v.getString("visitid"), ti);

		// 更新数据管理器里的map
		DataManager.getDataManager().addVisitorData(v);

		return ti;
	}

	// 清除所有访客列表
	public void clearAll() {
		// Uses visitorTreeMap, so it must not be called before initVisitorsTree.
		visitorTreeMap.clear();
		for (int i = 0; i < visitorTreeRoots.length; i++)
			visitorTreeRoots[i].removeAll();
		refreshVisitorTreeRootItemTitle(-1);
	}

	// 刷新停留时长
	private void refreshVisitorStayTime() {
		long curTime = System.currentTimeMillis();

		// Only the browsing, queuing and accepted groups are updated; offline rows keep whatever
		// duration they had.
		for (int i = 0; i < TREENODE_OFFLINE; i++) {
			TreeItem[] tis = visitorTreeRoots[i].getItems();
			if (tis != null) {
				for (int j = 0; j < tis.length; j++) {
					JSONObject jo = DataManager.getDataManager().getVisitorData((String) tis[j].getData());
					if (jo != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(JSONObject.fromObject(jo.getString("onlinetime")).getLong("time"));
						// Stay time is in whole seconds since onlinetime; a negative value, when
						// the local clock is behind that time, leaves the cell unchanged.
						long staytime = (curTime - cal.getTimeInMillis()) / 1000;
						if (staytime < 0)
							continue;
						String staytimestr = "";
						// Zero parts are left out. For example, 3725 seconds gives 1 hour, 2
						// minutes and 5 seconds, so all three parts appear, while 3600 gives only
						// the hour part, and 0 gives an empty cell.
						long hour = staytime / 3600;
						long minute = (staytime - hour * 3600) / 60;
						long second = (staytime - hour * 3600 - minute * 60);

						if (hour > 0)
							staytimestr += hour + resBundle.getString("IMClient.hour");
						if (minute > 0)
							staytimestr += minute + resBundle.getString("IMClient.minute");
						if (second > 0)
							staytimestr += second + resBundle.getString("IMClient.second");

						tis[j].setText(4, staytimestr);
					}
				}
			}
		}
	}

	// 刷新闪烁
	private void refreshVisitorTwinkling() {
		// Runs every 500 ms. For a visitor with an unread message, a "twink" flag stored on the
		// row flips on each tick, so the nickname alternates with the nickname plus the
		// new-message note, a full cycle each second. The first tick has no flag and shows the
		// plain name.
		for (int i = 0; i < TREENODE_OFFLINE; i++) {
			TreeItem[] tis = visitorTreeRoots[i].getItems();
			if (tis != null) {
				for (int j = 0; j < tis.length; j++) {
					String vid = (String) tis[j].getData();
					Visitor visitor = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
					if (visitor != null) {
						boolean hasMsg = visitor.isHasmessage();
						// Without unread messages, the name is reset to plain, which clears any
						// note left from blinking.
						if (hasMsg == false) {
							tis[j].setText(0, visitor.getNickname());
						} else {
							// 闪烁新消息提示
							boolean twink = false;
							if (tis[j].getData("twink") != null) {
								twink = ((Boolean) tis[j].getData("twink")).booleanValue();
							}
							if (twink)
								tis[j].setText(0, visitor.getNickname() + " 新消息！");
							else
								tis[j].setText(0, visitor.getNickname());

							tis[j].setData("twink", !twink);
						}
					}
				}
			}
		}
	}

	/**
	 * Each call schedules another pair of repeating tasks, so it is meant to run once. The timer
	 * threads never touch widgets directly; they queue the work on the UI thread with asyncExec,
	 * so a slow refresh does not block the timer.
	 */
	public void startBackgroundThread() {
		IMClient.getApp().getTimerExecutor().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				display.asyncExec(new Runnable() {
					public void run() {
						refreshVisitorTwinkling();
					}
				});
			}
		}, 1000, 500, TimeUnit.MILLISECONDS);

		IMClient.getApp().getTimerExecutor().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				display.asyncExec(new Runnable() {
					public void run() {
						refreshVisitorStayTime();
					}
				});
			}
		}, 1, 5, TimeUnit.SECONDS);
	}

	/**
	 * The event JSON carries "status", "vid" and the agent id under "s". The Visitor object is
	 * updated first and its JSON then redraws the row, so the row reflects the merged state rather
	 * than the raw event.
	 */
	public void processVisitorStatusChange(IMEvent event) {
		JSONObject v = (JSONObject) event.getSource();

		int status = v.getInt("status");
		String userid = v.getString("s");

		JSONObject juser = DataManager.getDataManager().getUserData(userid);

		String vid = v.getString("vid");
		Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if (vv == null) {
			logger.warn("can't get visitor by id :" + vid);
			return;
		}
		vv.setStatus(status);
		switch (status) {
		// The current agent is recorded only for queuing or accepted statuses and only when
		// DataManager knows that user; otherwise the previous agent id stays.
		case IMConstant.STATUS_VISITOR_WAITING: { // 正在排队中，把当前负责的客服也记录进去
			if (juser != null)
				vv.setUserid(userid);
			break;
		}
		case IMConstant.STATUS_VISITOR_DIALOG: {
			if (juser != null)
				vv.setUserid(userid);
			break;

		}
		default:
			break;
		}

		final JSONObject vo = vv.getJsonData();

		// syncExec blocks the event thread until the row and labels have been updated on the UI
		// thread.
		display.syncExec(new Runnable() {
			public void run() {
				addVisitorToTree(vo);
				refreshVisitorTreeRootItemTitle(-1);
			}
		});
	}

	// 当新访客上线
	public void processVisitorOnline(IMEvent event) {
		JSONObject v = (JSONObject) event.getSource();

		JSONObject jv = null;
		// When the event carries full visitor data, it is stored in DataManager before the Visitor
		// lookup below.
		if (v.containsKey("visitordata")) { // 加入这条数据
			jv = JSONObject.fromObject(v.get("visitordata"));
			DataManager.getDataManager().addVisitorData(jv);
		}

		String vid = v.getString("vid");

		Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if (vv == null) {
			return;
		}

		// Coming online always puts the visitor in the browsing group, whatever status the stored
		// data had.
		vv.setStatus(IMConstant.STATUS_VISITOR_BROWSE);

		jv = vv.getJsonData();

		final JSONObject vo = jv;

		display.syncExec(new Runnable() {
			public void run() {
				addVisitorToTree(vo);
				refreshVisitorTreeRootItemTitle(-1);
			}
		});

		// 播放声音
		if (IMClient.getApp().getClientCfg().isCloseAllSound() == false)
			IMClient.getApp().getSounder().play(event);

		final String dlgid = vv.getDialogid();
		// A chat window that already exists for this dialog but is hidden is marked online, so a
		// later display of it shows the right state.
		display.syncExec(new Runnable() { // 设置该访客对应的不可见窗口在线状态
			public void run() {
				ChatWindow chatWindow = ChatManager.getChatManager().getChatWindowNotVisible(IMConstant.DLG_TYPE_V_TO_S, dlgid, vid, "");
				if (chatWindow != null)
					chatWindow.setVisitorOnline(true);
			}
		});

		System.out.println("processVisitorOnline " + vv.getNickname() + " " + vid);

		// 弹出提示窗口
		VisitorNotifyFrame mpf = new VisitorNotifyFrame(vid, true);
		mpf.popup();
	}

	public void processVisitorOffline(IMEvent event) {
		JSONObject v = (JSONObject) event.getSource();

		String vid = v.getString("vid");

		Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if (vv == null) {
			logger.warn("can't get visitor by visitid:" + vid);
			return;
		}

		// The status comes from the event rather than being forced to offline, so the group chosen
		// by addVisitorToTree follows that value.
		vv.setStatus(v.getInt("status"));
		final JSONObject vo = vv.getJsonData();

		userOnlineTable.remove(vid);

		display.syncExec(new Runnable() {
			public void run() {
				addVisitorToTree(vo);
				TreeItem offlineParentItem = visitorTreeRoots[TREENODE_OFFLINE];
				Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
				String dlgid = vv.getDialogid();
				ChatWindow chatWindow = ChatManager.getChatManager().getChatWindowNotVisible(IMConstant.DLG_TYPE_V_TO_S, dlgid, vid, "");
				if (chatWindow != null) // 设置该访客对应的不可见窗口离线状态
					chatWindow.setVisitorOffline(true);

				// 离线列表最多保留20条，超出时移除最早的一条
				if (offlineParentItem.getItemCount() > 20) {
					TreeItem ti = offlineParentItem.getItem(0);
					String removedVid = (String) ti.getData();
					ti.dispose();

					visitorTreeMap.remove(removedVid);
				}
				refreshVisitorTreeRootItemTitle(-1);
			}
		});

		// 播放声音
		if (IMClient.getApp().getClientCfg().isCloseAllSound() == false)
			IMClient.getApp().getSounder().play(event);
		UICache.getCache().getImage("images/status/offline.ico");
		System.out.println("processVisitorOffline " + vv.getNickname() + " " + vid);

	}

	// 处理某一访客地址转换事件
	public void processVisitorCurlChange(IMEvent event) {
		JSONObject v = (JSONObject) event.getSource();

		String vid = v.getString("vid");

		Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if (vv == null) {
			logger.warn("can't get visitor by id :" + vid);
			return;
		}

		// Only the current page changes. The group is unchanged, so addVisitorToTree updates the
		// existing row in place.
		String curl = v.getString("curl");
		vv.setCurl(curl);
		final JSONObject vo = vv.getJsonData();

		display.syncExec(new Runnable() {
			public void run() {
				addVisitorToTree(vo);
				refreshVisitorTreeRootItemTitle(-1);
			}
		});
	}

	@Override
	public void onEvent(IMEvent event) {
		// Inviting, queuing and accepted events share one handler because the new status is
		// carried in the event data; commands not listed here are ignored.
		switch (event.getCmd()) {
		case IMEvent.EVN_VISITOR_ONLINE: // 访客上线
			processVisitorOnline(event);
			break;
		case IMEvent.EVN_VISITOR_INVITING:
		case IMEvent.EVN_VISITOR_QUEUING:
		case IMEvent.EVN_VISITOR_ACCEPTED: // 访客状态变化
			processVisitorStatusChange(event);
			break;
		case IMEvent.EVN_VISITOR_OFFLINE: // 访客离线
			processVisitorOffline(event);
			break;
		case IMEvent.EVN_VISITOR_CURL_CHANGE: // 访客当前页面发生变换
			processVisitorCurlChange(event);
			break;
		default:
			break;
		}
	}

}
