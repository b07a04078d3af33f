/*
 * Routes incoming chat events to open chat windows, one per dialog id, and creates or pops up
 * windows on the main window's display thread. onEvent splits events by whether they carry a
 * dialog id under key "d". Events without one are presence, shield, pass-dialog or user-to-user
 * messages; events with one go to the matching window, the group handler, an immediate popup or
 * the pending queue. Queued events are drained later by the popupPendingEvent and
 * popupVisitorPendingEvent methods, which open a window for one event and feed it the related
 * ones. Each handled event also reaches the client database logic.
 */
package com.im.client.ui.manager;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.logic.IMClientLogic;
import com.im.client.protocol.HttpPacketWraper;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.chat.MessagePopupShell;
import com.im.common.IMConstant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

public class ChatManager implements IMEventListener {
	/**
	 * Open windows keyed by dialog id; user-group windows use the group's numeric id as a string.
	 * Entries are added when a window is created and dropped in removeChatWindow or
	 * closeAllChatWindow.
	 */
	private ConcurrentHashMap<String, ChatWindow> chatWindows = null;
	/**
	 * Events that arrived while no window was open and auto-popup was off. onEvent adds to it
	 * under the list's own lock; the popup methods read and remove entries.
	 */
	private final LinkedList<IMEvent> pendingQueue = new LinkedList<IMEvent>();

	private static ChatManager chatManager = null;

	public static ChatManager getChatManager() {
		if (chatManager == null) {
			chatManager = new ChatManager();
		}
		return chatManager;
	}

	private ChatManager() {
		chatWindows = new ConcurrentHashMap<String, ChatWindow>();
	}

	public boolean isChatWindowExisted(String dialogid) {
		return chatWindows.containsKey(dialogid);
	}

	/**
	 * Shows and activates the window already registered for the dialog id, or returns null; it
	 * never creates a window.
	 */
	public ChatWindow getChatWindowNotVisible(int chatType, String dialogid,
			String vid, String toUserId) {
		ChatWindow chatWnd = null;
		if (chatWindows.containsKey(dialogid)) {
			chatWnd = chatWindows.get(dialogid);
			chatWnd.setVisible(true);
			chatWnd.setActive();
		}
		return chatWnd;
	}

	/**
	 * Reuses an existing window by showing and activating it. Otherwise the new window is
	 * registered before open() so that lookups by the same dialog id find it from then on.
	 */
	public ChatWindow getChatWindow(int chatType, UserGroup userGroup) {
		String dialogid = userGroup.getId() + "";
		if (chatWindows.containsKey(dialogid)) {
			ChatWindow chatWnd = chatWindows.get(dialogid);
			if (!chatWnd.isVisible()) {
				chatWnd.setVisible(true);
			}
			chatWnd.setActive();
			return chatWnd;
		} 
		ChatWindow chatWnd = new ChatWindow(chatType, userGroup);
		chatWindows.put(dialogid, chatWnd);
		chatWnd.open();
		chatWnd.setActive();
		return chatWnd;
	}
	
	
	/**
	 * Visitor-to-agent and visitor-group dialogs build the window from the visitor id; every other
	 * type uses the target user id. For example, type DLG_TYPE_V_TO_S with dialog "d1" and vid
	 * "v9" creates ChatWindow(type, "d1", "v9", null).
	 */
	public ChatWindow getChatWindow(int chatType, String dialogid,
			String vid, String toUserId) {
		if (chatWindows.containsKey(dialogid)) {
			ChatWindow chatWnd = chatWindows.get(dialogid);
			if (!chatWnd.isVisible()) {
				chatWnd.setVisible(true);
			}
			chatWnd.setActive();
			return chatWnd;
		} else {
			ChatWindow chatWnd;
			if(chatType == IMConstant.DLG_TYPE_V_TO_S || chatType == IMConstant.DLG_TYPE_GROUP_V){
				 chatWnd = new ChatWindow(chatType, dialogid, vid, null);
			} else {
				 chatWnd = new ChatWindow(chatType, dialogid, toUserId);
			}
			chatWindows.put(dialogid, chatWnd);
			chatWnd.open();
			chatWnd.setActive();
			return chatWnd;
		}
	}

