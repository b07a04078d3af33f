package com.im.client.ui.widgets;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.chat.UserNotifyFrame;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.manager.User;
import com.im.common.IMConstant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ColleagueTree extends Composite implements IMEventListener {

	private static final int CDT_TEXT_MARGIN = 2;
	private static final String CDT_STYLENAME_FLAG = "stylename";

	private Display display = null;
	private Image groupc = null;
	private Image groupe = null;

	private Tree colleagueTree = null;
	HashMap<String, TreeItem> colleagueTreeMap = null;
	private HashMap<String, Integer> userStateTable = new HashMap<String, Integer>();
	HashMap<Integer, TreeItem> deptTreeMap = null;

	public ColleagueTree(Composite parent, int style) {
		super(parent, style);

		deptTreeMap = new HashMap<>();
		colleagueTreeMap = new HashMap<>();

		display = IMClient.getApp().getMainWnd().getDisplay();
		groupc = new Image(null, "images/groupc.png");
		groupe = new Image(null, "images/groupe.png");

		if (groupc == null) {
			groupc = IMUtils.getGroupHead(0);
		}

		if (groupe == null) {
			groupe = IMUtils.getGroupHead(0);
		}

		initContent(parent);

	}

	private void initContent(Composite parent) {

		FillLayout layout = new FillLayout();
		this.setLayout(layout);
		this.setParent(parent);

		// The style is the raw bit mask passed to the constructor as it stands; EraseItem and
		// PaintItem below do all the row drawing.
		colleagueTree = new Tree(this, 8454144);
		colleagueTree.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		addTreeListener();

	}

	/**
	 * The first tick runs after 1000 ms, then one runs every 500 ms. Each tick posts to the UI
	 * thread because tree items may only be touched there. Calling this twice schedules a second
	 * timer.
	 */
	public void startTwinklingBackgroundThread() {

		IMClient.getApp().getTimerExecutor()
				.scheduleAtFixedRate(new Runnable() {

					@Override
					public void run() {
						display.asyncExec(new Runnable() {

							@Override
							public void run() {
								refreshColleagueTwinkling();
							}
						});
					}
				}, 1000, 500, TimeUnit.MILLISECONDS);

	}

	/**
	 * A missing flag turns into the string "null", which parses as false.
	 */
	private boolean isColleagueUserTreeItem(TreeItem ti) {

		boolean isuser = false;
		if (ti != null) {
			isuser = Boolean.parseBoolean(ti.getData("isuser") + "");
		}
		return isuser;
	}

	private void addTreeListener() {

		colleagueTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Tree tree = (Tree) e.getSource();
				TreeItem[] selection = tree.getSelection();
				if (selection.length == 0) {
					return;
				}
				TreeItem treeItem = selection[0];

				if (treeItem == null) {
					return;
				}

				processColleagueTreeDoubleClick(treeItem);

			}

			@Override
			public void mouseDown(MouseEvent e) {
				Tree tree = (Tree) e.getSource();
				Point pt = new Point(e.x, e.y);
				TreeItem treeItem = tree.getItem(pt);

				// A single click anywhere on a group row toggles its expansion.
				if (treeItem != null
						&& !isColleagueUserTreeItem(treeItem)
) {
					boolean expanded = treeItem.getExpanded();
					treeItem.setExpanded(!expanded);
				}
			}

		});

		colleagueTree.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {

				TreeItem item = (TreeItem) event.item;
				String stylename = (String) item.getData(CDT_STYLENAME_FLAG);

				if (stylename != null) {
					Point size = event.gc.textExtent(stylename);
					event.width += size.x + CDT_TEXT_MARGIN;
					event.height = Math.max(event.height, size.y
							+ CDT_TEXT_MARGIN);
				}
			}
		});

		colleagueTree.addListener(SWT.EraseItem, new Listener() {

			final Color black = display.getSystemColor(
					SWT.COLOR_BLACK);
			final Color white = display.getSystemColor(
					SWT.COLOR_WHITE);
			final Color gray = display.getSystemColor(
					SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
			final Color fromColor = display.getSystemColor(
					SWT.COLOR_DARK_GRAY);
			final Color toColor = display.getSystemColor(
					SWT.COLOR_WHITE);

			public void handleEvent(Event event) {

				// FOREGROUND is cleared for every row, so the tree never draws item text or images
				// itself. The PaintItem listener draws them instead.
				event.detail &= ~SWT.FOREGROUND;
				if ((event.detail & SWT.SELECTED) == 0)
					return;

				// The fill starts at x=0 and uses the parent's client width, so the highlight
				// covers the indent as well as the cell.
				int clientWidth = colleagueTree.getParent().getClientArea().width;

				Color oldForeground = event.gc.getForeground();
				Color oldBackground = event.gc.getBackground();
				// Group rows get a flat gray fill; user rows get a horizontal gradient from dark
				// gray to white.
				if (!isColleagueUserTreeItem((TreeItem) event.item)) {
					event.gc.setForeground(black);
					event.gc.setBackground(gray);
					event.gc.fillRectangle(0, event.y, clientWidth,
							event.height);

				} else {
					event.gc.setForeground(fromColor);
					event.gc.setBackground(toColor);
					event.gc.fillGradientRectangle(0, event.y, clientWidth,
							event.height, false);
					event.gc.setForeground(oldForeground);
					event.gc.setBackground(oldBackground);
				}

				// Clearing SELECTED stops the native selection highlight from painting over the
				// fill drawn above.
				event.detail &= ~SWT.SELECTED;
			}

		});

		colleagueTree.addListener(SWT.PaintItem, new Listener() {

			@Override
			public void handleEvent(Event event) {

				TreeItem item = (TreeItem) event.item;
				boolean isuser = isColleagueUserTreeItem(item);
				Image image = null;
				if (!isuser) {
					boolean expanded = item.getExpanded();
					image = expanded ? groupe : groupc;
				} else {
					image = item.getImage();
				}

				// User rows are indented by 10 pixels and group rows by 2. With a 16-pixel-wide
				// image, text starts at 10 + 16 + 2*2 = 30.
				int x = Boolean
						.parseBoolean(item.getData("isuser") + "") ? 10 : 2;
				int y = 0;
				int itemHeight = item.getParent().getItemHeight();
				int imageWidth = 0, imageHeight = 0;
				if (image != null) {
					imageHeight = image.getBounds().height;
					imageWidth = image.getBounds().width;
					// This centres the image vertically: with a row height of 20 and an image
					// height of 16, the image is drawn 2 pixels below event.y.
					y = Math.max(0, event.y + (itemHeight - imageHeight) / 2);
					event.gc.drawImage(image, x, y);
				}

				TreeItem[] children = item.getItems();
				int onlineCount = 0;
				for (TreeItem child : children) {
					String userId = (String) child.getData();
					if (userId != null) {
						User user = DataManagerHelper.getDataManagerHelper()
								.getUser(userId);
						if (user != null) {
							// Statuses 0, 1 and 2 count as online. Only direct children that hold
							// a String user id are counted, so a group showing "[3/5]" has three
							// online members out of five children.
							if (user.getStatus() == IMConstant.STATUS_USER_ONLINE | user.getStatus() == IMConstant.STATUS_USER_AWAY
									| user.getStatus() == IMConstant.STATUS_USER_BUSY) {
								onlineCount += 1;
							}
						}
					}

				}

				String text = item.getText()
						+ (isColleagueUserTreeItem(item) ? "" : " [" + onlineCount
								+ "/" + item.getItemCount() + "]");

				Point size = event.gc.textExtent(text);
				x = x + imageWidth + 2 * CDT_TEXT_MARGIN;
				y = Math.max(0, event.y + (itemHeight - size.y) / 2)
						+ CDT_TEXT_MARGIN;

				event.gc.drawText(text, x, y, true);

				String stylename = (String) item.getData(CDT_STYLENAME_FLAG);
				if (stylename != null) {
					// The style name is drawn in dark gray after the main text. MeasureItem
					// widened the row by the same text extent plus a margin to make room for it.
					x += size.x + 2 * CDT_TEXT_MARGIN;
					event.gc.setForeground(display
							.getSystemColor(SWT.COLOR_DARK_GRAY));
					event.gc.drawText(stylename, x, y, true);
				}

			}
		});

	}

	private void processColleagueTreeDoubleClick(TreeItem treeItem) {

		// Every item created by this class sets "isuser", which this unboxing cast relies on.
		boolean isuser = (boolean) treeItem.getData("isuser");
		if (!isuser) {
			return;
		}

		JSONObject item = DataManager.getDataManager().getUserData(
				(String) treeItem.getData());

		// Double-clicking your own entry opens nothing.
		if (item.getString("userid").equals(
				IMClient.getApp().getLoginInfo().getUsername())) {
			return;
		}

		// The dialog id is the login name, a dash, then the peer id, e.g. "a-b".
		String dialogid = IMClient.getApp().getLoginInfo().getUsername() + "-"
				+ item.getString("userid");

		// An existing window for this dialog id is reused. Otherwise a new one is created, titled,
		// and passed to popupPendingEvent.
		if (ChatManager.getChatManager().isChatWindowExisted(dialogid)) {
			ChatManager.getChatManager()
					.getChatWindow(IMConstant.DLG_TYPE_S_TO_S, dialogid, "", "");
		} else {
			ChatWindow chatWindow = ChatManager.getChatManager()
					.getToUserChatWindow(IMConstant.DLG_TYPE_S_TO_S, dialogid, item.getString("userid"));
			chatWindow.addUser(item.getString("userid"));
			chatWindow.setTitle(getUserDisplayName(item
					.getString("userid")));
			IMClient.getApp().getChatManager()
					.popupPendingEvent(item.getString("userid"), dialogid, chatWindow);
		}

	}

	private String getUserDisplayName(String userId) {

		User user = DataManagerHelper.getDataManagerHelper().getUser(userId);

		if (user == null) {
			return userId;
		}

		String displayName = "";

		displayName += user.getNickname();

		return displayName;
	}

	/**
	 * Returns the user id for unknown users and an empty string when a known user has no style
	 * name.
	 */
	private String getUserStyleName(String userId) {

		User user = DataManagerHelper.getDataManagerHelper().getUser(userId);

		if (user == null) {
			return userId;
		}

		String displayName = "";

		if (user.getStyleName() != null)
			displayName += user.getStyleName();

		return displayName;
	}

	public void updateColleagueTree(JSONArray dept, JSONArray users) {

		JSONObject item = null;

		// Users already in the tree are updated in place. Users that are new and have a deptid are
		// added. Anything else is ignored.
		for (int i = 0; i < users.size(); i++) {
			item = (JSONObject) users.get(i);
			Object tnObj = colleagueTreeMap.get(item.getString("userid"));
			if (tnObj != null) {
				TreeItem tn = (TreeItem) tnObj;
				if (!item.getString("internalname").equals(tn.getText()))
					tn.setText(getUserDisplayName(item.getString("userid")));
				if (!IMUtils.getUserHead(item.getString("userid"), item.getInt("status"), true).equals(tn.getImage()))
					tn.setImage(IMUtils.getUserHead(item.getString("userid"), item.getInt("status"), true));
				tn.setData("stylename", getUserStyleName(item.getString("userid")));
				userStateTable.put(item.getString("userid"),
						item.getInt("status"));
				DataManager.getDataManager().updateUserField(item.getString("userid"), "status", item.getInt("status"));

			} else if (item.containsKey("deptid")) {
				int parentid = item.getInt("deptid");

				TreeItem parentTreeItem = deptTreeMap.get(parentid);

				TreeItem treeItem = null;
				if (parentTreeItem == null) {
					treeItem = new TreeItem(colleagueTree, SWT.NONE);
				} else {
					treeItem = new TreeItem(parentTreeItem, SWT.NONE);
				}
				treeItem.setText(getUserDisplayName(item.getString("userid")));

				if (item.getString("userid").equals(
						IMClient.getApp().getLoginInfo().getUsername())) {
					IMClient.getApp()
							.getMainWnd()
							.setUserNameItem(
									getUserDisplayName(item.getString("userid")));
					treeItem.setFont(UICache.getCache().getToolBarBoldFont());
				}

				treeItem.setData("stylename",
						getUserStyleName(item.getString("userid")));
				int status = item.getInt("status");

				treeItem.setImage(IMUtils.getUserHead(item.getString("userid"),
						status, true));
				treeItem.setData(item.getString("userid"));
				DataManager.getDataManager().addUserData(item);
				treeItem.setData("isuser", true);
				colleagueTreeMap.put(item.getString("userid"), treeItem);
				userStateTable.put(item.getString("userid"),
						item.getInt("status"));
			}
		}

	}

	public void initColleagueTree(JSONArray dept, JSONArray users) {

		// removeAll disposes every item, so all three maps must be emptied before the tree is
		// rebuilt.
		userStateTable.clear();

		colleagueTree.removeAll();
		if (deptTreeMap != null) {
			deptTreeMap.clear();
		} else {
			deptTreeMap = new HashMap<Integer, TreeItem>();
		}

		if (colleagueTreeMap != null) {
			colleagueTreeMap.clear();
		} else {
			colleagueTreeMap = new HashMap<String, TreeItem>();
		}

		JSONObject item = null;

		if (dept != null) {
			for (int i = 0; i < dept.size(); i++) {
				item = (JSONObject) dept.get(i);
				// A missing _parent is treated as 0.
				int parentid = 0;
				if (item.containsKey("_parent")) {
					parentid = item.getInt("_parent");
				}
				// A parent is found only if it appeared earlier in the array; otherwise the
				// department becomes a top-level row.
				TreeItem parentTreeItem = deptTreeMap.get(parentid);

				TreeItem treeItem = null;
				if (parentTreeItem == null) {
					treeItem = new TreeItem(colleagueTree, SWT.NONE);
					treeItem.setText(item.getString("deptname"));
				} else {
					// Sub-departments are never nested. They are inserted at top level right after
					// their parent, and the parent's name is used as a prefix. Siblings that share
					// a parent each go to index + 1, so they end up in reverse order of the array.
					int index = colleagueTree.indexOf(parentTreeItem);
					treeItem = new TreeItem(colleagueTree, SWT.NONE, index + 1);
					treeItem.setText(parentTreeItem.getText() + "-"
							+ item.getString("deptname"));
				}

				Image img = groupc;
				if (img != null) {
					treeItem.setImage(img);
				}

				// Items are looked up by deptid. A duplicate deptid replaces the mapping, but the
				// earlier item stays in the tree.
				deptTreeMap.put(item.getInt("deptid"), treeItem);
				treeItem.setData(item.getInt("deptid"));
				treeItem.setData("isuser", false);

			}
		}

		if (users != null) {
			for (int i = 0; i < users.size(); i++) {
				item = (JSONObject) users.get(i);
				if (item.containsKey("deptid")) {
					DataManager.getDataManager().addUserData(item);

					int parentid = item.getInt("deptid");
					int status = item.getInt("status");

					TreeItem parentTreeItem = deptTreeMap.get(parentid);

					TreeItem treeItem = null;
					// Status 0 users are inserted at index 0 and everyone else is appended, so
					// online members list first.
					if (parentTreeItem == null) {
						if (status == IMConstant.STATUS_USER_ONLINE) {
							treeItem = new TreeItem(colleagueTree, SWT.NONE, 0);
						} else {
							treeItem = new TreeItem(colleagueTree, SWT.NONE);
						}
					} else {
						if (status == IMConstant.STATUS_USER_ONLINE) {
							treeItem = new TreeItem(parentTreeItem, SWT.NONE, 0);
						} else {
							treeItem = new TreeItem(parentTreeItem, SWT.NONE);
						}
					}

					String stylename = "";
					if (item.containsKey("stylename")) {
						stylename = item.getString("stylename");
					}

					treeItem.setText(getUserDisplayName(item
							.getString("userid")));
					treeItem.setData("stylename",
							getUserStyleName(item.getString("userid")));

					if (item.getString("userid").equals(
							IMClient.getApp().getLoginInfo().getUsername())) {
						IMClient.getApp()
								.getMainWnd()
								.setUserNameItem(
										item.getString("internalname"));
						treeItem.setFont(UICache.getCache()
								.getToolBarBoldFont());
					}

					Image headImage = IMUtils.getUserHead(item
							.getString("userid"), status, true);
					if (item.containsKey("headimgurl")) {
						String headPath = item.getString("headimgurl");
						headPath = IMClient.getApp().getConnectionCfg()
								.getChatUrl()
								+ "/" + headPath;
					}

					treeItem.setImage(headImage);
					treeItem.setData("isuser", true);
					treeItem.setData(item.getString("userid"));
					colleagueTreeMap.put(item.getString("userid"), treeItem);
					userStateTable.put(item.getString("userid"),
							item.getInt("status"));
				}
			}
		}

		// drop departments that ended up without members
		for (Iterator<TreeItem> deptIt = deptTreeMap.values().iterator(); deptIt
				.hasNext();) {
			TreeItem ti = deptIt.next();
			// Removing through the iterator keeps deptTreeMap in step with the disposed items. A
			// later user whose deptid pointed to a pruned department is added at top level by
			// updateColleagueTree.
			if (ti.getItemCount() == 0) {
				deptIt.remove();
				ti.dispose();
				ti = null;
			}
		}

	}

	/**
	 * Command 121 means online, 122 and 123 mean a status change, 124 and 125 mean offline; all
	 * other commands are ignored.
	 */
	@Override
	public void onEvent(IMEvent event) {

		switch (event.getCmd()) {
		case IMEvent.EVN_USER_ONLINE:
			processUserOnline(event);
			break;
		case IMEvent.EVN_USER_AWAY:
		case IMEvent.EVN_USER_BUSY:
			processUserStatusChange(event);
			break;
		case IMEvent.EVN_USER_HIDE:
		case IMEvent.EVN_USER_OFFLINE:
			processUserOffline(event);
			break;
		default:
			break;
		}

	}

	/**
	 * Copies text, user id, style name and the user flag, but not the image, so callers set the
	 * image first. The map is re-pointed to the new item before the source is disposed, so it
	 * never holds a disposed item.
	 */
	private void cloneUserTreeItem(TreeItem source, TreeItem target) {

		target.setText(source.getText());
		target.setData(source.getData());

		target.setData("stylename", source.getData("stylename"));
		target.setData("isuser", true);
		colleagueTreeMap.put((String) target.getData(), target);
		source.dispose();
		source = null;

	}

	/**
	 * Moving means recreating the item at index 0 and disposing the old one. An item that is
	 * already first only gets its head image changed. The caller must ensure the item has a parent
	 * item. The tree is redrawn after, so the department's count shows the stored status.
	 */
	private void moveUserOnLineTreeItemFirst(String userid, TreeItem source) {

		TreeItem tiParent = source.getParentItem();

		if (tiParent.indexOf(source) > 0) {
			TreeItem t = new TreeItem(tiParent, SWT.NONE, 0);
			t.setImage(IMUtils.getUserHead(userid, IMConstant.STATUS_USER_ONLINE, true));

			cloneUserTreeItem(source, t);
		} else {
			source.setImage(IMUtils.getUserHead(userid, IMConstant.STATUS_USER_ONLINE, true));
		}
		colleagueTree.redraw();
	}

	/**
	 * The item is always recreated at the end, even when it is already last. The tree is redrawn
	 * after, as for an online move.
	 */
	private void moveUserOfflineTreeItemLast(String userid, TreeItem source) {
		TreeItem tiParent = source.getParentItem();

		// getItemCount() as the index appends after every existing child.
		TreeItem t = new TreeItem(tiParent, SWT.NONE, tiParent.getItemCount());
		t.setImage(IMUtils.getUserHead(userid, IMConstant.STATUS_USER_OFFLINE, true));
		cloneUserTreeItem(source, t);
		colleagueTree.redraw();

	}

	public void processUserOnline(IMEvent event) {

		JSONObject j = (JSONObject) event.getSource();


		final String userid = j.getString("from");

		DataManager.getDataManager().updateUserField(userid, "status", IMConstant.STATUS_USER_ONLINE);

		// Tree changes are posted to the UI thread, while the sound and the data update run on the
		// calling thread. An empty id skips only the tree update.
		if (!userid.isEmpty()) {
			display.asyncExec(new Runnable() {

				@Override
				public void run() {
					TreeItem ti = colleagueTreeMap.get(userid);
					if (ti == null) {
						return;
					}

					TreeItem tiParent = ti.getParentItem();
					if (tiParent != null) {
						moveUserOnLineTreeItemFirst(userid, ti);
					} else
						ti.setImage(IMUtils.getUserHead(userid, IMConstant.STATUS_USER_ONLINE, true));
				}
			});

		}

		if (!(IMClient.getApp().getClientCfg().isCloseAllSound())) {
			IMClient.getApp().getSounder().play(event);
		}
	}

	public void processUserOffline(IMEvent event) {

		JSONObject j = (JSONObject) event.getSource();

		final String userid = j.getString("from");

		DataManager.getDataManager().updateUserField(userid, "status", IMConstant.STATUS_USER_OFFLINE);

		if (!userid.isEmpty()) {
			display.asyncExec(new Runnable() {

				@Override
				public void run() {
					TreeItem ti = colleagueTreeMap.get(userid);
					if (ti == null) {
						return;
					}

					TreeItem tiParent = ti.getParentItem();
					if (tiParent != null) {
						moveUserOfflineTreeItemLast(userid, ti);
					} else
						ti.setImage(IMUtils.getUserHead(userid, IMConstant.STATUS_USER_OFFLINE, true));

				}
			});

		}

		if (!(IMClient.getApp().getClientCfg().isCloseAllSound())) {
			IMClient.getApp().getSounder().play(event);
		}
	}

	public void processUserStatusChange(IMEvent event) {

		JSONObject j = (JSONObject) event.getSource();
		final int status = j.getInt("status");
		final String userid = j.getString("from");

		// The status is stored first, so the department's count drawn on the redraw is current.
		DataManager.getDataManager().updateUserField(userid, "status", status);

		// The map lookup, setImage and the redraw are posted together, so an online or offline
		// update queued before this one has already put the user's current row in the map.
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				TreeItem ti = colleagueTreeMap.get(userid);
				if (ti != null) {
					ti.setImage(IMUtils.getUserHead(userid, status, true));
					ti.getParent().redraw();
				}
			}
		});
	}

	/**
	 * While a user has a message, each tick swaps between a blank image and the head image and
	 * flips the twinkling flag. Once the message is gone, the head is restored only if the last
	 * frame drawn was blank.
	 */
	public void refreshColleagueTwinkling() {

		for (Iterator<String> it = colleagueTreeMap.keySet().iterator(); it
				.hasNext();) {

			String userId = it.next();
			final TreeItem ti = colleagueTreeMap.get(userId);
			User user = DataManagerHelper.getDataManagerHelper()
					.getUser(userId);
			if (user == null) {
				continue;
			}

			// An exception for one user ends only that user's update; the loop carries on.
			try {
				if (user.isHasmessage()) {
					if (user.isTwinkling()) {
						ti.setText(getUserDisplayName(user.getUserid()));
						ti.setImage(IMUtils.getBlankImage());
						ti.setData("blankImage", true);
					} else {
						ti.setText(getUserDisplayName(user.getUserid()));
						ti.setImage(IMUtils.getUserHead(userId,
								user.getStatus(), true));
						ti.setData("blankImage", false);
					}

					user.setTwinkling(!user.isTwinkling());
				} else {
					ti.setText(getUserDisplayName(user.getUserid()));
					if (ti.getData("blankImage") != null) {
						boolean isBlankImage = (boolean) ti
								.getData("blankImage");
						if (isBlankImage) {
							ti.setImage(IMUtils.getUserHead(userId,
									user.getStatus(), true));
						}
					}
				}
			} catch (Exception e) {

			}

		}
	}

	public void clearAll() {

		colleagueTreeMap.clear();
		colleagueTree.clearAll(true);
	}

	public TreeItem getTreeItem(String username) {

		return colleagueTreeMap.get(username);
	}

	/**
	 * Unknown users report 4, the same value the offline path uses.
	 */
	public int getUserState(String userId) {

		int status = IMConstant.STATUS_USER_OFFLINE;
		if (userStateTable.containsKey(userId))
			status = userStateTable.get(userId);
		return status;
	}

	/**
	 * syncExec blocks the caller until the UI thread has run this.
	 */
	public void updateColleagueTreeUserStatus(final String userId,
			final int status, final int beforeStatus) {
		getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				TreeItem ti = colleagueTreeMap.get(userId);
				if (ti == null)
					return;

				TreeItem tiParent = ti.getParentItem();
				if (tiParent != null) {
					DataManagerHelper.getDataManagerHelper()
							.getUser(userId);
					// A notification pops up only when a user moves to 0, 1 or 2 from 3 or 4.
					// Status 3 leaves the tree as it is. Top-level users only get their image
					// changed.
					if (status == IMConstant.STATUS_USER_ONLINE) {
						moveUserOnLineTreeItemFirst(userId, ti);
						if (beforeStatus == IMConstant.STATUS_USER_OFFLINE | beforeStatus == IMConstant.STATUS_USER_HIDE) {

							boolean popup = true;

							UserNotifyFrame unf = new UserNotifyFrame(userId,
									popup);
							unf.popup();
						}

					} else if (status == IMConstant.STATUS_USER_OFFLINE) {
						moveUserOfflineTreeItemLast(userId, ti);
					} else if (status == IMConstant.STATUS_USER_HIDE) {

					} else if (status == IMConstant.STATUS_USER_BUSY | status == IMConstant.STATUS_USER_AWAY) {

						if (beforeStatus == IMConstant.STATUS_USER_HIDE | beforeStatus == IMConstant.STATUS_USER_OFFLINE) {
							boolean popup = true;
							UserNotifyFrame unf = new UserNotifyFrame(userId,
									popup);
							unf.popup();
						}

					}
				} else {
					ti.setImage(IMUtils.getUserHead(userId, status, true));
				}
			}
		});

	}

}
