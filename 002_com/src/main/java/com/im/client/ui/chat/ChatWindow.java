package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.common.IMUtils;
import com.im.client.config.ClientCfg;
import com.im.client.listener.FileListener;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.logic.file.DownloadHelper;
import com.im.client.ui.BrowserWindow;
import com.im.client.ui.MainWindow;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.ThemeManager;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.manager.User;
import com.im.client.ui.manager.UserGroup;
import com.im.client.ui.manager.Visitor;
import com.im.client.ui.misc.Capture;
import com.im.client.ui.misc.IOS;
import com.im.client.ui.widgets.CCMenuItem;
import com.im.client.ui.widgets.MsgBox;
import com.im.common.IMConstant;
import com.im.util.StringUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import net.beltelor.AddressInfo;
import net.beltelor.ConnectionUDP;
import net.beltelor.Route;
import net.beltelor.TunnelUDP;
import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.CButton;
import org.sf.feeling.swt.win32.extension.widgets.CMenu;
import org.sf.feeling.swt.win32.extension.widgets.CMenuItem;
import org.sf.feeling.swt.win32.extension.widgets.CToolBar;
import org.sf.feeling.swt.win32.extension.widgets.CToolItem;
import org.sf.feeling.swt.win32.extension.widgets.PopupMenu;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class ChatWindow implements IMEventListener, FileListener {

	private static final Logger logger = LogManager.getLogger(MainWindow.class);
	
	public static final int WINDOW_WIDTH = 680;	
	public static final int WINDOW_HEIGHT = 480;
	/**
	 * Width in pixels of the right-hand tab area; initContents and setRightViewVisible attach its
	 * left edge this far in from the panel's right edge, and the chat column and split strip take
	 * the remaining width.
	 */
	public static final int WINDOW_RIGHTVIEW_WIDTH = 260;

	private Display display = null;
	private Shell chatWnd = null;
	/**
	 * Conversation id; ChatManager removes the window under this key when the shell closes, and it
	 * goes out with visitor, group and file messages. For user groups it is the group id as text.
	 */
	private String dialogid;
	private ResourceBundle resBundle;
	private ShellWrapper wrapper = null;

	private Composite parentPanel;
	private Browser historyMsgWnd;
	private Browser editorWnd;
	private Browser previewWnd;
	private Browser common_word;
	/**
	 * Panels indexed by the VIEW_ constants, all created by initRightViews; it stays null until
	 * then, which is why refreshChatUsersPanel returns early when participants are added from a
	 * constructor.
	 */
	private Composite[] rightViews;
	private Composite rightView;
	private CTabFolder tabFolder;
	/**
	 * Tab for each view id, created on demand by createTabItem; a view whose tab the user closed
	 * can still have a disposed entry, which switchRightView detects and replaces.
	 */
	private HashMap<Integer,CTabItem> tabItemMap;

	/**
	 * Length of rightViews; it must be larger than the highest view index, which is 9.
	 */
	private static final int VIEW_PANEL_COUNT = 10;

	/**
	 * Positions in rightViews and keys of tabItemMap; the same number selects a panel, its tab
	 * title in createTabItem and its close-button rule in switchRightView.
	 */
	private static final int VIEW_VISITOR = 0;
	private static final int VIEW_CUSTOMER = 1;
	private static final int VIEW_FILE = 2;
	private static final int VIEW_SHIELDVISITOR = 3;
	private static final int VIEW_AUDIOVIDEO = 4;
	private static final int VIEW_COLLEAGUEINFO = 5;
	private static final int VIEW_CHATUSERS = 6;
	private static final int VIEW_DLGHISTORY = 7;
	private static final int VIEW_DLGHISTORYLOCAL = 8;
	private static final int VIEW_COMMONWORD = 9;

	private Image hide1Image = null;
	private Image hide2Image = null;

	/**
	 * Which key combination sends in the editor page, SENDKEY_ENTER (0) or SENDKEY_CTRL_ENTER (1);
	 * read from the client config in initContents and written back, together with the editor page,
	 * by processSendKeyChanged.
	 */
	private int sendkey = 0;
	public static final int SENDKEY_ENTER = 0;
	public static final int SENDKEY_CTRL_ENTER = 1;
	/**
	 * Editor font and colour, first taken from the client config in initVariables; the font dialog
	 * replaces them and processFontChanged saves them and pushes them into the editor page.
	 */
	private FontData fontData;
	private RGB fontRGB;
	/**
	 * Label in the 7-pixel split strip whose image and click handler show or hide the right-hand
	 * tab area.
	 */
	Label splitBtn;

	CToolBar toolbar;
	CToolBar toolbar2;
	
	FilePanel fview;

	CButton sendBtn, sendKeyBtn, closeBtn;

	/**
	 * Java callbacks the HTML pages call by name; each is bound to the editor or history browser
	 * in initBrowserFunctions, and the fields keep the objects reachable for the life of the
	 * window.
	 */
	private BrowserFunction sendMessageFunc;
	private BrowserFunction onEditorInited;
	private BrowserFunction onHistoryWndInited;
	private BrowserFunction acceptJSFunc;
	private BrowserFunction rejectJSFunc;

	private BrowserFunction onSelectedKnowledgeFunc;
	
	/**
	 * Guards historyMsgWndInited and pendingMsgList; onEvent and the history page's init callback
	 * both take it, so no event is queued after the queue has been drained.
	 */
	private final Object pendingLock = new Object();
	/**
	 * Turns true once the history page's onInited callback has drawn the queued events; before
	 * that, message events go to pendingMsgList instead of the page.
	 */
	private boolean historyMsgWndInited = false;
	/**
	 * Message events received before the history page finished loading, kept in arrival order and
	 * replayed once.
	 */
	private LinkedList<IMEvent> pendingMsgList;

	/**
	 * Start content of the preview pane; showEchoMessage wraps incoming text in the same body
	 * markup.
	 */
	private String previewText = "<body id='editor' style='background:yellow;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'></body>";

	// Modeless windows
	private static FacesWindow facesWnd = null;
	private static CommonWordsWindow wordsWnd = null;
	/**
	 * These popups are static, so one copy serves every chat window; the face and file handlers
	 * create them once and afterwards move them and call setChatWnd so they act on the window that
	 * was clicked, while the user selector and trace window are created anew on each click.
	 */
	private static CommonFilesWindow filesWnd = null;
	private static SelectUserWindow selectUserWnd = null;
	private static VisitTraceWindow visitTraceWindow = null;

	/**
	 * One of the IMConstant.DLG_TYPE_ values; it decides which toolbar items exist, how sendText
	 * routes text, which tabs open first and whether closing asks for confirmation.
	 */
	private int dialogType;

	/**
	 * Set when the first message from the other side is drawn in a visitor or visitor-group
	 * dialog; endDialogTip only asks before closing a visitor dialog once this is true.
	 */
	private boolean dialogFounded;
	
	/**
	 * Visit ids in this conversation, without duplicates; getVisitId treats the first as the
	 * visitor of the dialog.
	 */
	private LinkedList<String> visitors;
	/**
	 * Colleague ids in this conversation, without duplicates and never the logged-in user;
	 * one-to-one code uses the first entry as the peer.
	 */
	private LinkedList<String> users;
	/**
	 * Uuids of transfers cancelled by either side; a Vector, whose methods are synchronized,
	 * because the download thread started by onFileSaveAs reads it while cancel handling adds to
	 * it.
	 */
	private Vector<String> cancelledFiles = new Vector<String>();
	/**
	 * Own display name, looked up on the first send and reused afterwards.
	 */
	private String meInternalName;

	/**
	 * True while a flash timer runs, so a burst of events starts only one timer.
	 */
	private boolean isflashing = false;
	private String toUserId;
	
	/**
	 * Visit id given to the four-argument constructor, used in the visitor tab URLs, the accept
	 * and reject links and sendEndVDialog; the other constructors leave it null.
	 */
	private String visitid;

	/**
	 * False while the visitor is shielded or offline; setChatEnable mirrors it onto the send
	 * controls and the Alt+S shortcut checks it.
	 */
	private boolean chatEnable = true;

	/**
	 * One listener shared by every browser pane so Alt+C and Alt+S work whichever pane has focus.
	 */
	private KeyListener keyListener;

	/**
	 * Toolbar items kept so setChatEnable can switch them; fileItem, groupItem and passItem are
	 * only created for some dialog types and stay null otherwise.
	 */
	private CToolItem audioItem;
	private CToolItem videoItem;
	private CToolItem fileItem;
	private CToolItem groupItem;
	private CToolItem passItem;
	private CToolItem traceItem;

	/**
	 * Set only by the user-group constructor or setUserGroup; null in the other dialog types.
	 */
	private  UserGroup userGroup;

	/**
	 * Source of the message id attached to colleague text messages.
	 */
	private Random ran = new Random();

	/**
	 * Second argument of the acceptJS and rejectJS links; the links built for audio and video
	 * requests pass "a" and "v", and the handlers compare them ignoring case.
	 */
	public static final String CHOOSE_COMMON="c";
	public static final String CHOOSE_AUDIO="a";
	public static final String CHOOSE_VIDEO="v";

	/**
	 * 聊天窗口
	 * 
	 * @param dialogType		对话类型
	 * @param dialogid			对话编号
	 * @param toUserId			接收方编号
	 */
	public ChatWindow(int dialogType, String dialogid, String toUserId) {
		
		this.dialogType = dialogType;
		this.dialogid = dialogid;
		this.toUserId = toUserId;

		this.users = new LinkedList<String>();
		this.visitors = new LinkedList<String>();
		// rightViews does not exist yet, so this only records the peer; a null, empty or own id is
		// ignored.
		addUser(toUserId);
		// The shell uses the main window's display, so every chat window shares the main window's
		// UI thread.
		display = IMClient.getApp().getMainWnd().getDisplay();
		chatWnd = new Shell(display, SWT.SHELL_TRIM);

		resBundle = IMClient.getApp().getClientCfg().getResBundle();

		chatWnd.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		chatWnd.setMinimumSize(WINDOW_WIDTH, WINDOW_HEIGHT);

		// Order matters: initVariables creates tabItemMap and pendingMsgList used during
		// initContents, initContents creates the browsers that initBrowserFunctions binds to, and
		// setWndLocation centres by the size set just above.
		initVariables();
		initContents();
		initBrowserFunctions();
		setWndLocation();
	}

	/**
	 * 聊天窗口
	 * @param dialogType			对话类型
	 * @param userGroup				群
	 */
	public ChatWindow(int dialogType, UserGroup userGroup) {
		
		this.dialogType = dialogType;
		// The group id becomes the dialog id, so a group with id 42 is keyed as "42".
		this.dialogid = userGroup.getId() + "";
		this.userGroup = userGroup;

		this.users = new LinkedList<String>();
		this.visitors = new LinkedList<String>();
		// toUserId has not been set by this constructor, so it is null here and addUser adds
		// nobody.
		addUser(toUserId);
		display = IMClient.getApp().getMainWnd().getDisplay();
		chatWnd = new Shell(display, SWT.SHELL_TRIM);

		resBundle = IMClient.getApp().getClientCfg().getResBundle();

		chatWnd.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		chatWnd.setMinimumSize(WINDOW_WIDTH, WINDOW_HEIGHT);

		initVariables();
		initContents();
		initBrowserFunctions();
		setWndLocation();
	}

	/**
	 * 聊天窗口
	 * @param dialogType				对话类型
	 * @param dialogid					对话编号
	 * @param vid 						访客ID
	 * @param toUserId					接收方编号
	 */
	
	public ChatWindow(int dialogType, String dialogid, String vid, String toUserId) {
		
		this.visitors = new LinkedList<String>();
		this.users = new LinkedList<String>();
		this.visitid = vid;
		this.toUserId = toUserId;
		this.dialogType = dialogType;
		this.dialogid = dialogid;
		// The colleague id and the visit id are both recorded before the widgets exist; addVisitor
		// also asks the client logic for the visitor's data.
		addUser(toUserId);
		addVisitor(vid);
		display = IMClient.getApp().getMainWnd().getDisplay();
		chatWnd = new Shell(display, SWT.SHELL_TRIM);

		resBundle = IMClient.getApp().getClientCfg().getResBundle();

		chatWnd.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		chatWnd.setMinimumSize(WINDOW_WIDTH, WINDOW_HEIGHT);

		initVariables();
		initContents();
		initBrowserFunctions();
		setWndLocation();
		//同时获取访客信息
		IMClient.getApp().getClientLogic().getVisitorDataInfo(vid);
	}

	private void setWndLocation() {
		// Centres the shell on screen from its current size, so it must come after setSize.
		chatWnd.setLocation(IMUtils.getCentreScreenPoint(chatWnd.getSize()));
	}

	/**
	 * Restores a minimised window and activates it only when the shell is not already the focus
	 * control; setActive also makes it visible and forces it to the foreground.
	 */
	public void active() {
		chatWnd.setMinimized(false);
		if (!chatWnd.isFocusControl()) {
			chatWnd.setActive();
		}
	}

	
	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	/**
	 *添加访客
	 * @param vid访客ID
	 */
	public void addVisitor(String vid) {
		
		// 同時獲取訪客信息
		IMClient.getApp().getClientLogic().getVisitorDataInfo(vid);
		// The data request above is made for any argument, but only a non-empty id not yet in the
		// list is added, and only then is the member panel refreshed.
		if((vid != null)&&(!vid.equals("")))
		{
			if(!visitors.contains(vid)){
				this.visitors.add(vid);
				refreshChatUsersPanel();
			}
		}
	}
	
	public void refreshChatUsersPanel() {
		// Returns while the panels have not been built, which is the case for every call made from
		// a constructor.
		if (rightViews == null)
			return;
		
		Composite obj = rightViews[VIEW_CHATUSERS];
		// 分组聊天成员列表
		if(this.userGroup != null){
			((ChatUsersPanel) obj).setAdmin(userGroup.getAdmin());
		}
		if (obj != null) {
			((ChatUsersPanel) obj).refreshUsers();
			// Member changes also change the group titles built by setTitleByDlgtype, so the title
			// is rebuilt here.
			setTitleByDlgtype();
		}
	}
	
	public void refreshChatUsersPanel2() {
		if (rightViews == null)
			return;
		
		Composite obj = rightViews[VIEW_CHATUSERS];

	}
	
	/**
	 * 添加聊天客服（坐席 || 组）
	 * 
	 * @param uid
	 *            客服的uid
	 */
	public void addUser(String uid) {
		if(uid != null && !uid.equals("")){
			// The comparison ignores case, so an id "ABC" is skipped when the login name is "abc".
			if(uid.equalsIgnoreCase(IMClient.getApp().getLoginInfo().getUsername())){
				return;
			}
			// Duplicates are ignored and the panel refresh runs only when the list actually grows.
			if(!users.contains(uid)){
				this.users.add(uid);
				refreshChatUsersPanel();
			}
		}
	}
	
	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	/**
	 * Returns the first visitor; LinkedList.get throws IndexOutOfBoundsException when no visitor
	 * was added, so callers depend on a dialog opened with a visit id.
	 */
	public String getVisitId() {
		
		// 因多訪客功能只有一個訪客
		return visitors.get(0);
	}

	/**
	 * Turns the visit id into the visitor's own id through DataManagerHelper, returning an empty
	 * string when the visitor is not known; the local history tab is keyed by this id.
	 */
	public String getVisitorId() {
		
		String vid = getVisitId();
		if (vid == null)
			return "";

		// 根據訪客id查找 訪客cid
		Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		if (vv == null)
			return "";
		return vv.getVisitorid();
	}

	/**
	 * Returns the live list, so changes made by a caller affect this window; getUsers does the
	 * same.
	 */
	public LinkedList<String> getVisitors() {
		return visitors;
	}

	public LinkedList<String> getUsers() {
		return users;
	}

	/**
	 * Creates the collections before any widget is built, because onEvent and switchRightView use
	 * them.
	 */
	private void initVariables() {
		ClientCfg cfg = IMClient.getApp().getClientCfg();
		fontData = new FontData(cfg.getFontName(), cfg.getFontSize(), cfg.getFontStyle());
		fontRGB = cfg.getFontRGB();

		pendingMsgList = new LinkedList<IMEvent>();
		tabItemMap = new HashMap<Integer, CTabItem>();
	}

	/**
	 * Must run after initContents, since the browsers it binds to are created there, and before
	 * open loads the pages that call these functions.
	 */
	private void initBrowserFunctions() {
		
		editorWnd.setJavascriptEnabled(true);
		// The editor page calls sendMessage with the HTML to send; args[0] is cast to String and
		// passed to sendText.
		sendMessageFunc = new BrowserFunction(editorWnd, "sendMessage") {
			public Object function(Object[] args) {
				String text = (String) args[0];
				sendText(text);
				return null;
			}
		};
		
		// Passes knowledge text chosen in the editor page on to the common-word page through
		// test_commonword.
		onSelectedKnowledgeFunc = new BrowserFunction(editorWnd, "onSelectedKnowledge") {
			public Object function(Object[] args) {
				String text = (String) args[0];
				test_commonword(text);
				return null;
			}
		};

		// Runs each time the editor page reports it has loaded, so the stored font and send key
		// are applied again after every load.
		onEditorInited = new BrowserFunction(editorWnd, "onInited") {
			public Object function(Object[] args) {
				// 编辑器初始化事件发生了；脚本在回调返回后执行，同一页面的回调中同步执行脚本会阻塞
				display.asyncExec(new Runnable() {
					public void run() {
						processFontChanged();
						processSendKeyChanged();
					}
				});
				return null;
			}
		};

		historyMsgWnd.setJavascriptEnabled(true);

		final ChatWindow me = this;
		onHistoryWndInited = new BrowserFunction(historyMsgWnd, "onInited") {
			public Object function(Object[] args) {
				// 历史消息初始化事件：处理初始化前缓存的消息，直到列表为空（在回调返回后）
				display.asyncExec(new Runnable() {
					public void run() {
						IMEvent e = null;
						synchronized (pendingLock) {
							try {
								// LinkedList.removeFirst throws NoSuchElementException on an empty
								// list, and the empty catch below turns that into the end of the
								// loop.
								while ((e = pendingMsgList.removeFirst()) != null) {
									// Audio and video commands are checked first; in a user-group
									// window every other event is then treated as a user-group
									// message, ahead of the group, transfer and plain-message
									// cases.
									if (e.getCmd() == IMEvent.EVN_AUDIO_ACCEPT || e.getCmd() == IMEvent.EVN_AUDIO_REFUSE
											|| e.getCmd() == IMEvent.EVN_AUDIO_CLOSE || e.getCmd() == IMEvent.EVN_AUDIO_REQ) {
										processAudioMessage(e);
									} else if (e.getCmd() == IMEvent.EVN_VIDEO_ACCEPT || e.getCmd() == IMEvent.EVN_VIDEO_REFUSE
											|| e.getCmd() == IMEvent.EVN_VIDEO_CLOSE || e.getCmd() == IMEvent.EVN_VIDEO_REQ) {
										processVideoMessage(e);
									} else if (me.getDialogType() == IMConstant.DLG_TYPE_USER_GROUP ){
										processUserGroupMessage(e);
									} else if (e.getCmd() == IMEvent.EVN_GROUP_MSG) {
										processGroupMessage(e);
									} else if (e.getCmd() == IMEvent.EVN_PASSDLG_ACCEPT || e.getCmd() == IMEvent.EVN_PASSDLG_REFUSE) {
										processPassDlgMessage(e);
									} else {
										processPlainMessage(e);
									}
								}
							} catch (Exception ee) {}
							// Set under the same lock as the drain, so onEvent either queued its
							// event before the drain began or sees the flag and draws the event
							// itself.
							historyMsgWndInited = true;
						}
					}
				});
				return null;
			}
		};

		// Called by the accept link added by showSysInfoInHistoryMsgWnd(msg, choosetype) with the
		// span id, "a" or "v", and the visit id, which is only logged.
		acceptJSFunc = new BrowserFunction(historyMsgWnd, "acceptJS") {
			public Object function(Object[] args) {
				String divid = (String) args[0];
				String choosetype = (String) args[1];
				String vid = (String) args[2];
				String dlgid = "";
				System.out.println("acceptJSFunc: " + choosetype + "\t visitor: " + vid);
				// Replaces the link span with a status text so the request cannot be answered
				// twice.
				disableChooseText(divid, "已接受");

				String receiver = "";
				int receiverType = 1;
				// Visitor dialogs answer the visit id with receiver type 0 and the dialog id;
				// other dialogs answer the first colleague with type 1 and an empty dialog id.
				if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
					receiver = getVisitId();
					receiverType = 0;
					dlgid = dialogid;
				} else {
					receiver = users.get(0);
				}
				if (choosetype.equalsIgnoreCase(CHOOSE_AUDIO)) {
					IMClient.getApp().getClientLogic().sendAudio(receiver, receiverType, dlgid, IMConstant.CODE_AV_ACCEPT);
					// Accepting also opens the audio-video tab on this side; true selects audio.
					showAudioVideoChatWindow(true);
				} else if (choosetype.equalsIgnoreCase(CHOOSE_VIDEO)) {
					IMClient.getApp().getClientLogic().sendVideo(receiver, receiverType, dlgid, IMConstant.CODE_AV_ACCEPT);
					showAudioVideoChatWindow(false);
				}
				return null;
			}
		};
		
		// Same receiver choice as acceptJS, but sends the refusal code and opens no tab.
		rejectJSFunc = new BrowserFunction(historyMsgWnd, "rejectJS") {
			public Object function(Object[] args) {
				String divid = (String) args[0];
				String choosetype = (String) args[1];
				String vid = (String) args[2];
				String dlgid = "";
				System.out.println("rejectJSFunc: " + choosetype + "\t visitor: " + vid);
				disableChooseText(divid, "已拒绝");

				String receiver = "";
				int receiverType = 1;
				if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
					receiver = getVisitId();
					receiverType = 0;
					dlgid = dialogid;
				} else {
					receiver = users.get(0);
				}
				if (choosetype.equalsIgnoreCase(CHOOSE_AUDIO)) {
					IMClient.getApp().getClientLogic().sendAudio(receiver, receiverType, dlgid, IMConstant.CODE_AV_REFUSE);
				} else if (choosetype.equalsIgnoreCase(CHOOSE_VIDEO)) {
					IMClient.getApp().getClientLogic().sendVideo(receiver, receiverType, dlgid, IMConstant.CODE_AV_REFUSE);
				}
				return null;
			}
		};
	}
	
	/**
	 * Called from the editor page's sendMessage; rewrites links, draws the text in the history
	 * pane at once, then sends it on the route for dialogType.
	 */
	private void sendText(String text) {
		
		// Gives typed anchors target='_blank': "<a href='x' target=_self>" becomes "<a href='x'
		// target='_blank'>", and an anchor without a target gets one added just before its '>'.
		text = text.replaceAll("(<a((?!target)[^>])+)(target=[^>\\s]+)*([^>]*>)", "$1target='_blank'$4");
		text = text.replaceAll("(?<![<a[^>]+])([a-zA-z]+://[^\\s\"'<]*)(?!.*</a>)", "<a href='$1' target='_blank'>$1</a>");
		text = text.replaceAll("(?<![<a[^>]+])(\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)(?!.*</a>)", "<a href='mailto:$1' target='_blank'>$1</a>");

		// The own name is fetched once and cached; getUser must know the login name.
		if (meInternalName == null) {
			meInternalName = DataManagerHelper.getDataManagerHelper()
					.getUser(IMClient.getApp().getLoginInfo().getUsername())
					.getNickname();
		}
		
		// The local copy is drawn in green with the client time, before and regardless of sending;
		// jsString escapes it so quotes in the text cannot end the apendText string.
		String userStr = "<div style='color:green;font-size:12;'>" + meInternalName + " ";
		userStr += new SimpleDateFormat("HH:mm:ss").format(new Date(IMUtils.getTime()));
		userStr += "</div>";
		userStr += " <div style='margin:2px 10px 5px' >" + text + "</div>";
		historyMsgWnd.execute("apendText(\"" + jsString(userStr)
				+ "\")");

		// Visitor dialogs send through the server with the dialog id in both id arguments.
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			try {
				IMClient.getApp().getClientLogic()
				.sendVisitorMessage(dialogid, dialogid, text);				
			} catch (Exception e) {
				logger.info("--------------------------");
				e.printStackTrace();
			}
		} else if (dialogType == IMConstant.DLG_TYPE_S_TO_S) {
			System.out.println("发送文本消息 " + IMClient.getApp().getClientLogic().getUDPPacketWorker().isConnected() + " " + sendUDPAvail());
			// One random id goes with the message whichever route is taken.
			int messageId_UDP = Math.abs(ran.nextInt());
			// The UDP route is used only when sendUDPAvail confirms both UDP links; otherwise the
			// server route.
			if (sendUDPAvail()) {
				IMClient.getApp().getClientLogic()
				.sendUserMessageUDP(users.get(0), text,messageId_UDP);
			}else{
				IMClient.getApp().getClientLogic()
				.sendUserMessage(users.get(0), text,messageId_UDP);
			}
			//保存到最新对话列表
			addToRecentContactList_User();
		} else if (dialogType == IMConstant.DLG_TYPE_GROUP_V) {
			// Visitor group: the visit id plus every colleague in users.
			IMClient.getApp().getClientLogic()
			.sendGroupMessage(getVisitId(), users, dialogid, text);
			
		} else if (dialogType == IMConstant.DLG_TYPE_GROUP_S) {
			// Colleague group: no visitor, the same colleague list, and the recent-contact entry
			// is keyed by the first colleague.
			IMClient.getApp().getClientLogic()
			.sendGroupMessage(null, users, dialogid, text);
			//保存到最新对话列表
			addToRecentContactList_Group(users.get(0));
		}else if(dialogType == IMConstant.DLG_TYPE_USER_GROUP){
			// User groups are addressed by group id and name, not by the users list.
			IMClient.getApp().getClientLogic()
			.sendUserGroupMessage(userGroup.getId(), userGroup.getName(), text);
			addToRecentContactList_UserGroup(userGroup.getId()+"");
		}
	}

	//邀请访客
	public void inviteVisitor() {
		
		// Needs a visitor; the invite carries both the visitor id of the cached visitor and the
		// visit id, and a localised notice is drawn as a system message.
		if (visitors.size() < 1)
			return;
		String vid = getVisitId();
		Visitor v = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		String visitorid = v.getVisitorid();
		IMClient.getApp().getClientLogic()
				.inviteVisitor(visitorid, vid);
		String tip = resBundle.getString("ChatWindow.chat.invited");
		showSysInfoInHistoryMsgWnd(tip);
	}
	
	public void selectedFile(String fileName) {
		// format: insertFile('C:\testsdfs\xx.txt')
		String command = "insertFile('";
		// Single quotes are escaped so a name such as x'y.txt stays inside the script's quoted
		// argument.
		command += fileName.replace("'", "\\'");
		command += "')";
		editorWnd.execute(command);
	}

	public void selectedFace(String faceId) {
		// The face id is placed in the quoted script argument as given, so it must not contain a
		// single quote.
		editorWnd.execute("insertImg('" + faceId + "')");
	}

	public void selectedWord(String word) {
		// The phrase is placed in the quoted argument as given; the common-word callback calls
		// this right after clearHTMLText, so the phrase replaces the editor content.
		editorWnd.execute("insertHtmlAtCursor('" + word + "');");
	}
	
	public void clearHTMLText(){
		editorWnd.execute("clearText();");
	}
	
	public void test_commonword(String word){
		// The text is trimmed, then backslashes are doubled before quotes and line breaks are
		// escaped, so the escapes just added are not doubled again; a'b\c becomes a\'b\\c.
		common_word.execute("test_common('" + word.trim().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "')");
	}

	public Display getDisplay() {
		return display;
	}
	
	public int getDialogType() {
		return dialogType;
	}
	
	
	public String getDialogid() {
		return dialogid;
	}

	public Shell getChatWnd() {
		return chatWnd;
	}

	public void setActive() {
		chatWnd.setVisible(true);
		chatWnd.setMinimized(false);
		chatWnd.setActive();	
		OS.SetForegroundWindow(chatWnd.handle);
	}

	// 根据不同对话类型设置对话标题
	public void setTitleByDlgtype() {
		
		String text = "";
		switch (dialogType) {

		// A visitor dialog looks the visitor up by the dialog id and shows the nickname, or
		// nothing when unknown.
		case IMConstant.DLG_TYPE_V_TO_S:
			Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(
					dialogid);
			text = vv != null ? vv.getNickname() : "";
			break;
		case IMConstant.DLG_TYPE_S_TO_S:
			String u = users.get(0);
			JSONObject uu = DataManager.getDataManager().getUserData(u);
			text = uu != null ? uu.getString("internalname") : "";
			break;
		case IMConstant.DLG_TYPE_GROUP_S:
			text = "组讨论:" + getChatUsers();
			break;
		case IMConstant.DLG_TYPE_GROUP_V:
			text = "访客组讨论:" + getChatUsers();
			break;
		// User groups show their kind, name and id, e.g. a saved group named Sales with id 7 gives
		// "群:Sales(7)"; a temporary one uses "讨论组".
		case IMConstant.DLG_TYPE_USER_GROUP:
			String type = userGroup.isTemp() ? "讨论组" : "群";
			text = type + ":" + userGroup.getName() + "(" + userGroup.getId()
					+ ")";
			break;
		}
		// Any empty result, such as an unknown visitor, falls back to a fixed default title.
		if (text.isEmpty()) {
			text = "UINICALL";
		}
		setTitle(text);
	}

	/**
	 * Joins each colleague's internalname with a trailing comma, e.g. colleagues A and B give
	 * "A,B,"; an empty list gives an empty string, and every id must be known to DataManager.
	 */
	private String getChatUsers() {
		String us = "";
		for (String u : users) {
			JSONObject uu = DataManager.getDataManager().getUserData(u);
			us += uu.getString("internalname") + ",";
		}
		return us;
	}

	private void sendEndVDialog() {
		// Only visitor dialogs tell the server the visit ended, using visitid.
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			IMClient.getApp().getClientLogic()
					.sendUserEndVDialog(visitid);
		}
	}

	public boolean isVisible() {
		return chatWnd.isVisible();
	}

	public void setVisible(boolean visible) {
		chatWnd.setVisible(visible);
	}

	public void open() {
		chatWnd.setImage(UICache.getCache().getImage("images/logo.ico"));
		wrapper = ThemeManager.getThemeManager().wrapShell(chatWnd);
		// Shows the shell through the theme wrapper when one is returned, otherwise directly.
		if (wrapper != null) {
			wrapper.open();
		} else {
			chatWnd.open();
		}

		// Loading the history and editor pages later fires their onInited callbacks, which replay
		// queued events and apply font and send key.
		previewWnd.setText(previewText);
		historyMsgWnd.setUrl("file:///"
				+ new File(IMClientConst.URL_HISTORYMSG_WND).getAbsolutePath());
		editorWnd.setUrl("file:///"
				+ new File(IMClientConst.URL_EDITOR_WND).getAbsolutePath());
		System.out.println("editorWnd file:///"
				+ new File(IMClientConst.URL_EDITOR_WND).getAbsolutePath());

		editorWnd.setFocus();

		chatWnd.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent arg0) {
			}

			// Both the close button and Alt+C call chatWnd.close(), so every close by the user
			// passes through here.
			public void shellClosed(ShellEvent e) {
				// When endDialogTip agrees, the visit is ended and the window unregistered, with
				// errors from ChatManager ignored so the close still happens; otherwise doit=false
				// keeps the shell open.
				if (endDialogTip()) {
					sendEndVDialog();
					try {
						ChatManager.getChatManager().removeChatWindow(dialogid);
					} catch (Exception ee) {
					}
					e.doit = true;
				} else {
					e.doit = false;
				}
			}

			public void shellDeactivated(ShellEvent e) {
			}

			public void shellDeiconified(ShellEvent e) {
			}

			public void shellIconified(ShellEvent e) {
			}
		});

		chatWnd.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
			}
		});
	}

	private void layout() {
		parentPanel.layout();
	}

	/**
	 * Sends an audio request; visitor dialogs address the visit id with receiver type 0 and the
	 * dialog id, others the first colleague with type 1. The answer arrives later as an EVN_AUDIO_
	 * event.
	 */
	private void onAudioSelected() {
		String dlgid = "";
		String receiver = users.get(0);
		int receiverType = 1;
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			receiver = getVisitId();
			receiverType = 0;
			dlgid = dialogid;
		}
		IMClient.getApp().getClientLogic().sendAudio(receiver, receiverType,
				dlgid, IMConstant.CODE_AUDIO_REQ);
		showSysInfoInHistoryMsgWnd(resBundle
				.getString("ChatWindow.sysInfo.sendAudioRequest"));
		addToRecentContactList_User();
	}

	/**
	 * Same as onAudioSelected with the video request code; the reply comes back through
	 * processVideoMessage.
	 */
	private void onVideoSelected() {
		String dlgid = "";
		String receiver = "";
		int receiverType = 1;
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			receiver = getVisitId();
			receiverType = 0;
			dlgid = dialogid;
		} else {
			receiver = users.get(0);
		}
		IMClient.getApp().getClientLogic().sendVideo(receiver, receiverType, dlgid,
				IMConstant.CODE_VIDEO_REQ);
		showSysInfoInHistoryMsgWnd(resBundle
				.getString("ChatWindow.sysInfo.sendVideoRequest"));
		addToRecentContactList_User();
	}

	private void onSendFileSelected() {
		// The file tab is shown before the dialog opens and stays shown if the dialog is
		// cancelled.
		switchRightView(VIEW_FILE);
		FilePanel fp = (FilePanel) rightViews[VIEW_FILE];
		FileDialog fileDlg = new FileDialog(getChatWnd(), SWT.OPEN);
		// FileDialog.open returns null on cancel, in which case nothing is sent.
		String fileName = fileDlg.open();
		if (fileName != null) {
			String uuid = null;
			if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {

				String receiver = getVisitId();
				int receiverType = 0;
				// Visitor dialogs always go through the server and also store a record of the sent
				// file for the visitor.
				showSysInfoInHistoryMsgWnd("正在给发送文件 "
						+ new File(fileName).getName() + "...");
				uuid = IMClient.getApp().getClientLogic().sendFile(receiver, 
						receiverType, dialogid, fileName, IMConstant.CODE_FILE_REQ, 0.0);
				
				// 保存虚拟消息记录
				IMClient.getApp().getDbClientLogic().saveSendFileMessage(fileName,getVisitId());
			} else if (dialogType == IMConstant.DLG_TYPE_S_TO_S) {

				String receiver = users.get(0);
				int receiverType = 1;
				// Colleague dialogs use the UDP request when sendUDPAvail allows it.
				if (sendUDPAvail()) {
					uuid = IMClient.getApp().getClientLogic()
					.sendFileUDP(receiver, receiverType, dialogid, fileName, IMConstant.CODE_FILE_REQ, 0.0);
				}else{
					uuid = IMClient.getApp().getClientLogic()
					.sendFile(receiver, receiverType, dialogid, fileName, IMConstant.CODE_FILE_REQ, 0.0);
				}
				
				// 保存虚拟消息记录
				IMClient.getApp().getDbClientLogic()
						.saveSendFileMessage(fileName, receiver);
				// 保存到最新对话列表
				addToRecentContactList_User();

			}
			// The uuid returned by the send call keys the file row, so later accept, refuse,
			// cancel and progress events for that transfer find it.
			fp.sendFile(fileName, uuid, this);
			setRightViewVisible(true);
		}
	}

	private void onChatGroupSelected() {
	}

	/**
	 * Builds the whole shell: top toolbar, right tab area with its split strip, history pane,
	 * sash, lower toolbar, preview and editor panes, buttons and send-key menu, then the
	 * right-hand panels and the visitor's initial state.
	 */
	private void initContents() {

		keyListener = new KeyListener() {
			public void keyReleased(KeyEvent e) {
				// Acts on key release with Alt held; Alt+C closes through the normal close path
				// and Alt+S asks the editor page to send, only while chat is enabled.
				if ((e.stateMask & SWT.ALT) > 0) {
					if (e.keyCode == 'c') {
						chatWnd.close();
					} else if (e.keyCode == 's' && chatEnable) {
						editorWnd.execute("send()");
					}
				}
			}

			public void keyPressed(KeyEvent arg0) {
			}
		};

		// INHERIT_FORCE makes child widgets take the themed background; the StackLayout has a
		// single top control, parentPanel.
		chatWnd.setBackgroundMode(SWT.INHERIT_FORCE);
		StackLayout mLayout = new StackLayout();
		chatWnd.setLayout(mLayout);

		parentPanel = new Composite(chatWnd, SWT.NONE);
		parentPanel.setBackground(ThemeManager.getThemeManager()
				.getBackgroundColor());
		parentPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		mLayout.topControl = parentPanel;

		FormLayout mainLayout = new FormLayout();
		parentPanel.setLayout(mainLayout);

		// Main Toolbar
		FormData fd = new FormData();
		fd.top = new FormAttachment(0);
		fd.height = 100;
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		toolbar = new CToolBar(parentPanel, 8192, ThemeManager
				.getThemeManager().getThemeRender());
		toolbar.getControl().setLayoutData(fd);
		toolbar.setBackground(ThemeManager.getThemeManager()
				.getBackgroundColor());		
		
		// 语音
		final ChatWindow me = this;
		// Audio and video items are created for every dialog type because setChatEnable uses them
		// without null checks, but they are only placed on the toolbar outside user groups.
		audioItem = new CToolItem(resBundle
				.getString("ChatWindow.audio"), SWT.NONE);
		audioItem.setImage(UICache.getCache().getImage("images/chat/音频.png"));
		if(getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
			toolbar.addItem(audioItem);
		}
		audioItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				onAudioSelected();
			}
		});

		videoItem = new CToolItem(resBundle
				.getString("ChatWindow.video"), SWT.NONE);
		videoItem.setImage(UICache.getCache().getImage("images/chat/视频.png"));
		if(getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
			toolbar.addItem(videoItem);
		}
		videoItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				onVideoSelected();
			}
		});

		// File transfer and invitation only exist for one-to-one dialogs; the invitation item is
		// created for colleague dialogs too but placed on the toolbar only for visitor dialogs.
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S
				|| dialogType == IMConstant.DLG_TYPE_S_TO_S) {
			//发送文件
			fileItem = new CToolItem(resBundle
					.getString("ChatWindow.sendfile"), SWT.NONE);
			fileItem.setImage(UICache.getCache().getImage(
					"images/chat/发送文件.png"));
			toolbar.addItem(fileItem);
			fileItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					onSendFileSelected();
				}
			});

			// 邀请对话，仅限于对话是访客的
			groupItem = new CToolItem(
					resBundle.getString("ChatWindow.chatgroup"),
					SWT.NONE);
			groupItem.setImage(UICache.getCache().getImage("images/chat/多人对话.png"));
			if(dialogType == IMConstant.DLG_TYPE_V_TO_S){
				toolbar.addItem(groupItem);
			}
			groupItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					Point pt = toolbar.getControl().getLocation();
					pt = display.map(toolbar.getControl().getParent(), null, pt);
					// Popups open above the toolbar when there is room: a toolbar at screen y 500
					// gives y 150, while at y 300 the value stays 300. The pass and trace items
					// use the same rule.
					if (pt.y - 350 > 0) {
						pt.y = pt.y - 350;
					}
					pt.x = pt.x + 1;
					// A new selector is created on each click and stored in the shared static
					// field.
					selectUserWnd = new SelectUserWindow(pt.x, pt.y, me);
					selectUserWnd.open();
					selectUserWnd.setLocation(pt);
					selectUserWnd.setChatWnd(me);
				}
			});
		}

		// 把对话转交给坐席
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			
			passItem = new CToolItem(resBundle
					.getString("ChatWindow.passdlg"), SWT.NONE);
			passItem.setImage(UICache.getCache().getImage("images/chat/pass.png"));
			toolbar.addItem(passItem);
			passItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Point pt = toolbar.getControl().getLocation();
					pt = display.map(toolbar.getControl().getParent(), null, pt);
					if (pt.y - 350 > 0) {
						pt.y = pt.y - 350;
					}
					pt.x = pt.x + 1;
					getVisitId();
					// The visitor is looked up by the dialog id to get the visit id sent with the
					// transfer request.
					JSONObject j = DataManager.getDataManager()
							.getVisitorData(dialogid);
					String vid = j.getString("visitid");
					// ColleaguePanel.showModal returns the chosen colleague id; null or empty
					// means nothing was chosen.
					String selectedUserId = ColleaguePanel.showModal(chatWnd,
							pt.x, pt.y);
					if (selectedUserId != null && selectedUserId.length() > 0) {
						System.out.println("i got userid: " + selectedUserId);
						// The colleague's answer arrives as EVN_PASSDLG_ACCEPT or
						// EVN_PASSDLG_REFUSE; acceptance disables this window in
						// processPassDlgMessage.
						IMClient.getApp().getClientLogic()
								.sendPassDialog(selectedUserId, dialogid, vid,
										IMConstant.CODE_PASSDIALOG_REQ, "");
						chatWnd.setData(
								"selectedColleague",
								null);
						showSysInfoInHistoryMsgWnd("已申请把对话转交给 "
								+ selectedUserId);
					}
				}
			});
			
			traceItem = new CToolItem( "浏览轨迹",SWT.NONE);
			traceItem.setImage(UICache.getCache().getImage("images/chat/trace.png"));
			toolbar.addItem(traceItem);
			traceItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					Point pt = toolbar.getControl().getLocation();
					pt = display.map(toolbar.getControl().getParent(), null, pt);
					if (pt.y - 350 > 0) {
						pt.y = pt.y - 350;
					}
					pt.x = pt.x + 1;
					String vvid = getVisitId();
					JSONObject j = DataManager.getDataManager()
							.getVisitorData(vvid);
					// The trace window is keyed by the "visitorid" field of the visitor data found
					// for the visit id.
					String vid = j.getString("visitorid");
					visitTraceWindow = new VisitTraceWindow(pt.x, pt.y,me,vid);
					visitTraceWindow.open();
					
					
				}
			});
		}
		// ----用户讨论组-----讨论组管理----------------
		if (getDialogType() == IMConstant.DLG_TYPE_USER_GROUP) {
			// Saved groups get share, settings and new-discussion items; temporary groups get a
			// settings menu plus join and leave items. Each item reaches the toolbar through the
			// addItem call after its listener.
			if(!userGroup.isTemp()){
				CToolItem shareItem = new CToolItem("共享",SWT.NONE);
				shareItem.setImage(UICache.getCache().getImage("images/chat/groupshare.png"));
				if (getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
					toolbar.addItem(shareItem);
				}
				shareItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent arg0) {
						if (userGroup != null) {
							// Opens the group share page for the logged-in user and this group,
							// and binds the page's close function so the page can close its own
							// window.
							final BrowserWindow bw = BrowserWindow
									.openWithBrowseWindow(IMClientConst.URL_VIEW_GROUP_SHARE
											+ "?userId="
											+ IMClient.getApp().getLoginInfo()
													.getUsername() + "&groupId="
											+ userGroup.getId(), "共享", 500, 300, true);
							new BrowserFunction(bw.getBrowser(),
									IMClientConst.IMCLIENTJS_CLOSE_WINDOW) {
								public Object function(Object[] args) {
									bw.close();
									return null;
								}
							};
						}
					}
				});
				toolbar.addItem(shareItem);
				
				
				CToolItem groupItem = new CToolItem("设置",SWT.NONE);
				groupItem.setImage(UICache.getCache().getImage("images/chat/groupsetting.png"));
				if (getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
					toolbar.addItem(groupItem);
				}
				groupItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent arg0) {
						if (userGroup != null) {
							final BrowserWindow bw = BrowserWindow
									.openWithBrowseWindow(
											IMClientConst.URL_VIEW_GROUP
													+ userGroup.getId(),
											"设置", 530, 420, true);
							new BrowserFunction(
									bw.getBrowser(),
									IMClientConst.IMCLIENTJS_CLOSE_WINDOW) {
								public Object function(Object[] args) {
									bw.close();
									return null;
								}
							};
						}
					}
				});
				toolbar.addItem(groupItem);
			
				
				CToolItem groupChatItem = new CToolItem("讨论组",SWT.NONE);
				groupChatItem.setImage(UICache.getCache().getImage("images/chat/chatgroup.png"));
				if (getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
					toolbar.addItem(groupChatItem);
				}
				groupChatItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent arg0) {
						if (userGroup != null) {
							IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){
								public void run() {
									final BrowserWindow bw = BrowserWindow
											.openWithBrowseWindow(IMClientConst.URL_CREATE_GROUP_TEMP,
													"创建讨论组", 600, 430, true);
									// On success the page window closes, the group list is
									// requested again, and the Swing notice runs on its own thread
									// so the browser callback returns at once.
									new BrowserFunction(
											bw.getBrowser(),
											IMClientConst.IMCLIENTJS_CREATE_GROUP_COMPLETE) {
										public Object function(Object[] args) {
											System.out.println("创建成功! " + args);
											bw.close();
											IMClient.getApp().getClientLogic().sendGetUserGroupList();
											new Thread() {
												public void run() {
													JOptionPane.showMessageDialog(null, "创建成功!");
												}
											}.start();
											return null;
										}
									};
									new BrowserFunction(
											bw.getBrowser(),
											IMClientConst.IMCLIENTJS_CREATE_GROUP_FAILED) {
										public Object function(Object[] args) {
											String text = (String) args[0];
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
					}
				});
				toolbar.addItem(groupChatItem);
			}else{
				CMenu menu = new CMenu();
				CCMenuItem menuitem = new CCMenuItem("自动弹出消息",SWT.RADIO);
				menu.addItem(menuitem);
				menuitem  = new CCMenuItem("接收并提示接收不提示消息",SWT.NONE);
				menu.addItem(menuitem);
				menuitem  = new CCMenuItem("不提示消息只显示数目",SWT.NONE);
				menu.addItem(menuitem);
				menuitem  = new CCMenuItem("完全阻止群内消息",SWT.NONE);
				menu.addItem(menuitem);

				CToolItem chatGroupSettingItem = new CToolItem("讨论组设置",SWT.NONE);
				chatGroupSettingItem.setMenu(menu);
				chatGroupSettingItem.setImage(UICache.getCache().getImage("images/chat/chatgroupsetting.png"));
				if (getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
					toolbar.addItem(chatGroupSettingItem);
				}
				toolbar.addItem(chatGroupSettingItem);
				
				CToolItem addToGroupItem = new CToolItem("加入讨论组",SWT.NONE);
				addToGroupItem.setImage(UICache.getCache().getImage("images/chat/addtogroup.png"));
				if (getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
					toolbar.addItem(addToGroupItem);
				}
				addToGroupItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent arg0) {
						if (userGroup != null) {
							String url = IMClientConst.URL_VIEW_GROUP
									+ userGroup.getId() + "&item=user";
							
							final BrowserWindow bw = BrowserWindow
									.openWithBrowseWindow(url,
											"加入讨论组", 530, 420, true);
							new BrowserFunction(
									bw.getBrowser(),
									IMClientConst.IMCLIENTJS_CLOSE_WINDOW) {
								public Object function(Object[] args) {
									bw.close();
									return null;
								}
							};
						}
					}
				});
				toolbar.addItem(addToGroupItem);
				
				CToolItem exitGroupItem = new CToolItem("退出讨论组",SWT.NONE);
				exitGroupItem.setImage(UICache.getCache().getImage("images/chat/exitgroup.png"));
				if (getDialogType() != IMConstant.DLG_TYPE_USER_GROUP){
					toolbar.addItem(exitGroupItem);
				}
				exitGroupItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent arg0) {
						// The Swing confirmation runs on a new thread, so the SWT UI thread is not
						// held while the dialog is open.
						new Thread(){
							public void run(){
								if (userGroup != null) {
									int r = JOptionPane.showConfirmDialog(null, "确定退出讨论组 " + userGroup.getName() + " 吗",
											"消息", JOptionPane.YES_NO_OPTION);
									if(r == JOptionPane.YES_OPTION){
										// After the server is told, the shell is closed through
										// syncExec because SWT widgets may only be touched on the
										// display thread; user groups are not visitor dialogs, so
										// endDialogTip lets the close through without asking.
										IMClient.getApp().getClientLogic().ExitUserGroup(userGroup.getAdmin(), userGroup.getId());
										IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){
											public void run() {
												chatWnd.close();
											}
										});
									}
								}
							}
						}.start();
					}
				});
				toolbar.addItem(exitGroupItem);
			}
		}
		// ----------------------------------------

		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			// 查看下面可切控件
			CToolItem aitem = new CToolItem(resBundle
					.getString("ChatWindow.view"), SWT.NONE);
			aitem.setImage(UICache.getCache().getImage("images/chat/view.png"));
			toolbar.addItem(aitem);

			// Visitor dialogs get a view menu whose checks open the visitor, customer and shield
			// tabs.
			CMenu viewMenu = new CMenu();
			CMenuItem mitem = new CMenuItem(resBundle
					.getString("ChatWindow.view.visitorinfo"), SWT.CHECK);
			viewMenu.addItem(mitem);
			mitem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent arg0) {
					switchRightView(VIEW_VISITOR);
				}

				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});

			mitem = new CMenuItem(resBundle
					.getString("ChatWindow.view.customerinfo"), SWT.CHECK);
			viewMenu.addItem(mitem);
			mitem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent arg0) {
					switchRightView(VIEW_CUSTOMER);
				}

				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});

			mitem = new CMenuItem(resBundle
					.getString("ChatWindow.view.shieldvisitor"), SWT.CHECK);
			viewMenu.addItem(mitem);
			mitem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent arg0) {
					switchRightView(VIEW_SHIELDVISITOR);
				}

				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});

			aitem.setMenu(viewMenu);// 添加菜单
		}

		// right views
		rightView = new Composite(parentPanel, SWT.NONE);
		rightView.setBackgroundMode(SWT.INHERIT_FORCE);
		// Right tab area: a grid with zero margins whose tab folder fills it.
		GridLayout rightLayout = new GridLayout();
		rightLayout.marginBottom = 0;
		rightLayout.marginTop = 0;
		rightLayout.marginRight = 0;
		rightLayout.marginLeft = 0;
		rightView.setLayout(rightLayout);

		tabFolder = new CTabFolder(rightView, SWT.BORDER);
		tabFolder.setTabHeight(23);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		tabFolder.setLayoutData(gd);
		tabFolder.setMaximized(true);

		// Hangs below the top toolbar and spans WINDOW_RIGHTVIEW_WIDTH pixels from the right edge;
		// setRightViewVisible replaces this data when hiding or showing it.
		fd = new FormData();
		fd.top = new FormAttachment(toolbar.getControl(), 0);
		fd.left = new FormAttachment(100, -WINDOW_RIGHTVIEW_WIDTH);
		fd.right = new FormAttachment(100);
		fd.bottom = new FormAttachment(100);
		rightView.setLayoutData(fd);

		// A 7-pixel strip attached to the left of the right area; the history pane, sash, lower
		// toolbar, preview, editor and buttons all attach their right edge to it, so they widen
		// when the right area is hidden.
		Composite splitPanel = new Composite(parentPanel, SWT.NONE);
		splitPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		fd = new FormData();
		fd.width = 7;
		fd.top = new FormAttachment(toolbar.getControl(), 0);
		fd.right = new FormAttachment(rightView, 0);
		fd.bottom = new FormAttachment(100);
		splitPanel.setLayoutData(fd);

		// History Message window
		historyMsgWnd = new Browser(parentPanel, SWT.NONE);
		fd = new FormData();
		fd.top = new FormAttachment(toolbar.getControl(), 0);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(splitPanel, 0);
		// The history pane ends 180 pixels above the bottom, leaving room for the lower toolbar,
		// preview, editor and button row; the sash handler moves this edge.
		fd.bottom = new FormAttachment(100, -180);
		historyMsgWnd.setLayoutData(fd);
		addKeyListener(historyMsgWnd);

		// 滑块
		final Sash sash = new Sash(parentPanel, SWT.HORIZONTAL);
		fd = new FormData();
		fd.height = 2;
		sash.setBackground(ThemeManager.getThemeManager()
				.getBackgroundColor());
		fd.top = new FormAttachment(historyMsgWnd, 0);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(splitPanel, 0);
		sash.setLayoutData(fd);

		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Rectangle sashRect = sash.getBounds();
				// No vertical movement means nothing to do.
				if (e.y == sashRect.y)
					return;

				// A drag is refused when the sash would come within 150 pixels of the top or leave
				// less than 100 below it: with a client height of 440, y 300 puts the history
				// bottom 140 pixels above the bottom, while y 120 and y 360 are both ignored.
				int lowerlimit = 150;
				int upperlimit = 100;
				if (e.y < lowerlimit
						|| (chatWnd.getClientArea().height - e.y) < upperlimit) {
					return;
				}

				FormData fd = new FormData();

				fd.top = new FormAttachment(toolbar.getControl(), 0);
				fd.left = new FormAttachment(0);
				fd.right = new FormAttachment(splitPanel, 0);
				fd.bottom = new FormAttachment(100, -(chatWnd.getClientArea().height - e.y));
				historyMsgWnd.setLayoutData(fd);
				
				layout();
			}
		});

		// toolbar2
		fd = new FormData();
		// Lower toolbar, 20 pixels high, attached under the sash, which is attached under the
		// history pane, so it follows every sash drag.
		fd.top = new FormAttachment(sash, 0);
		fd.height = 20;
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(splitPanel, 0);
		toolbar2 = new CToolBar(parentPanel, SWT.LEFT, ThemeManager
				.getThemeManager().getThemeRender());
		toolbar2.getControl().setLayoutData(fd);
		toolbar2.setBackground(ThemeManager.getThemeManager()
				.getBackgroundColor());
		CToolItem aitem = new CToolItem(resBundle
				.getString("ChatWindow.commonword"), SWT.NONE);
		aitem.setImage(UICache.getCache().getImage("images/chat/常用语.png"));
		aitem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				switchRightView(VIEW_COMMONWORD);
			}
		});
		toolbar2.addItem(aitem);

		aitem = new CToolItem(resBundle
				.getString("ChatWindow.font"), SWT.NONE);
		aitem.setImage(UICache.getCache().getImage("images/chat/字体.png"));
		toolbar2.addItem(aitem);
		aitem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens with the current font and colour; open returns null on cancel.
				FontDialog fontdlg = new FontDialog(chatWnd, SWT.NONE);
				if (fontData != null) {
					fontdlg.setFontData(fontData);
				}
				if (fontRGB != null) {
					fontdlg.setRGB(fontRGB);
				}
				FontData fontdata = fontdlg.open();
				if (fontdata == null)
					return;
				// Font and colour are compared separately and the editor is only updated when one
				// of them actually changed.
				boolean fontChanged = false;
				if (fontData == null) {
					fontData = fontdata;
					fontChanged = true;
				} else {
					if (!fontData.equals(fontdata)) {
						fontData = fontdata;
						fontChanged = true;
					}
				}
				if (fontRGB == null) {
					fontRGB = fontdlg.getRGB();
					fontChanged = true;
				} else {
					if (!fontRGB.equals(fontdlg.getRGB())) {
						fontRGB = fontdlg.getRGB();
						fontChanged = true;
					}
				}

				if (fontChanged) {
					processFontChanged();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		aitem = new CToolItem(resBundle
				.getString("ChatWindow.face"), SWT.NONE);
		aitem.setImage(UICache.getCache().getImage("images/chat/表情.png"));
		toolbar2.addItem(aitem);
		aitem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// The faces popup opens 205 pixels above the lower toolbar when there is room; the
				// first click creates it and later clicks move it and point it at this window.
				Point pt = toolbar2.getControl().getLocation();
				pt = display.map(toolbar2.getControl().getParent(), null, pt);
				if (pt.y - 205 > 0) {
					pt.y = pt.y - 205;
				}
				pt.x = pt.x + 1;
				if (facesWnd == null) {

					facesWnd = new FacesWindow(pt.x, pt.y, me);
					facesWnd.open();
					
				} else {
					facesWnd.setLocation(pt);
					facesWnd.setChatWnd(me);
					facesWnd.setVisible(true);
				}
			}
		});

		aitem = new CToolItem(resBundle
				.getString("ChatWindow.capturescreen"), SWT.NONE);
		aitem.setImage(UICache.getCache().getImage("images/chat/截屏.png"));
		toolbar2.addItem(aitem);

		aitem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Starts a screen capture given the editor browser.
				new Capture().capture(editorWnd);
			}
		});

		CToolItem dlgHistoryItem = new CToolItem(resBundle
				.getString("ChatWindow.messagehistory"), SWT.CHECK);
		dlgHistoryItem.setImage(UICache.getCache().getImage("images/chat/预显.png"));
		toolbar2.addItem(dlgHistoryItem);
		dlgHistoryItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {

				int dlgtype = getDialogType();
					// The local history tab is opened first, then given the id that matches the
					// dialog: the visitor's own id from getVisitorId, the first colleague, or the
					// dialog id for any group type.
					switchRightView(VIEW_DLGHISTORYLOCAL);
					DlgMessageHistoryWindow dmhWnd = (DlgMessageHistoryWindow) rightViews[VIEW_DLGHISTORYLOCAL];
					if (dlgtype == IMConstant.DLG_TYPE_V_TO_S) {
						dmhWnd.setChatUserId(getVisitorId(),0);
					} else if (dlgtype == IMConstant.DLG_TYPE_S_TO_S) {
						dmhWnd.setChatUserId(getUsers().get(0),0);
					} else if (dlgtype == IMConstant.DLG_TYPE_GROUP_S
							|| dlgtype == IMConstant.DLG_TYPE_GROUP_V
							|| dlgtype == IMConstant.DLG_TYPE_USER_GROUP) {
						dmhWnd.setGroupChatId(getDialogid(), null);
					}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		CToolItem filesItem = new CToolItem(resBundle
				.getString("ChatWindow.commonfile"), SWT.CHECK);
		filesItem.setImage(UICache.getCache().getImage("images/chat/预显.png"));
		toolbar2.addItem(filesItem);
		filesItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				Point pt = toolbar2.getControl().getLocation();
				pt = display.map(toolbar2.getControl().getParent(), null, pt);
				// The shared-files popup uses a 400-pixel offset and, like the faces popup, is
				// created once and then reused.
				if (pt.y - 400 > 0) {
					pt.y = pt.y - 400;
				}
				pt.x = pt.x + 1;
				if (filesWnd == null) {
					filesWnd = new CommonFilesWindow(pt.x, pt.y, me);
					filesWnd.open();
				} else {
					filesWnd.setLocation(pt);
					filesWnd.setChatWnd(me);
					filesWnd.setVisible(true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		// Shared files and the preview toggle are hidden outside visitor dialogs.
		if (dialogType != IMConstant.DLG_TYPE_V_TO_S) {
			filesItem.setVisible(false);
		}
		
		CToolItem prwitem = new CToolItem(resBundle
				.getString("ChatWindow.preview"), SWT.CHECK);
		prwitem.setImage(UICache.getCache().getImage("images/chat/预显.png"));
		toolbar2.addItem(prwitem);
		prwitem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The handler inverts the item's selection itself and uses the result: on gives
				// the preview 50 pixels and sends sendEchoMessage with true, off shrinks it to 0
				// and sends false.
				boolean seled = !prwitem.getSelection();
				prwitem.setSelection(seled);
				FormData fd = new FormData();
				if (seled) {

					fd.top = new FormAttachment(toolbar2.getControl(), 0);
					fd.left = new FormAttachment(0);
					fd.right = new FormAttachment(splitPanel, 0);
					fd.height = 50;
					IMClient.getApp().getClientLogic()
							.sendEchoMessage(getVisitId(), getDialogid(), true);

				} else {
					fd.top = new FormAttachment(toolbar2.getControl(), 0);
					fd.left = new FormAttachment(0);
					fd.right = new FormAttachment(splitPanel, 0);
					fd.height = 0;
					IMClient.getApp().getClientLogic()
							.sendEchoMessage(getVisitId(), getDialogid(), false);

				}
				// The preview text is cleared either way; previewWnd is created below, before any
				// click can reach this handler.
				showEchoMessage("");
				previewWnd.setLayoutData(fd);
				layout();
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		if (dialogType != IMConstant.DLG_TYPE_V_TO_S) {
			// 只有坐席和访客可以发送内容预显
			prwitem.setVisible(false);
		}

		// preview panel
		previewWnd = new Browser(parentPanel, SWT.NONE);
		// Created with zero height, so hidden until toggled; the editor hangs from its bottom edge
		// and moves down when it opens.
		fd = new FormData();
		fd.top = new FormAttachment(toolbar2.getControl(), 0);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(splitPanel, 0);
		fd.height = 0;
		previewWnd.setLayoutData(fd);
		addKeyListener(previewWnd);

		// Message editor window
		editorWnd = new Browser(parentPanel, SWT.NONE);
		fd = new FormData();
		fd.top = new FormAttachment(previewWnd, 0);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(splitPanel, 0);
		// The editor ends 30 pixels above the bottom to leave the button row.
		fd.bottom = new FormAttachment(100, -30);
		editorWnd.setLayoutData(fd);
		addKeyListener(editorWnd);

		// Buttons sit right-aligned under the editor: the 11-pixel send-key arrow against the
		// split strip, the 80-pixel send button to its left, and the 70-pixel close button 10
		// pixels further left.
		sendKeyBtn = new CButton(parentPanel, SWT.NONE, ThemeManager
				.getThemeManager().getThemeRender());
		fd = new FormData();
		fd.top = new FormAttachment(editorWnd, 3);
		fd.height = 25;
		fd.width = 11;
		fd.right = new FormAttachment(splitPanel, 0);
		sendKeyBtn.setLayoutData(fd);

		sendBtn = new CButton(parentPanel, SWT.NONE, ThemeManager
				.getThemeManager().getThemeRender());
		sendBtn.setText(resBundle.getString("ChatWindow.send"));
		sendBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The editor page's send() calls back into sendMessage with its content, which
				// leads to sendText.
				editorWnd.execute("send()");
			}
		});

		fd = new FormData();
		fd.top = new FormAttachment(editorWnd, 3);
		fd.height = 25;
		fd.width = 80;
		fd.right = new FormAttachment(sendKeyBtn.getControl(), 1);
		sendBtn.setLayoutData(fd);

		closeBtn = new CButton(parentPanel, SWT.PUSH, ThemeManager
				.getThemeManager().getThemeRender());
		closeBtn.setText(resBundle.getString("ChatWindow.close"));

		fd = new FormData();
		fd.top = new FormAttachment(editorWnd, 3);
		fd.height = 25;
		fd.width = 70;
		fd.right = new FormAttachment(sendBtn.getControl(), -10);
		closeBtn.setLayoutData(fd);
		closeBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				chatWnd.close();
			}
		});

		// 发送快捷键菜单
		final PopupMenu popupMenu = new PopupMenu(parentPanel,
				ThemeManager.getThemeManager().getThemeRender(), true);
		CMenu sendMenu = new CMenu();
		final CMenuItem enteritem = new CMenuItem(resBundle
				.getString("ChatWindow.sendkey.enter"), SWT.CHECK);
		sendMenu.addItem(enteritem);
		// The stored send key decides which of the two check items starts selected.
		sendkey = IMClient.getApp().getClientCfg().getSendkey();
		enteritem.setSelection(sendkey == SENDKEY_ENTER);
		final CMenuItem ctrlitem = new CMenuItem(resBundle
				.getString("ChatWindow.sendkey.ctrlenter"), SWT.CHECK);
		sendMenu.addItem(ctrlitem);
		ctrlitem.setSelection(sendkey == SENDKEY_CTRL_ENTER);

		enteritem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				// The two items behave as a radio pair: each clears the other, and only a real
				// change is saved and pushed to the editor.
				if (sendkey != SENDKEY_ENTER) {
					enteritem.setSelection(true);
					ctrlitem.setSelection(false);
					sendkey = SENDKEY_ENTER;
					processSendKeyChanged();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		ctrlitem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				if (sendkey != SENDKEY_CTRL_ENTER) {
					enteritem.setSelection(false);
					ctrlitem.setSelection(true);
					sendkey = SENDKEY_CTRL_ENTER;
					processSendKeyChanged();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		sendKeyBtn.setMenu(sendMenu);
		popupMenu.setMenu(sendMenu);
		sendKeyBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				popupMenu.open();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		splitPanel.setLayout(new FormLayout());
		splitBtn = new Label(splitPanel, SWT.NONE);
		hide1Image = UICache.getCache().getImage("images/chat/hide1.bmp");
		hide2Image = UICache.getCache().getImage("images/chat/hide2.bmp");
		splitBtn.setImage(hide1Image);
		splitBtn.setSize(hide1Image.getBounds().width,
				hide1Image.getBounds().height);
		fd = new FormData();
		// Centres the label in the strip by offsetting half its size from the 50% lines.
		fd.top = new FormAttachment(50, -splitBtn.getBounds().height / 2);
		fd.left = new FormAttachment(50, -splitBtn.getBounds().width / 2);
		splitBtn.setLayoutData(fd);
		splitBtn.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				setRightViewVisible(!rightView.isVisible());
			}
		});
		// The panels are built last because they go into the tab folder created above.
		initRightViews();
		
		Visitor visitor = DataManagerHelper.getDataManagerHelper().getVisitor(visitid);
		// Only dialogs opened with a known visit id get here: a shielded visitor starts with chat
		// disabled, and an offline one gets the offline icon and disabled input without a history
		// notice.
		if (visitid!=null&&!visitid.equals("")&&visitor!=null) {
			setChatEnable(!visitor.isShield());
			if (visitor.getStatus() == IMConstant.STATUS_VISITOR_OFFLINE) {
				setVisitorOffline(false);
			} else if (visitor.getStatus() == IMConstant.STATUS_VISITOR_OFFLINE) {
				setVisitorOnline(false);
			}
		}
	}

	private void addKeyListener(Composite comp) {
		comp.addKeyListener(keyListener);
	}

	private void setRightViewVisible(boolean visible) {
		// Hiding attaches the area's left edge to the right edge so it has no width and the split
		// strip slides to the border; showing restores the 260-pixel attachment. The strip's image
		// follows the state.
		if (!visible) {
			rightView.setVisible(visible);
			splitBtn.setImage(hide2Image);
			FormData fd = new FormData();
			fd.top = new FormAttachment(toolbar.getControl(), 0);
			fd.left = new FormAttachment(100);
			rightView.setLayoutData(fd);
		} else {
			rightView.setVisible(visible);
			splitBtn.setImage(hide1Image);
			FormData fd = new FormData();
			fd.top = new FormAttachment(toolbar.getControl(), 0);
			fd.left = new FormAttachment(100, -WINDOW_RIGHTVIEW_WIDTH);
			fd.right = new FormAttachment(100);
			fd.bottom = new FormAttachment(100);
			rightView.setLayoutData(fd);
		}
		layout();
	}

	/**
	 * Every panel is created now as a child of the tab folder, but tabs appear only when
	 * switchRightView or createTabItem asks for them.
	 */
	private void initRightViews() {
		rightViews = new Composite[VIEW_PANEL_COUNT];

		// Visitor info
		Browser b = new Browser(tabFolder, SWT.NONE);
		addKeyListener(b);
		// The visitor info page is addressed by visitid.
		b.setUrl(IMClientConst.URL_USERGET + "?cmd=CMD_INFO&vid=" + visitid);
		rightViews[VIEW_VISITOR] = b;

		// Customer
		CustomerInfoPanel ciview = new CustomerInfoPanel(tabFolder, SWT.NONE);
		ciview.setVisitorId(visitid);
		rightViews[VIEW_CUSTOMER] = ciview;
		
		// shield visitor
		Browser shieldVisitor = new Browser(tabFolder, SWT.NONE);
		addKeyListener(shieldVisitor);
		// The shield page is given both the visit id and the login name.
		shieldVisitor.setUrl(IMClientConst.URL_VISITORSHIELD + "?vid=" + visitid
				+ "&user=" + IMClient.getApp().getLoginInfo().getUsername());
		rightViews[VIEW_SHIELDVISITOR] = shieldVisitor;

		// colleague info
		Browser browseuserinfo = new Browser(tabFolder, SWT.NONE);
		addKeyListener(browseuserinfo);
		String url = IMClientConst.URL_USERGET + "?cmd=CMD_SHOW_CS&user="
				+ toUserId;
		browseuserinfo.setUrl(url);
		rightViews[VIEW_COLLEAGUEINFO] = browseuserinfo;
		
		// file panel
		fview = new FilePanel(tabFolder, SWT.NONE);
		// The file panel and the audio-video panel keep a reference back to this window.
		fview.setChatWindow(this);
		rightViews[VIEW_FILE] = fview;

		// audio video panel
		AudioVideoWindow avWindow = new AudioVideoWindow(tabFolder, SWT.NONE);
		avWindow.setChatWindow(this);
		rightViews[VIEW_AUDIOVIDEO] = avWindow;
		
		// chat users panel
		ChatUsersPanel chatuserspanel = new ChatUsersPanel(tabFolder, SWT.NONE,
				this);
		rightViews[VIEW_CHATUSERS] = chatuserspanel;

		// commonword panel
		common_word = new Browser(tabFolder, SWT.NONE);
		addKeyListener(common_word);
		common_word.setUrl(IMClientConst.URL_COMMONWORD_LIST + "?companyid="
				+ DataManager.getDataManager().getCompanyId() + "&userid="
				+ IMClient.getApp().getLoginInfo().getUsername());
		rightViews[VIEW_COMMONWORD] = common_word;
		new BrowserFunction(common_word,
				IMClientConst.IMCLIENTJS_SET_COMMONWORD_VALUE) {
			public Object function(Object[] args) {
				final String text = (String) args[0];
				// 脚本在回调返回后执行：编辑器的输入回调还要在本页面执行脚本
				display.asyncExec(new Runnable() {
					public void run() {
						clearHTMLText();
						selectedWord(text);
					}
				});
				return null;
			}
		};

		// chat dialog message history
		Browser browserdlghist = new Browser(tabFolder, SWT.NONE);
		addKeyListener(browserdlghist);
		rightViews[VIEW_DLGHISTORY] = browseuserinfo;

		// chat dialog history from local record
		DlgMessageHistoryWindow dmhWnd = new DlgMessageHistoryWindow(
				tabFolder, SWT.NONE);
		rightViews[VIEW_DLGHISTORYLOCAL] = dmhWnd;

		// Opening tabs: visitor dialogs and visitor groups show visitor info with a customer tab
		// beside it, colleague dialogs show the colleague's info, and every group type finally
		// selects the member list.
		switch (dialogType) {
		case IMConstant.DLG_TYPE_V_TO_S:
			switchRightView(VIEW_VISITOR);
			createTabItem(VIEW_CUSTOMER);
			break;
		case IMConstant.DLG_TYPE_S_TO_S:
			 switchRightView(VIEW_COLLEAGUEINFO);
			break;
		case IMConstant.DLG_TYPE_GROUP_V:
			switchRightView(VIEW_VISITOR);
			createTabItem(VIEW_CUSTOMER);
			break;
		}
		if(dialogType == IMConstant.DLG_TYPE_GROUP_S || dialogType == IMConstant.DLG_TYPE_GROUP_V || dialogType == IMConstant.DLG_TYPE_USER_GROUP){
			this.switchRightView(VIEW_CHATUSERS);
		}
			
	}

	private int getFileItemSum() {
		return fview.getFileItemSum();
	}

	private void processFontChanged() {
		String fontname = fontData.getName();
		// A blank font name falls back to a fixed default font before it is saved.
		if (fontname.trim().isEmpty()) {
			fontname = "宋体";
		}

		ClientCfg cfg = IMClient.getApp().getClientCfg();
		cfg.setFontName(fontname);
		cfg.setFontSize(fontData.getHeight());
		cfg.setFontStyle(fontData.getStyle());
		cfg.setFontRGB(fontRGB);

		boolean italic = ((fontData.getStyle() & SWT.ITALIC) == SWT.ITALIC);
		boolean bold = ((fontData.getStyle() & SWT.BOLD) == SWT.BOLD);
		int fontsize = fontData.getHeight();

		// The size handed to the page is the point size plus 4, so a 9-point font is sent as 13.
		fontsize += 4;

		RGB rgb = fontRGB;
		String color = null;
		if (rgb != null) {
			// Each colour part becomes two hex digits, so RGB(0,128,255) gives "#0080ff".
			String red = Integer.toHexString(rgb.red);
			red = red.length() < 2 ? "0" + red : red;
			String green = Integer.toHexString(rgb.green);
			green = green.length() < 2 ? "0" + green : green;
			String blue = Integer.toHexString(rgb.blue);
			blue = blue.length() < 2 ? "0" + blue : blue;
			color = "#" + red + green + blue;
		}
		// The script arguments are name, size, bold, italic, two nulls and the colour.
		editorWnd.execute("setFont('" + fontname + "'," + fontsize + ","
				+ bold + "," + italic + ", " + null + "," + null + ", '"
				+ color + "')");
	}

	/**
	 * Saves the choice in the client config and tells the editor page, e.g. changeSendKey(1) for
	 * Ctrl+Enter.
	 */
	private void processSendKeyChanged() {
		IMClient.getApp().getClientCfg().setSendkey(sendkey);
		editorWnd.execute("changeSendKey(" + sendkey + ")");
	}

	/**
	 * Reuses the tab for this view or builds a new one when none exists or the user closed it,
	 * then selects and scrolls to it.
	 */
	private void switchRightView(int viewid) {
		CTabItem tabItem = tabItemMap.get(viewid);
		if (tabItem == null || tabItem.isDisposed()) {
			createTabItem(viewid);
			tabItem = tabItemMap.get(viewid);
		}
		if (tabItem != null) {
			tabFolder.setSelection(tabItem);
			tabFolder.showItem(tabItem);
			// Visitor, customer and colleague-info tabs stay without a close button; the member
			// tab of a user group also loses it.
			if(viewid != VIEW_COLLEAGUEINFO && viewid != VIEW_VISITOR && viewid != VIEW_CUSTOMER){
				tabItem.setShowClose(true);
			}
			if(viewid == VIEW_CHATUSERS & userGroup != null){
				tabItem.setShowClose(false);
			}
		}

	}

	private void closeRightView(int viewid) {
		CTabItem tabItem = tabItemMap.get(viewid);
		if (tabItem != null) {
			// 找到已创建的tabitem
			tabItemMap.remove(tabItem);
			if (!tabItem.isDisposed()) {
				// The panel is detached before the tab is disposed; it stays in rightViews, and
				// switchRightView builds a fresh tab for it later because the old one reports
				// isDisposed.
				tabItem.setControl(null);
				tabItem.dispose();
			}
		}
	}
	
	/**
	 * 是否在音视频聊天
	 * @return
	 */
	private boolean isAudioVideoChat(){
		// True while the audio-video tab exists and has not been disposed.
		CTabItem tabItem = tabItemMap.get(VIEW_AUDIOVIDEO);
		if(tabItem != null && !tabItem.isDisposed()){
			return true;
		}
		return false;
	}
	
	/**
	 * Ends audio and video alike through sendVideo with the close code, addressing the same
	 * receiver as the request did.
	 */
	private void sendStopAudioVideo(){
		String dlgid = "";
		String receiver = "";
		int receiverType = 1;
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			receiver = getVisitId();
			receiverType = 0;
			dlgid = dialogid;
		} else {
			receiver = users.get(0);
		}
		IMClient.getApp().getClientLogic().sendVideo(receiver, receiverType, dlgid,
				IMConstant.CODE_AV_CLOSE);
		showSysInfoInHistoryMsgWnd("已请求关闭音/视频聊天");
	}

	/**
	 * Titles come from the resource bundle by view id; both history views share one title and any
	 * other id gives an empty title.
	 */
	private void createTabItem(int viewid) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		String text = "";
		switch (viewid) {
		case VIEW_VISITOR:
			text = resBundle.getString("ChatWindow.visitorinfo"); // 访客信息
			break;
		case VIEW_CUSTOMER:
			text = resBundle.getString("ChatWindow.visitorcard"); // 访客资料
			break;
		case VIEW_FILE:
			text = resBundle.getString("ChatWindow.file"); // 文件
			break;
		case VIEW_SHIELDVISITOR:
			text = resBundle.getString("ChatWindow.view.shieldvisitor"); // 屏蔽访客
			break;
		case VIEW_AUDIOVIDEO:
			text = resBundle.getString("ChatWindow.view.audioVideo");// 音视频
			break;
		case VIEW_COLLEAGUEINFO:
			text = resBundle.getString("ChatWindow.view.colleagueInfo"); // 同事资料
			break;
		case VIEW_CHATUSERS:
			text = resBundle.getString("ChatWindow.view.chatusers"); // 讨论组成员
			break;
		case VIEW_DLGHISTORY:
		case VIEW_DLGHISTORYLOCAL:
			text = resBundle.getString("ChatWindow.view.dlghistory"); // 消息历史
			break;
		case VIEW_COMMONWORD:
			text = resBundle.getString("ChatWindow.commonphraze1"); // 常用短语
			break;
		}
		tabItem.setText(text);
		tabItem.setControl(rightViews[viewid]);
		if(viewid == VIEW_AUDIOVIDEO){
			// Disposing the audio-video tab in any way, including by its close button, calls
			// closeAudioVideoChatWindow(true), which sends the close request and stops playback.
			tabItem.addDisposeListener(new DisposeListener(){
				public void widgetDisposed(DisposeEvent arg0) {
					closeAudioVideoChatWindow(true);
				}
			});
		}
		// Replaces any older, disposed tab stored for the same view.
		tabItemMap.put(viewid, tabItem);
	}

	public void setTitle(String title) {
		// Skipped once the shell is disposed, since events and title refreshes can still arrive
		// afterwards.
		if (!chatWnd.isDisposed())
			chatWnd.setText(title);
	}

	public void dispose() {
		chatWnd.dispose();
	}

	/**
	 * Only a visitor dialog that has drawn a visitor message asks for confirmation; every other
	 * case allows the close.
	 */
	private boolean endDialogTip() {
		if (dialogType != IMConstant.DLG_TYPE_V_TO_S)
			return true;
		if (!isDialogFounded())
			return true;
		if (MsgBox.openQuestion(chatWnd,
				resBundle.getString("ChatWindow.chat.enddlgtip"),
				SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL) == SWT.OK) {
			return true;
		}
		return false;
	}

	@Override
	public void onEvent(IMEvent event) {
		// The window flashes for every handled event except colleague status changes and unknown
		// commands.
		boolean flashwnd = true;
		switch (event.getCmd()) {
		case IMEvent.EVN_VISITOR_ONLINE:
		case IMEvent.EVN_VISITOR_OFFLINE:
			processVisitorStatusChange(event);
			break;
		case IMEvent.EVN_VISITOR_SHIELD_ON:
			processShieldON(event);
			break;
		case IMEvent.EVN_VISITOR_SHIELD_OFF:
			processShieldOFF(event);
			break;
		case IMEvent.EVN_VISITOR_CHANGE_INFORMATION:
			processVisitorChange(event);
			break;
		case IMEvent.EVN_USER_ONLINE:
			flashwnd = false;
			refreshChatUsersPanel();
			break;
		case IMEvent.EVN_USER_AWAY:
			flashwnd = false;
			refreshChatUsersPanel();
			break;
		case IMEvent.EVN_USER_BUSY:
			flashwnd = false;
			refreshChatUsersPanel();
			break;
		case IMEvent.EVN_USER_HIDE:
			flashwnd = false;
			refreshChatUsersPanel();
			break;
		case IMEvent.EVN_USER_OFFLINE:
			flashwnd = false;
			refreshChatUsersPanel();
			break;
		case IMEvent.EVN_PLAIN_MSG:
			// The flag check and the enqueue happen under pendingLock, which the history init
			// callback also holds while draining, so events keep their order.
			synchronized (pendingLock) {
				if (historyMsgWndInited) {
					processPlainMessage(event);
				} else {
					pendingMsgList.add(event);
				}
			}
			break;
		case IMEvent.EVN_FILE_REQ_MSG:
		case IMEvent.EVN_FILE_ACPT_MSG:
		case IMEvent.EVN_FILE_REFUSE_MSG:
		case IMEvent.EVN_FILE_CANCEL_MSG:
		case IMEvent.EVN_FILE_PROGRESS_MSG:
			// File, echo, visitor status and shield events are handled at once, without waiting
			// for the history page.
			processFileMessage(event);
			break;
		case IMEvent.EVN_AUDIO_ACCEPT:
		case IMEvent.EVN_AUDIO_REFUSE:
		case IMEvent.EVN_AUDIO_CLOSE:
		case IMEvent.EVN_AUDIO_REQ:
			synchronized (pendingLock) {
				if (historyMsgWndInited) {
					processAudioMessage(event);
				} else {
					pendingMsgList.add(event);
				}
			}
			break;
		case IMEvent.EVN_VIDEO_ACCEPT:
		case IMEvent.EVN_VIDEO_REFUSE:
		case IMEvent.EVN_VIDEO_CLOSE:
		case IMEvent.EVN_VIDEO_REQ:
			synchronized (pendingLock) {
				if (historyMsgWndInited) {
					processVideoMessage(event);
				} else {
					pendingMsgList.add(event);
				}
			}
			break;
		case IMEvent.EVN_GROUP_MSG:
			synchronized (pendingLock) {
				if (historyMsgWndInited) {
					processGroupMessage(event);
				} else {
					pendingMsgList.add(event);
				}
			}
			break;
		case IMEvent.EVN_PASSDLG_ACCEPT:
		case IMEvent.EVN_PASSDLG_REFUSE:
			synchronized (pendingLock) {
				if (historyMsgWndInited) {
					processPassDlgMessage(event);
				} else {
					pendingMsgList.add(event);
				}
			}
			break;
		case IMEvent.EVN_ECHO_MESSAGE:
			processEchoMessage(event);
			break;
		case IMEvent.EVN_GROUP_TEXT_MSG:
			synchronized (pendingLock) {
				if (historyMsgWndInited) {
					processUserGroupMessage(event);
				} else {
					pendingMsgList.add(event);
				}
			}
			break;
		default:
			flashwnd = false;
			break;
		}

		if (flashwnd) {
			flashWindow();
		}
	}

	private void processVisitorChange(IMEvent event) {
		// Reads the visit id from the event and shows the cached visitor's nickname as the title;
		// the visitor must be in the cache.
		JSONObject p = (JSONObject) event.getSource();
		String vid = p.getString("vid");

		Visitor visitor = DataManagerHelper.getDataManagerHelper().getVisitor(vid);
		chatWnd.setText(visitor.getNickname());
		chatWnd.layout();
		chatWnd.update();
		chatWnd.redraw();
		chatWnd.setSize(chatWnd.getSize());

	}

	private void processShieldON(IMEvent  event) {
		processShield(event, true);
	}

	private void processShieldOFF(IMEvent event) {
		processShield(event, false);
	}

	private void processShield(IMEvent event, boolean on) {
		// Shielding disables chat and lifting the shield enables it again.
		setChatEnable(!on);
	}

	public void setVisitorOffline(boolean addNotice) {
		// Switches the icon, optionally adds a localised notice, disables chat and lays the shell
		// out again; setVisitorOnline is the mirror image.
		chatWnd.setImage(UICache.getCache().getImage("images/status/offline.ico"));
		if (addNotice) {
			showSysInfoInHistoryMsgWnd(resBundle
					.getString("ChatWindow.sysInfo.visitorOffLine"));
		}
		setChatEnable(false);	
		chatWnd.layout();
		chatWnd.update();
		chatWnd.redraw();
		chatWnd.setSize(chatWnd.getSize());
	}

	public void setVisitorOnline(boolean addNotice) {
		chatWnd.setImage(UICache.getCache().getImage("images/status/online.ico"));
		if (addNotice) {
			showSysInfoInHistoryMsgWnd(resBundle
					.getString("ChatWindow.sysInfo.visitorOnLine"));
		}
		setChatEnable(true);
		chatWnd.layout();
		chatWnd.update();
		chatWnd.redraw();
		chatWnd.setSize(chatWnd.getSize());
	}

	public boolean isChatEnable() {
		return chatEnable;
	}

	/**
	 * Audio and video items always exist, so only the optional items are null-checked; the editor
	 * browser and the whole lower toolbar follow the same flag.
	 */
	private void setChatEnable(boolean b) {
		chatEnable = b;
		sendBtn.setEnabled(chatEnable);
		sendKeyBtn.setEnabled(chatEnable);
		audioItem.setEnabled(chatEnable);
		videoItem.setEnabled(chatEnable);
		// A multi-user chat with a visitor (type 3) has no file, group or pass item.
		if (fileItem != null)
			fileItem.setEnabled(chatEnable);
		if (groupItem != null)
			groupItem.setEnabled(chatEnable);
		if (passItem != null)
			passItem.setEnabled(chatEnable);
		
		editorWnd.setEnabled(chatEnable);
		toolbar2.getControl().setEnabled(chatEnable);
	}

	private void flashWindow() {
		if (isflashing)
			return;
		isflashing = true;
		// The java.util.Timer fires at once and then every 500 ms on its own thread, calling
		// IOS.flashWindow with true until the shell's handle is the foreground window; then it
		// calls it with false, cancels itself and clears isflashing.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				
				if (OS.GetForegroundWindow() == chatWnd.handle) {
					t.cancel();
					IOS.flashWindow(getChatWnd().handle, false);
					isflashing = false;
				} else {
					IOS.flashWindow(getChatWnd().handle, true);
				}
			}
		}, 0L, 500L);
	}

	private void processVisitorStatusChange(IMEvent event) {
		final int cmd = event.getCmd();
		final JSONObject p = (JSONObject) event.getSource();
		// Only events whose "d" field names this dialog, ignoring case, matter, and both online
		// and offline then disable the whole panel.
		if (p.containsKey("d")) {
			String dlgid = p.getString("d");
			if (getDialogid().equalsIgnoreCase(dlgid)) {
				// 该消息属于本窗口
				setDialogEnabled(false);
			}
		}
	}

	/**
	 * Passes the event's content through IMUtils.htmlClean and shows it in the preview pane,
	 * replacing what was there.
	 */
	private void processEchoMessage(IMEvent event) {
		final JSONObject p = (JSONObject) event.getSource();
		int fromtype = p.getInt("fromtype");
		String name = "";
		if (fromtype == IMConstant.SENDER_VISITOR) {
			JSONObject v = DataManager.getDataManager().getVisitorData(
					p.getString("from"));
			if (v != null) {
				name = v.getString("nickname");
			}
			if (name == null) {
				name = resBundle.getString("MainWindow.visitor");
			}
		} else if (fromtype == IMConstant.SENDER_USER) {
			JSONObject u = DataManager.getDataManager().getUserData(
					p.getString("from"));
			name = u.getString("internalname");
		}

		String text = IMUtils.htmlClean(p.getString("content"));
		showEchoMessage(text);
	}

	private void showEchoMessage(String text) {
		// Wraps the text in the same body markup as previewText; setText replaces the whole
		// preview document.
		text = "<body id='editor' style='background:yellow;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>"
				+ text + "</body>";
		previewWnd.setText(text);
	}

	private void processPassDlgMessage(IMEvent event) {
		int cmd = event.getCmd();
		JSONObject p = (JSONObject) event.getSource();
		// The payload is a JSON string whose msgdata is decoded, passed through htmlClean and
		// drawn as a system message.
		String content = p.getString("content");
		JSONObject pcontent = JSONObject.fromObject(content);
		String msgdata = pcontent.getString("msgdata");
		msgdata = IMUtils.htmlClean(IMUtils.htmlDecode(msgdata));
		showSysInfoInHistoryMsgWnd(msgdata);

		// Once the colleague accepts the transfer, the whole panel is disabled on this side.
		if (cmd == IMEvent.EVN_PASSDLG_ACCEPT) {
			setDialogEnabled(false);
		}
	}

	private void processGroupMessage(final IMEvent event) {
		String fromname = "";
		
		final JSONObject pp =  (JSONObject) event.getSource();
		// Any failure, such as a missing field, is printed and the message dropped, so it does not
		// reach onEvent or the replay loop.
		try {
			//处理消息
			String content = pp.getString("content");
			JSONObject pcontent = JSONObject.fromObject(content);			
			String msgdata = pcontent.getString("msgdata"); 
			msgdata = IMUtils.htmlClean(IMUtils.htmlDecode(msgdata));
			String users = pcontent.getString("gusers");			
			int chattype = IMConstant.DLG_TYPE_GROUP_S;// group_chat =2，tempgroup_chat=3
			pp.getInt("fromtype");
			pp.getInt("totype");
			String vid = null;
			// A "gvisitors" field marks a visitor group and holds the visitor id the sender is
			// compared with.
			if(pcontent.containsKey("gvisitors")){
				chattype = IMConstant.DLG_TYPE_GROUP_V;
				vid = pcontent.getString("gvisitors");
			}
			pp.getString("d");
			String from = pp.getString("from");
			// A message from that visitor is named by nickname or a fixed unnamed-visitor label;
			// any other sender is looked up as a colleague and also refreshes the recent-contact
			// entry for the group's user list.
			if (vid != null && vid.equalsIgnoreCase(from)) {
				JSONObject v = DataManager.getDataManager().getVisitorData(
						from);
				fromname = v != null ? v.getString("nickname")
						: "未命名访客";
			} else {
				JSONObject u = DataManager.getDataManager().getUserData(
						from);
				fromname = u.getString("internalname");
				addToRecentContactList_Group(users);
			}
			
			// Sender names are HTML-encoded; the time comes from the message's sendtime, not the
			// local clock.
			String userStr = "<div style='color:green;font-size:12;'>" + IMUtils.htmlEncode(fromname) + " ";
			userStr += new SimpleDateFormat("HH:mm:ss").format(getMsgSendDate(pp));
			userStr += "</div>";
			userStr += " <div style='margin:2px 10px 5px' >" + msgdata + "</div>";
			
			historyMsgWnd.execute("apendText(\"" + jsString(userStr)
					+ "\")");
			
			// In a visitor group the first drawn message marks the dialog as founded.
			if (dialogType == IMConstant.DLG_TYPE_GROUP_V) {
				if (!isDialogFounded()) {
					setDialogFounded(true);
				}
			}
			setTitleByDlgtype();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same steps as processGroupMessage, but colleague messages update the user-group
	 * recent-contact entry.
	 */
	private void processUserGroupMessage(final IMEvent event) {
		String fromname = "";
		final JSONObject pp =  (JSONObject) event.getSource();
		try {
			//处理消息
			String content = pp.getString("content");
			JSONObject pcontent = JSONObject.fromObject(content);			
			String msgdata = pcontent.getString("msgdata"); 
			msgdata = IMUtils.htmlClean(IMUtils.htmlDecode(msgdata));
			String users = pcontent.getString("gusers");			
			int chattype = IMConstant.DLG_TYPE_USER_GROUP;
			pp.getInt("fromtype");
			pp.getInt("totype");
			String vid = null;
			if(pcontent.containsKey("gvisitors")){
				chattype = IMConstant.DLG_TYPE_GROUP_V;
				vid = pcontent.getString("gvisitors");
			}
			
			pp.getString("d");
			
			String from = pp.getString("from");
			
			if (vid != null && vid.equalsIgnoreCase(from)) {
				JSONObject v = DataManager.getDataManager().getVisitorData(
						from);
				fromname = v != null ? v.getString("nickname")
						: "未命名访客";
			} else {
				JSONObject u = DataManager.getDataManager().getUserData(
						from);
				fromname = u.getString("internalname");
				addToRecentContactList_UserGroup(users);
			}
			
			String userStr = "<div style='color:green;font-size:12;'>" + IMUtils.htmlEncode(fromname) + " ";
			userStr += new SimpleDateFormat("HH:mm:ss").format(getMsgSendDate(pp));
			userStr += "</div>";
			userStr += " <div style='margin:2px 10px 5px' >" + msgdata + "</div>";
			
			historyMsgWnd.execute("apendText(\"" + jsString(userStr)
					+ "\")");
			
			if (dialogType == IMConstant.DLG_TYPE_GROUP_V) {
				if (!isDialogFounded()) {
					setDialogFounded(true);
				}
			}
			setTitleByDlgtype();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void addToRecentContactList_Group(String users){
			// Stores the user list, their display names from getChatUsers and the dialog id, then
			// refreshes the main window's recent tree.
			IMClient.getApp().getDbClientLogic().addRecentTalkColleagueGroup(users,
					getChatUsers(), dialogid);
			IMClient.getApp().getMainWnd().getRecentTalkTree().refreshSyn();
	}
	
	private void addToRecentContactList_UserGroup(String users){
		IMClient.getApp().getDbClientLogic().addRecentTalkColleagueUserGroup(users,
				getChatUsers(), dialogid);
		IMClient.getApp().getMainWnd().getRecentTalkTree().refreshSyn();
	}
	
	private Date getMsgSendDate(JSONObject p){
		// Parses sendtime as yyyy-MM-dd HH:mm:ss; a value that does not match, such as one with no
		// time part, leaves the current client time in place after printing the error.
		String sendTimeStr = p.getString("sendtime");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date sendDate = new Date(IMUtils.getTime());
		try {
			sendDate = df.parse(sendTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sendDate;
	}

	private void processPlainMessage(IMEvent event) {

		JSONObject p = (JSONObject) event.getSource();

		int fromtype = p.getInt("fromtype"); // 发送者类型，1用户，0 访客
		String name = "";
		// A visitor is named by nickname from the visitor data, a colleague by internalname;
		// incoming names are drawn in blue, while sendText draws own messages in green.
		if (fromtype == IMConstant.SENDER_VISITOR) {
			JSONObject v = DataManager.getDataManager().getVisitorData(
					p.getString("from"));
			if (v != null) {
				name = v.getString("nickname");
			}
			if (name == null) {
				name = resBundle.getString("MainWindow.visitor");
			}
		} else if (fromtype == IMConstant.SENDER_USER) {
			JSONObject u = DataManager.getDataManager().getUserData(
					p.getString("from"));
			name = u.getString("internalname");
		}

		String text = IMUtils.htmlClean(p.getString("content"));
		String userStr = "<div style='color:blue;font-size:12;'>" + IMUtils.htmlEncode(name) + " ";
		userStr += new SimpleDateFormat("HH:mm:ss").format(getMsgSendDate(p));
		userStr += "</div>";
		userStr += " <div style='margin:2px 10px 5px' >" + text + "</div>";
		// Events can still arrive after the shell closes, so nothing is drawn once the history
		// browser is disposed.
		if (!historyMsgWnd.isDisposed()) {

			historyMsgWnd.execute("apendText(\"" + jsString(userStr)
					+ "\")");
			// The first visitor message drawn marks a visitor dialog as founded, which makes
			// closing ask for confirmation.
			if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
				if (!isDialogFounded()) {
					setDialogFounded(true);
				}
			}
		}
	}

	private void processFileMessage(IMEvent event) {
		JSONObject j = (JSONObject) event.getSource();
		String filename = j.getString("filename");
		String file = j.getString("file");
		String uuid = j.getString("uuid");
		// The file tab is shown for every file event, created if needed.
		switchRightView(VIEW_FILE);	
		FilePanel fp = (FilePanel) rightViews[VIEW_FILE];
		
		String echomsg = null;
		switch (event.getCmd()) {
		case IMEvent.EVN_FILE_REQ_MSG:
			// 没有拒绝和接受选项，自动接受
			System.out.println("接收文件 " + filename );
			// Incoming requests are added to the file panel straight away, with no accept or
			// refuse prompt here.
			fp.receiveFile(filename, uuid, this);
			setRightViewVisible(true);
			// 保存到最新对话列表
			addToRecentContactList_User();
			break;
		case IMEvent.EVN_FILE_ACPT_MSG:
			echomsg = resBundle.getString("ChatWindow.acceptfile");
			startSendFile(j);
			break;
		case IMEvent.EVN_FILE_REFUSE_MSG:
			echomsg = resBundle.getString("ChatWindow.rejectfile");
			fp.removeFile(filename);
			if (getFileItemSum() == 0) {
				closeRightView(VIEW_FILE);
			}
			break;
		case IMEvent.EVN_FILE_CANCEL_MSG:
			// A cancel from the peer also records the uuid, so a running download stops at its
			// next progress callback.
			echomsg = resBundle.getString("ChatWindow.cancelfile");
			fp.removeFile(filename);
			cancelSendFile(j);
			if (getFileItemSum() == 0) {
				closeRightView(VIEW_FILE);
			}
			break;
		case IMEvent.EVN_FILE_PROGRESS_MSG:
			fp.removeFile(filename);
			// A progress message carries the peer's final result, "done" or "failed"; the row is
			// removed either way and the tab closes when it held the last row.
			String command = j.getString("file_command");
			if(command.equalsIgnoreCase("done")){
				echomsg = resBundle.getString("ChatWindow.donefile")
				+ " " + file;
				if (getFileItemSum() == 0) {
					closeRightView(VIEW_FILE);
				}
			}else if(command.equalsIgnoreCase("failed")){
				echomsg = resBundle.getString("ChatWindow.failedfile");
				if (getFileItemSum() == 0) {
					closeRightView(VIEW_FILE);
				}
			}
			break;
		}
		if (echomsg != null) {
			// Status text is drawn in blue bold.
			historyMsgWnd.execute("apendText(\"<div style='color:blue;font:12px bold'>" + echomsg + "</div>"
					+ "\")");
		}
	}
	
	/**
	 * Records the first colleague's id and nickname as a recent contact and refreshes the recent
	 * tree; the colleague must be known to DataManagerHelper.
	 */
	private void addToRecentContactList_User(){
		// 保存到最新对话列表
		User user = DataManagerHelper.getDataManagerHelper()
				.getUser(users.get(0));
		IMClient.getApp().getDbClientLogic()
				.addRecentTalkColleague(user.getUserid(), user.getNickname());
		IMClient.getApp().getMainWnd().getRecentTalkTree().refreshSyn();
	}

	private void startSendFile(JSONObject j) {
	}

	private void cancelSendFile(JSONObject j) {
		// Marks the uuid so onFileTransfer throws and getFileSS skips its final report for this
		// transfer.
		cancelledFiles.add(j.getString("uuid"));
	}

	private void processAudioMessage(IMEvent event) {
		logger.info("收到音频信息: " + event.getCmd());
		// Accept opens the audio tab, refuse only adds a notice, a close from the peer closes the
		// tab, and a request adds accept and reject links with type "a".
		switch (event.getCmd()) {
		case IMEvent.EVN_AUDIO_ACCEPT:
			showSysInfoInHistoryMsgWnd("对方已接受你的音频聊天请求");
			showAudioVideoChatWindow(true);
			break;
		case IMEvent.EVN_AUDIO_REFUSE:
			showSysInfoInHistoryMsgWnd("对方已拒绝你的音频聊天请求");
			break;
		case IMEvent.EVN_AUDIO_CLOSE:
			closeAudioVideoChatWindow(false);
			break;
		case IMEvent.EVN_AUDIO_REQ:
			showSysInfoInHistoryMsgWnd("有音频聊天请求", "a");
			addToRecentContactList_User();
			break;
		}
	}
	
	public void closeAudioVideoChatWindow(boolean sendclosemsg){
		// True when this side ends the call, so the peer is told; false when the peer's close
		// message started it.
		if(sendclosemsg){
			sendStopAudioVideo();
		}
		AudioVideoWindow avWindow = (AudioVideoWindow) rightViews[VIEW_AUDIOVIDEO];
		closeRightView(VIEW_AUDIOVIDEO);
		avWindow.Stop();
	}

	private void showAudioVideoChatWindow(boolean isaudiochat){
		AudioVideoWindow avWindow = (AudioVideoWindow) rightViews[VIEW_AUDIOVIDEO];
		// The tab is switched to first, creating it if needed; the panel is then told whom it
		// talks to, whether that is a visitor and whether the call is audio only, and started.
		switchRightView(VIEW_AUDIOVIDEO);
		String receiver = "";
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			receiver = getVisitId();
		} else {
			receiver = users.get(0);
		}
		avWindow.setChatWith(receiver,
				dialogType == IMConstant.DLG_TYPE_V_TO_S, isaudiochat);
		avWindow.Play();
	}

	private void processVideoMessage(IMEvent event) {
		logger.info("收到视频信息: " + event.getCmd());

		// Mirrors processAudioMessage for video, with type "v" on the links.
		switch (event.getCmd()) {
		case IMEvent.EVN_VIDEO_ACCEPT:
			showSysInfoInHistoryMsgWnd("对方已接受你的视频聊天请求");
			showAudioVideoChatWindow(false);
			break;
		case IMEvent.EVN_VIDEO_REFUSE:
			showSysInfoInHistoryMsgWnd("对方已拒绝你的视频聊天请求");
			break;
		case IMEvent.EVN_VIDEO_CLOSE:
			closeAudioVideoChatWindow(false);
			break;
		case IMEvent.EVN_VIDEO_REQ:
			showSysInfoInHistoryMsgWnd("有视频聊天请求", "v");
			addToRecentContactList_User();
			break;
		}
	}

	public boolean isDialogFounded() {
		return dialogFounded;
	}

	public void setDialogFounded(boolean dialogFounded) {
		this.dialogFounded = dialogFounded;
	}

	@Override
	public void onFileSave(String fileName) {
		
		// Only visitor dialogs send an accept for the visitor's file through the server.
		switch (dialogType) {
		case IMConstant.DLG_TYPE_V_TO_S:
			IMClient.getApp().getClientLogic().sendFile(getVisitId(), 
					0, dialogid, fileName, IMConstant.CODE_FILE_ACCEPT, 0.0);
			break;
		}
	}

	@Override
	public void onFileSaveAs(final String originFilePath, final String fileSavePath, final String uuid) {
		// The transfer runs on a new thread so the UI thread stays free; the callbacks it triggers
		// reach the UI thread through syncExec.
		Thread t = new Thread(){
			public void run(){
				getFile(originFilePath, fileSavePath,uuid);
			}
		};
		t.start();
		
	}
	
	void getFile(final String originFilePath, final String fileToSave, final String uuid){
	
		String file = "";				//文件完整名
		// Visitor files are downloaded over HTTP, colleague files go through getFileSS, and other
		// dialog types do nothing.
		if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
			file = originFilePath;
			getFileVS(originFilePath, fileToSave, uuid);
		} else if (dialogType == IMConstant.DLG_TYPE_S_TO_S) {
			file = StringUtil.getShortFileName(originFilePath);
			getFileSS(originFilePath,fileToSave,uuid);
		}
	}
	
	void getFileVS(final String originFilePath, final String fileToSave, final String uuid){
		// http下载
		try {
			System.out.println("http方式下载文件");
			DownloadHelper download = new DownloadHelper();
			String fileName = new File(originFilePath).getName();
			// Passing this as listener routes progress to onFileTransfer; a failure is only
			// printed.
			download.download(originFilePath, fileToSave, fileName , uuid, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void getFileSSHttp(final String originFilePath, final String fileToSave, final String uuid){
		StringBuffer msg = new StringBuffer();
		boolean getOK = false;
		System.out.println("http方式下载文件");
		try {
			DownloadHelper download = new DownloadHelper();
			String fileName = new File(originFilePath).getName();
			download.download(originFilePath, fileToSave, fileName , uuid, this);
			getOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String command = "";
		if (getOK) {
			String name = fileToSave.replaceAll("\\\\", "\\\\\\\\");
			msg.append(resBundle.getString("ChatWindow.donefile") + " " + name);
			command = "done";
		} else {
			msg.append(resBundle.getString("ChatWindow.failedfile"));
			command = "failed";
		}
		IMClient.getApp().getClientLogic().sendFileCommand(users.get(0),
				1, dialogid, originFilePath,
				IMConstant.CODE_FILE_PROGRESS, 0.0, uuid, command);
	}
	
	void getFileSS(final String originFilePath, final String fileToSave, final String uuid){
		
		//发送文件
		if (sendUDPAvail()) {
			// The transfer is accepted first, by UDP when sendUDPAvail allows it, before any
			// tunnel is set up.
			IMClient.getApp().getClientLogic()
			.sendFileUDP(users.get(0), 1,
				dialogid, originFilePath, IMConstant.CODE_FILE_ACCEPT, 0.0);
		}else{
			IMClient.getApp().getClientLogic()
			.sendFile(users.get(0), 1,
				dialogid, originFilePath, IMConstant.CODE_FILE_ACCEPT, 0.0);
		}
		//打洞 NAT
		Route route = IMClient.getApp().getClientLogic().getUDPPacketWorker().getRoute();
		boolean punchOK = false;
		AddressInfo addressInfo = null;
		try {
			// Asks the route to punch through to the peer via the server address and assist port;
			// success means the returned outside address carries an IP.
			addressInfo = route.punch(IMClient.getApp().getConnectionCfg().getImServerAddress(),
					IMClient.getApp().getConnectionCfg().getImAssistPort(),users.get(0));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		//发送方OUT真实IP Port
		if (addressInfo != null && addressInfo.getOutAddress().getAddress() != null) {
			System.out.println("穿透成功 " + users.get(0));
			punchOK = true;
		}else{
			System.out.println("穿透失败 " + users.get(0));
		}
		//连接UDP
		boolean getOK = false;
		boolean connectOK = false;
		TunnelUDP tun = null;
		if (punchOK) {
			try {
				//UDP 连接 2种IP 外网或者局域网
				InetSocketAddress dstAddress = addressInfo.getOutAddress();//外网
				IMClient.getApp().getClientLogic().getUDPPacketWorker().getAssistClient().getOutIP();
				// When the peer's outside and LAN addresses have the same IP, the LAN socket
				// address is used for the connection.
				if (addressInfo.getOutAddress().getAddress().equals(addressInfo.getLanAddress().getAddress())) {
					System.out.println("同局域网 " + addressInfo.getOutAddress().getAddress());
					dstAddress = addressInfo.getLanAddress();
				}
				System.out.println("AAA" + addressInfo.getOutAddress() + " " + addressInfo.getLanAddress());
				System.out.println("连接对方地址 " + dstAddress);
				// An error while connecting or creating the tunnel is printed, and the checks
				// below decide whether HTTP is used.
				ConnectionUDP conn = route.getConnection(dstAddress);
				connectOK = true;
				System.out.println("UDP连接成功");
				tun = conn.createTunnel(false);
			} catch (Exception e) {
				System.out.println("UDP连接失败");
			}
		}
		
		// 接受方
		boolean udpGetOK = false;
		if (connectOK) {
			try {
				// udpGetOK is only set when the UDP download returned without an exception, and
				// getOK takes the result it returned.
				getOK = IMClient.getApp().getClientLogic().getUDPPacketWorker().getFile(originFilePath, 
						fileToSave, uuid,tun,this);
				udpGetOK = true;
				System.out.println("UDP获取文件成功");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("UDP获取文件失败");
			}
		}
		boolean httpGetOK = false;
		// HTTP runs when UDP did not complete and the transfer was not cancelled: the peer is
		// asked to upload, the thread blocks until the upload is reported done, then downloads.
		if (!udpGetOK && !cancelledFiles.contains(uuid)) {
			//HTTP
			System.out.println("请求对方http上传文件");
			IMClient.getApp().getClientLogic()
			.sendFileUDP(uuid, users.get(0), 1,
				dialogid, originFilePath, IMConstant.CODE_FILE_REQ_HTTP_UPLOAD, 0.0);
			System.out.println("等待对方上传完成");
			try {
				IMClient.getApp().getClientLogic().getUDPPacketWorker().waitForHttpUploadComplete(uuid);
				System.out.println("http方式下载文件");
				DownloadHelper download = new DownloadHelper();
				String fileName = new File(originFilePath).getName();

				download.download(originFilePath, fileToSave, fileName , uuid, this);
				httpGetOK = true;
				getOK = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A cancelled transfer ends here with no history text and no report to the peer.
		if (cancelledFiles.contains(uuid)) {
			return;
		}
		
		StringBuffer msg = new StringBuffer();
		String command = "";
		if (getOK) {
			String name = fileToSave.replaceAll("\\\\", "\\\\\\\\");
			msg.append(resBundle.getString("ChatWindow.donefile") + " " + name);
			command = "done";
		} else {
			msg.append(resBundle.getString("ChatWindow.failedfile"));
			command = "failed";
		}
		// The file row, the history text and the tab close happen on the UI thread, and syncExec
		// makes the worker wait for them.
		display.syncExec(new Runnable(){
			public void run() {
				FilePanel fp = (FilePanel) rightViews[VIEW_FILE];
				fp.removeFile(originFilePath);
				historyMsgWnd.execute("apendText(\"<div style='color:blue;font:12px bold'>"
						+ msg + "</div>"
						+ "\")");
				if (getFileItemSum() == 0) {
					closeRightView(VIEW_FILE);
				}
			}
		});
		
		System.out.println("通知sender  " + getOK + " " + sendUDPAvail());
		// The peer learns "done" or "failed" over UDP when available, otherwise through the
		// server.
		if (sendUDPAvail()) {
			IMClient.getApp().getClientLogic()
			.sendFileCommandUDP(users.get(0), 1,
				dialogid, originFilePath, IMConstant.CODE_FILE_PROGRESS, 0.0, uuid,command);
		} else {
			IMClient.getApp().getClientLogic()
			.sendFileCommand(users.get(0), 1,dialogid, 
					originFilePath, IMConstant.CODE_FILE_PROGRESS, 0.0, uuid,command);
		}
		
	}
	
	

	@Override
	public void onFileReject(String fileName,String uuid) {
		
		// Only colleague dialogs send the refusal, by UDP when available; the file tab closes when
		// no rows remain.
		switch (dialogType) {
		case IMConstant.DLG_TYPE_S_TO_S:
			if (sendUDPAvail()) {
				IMClient.getApp().getClientLogic()
				.sendFileCommandUDP(users.get(0), 1,
						dialogid, fileName, IMConstant.CODE_FILE_REFUSE, 0.0,uuid,"reject");
			}else {
				IMClient.getApp().getClientLogic()
				.sendFileCommand(users.get(0), 1,
						dialogid, fileName, IMConstant.CODE_FILE_REFUSE, 0.0,uuid,"reject");
			}
			break;
		}
		if (getFileItemSum() == 0) {
			closeRightView(VIEW_FILE);
		}
		
	}

	@Override
	public void onFileCancel(String fileName,String uuid) {
		
		switch (dialogType) {
		case IMConstant.DLG_TYPE_S_TO_S:
			// The uuid is recorded before the cancel is sent, so this side's running transfer
			// stops at its next progress callback.
			cancelledFiles.add(uuid);
			if (sendUDPAvail()) {
				IMClient.getApp().getClientLogic()
				.sendFileCommandUDP(users.get(0), 1,
						dialogid, fileName, IMConstant.CODE_FILE_CANCEL, 0.0,uuid,"cancel");
			}else {
				IMClient.getApp().getClientLogic()
				.sendFileCommand(users.get(0), 1,
						dialogid, fileName, IMConstant.CODE_FILE_CANCEL, 0.0,uuid,"cancel");
			}
			break;
		}
		if (getFileItemSum() == 0) {
			closeRightView(VIEW_FILE);
		}
		
	}
	
	@Override
	public void onFileTransfer(final String fileName, final String saveFileName,final String uuid, final long length, final long transferred) {
		// Throwing from inside the progress callback aborts the transfer once its uuid is
		// cancelled.
		if (cancelledFiles.contains(uuid)) {
			throw new RuntimeException("文件传输已取消 " + uuid);
		}
		// File.length gives 0 when nothing exists at that path; whether the local size is above 0
		// picks the completion test below.
		final long fl = new File(fileName).length();
		final FilePanel fp = (FilePanel) rightViews[VIEW_FILE];
		display.syncExec(new Runnable(){
			public void run() {
				// Progress is transferred over length, so 512 of 2048 bytes shows 0.25.
				fp.updateFileProgress(fileName, (float) transferred / (float) length);
				if (fp.getFileItemSum() == 0) {
					closeRightView(VIEW_FILE);
				}
				
				// Visitor dialogs add a completion notice: with a local file when transferred
				// reaches its size, otherwise when transferred reaches length; the shown name is
				// the save name when one was given.
				if (dialogType == IMConstant.DLG_TYPE_V_TO_S) {
					String fileName2 = fileName;
					if(saveFileName != null){
						fileName2 = saveFileName;
					}
					fileName2 = fileName2.replaceAll("\\\\", "\\\\\\\\");


					if(fl > 0){
						if (transferred >=fl) {
							showSysInfoInHistoryMsgWnd(resBundle.getString("ChatWindow.transfercomplete") + " " + fileName2);
						}
					}else{
						if (transferred >= length) {
							showSysInfoInHistoryMsgWnd(resBundle.getString("ChatWindow.transfercomplete") + " " + new File(fileName2).getAbsolutePath());
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * 是否可以发送UDP：
	 * 同事对话，自己的UDP已连接，且和服务器辅助端口连接上
	 * @return
	 */
	private boolean sendUDPAvail(){
		int status = IMConstant.STATUS_USER_OFFLINE;
		// Reads users.get(0), so a colleague must be in the list.
		Integer status2 = IMClient.getApp().getMainWnd().getUserState(users.get(0));
		if (status2 != null) {
			status = status2;
		}
		
		boolean sendUDP = false;
		boolean received = dialogType == IMConstant.DLG_TYPE_S_TO_S;
		// True only for colleague dialogs whose UDP worker and assist client are both connected;
		// the non-short-circuit & evaluates both connection checks every time.
		sendUDP = received & IMClient.getApp().getClientLogic().getUDPPacketWorker().isConnected()
				&IMClient.getApp().getClientLogic().getUDPPacketWorker().getAssistClient().isConnected();
		
		System.out.println("sendUDPAvail " + sendUDP + " " + IMClient.getApp().getClientLogic().getUDPPacketWorker().isConnected() + " " 
				+ IMClient.getApp().getClientLogic().getUDPPacketWorker().getAssistClient().isConnected());
		return sendUDP;
	}

	public void setDialogEnabled(Boolean enabled) {
		// Enables or disables every control in the panel at once, editor and buttons included.
		parentPanel.setEnabled(enabled);
	}

	public void showSysInfoInHistoryMsgWnd(final String msg) {
		// asyncExec queues the drawing on the UI thread, so this can be called from any thread and
		// returns immediately; msg is inserted as HTML under a time header and the whole block is
		// escaped by jsString.
		display.asyncExec(new Runnable(){
			public void run() {
				String time = new SimpleDateFormat("HH:mm:ss").format(new Date(IMUtils.getTime()));
				String times = "系统消息 " + time;
				historyMsgWnd.execute("apendText(\"" + jsString("<div style='color:blue;font-size:12'>" + times + "<br>" + msg
						+ "</div>") + "\")");
			}
		});
		
	}

	private String getQuoteString(String text) {
		// Wraps text in double quotes without escaping anything inside.
		return "\"" + text +"\"";
	}

	// 文本放进脚本的双引号字符串中：反斜杠、双引号和换行转义
	private static String jsString(String text) {
		// Backslashes are doubled first so the escapes added next are not doubled again; a"b
		// becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private void disableChooseText(final String divid, final String msg) {

		
		display.asyncExec(new Runnable(){
			public void run() {
				String s = "<span style='color:blue;font-size:12'>" + msg
						+ "</span>";
	
				// replaceHtml swaps the span holding the accept and reject links for a status
				// label.
				historyMsgWnd.execute("replaceHtml(" + getQuoteString(divid) + "," + getQuoteString(s) + ")");
			}
		});
	}

	public void showSysInfoInHistoryMsgWnd(final String msg, final String choosetype) {

		
		display.asyncExec(new Runnable(){

			public void run() {
				
				String choosetext = "";
				// A fresh GUID names the span, so each request's links can be replaced on their
				// own.
				String divid = IMClient.getGUID();
				// Each link passes the span id, the choose type and the visit id to acceptJS or
				// rejectJS.
				choosetext += "  <a href='javascript:acceptJS("+getQuoteString(divid)+","+getQuoteString(choosetype)+", "
						+ getQuoteString(visitid) + ");'>接受</a>";
				choosetext += ", <a href='javascript:rejectJS("+getQuoteString(divid)+","+getQuoteString(choosetype)+", "
						+ getQuoteString(visitid) + ");'>拒绝</a> ";

				// 把可能的双引号转码
				choosetext = choosetext.replaceAll("\"", "\\\\\"");
				System.out.println(choosetext);

				// The replace above turns each double quote into \", so the links survive inside
				// apendText("..."): acceptJS("id","a", "v") becomes acceptJS(\"id\",\"a\", \"v\").
				historyMsgWnd
						.execute("apendText(\"<div style='color:black;font-size:12'>"
								+ msg
								+ "<span style='color:blue;font-size:12' id='"
								+ divid + "'>" + choosetext + "</span>"
								+ "</div>" + "\")");
			}
		});

	}

}