	/**
	 * Runs the lookup or creation on the display thread with syncExec and blocks until it
	 * finishes, so the window read back afterwards is the one GetChatWin stored.
	 */
	public ChatWindow getToUserChatWindow(int chatType, String dialogid,
			String toUserId) {
		GetChatWin gcw = this.new GetChatWin(chatType, dialogid, "", toUserId);
		IMClient.getApp().getMainWnd().getDisplay().syncExec(gcw);
		return gcw.getChatWindow();
	}

	/**
	 * Carries the arguments onto the display thread and holds the resulting window for the caller
	 * to read once syncExec has returned.
	 */
	class GetChatWin implements Runnable {
		ChatWindow chatWnd = null;
		String dialogid;
		String vid;
		String toUserId;
		int chatType;

		GetChatWin(int chatType, String dialogid, String vid, String toUserId) {
			this.chatType = chatType;
			this.dialogid = dialogid;
			this.vid = vid;
			this.toUserId = toUserId;
		}

		ChatWindow getChatWindow() {
			return chatWnd;
		}

		/**
		 * Unlike getChatWindow, a new window is opened before it is put into the map, and the vid
		 * handed to it is always the empty string.
		 */
		public void run() {
			if (chatWindows.containsKey(dialogid)) {
				chatWnd = chatWindows.get(dialogid);
				chatWnd.setVisible(true);
				chatWnd.setActive();
			} else {
				chatWnd = new ChatWindow(chatType, dialogid, "", toUserId);
				chatWnd.open();
				chatWnd.setActive();
				chatWindows.put(dialogid, chatWnd);
			}
		}

	}

	public ChatWindow getChatWindow(String dialogid) {
		return chatWindows.get(dialogid);
	}

	/**
	 * The map entry is removed first, then the window is disposed synchronously on its own
	 * display, so it is gone by the time this method returns.
	 */
	public void removeChatWindow(String dialogid) {
		final ChatWindow chatWnd = chatWindows.remove(dialogid);

		chatWnd.getDisplay().syncExec(new Runnable() {
			public void run() {
				chatWnd.dispose();
			}
		});
	}

	/**
	 * Disposes each window on its display thread, then empties the whole map in one step after the
	 * loop.
	 */
	public void closeAllChatWindow() {
		Enumeration keys = chatWindows.keys();
		while (keys.hasMoreElements()) {
			final ChatWindow chatWnd = chatWindows
					.get((String) keys.nextElement());
			chatWnd.getDisplay().syncExec(new Runnable() {
				public void run() {
					chatWnd.dispose();
				}
			});
		}
		chatWindows.clear();
	}

	/**
	 * Synchronized, so events are classified one at a time. Window updates are posted with
	 * asyncExec and run later on the display thread.
	 */
	public synchronized void onEvent(final IMEvent event) {
		int cmd = event.getCmd();
		JSONObject p = (JSONObject) event.getSource();

		// 如果消息包含dialogid => d 则表明为用户与坐席的聊天会话消息，系统消息没有dailogid，例如用户上下线消息等
		String dlgid = null;
		// A missing "d" key makes getString throw; the exception is swallowed, dlgid stays null,
		// and the event takes the system-message branch.
		try{
			dlgid = p.getString("d");
		} catch(Exception e){}
		
		if (dlgid == null || dlgid.isEmpty()) {
			// Visitor presence changes only concern the database logic, so they return before any
			// window or sound handling.
			if (cmd == IMEvent.EVN_VISITOR_ONLINE || cmd == IMEvent.EVN_VISITOR_OFFLINE) {
				IMClient.getApp().getDbClientLogic().onEvent(event);
				return;
			}

			// Pass-dialog replies call the database logic themselves and then return, so the
			// shared call at the end of the method is not made a second time for them.
			if (cmd == IMEvent.EVN_PASSDLG_ACCEPT || cmd == IMEvent.EVN_PASSDLG_REFUSE) {
				processPassDlgMessage(event);
				IMClient.getApp().getDbClientLogic().onEvent(event);
				return;
			}

			if (cmd == IMEvent.EVN_VISITOR_SHIELD_ON) { // 屏蔽消息
				p.getString("vid"); // 访客ID
				processShieldMessage(event, true);
			} else if (cmd == IMEvent.EVN_VISITOR_SHIELD_OFF) { // 解除屏蔽消息
				processShieldMessage(event, false);
			} else if (cmd == IMEvent.EVN_VISITOR_CHANGE_INFORMATION) { // 访客资料变更消息
				processVisitorChangeMessage(event);
			} else if (cmd >= 200 && cmd < 300) {
				int fromtype = p.getInt("fromtype");
				int totype = p.getInt("totype");

				ChatWindow chatWnd;
				if (fromtype == 1 && totype == 1) {
					final String from = p.getString("from"); // 发送方ID
					p.getString("to");
					// User-to-user messages carry no "d", so the id is built as to-from; for
					// example, to "u2" from "u7" gives "u2-u7".
					dlgid = getDialogIdByEvent(event);
					chatWnd = chatWindows.get(dlgid);
					// Flags the sender as having a new message. The flag is cleared after the
					// window shows the event, and stays set while the event is popped up or
					// queued.
					DataManagerHelper.getDataManagerHelper()
							.setUserNewMessageArrival(from, true);
					if (chatWnd != null) {
						final ChatWindow chatw = chatWnd;
						IMClient.getApp().getMainWnd().getDisplay()
								.asyncExec(new Runnable() {
									public void run() {
										chatw.onEvent(event);
										DataManagerHelper
												.getDataManagerHelper()
												.setUserNewMessageArrival(from,
														false);
									}
								});
					} else {
						// With auto-popup on, a window is created on the display thread; otherwise
						// the event waits in the queue until a popupPendingEvent call delivers it.
						if (IMClient.getApp().getClientCfg()
								.isAutoPopupWnd()) {
							IMClient.getApp().getMainWnd().getDisplay()
									.asyncExec(new Runnable() {
										public void run() {
											popupChatWindow(event);
										}
									});
						} else {
							synchronized (pendingQueue) {
								pendingQueue.add(event);
							}
						}
					}
				}

				if (!IMClient.getApp().getClientCfg().isCloseAllSound()) {
					IMClient.getApp().getSounder().play(event);
				}
			}
		} else {// 带有dialogid的消息故此需要分发到对应的会话窗口进行处理，包括群会话消息
			final String from = p.getString("from"); // 发送方ID
			// An event whose dialog id matches an open window goes straight to that window,
			// whatever its command, including group messages.
			ChatWindow chatWnd = chatWindows.get(dlgid);
			if (chatWnd != null) {
				final ChatWindow chatw = chatWnd;
				IMClient.getApp().getMainWnd().getDisplay()
						.asyncExec(new Runnable() {
							public void run() {
								chatw.onEvent(event);
								DataManagerHelper
										.getDataManagerHelper()
										.setUserNewMessageArrival(from,
												false);
							}
						});
			} else if (cmd == IMEvent.EVN_GROUP_MSG) { // 群会话消息
				processGroupChatMessage(event);
			} else if (IMClient.getApp().getClientCfg().isAutoPopupWnd()) {
				IMClient.getApp().getMainWnd().getDisplay()
						.asyncExec(new Runnable() {
							public void run() {
								popupChatWindow(event);
							}
						});
			} else {
				// Visitor messages set the new-message flag only when the event is queued; the
				// other branches leave it unchanged.
				DataManagerHelper.getDataManagerHelper()
						.setVisitorNewMessageArrival(from, true);
				synchronized (pendingQueue) {
					pendingQueue.add(event);
				}
			}

			if (!IMClient.getApp().getClientCfg().isCloseAllSound()) {
				IMClient.getApp().getSounder().play(event);
			}
		}
		IMClient.getApp().getDbClientLogic().onEvent(event);
	}

	/**
	 * Uses the visitor id as the dialog id to find the window. If no window is open, the event is
	 * only printed to the console and then dropped.
	 */
	private void processShieldMessage(IMEvent event, boolean shieldOn) {
		JSONObject p = (JSONObject) event.getSource();

		String vid = p.getString("vid");
		System.out.println("处理屏蔽消息 " + vid);
		String dlgid = vid;

		ChatWindow chatWnd = chatWindows.get(dlgid);
		System.out.println("ChatWindow " + dlgid);
		if (chatWnd != null) {
			final ChatWindow chatw = chatWnd;
			IMClient.getApp().getMainWnd().getDisplay().asyncExec(new Runnable() {
				public void run() {
					chatw.onEvent(event);
				}
			});
		}
	}

	/**
	 * Uses the same lookup as shield messages: the visitor id serves as the dialog id, and the
	 * event is forwarded only if that window exists.
	 */
	private void processVisitorChangeMessage(IMEvent event) {
		JSONObject p = (JSONObject) event.getSource();

		String vid = p.getString("vid");
		String dlgid = vid;
		ChatWindow chatWnd = chatWindows.get(dlgid);
		if (chatWnd != null) {
			final ChatWindow chatw = chatWnd;
			IMClient.getApp().getMainWnd().getDisplay()
					.asyncExec(new Runnable() {
						public void run() {
							chatw.onEvent(event);
						}
					});
		}
	}

	/**
	 * The dialog id is nested in the JSON string under "content" as "innerdlgid". If that window
	 * is open, it handles the event. Otherwise a popup shows the decoded, HTML-cleaned message
	 * text with the sender's display name.
	 */
	final private void processPassDlgMessage(final IMEvent event) {
		JSONObject p = (JSONObject) event.getSource();
		String content = p.getString("content");

		JSONObject pcontent = JSONObject.fromObject(content);
		String dialogid = pcontent.getString("innerdlgid");
		final ChatWindow cw = chatWindows.get(dialogid);
		if (cw != null) {
			IMClient.getApp().getMainWnd().getDisplay()
					.asyncExec(new Runnable() {
						public void run() {
							cw.onEvent(event);
						}
					});
		} else {
			int fromtype = p.getInt("fromtype");
			final String from = p.getString("from"); // 发送方ID
			String msgdata = pcontent.getString("msgdata"); // 消息内容
			msgdata = IMUtils.htmlClean(IMUtils.htmlDecode(msgdata));
			String name = this.getDialogFromName(fromtype, from);
			showMessagePopupShell(msgdata, from, name);
		}
	}

	/**
	 * Replaces the event's JSON "content" with the decoded message text before any window sees it.
	 * Then, on the display thread, it binds the window to the user group whose id is the dialog
	 * id, sends a group-info packet for that id, and delivers the event.
	 */
	final private void processUserGroupChatMessage(final IMEvent event) {
		JSONObject pp = (JSONObject) event.getSource();

		try {
			final String content = pp.getString("content");
			JSONObject pcontent = JSONObject.fromObject(content);
			String msgdata = pcontent.getString("msgdata");
			msgdata = IMUtils.htmlDecode(msgdata);
			int chattype = IMConstant.DLG_TYPE_USER_GROUP;
			pp.put("content", msgdata);

			final String dialogid = pp.getString("d");
			final int fdl = chattype;
			IMClient.getApp().getMainWnd().getDisplay()
					.asyncExec(new Runnable() {
						public void run() {

							ChatWindow fcw = getChatWindowNotVisible(fdl,
									dialogid, "aa", null);
							fcw.setUserGroup(UserGroupManager
									.getUserGroupManager().getUserGroup(
											Integer.parseInt(dialogid)));
							fcw.setTitleByDlgtype();
							IMClientLogic.getHttpPacketWorker().sendPacket(
									HttpPacketWraper.getUserGroupInfoPacket(Integer.parseInt(dialogid), 0));
							fcw.onEvent(event);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The dialog is an agent group unless the content has "gvisitors", which makes it a visitor
	 * group with that value as the visitor id. On the display thread, the window is found or
	 * created, and the visitor and each comma-separated, trimmed member of "gusers" are added; for
	 * example, "a, b" adds "a" and "b". The member panel is refreshed before the event is
	 * delivered. Parse failures are printed and the event is dropped.
	 */
	final private void processGroupChatMessage(final IMEvent event) {
		JSONObject pp = (JSONObject) event.getSource();

		try {
			final String content = pp.getString("content");
			JSONObject pcontent = JSONObject.fromObject(content);
			String msgdata = pcontent.getString("msgdata");
			msgdata = IMUtils.htmlDecode(msgdata);
			final String users = pcontent.getString("gusers");
			int chattype = IMConstant.DLG_TYPE_GROUP_S;
			pp.getInt("fromtype");
			pp.getInt("totype");
			String vid = null;
			if(pcontent.containsKey("gvisitors")){
				chattype = IMConstant.DLG_TYPE_GROUP_V;
				vid = pcontent.getString("gvisitors");
			} 

			final String dialogid = pp.getString("d");
			final int fdl = chattype;
			final String fvid = vid;
			IMClient.getApp().getMainWnd().getDisplay()
					.asyncExec(new Runnable() {
						public void run() {
							ChatWindow fcw = null;
							{
								fcw = getChatWindow(fdl, dialogid, fvid, null);
								String[] ulist = users.split(",");
								fcw.addVisitor(fvid);
								for (String u : ulist) {
									u = u.trim();
									fcw.addUser(u);
								}
								fcw.refreshChatUsersPanel();
								fcw.onEvent(event);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 根据消息来源判断会话类型：0 访客与坐席，1 坐席之间，4 用户群
	private int getDialogTypeByEvent(IMEvent event) {
		int dialogtype = -1;
		JSONObject p = (JSONObject) event.getSource();

		int fromtype = p.getInt("fromtype");
		int totype = p.getInt("totype");

		// 坐席之间的消息，坐席与访客之间的消息
		if (fromtype == 0 && totype == 1) {
			dialogtype = IMConstant.DLG_TYPE_V_TO_S;
		} else if (fromtype == totype) {// 坐席之间的消息
			dialogtype = IMConstant.DLG_TYPE_S_TO_S;
		}
		if(p.containsKey("msgtype")){
			String type = p.getString("msgtype");
			if(type.equalsIgnoreCase("GROUP_TEXT_MSG")){
				dialogtype = IMConstant.DLG_TYPE_USER_GROUP;
			}
		}
		return dialogtype;
	}

	/**
	 * Only agent-to-agent dialogs get the derived to-from id. Other types read "d", which yields
	 * null with a printed stack trace if the key is missing.
	 */
	private String getDialogIdByEvent(IMEvent event) {
		String dialogid = null;
		JSONObject p = (JSONObject) event.getSource();
		// 坐席之间的消息，dialogid 由 to-from 拼成
		int dialogtype = getDialogTypeByEvent(event);
		if (dialogtype == IMConstant.DLG_TYPE_S_TO_S) {
			dialogid = p.getString("to") + "-" + p.getString("from");
		} else {
			try {
				dialogid = p.getString("d");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return dialogid;
	}

	/**
	 * Opens or reuses the window for the event's dialog type, sets its title and participants,
	 * clears the matching new-message flag, and finally hands it the event. Only the three listed
	 * dialog types assign a window.
	 */
	private ChatWindow popupChatWindow(final IMEvent event) {
		JSONObject p = (JSONObject) event.getSource();
		String dlgid = null;
		try{
			dlgid = p.getString("d");
		} catch(Exception e){
			e.printStackTrace();
		}
		final String from = p.getString("from"); // 发送方ID
		p.getString("to");

		ChatWindow chatWnd = null;
		switch (getDialogTypeByEvent(event)) {
			case IMConstant.DLG_TYPE_V_TO_S:
				
					// For visitor chats, the sender id is used as the visitor id, and the title
					// comes from that visitor's nickname.
					chatWnd = getChatWindow(IMConstant.DLG_TYPE_V_TO_S,
							dlgid, from, null);
				
				Visitor v = DataManagerHelper.getDataManagerHelper().getVisitor(
						from);
	
				chatWnd.addUser(from);
				chatWnd.addVisitor(from);
				chatWnd.setDialogFounded(false);
				chatWnd.setTitle(v.getNickname());
				DataManagerHelper.getDataManagerHelper()
						.setVisitorNewMessageArrival(from, false);

				break;
			case IMConstant.DLG_TYPE_S_TO_S:
					// Agent messages normally lack "d", so the id is derived the same way as in
					// onEvent, which keeps it equal to the map key used there.
					if(dlgid == null || dlgid.equals("")){
						dlgid = getDialogIdByEvent(event);
					}
					chatWnd = getChatWindow(IMConstant.DLG_TYPE_S_TO_S, dlgid, "", from);
	
				chatWnd.addUser(from);

				chatWnd.setTitle(DataManager.getDataManager().getUserData(
						from).getString("internalname"));

				DataManagerHelper.getDataManagerHelper()
						.setUserNewMessageArrival(from, false);
				break;
			case IMConstant.DLG_TYPE_USER_GROUP:
				// The dialog id is parsed as the numeric user-group id, so it must be an integer
				// string. The new-message flag is cleared under the dialog id, not a user id.
				UserGroup group = UserGroupManager.getUserGroupManager()
						.getUserGroup(Integer.parseInt(dlgid));
				chatWnd = getChatWindow(IMConstant.DLG_TYPE_USER_GROUP, group);
						chatWnd.setUserGroup(UserGroupManager
								.getUserGroupManager().getUserGroup(
										Integer.parseInt(dlgid)));
						chatWnd.setTitleByDlgtype();
						IMClientLogic.getHttpPacketWorker().sendPacket(
								HttpPacketWraper.getUserGroupInfoPacket(Integer.parseInt(dlgid), 0));
				DataManagerHelper.getDataManagerHelper()
				.setUserNewMessageArrival(dlgid, false);
				break;
			default:
				break;
		}
		chatWnd.onEvent(event);
		return chatWnd;
	}

	/**
	 * Delivers every queued event whose derived dialog id equals dialogId to the given window, in
	 * arrival order. The index steps back after each removal so that the element shifted into its
	 * place is not skipped.
	 */
	public synchronized void popupPendingEvent(String from, String dialogId,
			ChatWindow chatWindow) {
		if (pendingQueue.size() < 1)
			return;

		IMEvent event;
		for (int i = 0; i < pendingQueue.size(); i++) {
			event = pendingQueue.get(i);
			String did = getDialogIdByEvent(event);
			if (did.equals(dialogId)) {
				chatWindow.onEvent(event);
				pendingQueue.remove(i);
				i--;
				DataManagerHelper.getDataManagerHelper()
						.setUserNewMessageArrival(from, false);
			}
		}
	}

	/**
	 * Takes the oldest queued event, opens a window for it, then feeds that window each other
	 * queued event with the same dialog id. Events whose id cannot be derived stay queued.
	 */
	public synchronized void popupPendingEvent() {
		if (pendingQueue.size() < 1)
			return;

		IMEvent event;
		event = pendingQueue.removeFirst();
		ChatWindow chatWindow = popupChatWindow(event);
		final String dlgid = chatWindow.getDialogid();

		for (int i = 0; i < pendingQueue.size(); i++) {
			IMEvent tmpe = pendingQueue.get(i);
			String did = getDialogIdByEvent(tmpe);
			if (did != null) {
				if (did.equals(dlgid)) {
					chatWindow.onEvent(tmpe);
					pendingQueue.remove(i);
					i--;
				}
			}
		}
	}

	public int getPendingQueueSize() {
		return pendingQueue.size();
	}

	/**
	 * Takes every queued event from this sender out of the queue; the first opens the window and
	 * the rest are delivered to it in order. Returns null when nothing was queued, which
	 * openVisitorChatWindow uses to decide whether to open an empty window.
	 */
	public ChatWindow popupVisitorPendingEvent(String vid) {
		ChatWindow chatWindow = null;
		final LinkedList<IMEvent> eventList = getVisitorPendingEvent(vid);
		int eventsize = eventList.size();
		if (eventsize > 0) {
			// 第一条消息弹出窗口，其余消息交给该窗口处理
			IMEvent event = eventList.removeFirst();
			chatWindow = popupChatWindow(event);
			for (int i = 0; i < eventList.size(); i++) {
				event = eventList.get(i);
				chatWindow.onEvent(event);
				eventList.remove(i);
				i--;
			}
		}
		return chatWindow;
	}

	/**
	 * Marks the visitor's messages as received, then tries to replay any queued messages. If none
	 * were queued, it opens a visitor-to-agent window on the visitor's stored dialog id, with the
	 * logged-in user and the visitor as participants and the dialog marked as not founded.
	 */
	public ChatWindow openVisitorChatWindow(String vid) {
		IMClient.getApp().getClientLogic().updateVisitorReceived(vid);
		ChatWindow chatWindow = popupVisitorPendingEvent(vid);
		if (chatWindow == null) {
			Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(
					vid);
			String dlgid = vv.getDialogid();
			vv.setDialogfounded(false);
			chatWindow = getChatManager().getChatWindow(
					IMConstant.DLG_TYPE_V_TO_S, dlgid, vid, "");
			chatWindow.setTitle(vv.getNickname());
			chatWindow.setDialogFounded(false);
			chatWindow.addUser(IMClient.getApp().getLoginInfo().getUsername());
			chatWindow.addVisitor(vid);
		}
		return chatWindow;
	}

	/**
	 * Matches on the "from" field rather than the dialog id. Matches are moved out of the shared
	 * queue into the returned list, keeping their order.
	 */
	private LinkedList<IMEvent> getVisitorPendingEvent(String vid) {
		LinkedList<IMEvent> retList = new LinkedList<IMEvent>();
		LinkedList<IMEvent> pendList = pendingQueue;
		if (pendList.size() > 0) {
			for (int i = 0; i < pendList.size(); i++) {
				IMEvent tmpe = pendList.get(i);
				JSONObject tmpp = (JSONObject) tmpe.getSource();
				String did = null;
				try {
					did = tmpp.getString("from");
				} catch (Exception e) {
				}

				if (did.equals(vid)) {
					retList.add(pendList.get(i));
					pendList.remove(i);
					i--;
				}
			}
		} else {
			return retList;
		}
		return retList;
	}

	/**
	 * Wraps the message in two HTML divs: first the sender name and the time from
	 * IMUtils.getTime() as HH:mm:ss in green, then the text. For example, "Ann" at 14:05:09 gives
	 * the header "Ann 14:05:09". The popup itself is created later on the display thread.
	 */
	public void showMessagePopupShell(String msg, final String from,
			String fromName) {
		String text = msg;
		String userStr = "<div style='color:green;font-size:12;'>" + fromName
				+ " ";
		userStr += new SimpleDateFormat("HH:mm:ss").format(
				new Date(IMUtils.getTime())).toString();
		userStr += "</div>";
		userStr += " <div style='margin:2px 10px 5px' >" + text + "</div>";
		text = userStr;
		final String msgtext = text;
		IMClient.getApp().getMainWnd().getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessagePopupShell cs = new MessagePopupShell(msgtext, from);
				cs.open();
			}
		});
	}

	/**
	 * A fromtype of 0 reads the visitor's nickname and falls back to the localized visitor label
	 * when it is null. A fromtype of 1 reads the user's internal name. Any other type returns the
	 * empty string.
	 */
	public String getDialogFromName(int fromtype, String from) {
		String name = "";
		if (fromtype == 0) {
			JSONObject v = DataManager.getDataManager().getVisitorData(from);
			name = v.getString("nickname");
			if (name == null)
				name = IMClient.getApp().getClientCfg().getResBundle()
						.getString("MainWindow.visitor");
		} else if (fromtype == 1) {
			JSONObject u = DataManager.getDataManager().getUserData(from);
			name = u.getString("internalname");
		}
		return name;
	}
}
