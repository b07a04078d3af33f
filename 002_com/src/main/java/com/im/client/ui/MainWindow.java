/*
 * Builds and runs the client's single SWT main window, which holds a login panel, a waiting panel
 * and the main contact panel in a StackLayout, plus a system tray icon and menu. open() builds
 * every widget, starts the blink timer and then runs the SWT event loop until the shell is
 * disposed. Server packets reach onEvent from the HTTP and UDP workers, and the UI changes they
 * cause are run on the display thread through syncExec or asyncExec. Login moves through login(),
 * processLoginSuccess, processInitSuccess and loadMainWindowPanel, and setExit, reLogin and
 * setOffline drive the UI back to its offline state. curStatus, selectStatus and the two tray icon
 * fields are shared between the status menus, the tray and the login flow.
 */
package com.im.client.ui;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.common.IMUtils;
import com.im.client.config.LoginInfo;
import com.im.client.connection.HttpClientUtils;
import com.im.client.listener.IMEvent;
import com.im.client.listener.IMEventListener;
import com.im.client.ui.chat.ChatWindow;
import com.im.client.ui.chat.MessagePopupShell;
import com.im.client.ui.manager.BusinessFriendManager;
import com.im.client.ui.manager.ChatManager;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.ThemeManager;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.manager.User;
import com.im.client.ui.manager.UserGroup;
import com.im.client.ui.manager.UserGroupManager;
import com.im.client.ui.misc.AutoDockManager;
import com.im.client.ui.misc.BrowserUtils;
import com.im.client.ui.misc.ShowGifThread;
import com.im.client.ui.widgets.BorderLayout;
import com.im.client.ui.widgets.BusinessFriendPanel;
import com.im.client.ui.widgets.BusinessFriendRequestDialog;
import com.im.client.ui.widgets.CCMenuItem;
import com.im.client.ui.widgets.ColleagueTree;
import com.im.client.ui.widgets.MsgBox;
import com.im.client.ui.widgets.RecentTalkTree;
import com.im.client.ui.widgets.SWF2;
import com.im.client.ui.widgets.SwingContainer;
import com.im.client.ui.widgets.UserGroupInviteDialog;
import com.im.client.ui.widgets.UserGroupPanel;
import com.im.client.ui.widgets.UserGroupRequestDialog;
import com.im.client.ui.widgets.VisitorTree;
import com.im.client.update.Updater;
import com.im.common.IMConstant;
import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import java.awt.Frame;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.TreeItem;
import org.sf.feeling.swt.win32.extension.widgets.CButton;
import org.sf.feeling.swt.win32.extension.widgets.CMenu;
import org.sf.feeling.swt.win32.extension.widgets.CMenuItem;
import org.sf.feeling.swt.win32.extension.widgets.CToolBar;
import org.sf.feeling.swt.win32.extension.widgets.CToolItem;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

/**
 * Acts as the IM event listener for both packet workers and as the global hotkey listener, so it
 * must be built before open() and live for the whole session.
 */
public class MainWindow implements IMEventListener,HotkeyListener 
{
	private final static Logger logger = LogManager.getLogger(MainWindow.class);
	
	/**
	 * Default shell size, used at start and as the fallback when the saved size is zero or
	 * negative.
	 */
	private final static int WINDOW_WIDTH  = 340;
	private final static int WINDOW_HEIGHT = 680;
	
	
	private Shell   mainWnd = null;
	private Display display = null;
	private ResourceBundle resBundle = null;
	private ShowGifThread  showGifThread = null;
	private ShellWrapper   wrapper     = null;
	private ThemeRender    themeRender  = null;
	/**
	 * Set by the cancel button on the waiting panel and read only when a login failure arrives, so
	 * cancelling takes effect on the next failure event rather than at once.
	 */
	private boolean cancelLogin          = false;
	/**
	 * Time of the latest login() call in milliseconds; processLoginFailure measures its 18-second
	 * retry window from this value.
	 */
	private long loginTime               = 0;
	private boolean isMainWindowPanelVisible;
	/**
	 * False until the first init packet has built the colleague and visitor trees;
	 * processInitSuccess calls the init methods while false and the update methods afterwards.
	 */
	private boolean isInited = false;
	
	/**
	 * Maps a window key such as "systemsetting" to its open window object, so a second open
	 * request can reactivate the existing window instead of creating another.
	 */
	private HashMap<String, Object> managedWnds ;
	public void addWindow(String key,Object wnd)
	{
		managedWnds.put(key, wnd);
	}
	public void removeWindow(String key)
	{
		managedWnds.remove(key);
	}
	public Object getManagedWindow(String key)
	{
		return managedWnds.get(key);
	}
	/**
	 * Presence of the key is the only test, so a window must be removed with removeWindow when it
	 * closes or it will be treated as open for good.
	 */
	public boolean isWindowOpen(String key)
	{
		return managedWnds.containsKey(key);
	}
	/*  Login Panel */
	private Combo userCombo;
	private Text  passwordText;
	private Button rememberPswBtn;
	private Button autoLoginBtn;
	private Combo statusCombo;
	
	private Label accountLabel;
	
	/* Tray */
	private Menu trayMenu;
	private TrayItem trayItem;
	private Image curStatusIcon;
	/**
	 * Status whose tray icon should be displayed; the blink task and setStatusIcon both compare it
	 * with shownStatusIcon before touching the image.
	 */
	private int currentStatusIcon;
	/**
	 * Status whose icon is currently on the tray item, or -1 while the blink task has blanked the
	 * icon.
	 */
	private int shownStatusIcon;
	
	/* Main UI */
	private Composite   mainParentPanel; // Top Panel
	/**
	 * Thin strip under the main panel, two pixels high by default, handed to other code through
	 * getBottomPendPanel.
	 */
	private Composite   bottomPendPanel; // pend Panel
	/**
	 * Indexes into panels; switchPanel puts the chosen one on top of mainParentPanel's
	 * StackLayout.
	 */
	public static final int PANEL_LOGIN = 0;
	public static final int PANEL_LOGIN_WAITING = 1;
	public static final int PANEL_MAIN  = 2;
	private Composite[] panels;
	public Composite[] getPanels()
	{
		return this.panels;
	}
	

	/**
	 * Indexes into views; VIEW_DIALOG is the tab folder of trees and VIEW_BROWSER is the embedded
	 * browser.
	 */
	public static final int VIEW_DIALOG  = 0;
	public static final int VIEW_BROWSER = 1;
	private Composite[] views;
	private Composite   mainView = null;
	private VisitorTree visitorTree = null;
	private ColleagueTree colleagueTree = null;
	private RecentTalkTree recentTalkTree = null;
	private Browser     browser = null;
	
	/**
	 * One listener is shared by the tray status items and the toolbar status drop-down, so both
	 * menus change status through the same path.
	 */
	private SelectionListener  statusChangedListener;
	private CToolBar    statusToolBar;
	private CToolItem   usernameItem;
	private CToolItem   statusItem;
	private CToolItem   statusTextItem;
	private CToolItem   signItem;
	private CToolItem   headItem;
	/**
	 * Status currently applied and sent to the server; it starts offline and is forced back to
	 * offline by setExit, reLogin and setOffline.
	 */
	private int  curStatus = IMConstant.STATUS_USER_OFFLINE;
	private Label       lblLoginInfo;
	private AutoDockManager dockManager;
	private BusinessFriendPanel businessFriendPanel;
	private UserGroupPanel userGroupPanel;
	private UserGroupPanel discussionGroupPanel;
	
	/**
	 * Creates the Display and Shell that every later UI call depends on, so no other member may
	 * touch widgets before this runs.
	 */
	public MainWindow()
	{
		managedWnds = new HashMap<String, Object>();
		this.display = new Display();
		int style = SWT.SHELL_TRIM;
		// With the keep-in-front option the shell gets SWT.ON_TOP at creation; setMainWndTopMost
		// does nothing in that mode.
		if( IMClient.getApp().getClientCfg().isKeepFront() )
		{
			style |= SWT.ON_TOP;
		}
		this.mainWnd = new Shell(display,style);
		// extended style: tool window
		OS.SetWindowLong( mainWnd.handle,-20, 128);

		this.panels = new Composite[3];
		this.mainWnd.setSize(WINDOW_WIDTH,WINDOW_HEIGHT);
		this.resBundle = IMClient.getApp().getClientCfg().getResBundle();
		this.themeRender = ThemeManager.getThemeManager().getThemeRender();
		// This StackLayout is replaced by a GridLayout in initMainParentPanel before any control
		// is added to the shell.
		mainWnd.setLayout(new StackLayout());
		
		// Registers for events from both the HTTP parser and the UDP worker, so onEvent may be
		// called from either worker's thread.
		IMClient.getApp().getClientLogic().getHttpPacketParser().addEventListener(this);
		IMClient.getApp().getClientLogic().getUDPPacketWorker().addEventListener(this);
		
		statusChangedListener = new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				int status;
				// Toolbar drop-down items deliver their CCMenuItem in e.data, while tray items are
				// the event source themselves; in both cases the item's data holds the Integer
				// status.
				if( !(e.getSource() instanceof MenuItem) )
				{
					CCMenuItem mi = (CCMenuItem)e.data;
					status = (Integer)mi.getData();
				}else
				{
					MenuItem m = (MenuItem) e.getSource();
					status = (Integer)m.getData();
				}
				
				 
				// Only a real change updates the tray icon and toolbar and sends the new status by
				// both HTTP and UDP; picking the current status again sends nothing.
				if(  status != curStatus )
				{
					setStatusIcon(status);
					setStatusPNG(status);
					curStatus = status;
					sendStatusChange(curStatus);
					sendStatusChangeUDP(curStatus);
					System.out.println("状态改变  "+status);
				}
				// selectStatus is recorded even when unchanged, because setOnline restores it
				// after a reconnect.
				selectStatus = status;
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}};
	}
	
	public Shell getMainShell()
	{
		return this.mainWnd;
	}

	public Display getDisplay()
	{
		return this.display;
	}
	
	
	public void changeKeepFrontStyle()
	{
		if( IMClient.getApp().getClientCfg().isKeepFront() )
		{
			int style = mainWnd.getStyle();
		}
	}
	
	public Composite getBottomPendPanel()
	{
		return this.bottomPendPanel;
	}
	
	/**
	 * The toolbar shows the display name, while its tooltip keeps the login account name.
	 */
	public void setUserNameItem(String displayname)
	{
		this.usernameItem.setText(displayname);
		this.usernameItem.setToolTip(IMClient.getApp().getLoginInfo().getUsername());
		statusToolBar.refresh();
	}
	
	/**
	 * Lays the shell out as one grid column: mainParentPanel takes all free space and
	 * bottomPendPanel sits beneath it as a two-pixel strip.
	 */
	private void initMainParentPanel()
	{
		GridLayout mainLayout = new GridLayout(1,false);
		mainLayout.verticalSpacing = 0;
		mainLayout.marginBottom    = 0;
		this.mainWnd.setLayout(mainLayout);
		
		
		this.mainParentPanel = new Composite(this.mainWnd,SWT.NONE);
		StackLayout parentLayout = new StackLayout();
		this.mainParentPanel.setLayout(parentLayout);
		GridData gd = new GridData (GridData.FILL, GridData.FILL, true, true);
		mainParentPanel.setLayoutData(gd);
		mainParentPanel.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		// INHERIT_FORCE makes every child panel paint the theme background colour set on the line
		// above.
		mainParentPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		
		
		gd = new GridData (GridData.FILL, GridData.BEGINNING, true, false);
		gd.heightHint = 2;
		gd.minimumHeight = 1;
		this.bottomPendPanel = new Composite(this.mainWnd,SWT.NONE);
		this.bottomPendPanel.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		this.bottomPendPanel.setLayoutData(gd);
		
	}
	
	
	
	/**
	 * The order matters: the tray must exist before setStatusIcon is used, initLayout needs
	 * mainParentPanel, and initBackgroundThread needs the trees created inside initLayout.
	 */
	public void open()
	{
		UICache.getCache();
		
		initTray();
		initMainParentPanel();
		initLayout();
		initMainWndListener();

		this.mainWnd.setText(resBundle.getString("MainWindow.title"));
		this.mainWnd.setImage(UICache.getCache().getImage("images/logo.ico"));

		// When the theme manager returns a wrapper the wrapper opens the themed shell, otherwise
		// the plain shell is opened.
		this.wrapper = ThemeManager.getThemeManager().wrapShell(this.mainWnd);
		if( wrapper != null )
		{
			wrapper.open();
		}
		else{
			this.mainWnd.open();
		}	
	
		// Auto login is only queued here and runs once the event loop below starts dispatching.
		runAutoLogin();
		
		this.dockManager = new AutoDockManager(this);
		this.dockManager.addDockSupport(mainWnd);
		
		initBackgroundThread();
		
		// Standard SWT loop: an exception from one event is logged and the loop goes on, so a
		// failing handler does not close the window.
		while (!mainWnd.isDisposed())
		{
			try{
				if(!display.readAndDispatch())
				{
					display.sleep();
				}
			}catch(Exception e)
			{
				logger.error("",e);
			}
		}
		// Reached only after the shell is disposed, through quit or another dispose call.
		display.dispose();
	}
	
	private void initMainWndListener()
	{
		mainWnd.addDisposeListener(new DisposeListener(){

			// Saves the shell position and size as "x,y" strings, which initLayout parses on the
			// next start, under the account name shown in the login combo.
			public void widgetDisposed(DisposeEvent event) {
				Point pt = mainWnd.getLocation();
				IMClient.getApp().getClientCfg().setFormpos(String.format("%d,%d", pt.x,pt.y));
				//Size
				pt = mainWnd.getSize();
				IMClient.getApp().getClientCfg().setFormsize(String.format("%d,%d", pt.x,pt.y));
				IMClient.getApp().getClientCfg().save(userCombo.getText() );
				
				IMClient.getApp().getChatManager().closeAllChatWindow();
				UICache.getCache().dispose();
				
				// Stops the shared timer executor, and with it the 500 ms tray blink task.
				IMClient.getApp().getTimerExecutor().shutdownNow();
				
			}});
			
		mainWnd.addShellListener(new ShellAdapter(){
			@Override
			public void shellClosed(ShellEvent e) {
				// Cancelling the close keeps the shell alive; it is either hidden to the tray or
				// shut down through quit, which disposes it after logging out.
				e.doit = false;
				// 隐藏不退出
				if( IMClient.getApp().getClientCfg().isHideWhenClosed() )
				{
					MainWindow.this.mainWnd.setMinimized(true);
					MainWindow.this.mainWnd.setVisible(false);
				}else{
					quit();
				}
			}
			
			// Minimising hides the shell entirely, so it returns only through the tray, the hotkey
			// or showMainWnd.
			@Override
			public void shellIconified(ShellEvent e) {
				MainWindow.this.mainWnd.setVisible(false);
			}

			
			});
	}

	
	/**
	 * Schedules a task every 500 ms that blinks the tray icon while chat events are pending and
	 * shows the status icon otherwise, then starts the two tree background threads.
	 */
	private void initBackgroundThread()
	{
		IMClient.getApp().getTimerExecutor().scheduleAtFixedRate(new Runnable(){

			// Toggles on each tick while events are pending, so the icon is blank for one tick and
			// visible for the next, a one-second cycle.
			private boolean showIcon = false;
			public void run() {
				// The task runs on the executor thread, so every tray change is handed to the
				// display thread with asyncExec.
				if( ChatManager.getChatManager().getPendingQueueSize() < 1 )
				{
					display.asyncExec(new Runnable(){
						public void run() {
							if( shownStatusIcon != currentStatusIcon )
							{
								trayItem.setImage(IMUtils.getUserHeadTray(currentStatusIcon));
								System.out.println("setStatusIcon1112 ");
								
								shownStatusIcon = currentStatusIcon;
							}
						}});
				}	
				else
				{
					display.asyncExec(new Runnable(){

						public void run() {
							System.out.println("setStatusIcon222 "+showIcon);
							if( showIcon )
							{
								if( shownStatusIcon != currentStatusIcon )
								{
									trayItem.setImage(IMUtils.getUserHeadTray(currentStatusIcon));
									shownStatusIcon = currentStatusIcon;
								}
							}
							else
							{
								// Blanking sets shownStatusIcon to -1 so the next visible tick
								// sees a difference and puts the status icon back.
								if( shownStatusIcon != -1 )
								{
									trayItem.setImage(null);
									shownStatusIcon = -1;
								}
							}
							showIcon = !showIcon;
						}});
				}
			}}, 0, 500, TimeUnit.MILLISECONDS);
		// Both trees are created in initMainWndPanel, so this must run after initLayout.
		visitorTree.startBackgroundThread();
		colleagueTree.startTwinklingBackgroundThread();
		
	}
	
	/**
	 * currentStatusIcon is the wanted icon and shownStatusIcon the one shown. The image is replaced
	 * only when they differ, and the blink task reads the same pair.
	 */
	private void setStatusIcon(int status)
	{
		currentStatusIcon = status;
		if( shownStatusIcon != currentStatusIcon )
		{
			System.out.println("setStatusIcon333 "+currentStatusIcon);
			trayItem.setImage(IMUtils.getUserHeadTray(currentStatusIcon));
			shownStatusIcon = currentStatusIcon;
		}
	}

	
	/**
	 * Updates the user's own entry in the colleague tree, the status icon and the bracketed status
	 * text in the toolbar; a status outside the five known values leaves the icon unchanged.
	 */
	private void setStatusPNG(int status)
	{
		//合作者列表
		TreeItem ti = colleagueTree.getTreeItem(IMClient.getApp().getLoginInfo().getUsername());
		// The own-user node exists only after the colleague tree has been filled, so before init
		// nothing is updated here.
		if( ti != null )
		{
			ti.setImage( IMUtils.getUserHead(IMClient.getApp().getLoginInfo().getUsername(),status, true));
		}
		
		switch(status)
		{
			case IMConstant.STATUS_USER_ONLINE:
				statusItem.setImage(UICache.getCache().getImage("images/status/在线.png"));
				break;
				case IMConstant.STATUS_USER_AWAY:
				statusItem.setImage(UICache.getCache().getImage("images/status/离开.png"));
				break;
				case IMConstant.STATUS_USER_BUSY:
				statusItem.setImage(UICache.getCache().getImage("images/status/忙碌.png"));
				break;
				case IMConstant.STATUS_USER_HIDE:
				statusItem.setImage(UICache.getCache().getImage("images/status/隐身.png"));
				break;
				case IMConstant.STATUS_USER_OFFLINE:
				statusItem.setImage(UICache.getCache().getImage("images/status/离线.png"));
				break;
		}
		
		statusTextItem.setText(getStatusString(status));
		statusToolBar.refresh();
	}
	
	private void sendStatusChangeUDP(int status)
	{
		IMClient.getApp().getClientLogic().sendStatusChangeUDP(status);
	}
	
	private void sendStatusChange(int status)
	{
		IMClient.getApp().getClientLogic().sendStatusChange(status);
	}

	private void sendStatusTextChange()
	{
		
	}
	
	private void sendSignTextChange(String sign)
	{
		IMClient.getApp().getClientLogic().sendSignChange(sign);
	}
	
	
	
	/**
	 * Builds the tray icon and its popup menu; the order of items here fixes the indexes that
	 * setTrayMenuItemState uses.
	 */
	private void initTray()
	{
		Tray tray = display.getSystemTray();
 		trayItem = new TrayItem(tray,SWT.NONE);
 		
 		trayItem.setVisible(true);
 		setStatusIcon(IMConstant.STATUS_USER_OFFLINE);
 		// A left click on the tray first shows one pending chat event if any are queued; only when
 		// none are queued does it bring up the main window.
 		trayItem.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				if( ChatManager.getChatManager().getPendingQueueSize() > 0 )
				{
					ChatManager.getChatManager().popupPendingEvent();
					return;
				}
				showMainWnd();
			}});
 		
		// Item order: 0 online, 1 away, 2 busy, 3 hide, 4 separator, 5 show main window, 6
		// separator, 7 close all sound, 8 separator, 9 check update, 10 about, 11 separator, 12
		// exit.
		SelectionListener menuListener = statusChangedListener;
		
		trayMenu = new Menu(getMainShell(),SWT.POP_UP);
	
		MenuItem menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("Status.online"));
		menuItem.setImage(UICache.getCache().getImage("images/status/在线.png"));
		// Status items start disabled and are enabled by setTrayMenuItemState(true) after login.
		menuItem.setEnabled(false);
		menuItem.setData(IMConstant.STATUS_USER_ONLINE);
		menuItem.addSelectionListener(menuListener);
		
		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("Status.away"));
		menuItem.setImage(UICache.getCache().getImage("images/status/离开.png"));
		menuItem.setEnabled(false);
		menuItem.setData(IMConstant.STATUS_USER_AWAY);
		menuItem.addSelectionListener(menuListener);

		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("Status.busy"));
		menuItem.setImage(UICache.getCache().getImage("images/status/忙碌.png"));
		menuItem.setEnabled(false);
		menuItem.setData(IMConstant.STATUS_USER_BUSY);
		menuItem.addSelectionListener(menuListener);
		
		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("Status.hide"));
		menuItem.setImage(UICache.getCache().getImage("images/status/隐身.png"));
		menuItem.setEnabled(false);
		menuItem.setData(IMConstant.STATUS_USER_HIDE);
		menuItem.addSelectionListener(menuListener);
		
		menuItem = new MenuItem(trayMenu,SWT.SEPARATOR);
		
		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("MainWindow.tray.displaymainwnd"));
		menuItem.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				showMainWnd();
			}});

		menuItem = new MenuItem(trayMenu,SWT.SEPARATOR);
		
		// The "closeallsound" data string lets the menu-detect handler find this check item and
		// sync it with the saved setting.
		menuItem = new MenuItem(trayMenu,SWT.CHECK);
		menuItem.setData("closeallsound");
		menuItem.setText(resBundle.getString("MainWindow.tray.closesound"));
		menuItem.setEnabled(false);
		menuItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				closeAllSoundTrigger(event.widget);
			}});

		menuItem = new MenuItem(trayMenu,SWT.SEPARATOR);

		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("MainWindow.checkupdate"));
		menuItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				IMClient.checkUpdate();
			}});
		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("MainWindow.about"));
		menuItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				tryOpenAboutWindow();
			}});
		
		menuItem = new MenuItem(trayMenu,SWT.SEPARATOR);
		menuItem = new MenuItem(trayMenu,SWT.POP_UP);
		menuItem.setText(resBundle.getString("MainWindow.tray.exit"));
		menuItem.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				quit();
			}});
		
		// Shows the menu, then walks its items to tick the sound item; the walk stops at the first
		// disabled item, so while logged out, with item 0 disabled, the check mark is not
		// refreshed.
		trayItem.addListener(SWT.MenuDetect,new Listener(){
			public void handleEvent(Event event) 
			{
				trayMenu.setVisible(true);
				MenuItem[] items = trayMenu.getItems();
				for( MenuItem mi : items )
				{
					if( !mi.isEnabled() )
					{
						return;
					}
					Object data = mi.getData();
					if( data != null && data.equals("closeallsound") )
					{
						mi.setSelection(IMClient.getApp().getClientCfg().isCloseAllSound());
					}
				}
			}});		
	}

	/**
	 * Does nothing unless the saved login info has auto login on.
	 */
	private void runAutoLogin()
	{
		//需要自动登录 
		if( !IMClient.getApp().getLoginInfo().isAutoLogin() )
			return;
			
		display.asyncExec(new Runnable(){
			public void run()
			{
				try{
					// The half-second sleep runs on the display thread after the window has opened
					// and blocks it until login() starts.
					Thread.sleep(500);
				}catch(Exception e)
				{
					logger.error("",e);
				}
				login();
			}});
	}
	
	/**
	 * Builds all three panels up front and shows the login panel, then restores the saved window
	 * position and size.
	 */
	private void initLayout()
	{
		panels[PANEL_LOGIN] = initLoginPanel();
		panels[PANEL_LOGIN_WAITING] = initLoginWaitingPanel();
		panels[PANEL_MAIN]  = initMainWndPanel(); 
		
		switchPanel(PANEL_LOGIN);
		
		try
		{
			// Expects "x,y" strings; a negative coordinate becomes 10 and a size that is zero or
			// less falls back to the defaults, so "-5,200" places the window at (10,200).
			String formpos = IMClient.getApp().getClientCfg().getFormpos();
			String[] ss = formpos.split(",");
			int x = Integer.parseInt(ss[0]);
			int y = Integer.parseInt(ss[1]);
			if( x < 0) x = 10;
			if( y < 0 ) y = 10;
			mainWnd.setLocation(x,y);
			ss = IMClient.getApp().getClientCfg().getFormsize().split(",");
			x = Integer.parseInt(ss[0]);
			y = Integer.parseInt(ss[1]);
			if( x <= 0) x = WINDOW_WIDTH;
			if( y <= 0) y = WINDOW_HEIGHT;
			mainWnd.setSize(x,y);
		}catch(Exception e)
		{
			// Any parse or split failure leaves the default size and the system-chosen position.
			logger.warn("unable to set form post");
		}
		
	}
	
	/**
	 * Brings the chosen panel to the top of the stack; the waiting panel also fills in the account
	 * name and starts the loading animation, and any other panel stops it.
	 */
	private void switchPanel(int panelid)
	{
		Layout layout = mainParentPanel.getLayout();
		StackLayout mainLayout = (StackLayout) mainParentPanel.getLayout();
		if( layout instanceof FillLayout  )
		{
			layout = (StackLayout) wrapper.getClientArea().getLayout();
			mainLayout = (StackLayout)layout;	
		}
		else
		{
			 mainLayout = (StackLayout) layout;
		}
		mainLayout.topControl = panels[panelid];
		mainParentPanel.layout();
		
		if( panelid == PANEL_LOGIN_WAITING )
		{
			accountLabel.setText(IMClient.getApp().getLoginInfo().getUsername());
			showLoginInfo(resBundle.getString("LoginWindow.logining"));
			// The animation thread is restarted only when it reports stopped, so repeated switches
			// to the waiting panel do not start a second thread.
			if( showGifThread != null && showGifThread.isStop() )
			{
				Thread thread = new Thread(showGifThread);
				thread.setDaemon(true);
				thread.start();
			}
		}
		else if( showGifThread != null )
		{
			showGifThread.stop();
		}
		
		// Records whether the logged-in main panel is the one showing.
		isMainWindowPanelVisible = (panelid == PANEL_MAIN);
	}

	/**
	 * Swaps the main area between the tree tab folder and the browser by changing the StackLayout
	 * top control.
	 */
	private void switchView(int viewid)
	{
		StackLayout layout = (StackLayout)mainView.getLayout();
		layout.topControl = views[viewid];

		mainView.layout();
	}
	
	/**
	 * Builds the login form as a two-column grid of labels and inputs, with links to register,
	 * reset a password and open the network settings beneath it.
	 */
	private Composite initLoginPanel()
	{
		Composite loginPanel = new Composite(this.mainParentPanel,SWT.NONE);
		loginPanel.setBackgroundMode(SWT.INHERIT_FORCE);
	
		BorderLayout mainLayout = new BorderLayout();
		loginPanel.setLayout(mainLayout);
		
		Composite logoPanel = new Composite(loginPanel,SWT.NONE);
		logoPanel.setLayoutData(new BorderLayout.BorderData(0) );
		RowLayout logoLayout = new RowLayout();
		logoLayout.justify = true;
		logoPanel.setLayout(logoLayout);
		Label logoLabel = new Label(logoPanel,SWT.NONE);
		logoLabel.setImage(UICache.getCache().getImage("images/logo.png"));

		Composite centerPanel = new Composite(loginPanel,SWT.NONE);
		centerPanel.setLayoutData(new BorderLayout.BorderData(2));
		RowLayout centerLayout = new RowLayout();
		centerLayout.justify = true;
		centerLayout.marginTop = 20;
		centerPanel.setLayout(centerLayout);
		Composite ccPanel = new Composite(centerPanel,SWT.NONE);
		GridLayout ccLayout = new GridLayout();
		ccLayout.numColumns  = 2;
		ccLayout.horizontalSpacing = 5;
		centerLayout.marginLeft = 10;
		ccLayout.marginTop  = 10;
		ccPanel.setLayout(ccLayout);

		//Lisener
		KeyListener loginListener = new KeyListener(){
			// Pressing Enter or keypad Enter in any login field, including the checkboxes, starts
			// login() just like the button.
			public void keyPressed(KeyEvent e) {
				if( e.keyCode == SWT.CR
						| e.keyCode == SWT.KEYPAD_CR)
				{
					login();
				}
			}

			public void keyReleased(KeyEvent e) {
			}};
		//Username
		Label label = new Label(ccPanel,SWT.NONE);
		label.setText(resBundle.getString("LoginWindow.username"));
		userCombo = new Combo(ccPanel,SWT.BORDER);
		userCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 110;
		userCombo.setLayoutData(gd);
		userCombo.setFocus();
		userCombo.addKeyListener(loginListener);

		//Password
		label       = new Label(ccPanel,SWT.NONE);
		label.setText(resBundle.getString("LoginWindow.password"));
		passwordText = new Text(ccPanel,SWT.PASSWORD | SWT.BORDER);
		passwordText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		gd  = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 110;
		passwordText.setLayoutData(gd);
		passwordText.addKeyListener(loginListener);

		// Login Status
		label = new Label(ccPanel,SWT.NONE);
		label.setText(resBundle.getString("LoginWindow.loginstatus"));
		// The read-only combo lists online, away, busy and hide in that order, and login() stores
		// the selected index as the login status.
		statusCombo = new Combo(ccPanel,SWT.READ_ONLY );
		statusCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		statusCombo.add(resBundle.getString("Status.online"));
		statusCombo.add(resBundle.getString("Status.away"));
		statusCombo.add(resBundle.getString("Status.busy"));
		statusCombo.add(resBundle.getString("Status.hide"));
		// The saved status is used as an index into the list just built, the same mapping login()
		// writes back.
		statusCombo.select(IMClient.getApp().getLoginInfo().getStatus());
		gd  = new GridData(SWT.BEGINNING);
		gd.widthHint = 30;
		statusCombo.setLayoutData(gd);
		statusCombo.addKeyListener(loginListener);

		label = new Label(ccPanel,SWT.NONE);

		rememberPswBtn = new Button(ccPanel,SWT.CHECK);
		rememberPswBtn.setText(resBundle.getString("LoginWindow.rememberpsw"));
		rememberPswBtn.setSelection(IMClient.getApp().getLoginInfo().isRememberPassword());
		rememberPswBtn.addKeyListener(loginListener);

		label = new Label(ccPanel,SWT.NONE);
		autoLoginBtn = new Button(ccPanel,SWT.CHECK);
		autoLoginBtn.setText(resBundle.getString("LoginWindow.autologin"));
		autoLoginBtn.setSelection(IMClient.getApp().getLoginInfo().isAutoLogin());
		
		// Turning auto login on also ticks remember password; turning it off leaves remember
		// password unchanged.
		autoLoginBtn.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				if( autoLoginBtn.getSelection() )
				{
					rememberPswBtn.setSelection(true);
				}
			}});
		
		autoLoginBtn.addKeyListener(loginListener);

		//event
		userCombo.addListener(SWT.Selection, new Listener(){
			// Picking a saved account fills its stored password only when remember password is
			// ticked.
			public void handleEvent(Event event) {
				if( rememberPswBtn.getSelection() )
				{
					String username = userCombo.getText();
					String password = IMClient.getApp().getLoginInfo().getPasswordByAccount(username);
					passwordText.setText(password);
				}
			}});	


		// usernames  
		String[] usernames = IMClient.getApp().getLoginInfo().getUsernames();
		if (usernames !=null )
		{
			userCombo.setItems(usernames);
		}
		// Selects the first saved account; the password box is filled from the saved login info
		// below when remembering is on.
		userCombo.select(0);
		// password
		if( rememberPswBtn.getSelection() )
		{
			passwordText.setText(IMClient.getApp().getLoginInfo().getPassword());
		}
		
		// With two columns, these three blanks fill the rest of the row and the first column of
		// the next, so the login button lands in the second column under the inputs.
		label = new Label(ccPanel,SWT.NONE);
		label = new Label(ccPanel,SWT.NONE);;
		label = new Label(ccPanel,SWT.NONE);;

		final CButton loginBtn = new CButton(ccPanel,SWT.PUSH,themeRender);
		loginBtn.setText(resBundle.getString("LoginWindow.login"));
		gd = new GridData(SWT.BEGINNING);
		gd.widthHint  = 100;
		gd.heightHint = 30;
		loginBtn.setLayoutData(gd);
		loginBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				login();
			}});

		// Links open the register and reset-password pages in the external browser, while the
		// network link opens the proxy settings window.
		Composite optPanel = new Composite(loginPanel, SWT.NONE);
		optPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		optPanel.setLayoutData(new BorderLayout.BorderData(1));
		GridLayout optLayout = new GridLayout(2,false);
		optLayout.marginBottom = 10;
		optLayout.marginRight = 10;
		optLayout.marginTop = 10;
		optLayout.marginLeft = 10;
		optLayout.verticalSpacing = 5;
		optLayout.horizontalSpacing = 5;
		optPanel.setLayout(optLayout);

		label = new Label(optPanel,SWT.NONE);
		label.setImage(UICache.getCache().getImage("images/注册账号.png"));
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		label.setLayoutData(gd);

		Link link = new Link(optPanel, SWT.NONE);
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		link.setLayoutData(gd);
		link.setText("<A>"+resBundle.getString("LoginWindow.register")+"</A>");
		link.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent event) {
				BrowserUtils.navigateUrl(IMClientConst.URL_REGISTER);
			}});

		label = new Label(optPanel,SWT.NONE);
		label.setImage(UICache.getCache().getImage("images/忘记密码.png"));
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		label.setLayoutData(gd);

		link = new Link(optPanel, SWT.NONE);
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		link.setLayoutData(gd);
		link.setText("<A>"+resBundle.getString("LoginWindow.forget")+"</A>");
		link.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event) {
				BrowserUtils.navigateUrl(IMClientConst.URL_RESETPSW);
			}});

		label = new Label(optPanel,SWT.NONE);
		label.setImage(UICache.getCache().getImage("images/网络设置.png"));
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		label.setLayoutData(gd);

		link = new Link(optPanel, SWT.NONE);
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		link.setLayoutData(gd);
		link.setText("<A>"+resBundle.getString("LoginWindow.setnetwork")+"</A>");
		link.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event arg0) {
				tryOpenProxySettingWindow();
			}});

		
		loginPanel.addKeyListener(loginListener);
		return loginPanel;
	}
	
	/**
	 * Shows an animation, the account being logged in, a status line and a cancel button in a
	 * one-column grid.
	 */
	private Composite initLoginWaitingPanel()
	{
		Composite waitingPanel = new Composite(this.mainParentPanel,SWT.NONE);
		waitingPanel.setBackgroundMode(SWT.INHERIT_FORCE);
	
		BorderLayout mainLayout = new BorderLayout();
		waitingPanel.setLayout(mainLayout);
		
		Composite logoPanel = new Composite(waitingPanel,SWT.NONE);
		logoPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		logoPanel.setLayoutData(new BorderLayout.BorderData(0));
		FillLayout layout = new FillLayout();
		layout.marginHeight = 30;
		logoPanel.setLayout(layout);
		
		SWF2 swf = new SWF2(logoPanel,SWT.NONE);
		swf.setLayout(new FillLayout());

		Composite centerPanel = new Composite(waitingPanel,SWT.NONE);
		centerPanel.setLayoutData(new BorderLayout.BorderData(2));
		RowLayout centerLayout = new RowLayout();
		centerLayout.justify = true;
		centerLayout.marginTop = 20;
		centerPanel.setLayout(centerLayout);
		Composite ccPanel = new Composite(centerPanel,SWT.NONE);
		GridLayout ccLayout = new GridLayout();
		ccLayout.numColumns  = 1;
		ccPanel.setLayout(ccLayout);

		accountLabel = new Label(ccPanel,SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 130;
		accountLabel.setLayoutData(gd);
		accountLabel.setForeground(this.display.getSystemColor(SWT.COLOR_DARK_GRAY));
		accountLabel.setFont(UICache.getCache().getToolBarBoldFont());
		
		// showLoginInfo writes into this label, first the logging-in message and later the loading
		// message from processLoginSuccess.
		lblLoginInfo = new Label(ccPanel,SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 110;
		gd.verticalSpan = 5;
		lblLoginInfo.setLayoutData(gd);
		lblLoginInfo.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
		showLoginInfo(resBundle.getString("LoginWindow.logining"));
		
		Label label = new Label(ccPanel,SWT.NONE);
				label = new Label(ccPanel,SWT.NONE);
				label = new Label(ccPanel,SWT.NONE);
				label = new Label(ccPanel,SWT.NONE);
				final CButton cancelBtn = new CButton(ccPanel,SWT.PUSH,themeRender);
				cancelBtn.setText(resBundle.getString("LoginWindow.cancellogin"));
				gd = new GridData(SWT.BEGINNING);
				gd.widthHint  = 100;
				gd.heightHint = 30;
				cancelBtn.setLayoutData(gd);
				cancelBtn.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						// Only raises the flag; the attempt is not stopped here, and
						// processLoginFailure returns to the login panel when it sees the flag.
						cancelLogin = true;
					}});
		return waitingPanel;
	}
	
	/**
	 * Runs through syncExec so worker threads can update the label; on the display thread SWT runs
	 * it at once.
	 */
	private void showLoginInfo(String text)
	{
		getDisplay().syncExec(new Runnable(){
			@Override
			public void run() 
			{
				lblLoginInfo.setText(text);
			}});
	}
	
	/**
	 * Undocks a docked window, shows and restores it, then asks Windows to put it in the
	 * foreground so it comes up even when another program is active.
	 */
	public void showMainWnd()
	{
		if( dockManager.isDocking() )
		{
			dockManager.pend();
		}
		if( !mainWnd.isVisible() )
		{
			mainWnd.setVisible(true);
		}
		mainWnd.setMinimized(false);
		if( !mainWnd.isFocusControl() )
		{
			mainWnd.setActive();
		}	
		
		 OS.SetForegroundWindow (mainWnd.handle);
	}
	
	/**
	 * Flips the saved close-all-sound setting and mirrors it on the item that was clicked;
	 * switching sound off also stops sounds that are already playing.
	 */
	private void closeAllSoundTrigger(Object item)
	{
		boolean closeAllSound = IMClient.getApp().getClientCfg().isCloseAllSound();
		closeAllSound = !closeAllSound;
		IMClient.getApp().getClientCfg().setCloseAllSound(closeAllSound);

		// The toolbar menu passes its CMenuItem through e.data and the tray passes its MenuItem,
		// so the item type decides which setSelection is called.
		if( item instanceof CMenuItem )
		{
			((CMenuItem)item).setSelection(closeAllSound);
		}else
		{
			((MenuItem)item).setSelection(closeAllSound);
		}
			
		
		if( closeAllSound )
		{
			IMClient.getApp().getSounder().closeAllSound();
		}
		
	}
	
	/**
	 * Lays out the logged-in panel in two grid columns: the head toolbar spans the first two rows
	 * beside the status and signature bars, then the navigation bar sits beside the main view, and
	 * the main menu bar sits beside the bottom bar.
	 */
	private Composite initMainWndPanel()
	{
		Composite mainPanel = new Composite(this.mainParentPanel,SWT.NONE);
		mainPanel.setBackgroundMode(SWT.INHERIT_FORCE);

		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns      =  2 ;
		mainLayout.verticalSpacing   =  0;
		mainLayout.horizontalSpacing =  0;
		mainLayout.marginTop         = 10;
		mainLayout.marginRight       =  0;
		mainLayout.marginLeft        =  0;
		mainLayout.marginBottom      =  0;
		mainPanel.setLayout(mainLayout);

		CToolBar toolbar = new CToolBar(mainPanel,8192,themeRender);
		toolbar.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		GridData gd =  new GridData(SWT.BEGINNING, SWT.BEGINNING, false,false);
		gd.widthHint = 55;
		gd.heightHint = 55;
		gd.verticalSpan = 2;
		toolbar.getControl().setLayoutData(gd);
		
		// Clicking the avatar opens the system settings window; processInitSuccess later replaces
		// the image with the user's own head picture.
		CToolItem item = new CToolItem("",SWT.CHECK);
		item.setImage(UICache.getCache().getImage("images/head.png"));
		item.setSelection(true);
		toolbar.addItem(item);
		item.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {}
			public void widgetSelected(SelectionEvent e) {
				tryOpenSystemSettingWindow();
			}});
		headItem = item;
		
		toolbar = new CToolBar(mainPanel,16384,themeRender);
		statusToolBar = toolbar;
		toolbar.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		gd =  new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		toolbar.getControl().setLayoutData(gd);
		toolbar.getControl().setFont(UICache.getCache().getToolBarBoldFont());
		
		//状态
		statusItem = new CToolItem("",SWT.DROP_DOWN);
		statusItem.setImage(UICache.getCache().getImage("images/status/在线.png"));
		// Status entries carry their IMConstant status as data, which statusChangedListener reads
		// back.
		CMenu menu = new CMenu();
		CCMenuItem menuitem = new CCMenuItem(resBundle.getString("Status.online"),SWT.NONE,Integer.valueOf(IMConstant.STATUS_USER_ONLINE));
		menuitem.addSelectionListener(statusChangedListener);
		menuitem.setImage(UICache.getCache().getImage("images/status/在线.png"));
		menu.addItem(menuitem);
		
		menuitem = new CCMenuItem(resBundle.getString("Status.away"),SWT.NONE,Integer.valueOf(IMConstant.STATUS_USER_AWAY));
		menuitem.addSelectionListener(statusChangedListener);
		menuitem.setImage(UICache.getCache().getImage("images/status/离开.png"));
		menu.addItem(menuitem);
		
		menuitem = new CCMenuItem(resBundle.getString("Status.busy"),SWT.NONE,Integer.valueOf(IMConstant.STATUS_USER_BUSY));
		menuitem.addSelectionListener(statusChangedListener);
		menuitem.setImage(UICache.getCache().getImage("images/status/忙碌.png"));
		menu.addItem(menuitem);
		
		menuitem = new CCMenuItem(resBundle.getString("Status.hide"),SWT.NONE,Integer.valueOf(IMConstant.STATUS_USER_HIDE));
		menuitem.addSelectionListener(statusChangedListener);
		menuitem.setImage(UICache.getCache().getImage("images/status/隐身.png"));
		menu.addItem(menuitem);

		CMenuItem muitem = new CMenuItem("",SWT.SEPARATOR);
		menu.addItem(muitem);
		
		
		muitem = new CMenuItem(resBundle.getString("MainWindow.tray.closesound"),SWT.CHECK);
		menu.addItem(muitem);
		muitem.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				closeAllSoundTrigger(e.data);
			}});

		statusItem.setMenu(menu);
		toolbar.addItem(statusItem);

		//用户名
		usernameItem = new CToolItem(IMClient.getApp().getLoginInfo().getUsername(),SWT.NONE);
		toolbar.addItem(usernameItem);
		// Starts with the saved login status text; setStatusPNG rewrites it whenever the status
		// changes.
		statusTextItem = new CToolItem(getStatusString(IMClient.getApp().getLoginInfo().getStatus()),SWT.NONE);
		toolbar.addItem(statusTextItem);
		

		
		
		//签名
		toolbar = new CToolBar(mainPanel,16384,themeRender);
		toolbar.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		gd =  new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		toolbar.getControl().setLayoutData(gd);
		// Shows the edit-signature prompt until init data supplies the user's signature; clicking
		// it opens system settings.
		signItem = new CToolItem(resBundle.getString("MainWindow.editsign"),SWT.NONE);
		signItem.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				tryOpenSystemSettingWindow();
			}});
		toolbar.getControl().setFont(UICache.getCache().getToolBarBoldFont());
		toolbar.addItem(signItem);
		

		//6 button
		toolbar = new CToolBar(mainPanel,2,themeRender);
		toolbar.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		gd =  new GridData(GridData.BEGINNING, GridData.FILL, false, true);
		gd.widthHint = 55;
		gd.heightHint = 300;
		gd.horizontalIndent = 0;
		toolbar.getControl().setLayoutData(gd);
		// The first navigation button returns to the tree tabs, and the other five switch to the
		// browser and load the URL constant named in their handlers.
		item = new CToolItem("",SWT.NONE);
		item.setImage(UICache.getCache().getImage("images/聊天.png"));
		item.setToolTip(resBundle.getString("MainWindow.chat"));
		item.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				switchView(VIEW_DIALOG);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		toolbar.addItem(item);
	
		item = new CToolItem("",SWT.NONE);
		item.setImage(UICache.getCache().getImage("images/访客留言.png"));
		item.setToolTip(resBundle.getString("MainWindow.leavemsg"));
		item.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent event) {
				switchView(VIEW_BROWSER);
				browser.setUrl(IMClientConst.URL_LEAVEWORD_MGT );
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		toolbar.addItem(item);
		
		item = new CToolItem("",SWT.NONE);
		item.setImage(UICache.getCache().getImage("images/通话记录.png"));
		item.setToolTip(resBundle.getString("MainWindow.historymsg"));
		item.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				switchView(VIEW_BROWSER);
				browser.setUrl(IMClientConst.URL_HISTORYMSG);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		toolbar.addItem(item);
		
		item = new CToolItem("",SWT.NONE);
		item.setImage(UICache.getCache().getImage("images/客户管理.png"));
		item.setToolTip(resBundle.getString("MainWindow.customer"));
		item.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				switchView(VIEW_BROWSER);
				browser.setUrl(IMClientConst.URL_CUSTOMER);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		toolbar.addItem(item);

		item = new CToolItem("",SWT.NONE);
		item.setImage(UICache.getCache().getImage("images/统计报表.png"));
		item.setToolTip(resBundle.getString("MainWindow.statreport"));
		item.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				switchView(VIEW_BROWSER);
				browser.setUrl(IMClientConst.URL_STATREPORT);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		toolbar.addItem(item);

		item = new CToolItem("",SWT.NONE);
		item.setImage(UICache.getCache().getImage("images/嵌入代码.png"));
		item.setToolTip(resBundle.getString("MainWindow.insertcode"));
		item.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				switchView(VIEW_BROWSER);
				browser.setUrl(IMClientConst.URL_INSERTCODE);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		toolbar.addItem(item);
		

		// Holds both views in a StackLayout; the tab folder is on top at start and switchView
		// changes it.
		mainView = new Composite(mainPanel,SWT.NONE);
		mainView.setBackgroundMode(SWT.INHERIT_FORCE);
		StackLayout mainViewLayout = new StackLayout();
		mainView.setLayout(mainViewLayout);
		gd = new GridData (GridData.FILL, GridData.FILL, true, true);
		mainView.setLayoutData(gd);

		// Dialog View
		
		this.views = new Composite[2];
		// The tab order is visitors, colleagues, business friends, groups and recent talks.
		CTabFolder tabFolder = new CTabFolder(mainView,SWT.BORDER);
		FillLayout layout = new FillLayout();
		tabFolder.setLayout(layout);
		tabFolder.setTabHeight(20);
		mainViewLayout.topControl = tabFolder;
		tabFolder.setMaximized(true);
		this.views[VIEW_DIALOG] = tabFolder;
		
		CTabItem tabItem = new CTabItem(tabFolder,SWT.NONE);
		visitorTree = new VisitorTree(tabFolder,SWT.NONE);
		tabItem.setText(""+resBundle.getString("MainWindow.visitor"));
		tabItem.setControl(visitorTree);
		tabFolder.setSelection(tabItem);
		
		tabItem = new CTabItem(tabFolder,SWT.NONE);
		colleagueTree = new ColleagueTree(tabFolder,SWT.NONE);
		tabItem.setText(""+resBundle.getString("MainWindow.colleague"));
		tabItem.setControl(colleagueTree);

		tabItem = new CTabItem(tabFolder,SWT.NONE);
		tabItem.setText("商友");
		
		// The business friend list is a Swing panel embedded in the tab through SWT_AWT, so its
		// updates run through the Swing panel's own updateData.
		SwingContainer sc1 =new SwingContainer(tabFolder);
		tabItem.setControl(sc1);
		final Frame swingFrame1 = SWT_AWT.new_Frame(sc1);
		businessFriendPanel =  new BusinessFriendPanel();
		swingFrame1.add(businessFriendPanel);
		
		tabItem = new CTabItem(tabFolder,SWT.NONE);
		// This field is assigned again for the recent-talk tab below, so getRecentTalkTree and
		// onEvent use that later instance.
		recentTalkTree = new RecentTalkTree(tabFolder,SWT.NONE);
		tabItem.setText("群组");

		SwingContainer sc =new SwingContainer(tabFolder);
		tabItem.setControl(sc);
		final Frame swingFrame = SWT_AWT.new_Frame(sc);
		
		swingFrame.setFocusable(true);
		// The group tab holds a Swing tabbed pane with one UserGroupPanel for groups and one for
		// discussion groups, both filled from the same group table.
		JTabbedPane jtabbedPane = new JTabbedPane();
		swingFrame.add(jtabbedPane);
		jtabbedPane.setFocusable(true);
		// Mouse wheel events on the embedded frame are only printed to the console.
		swingFrame.addMouseWheelListener(new MouseWheelListener()
		{

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				System.out.println(e);
			}
			
		});
		
		
		userGroupPanel = new UserGroupPanel("我的群 ",false);
		jtabbedPane.addTab("  群  ", userGroupPanel);
		
		discussionGroupPanel = new UserGroupPanel("我的讨论组 ",true);
		jtabbedPane.addTab("讨论组", discussionGroupPanel);
		
		
		// recentTalk
		tabItem = new CTabItem(tabFolder,SWT.NONE);
		recentTalkTree = new RecentTalkTree(tabFolder,SWT.NONE);
		tabItem.setText(""+resBundle.getString("MainWindow.recenttalk"));
		tabItem.setControl(recentTalkTree);
		
		//Main Menu
		toolbar = new CToolBar(mainPanel,16384,themeRender);
		toolbar.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		gd =  new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		toolbar.getControl().setLayoutData(gd);
		item = new CToolItem(resBundle.getString("MainWindow.mainmenu"),SWT.CHECK);
		item.setSelection(true);
		// Dispatches on the string data of the chosen item; separators carry an empty string,
		// which matches no branch.
		SelectionListener mainMenuListener = new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCMenuItem mi = (CCMenuItem)e.data;
				String key = (String) mi.getData();
				
				if( key.equals("systemsetting") )
				{
					tryOpenSystemSettingWindow();
				}else if( key.equals("about") )
				{
					tryOpenAboutWindow();
				}else if( key.equals("logout") )
				{
					logout();
				}else if( key.equals("exit") )
				{
					quit();
				}
			}};
		CCMenuItem mitem;
		CMenu mainMenu = new CMenu();
		mitem = new CCMenuItem(resBundle.getString("SetWindow.title"),SWT.NONE,"systemsetting");
		mainMenu.addItem(mitem);
		mitem.addSelectionListener(mainMenuListener);
		mitem = new CCMenuItem("",SWT.SEPARATOR,"");
		mainMenu.addItem(mitem);
		mitem = new CCMenuItem(resBundle.getString("MainWindow.about"),SWT.NONE,"about");
		mainMenu.addItem(mitem);
		mitem.addSelectionListener(mainMenuListener);
		mitem = new CCMenuItem("",SWT.SEPARATOR,"");
		mainMenu.addItem(mitem);
		mitem = new CCMenuItem(resBundle.getString("MainWindow.tray.logout"),SWT.NONE,"logout" );
		mainMenu.addItem(mitem);
		mitem.addSelectionListener(mainMenuListener);
		mitem = new CCMenuItem(resBundle.getString("MainWindow.tray.exit"),SWT.NONE,"exit");
		mainMenu.addItem(mitem);
		mitem.addSelectionListener(mainMenuListener);

		item.setMenu(mainMenu);
		toolbar.addItem(item);
		
		// Must run after mainView exists, because the browser is created inside it as the second
		// view.
		initBrowser();
		
		// Placed in the second column of the last grid row, beside the main menu bar.
		CToolBar bottomBar = new CToolBar(mainPanel,16384,themeRender);
		bottomBar.setBackground(ThemeManager.getThemeManager().getBackgroundColor());
		GridData gdBottomBar = new GridData(GridData.FILL, GridData.CENTER, false, false);
		gdBottomBar.heightHint = 32;
		gdBottomBar.horizontalIndent = 10;
		bottomBar.getControl().setLayoutData(gdBottomBar);
		CToolItem itembottombar = new CToolItem("",SWT.NONE);
		itembottombar.setImage(UICache.getCache().getImage("images/管理中心.png"));
		itembottombar.setToolTip(resBundle.getString("MainWindow.managercenter"));
		itembottombar.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0){}
			public void widgetSelected(SelectionEvent event) {
				// Opens the management centre URL in a separate browser window titled with the
				// same resource text.
				BrowserWindow.openWithBrowseMaxWindow(IMClientConst.URL_USERADMIN, resBundle.getString("MainWindow.managercenter"), true);
			}});
		bottomBar.addItem(itembottombar);
		itembottombar = new CToolItem("",SWT.NONE);
		itembottombar.setImage(UICache.getCache().getImage("images/网络设置.png"));
		itembottombar.setToolTip(resBundle.getString("LoginWindow.setnetwork"));
		itembottombar.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				tryOpenProxySettingWindow();
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		bottomBar.addItem(itembottombar);
		itembottombar = new CToolItem("",SWT.NONE);
		itembottombar.setImage(UICache.getCache().getImage("images/注册账号.png"));
		itembottombar.setToolTip(resBundle.getString("LoginWindow.register"));
		itembottombar.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				BrowserUtils.navigateUrl(IMClientConst.URL_REGISTER);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		bottomBar.addItem(itembottombar);
		itembottombar = new CToolItem("",SWT.NONE);
		itembottombar.setImage(UICache.getCache().getImage("images/忘记密码.png"));
		itembottombar.setToolTip(resBundle.getString("LoginWindow.forget"));
		itembottombar.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent event) {
				BrowserUtils.navigateUrl(IMClientConst.URL_RESETPSW);
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}});
		bottomBar.addItem(itembottombar);
		
		return mainPanel;
	}
	

	public RecentTalkTree getRecentTalkTree()
	{
		return this.recentTalkTree;
	}

	/**
	 * Creates the embedded browser, suppresses the page's right-click menu, and sends pages that
	 * open new windows to separate browser windows.
	 */
	private void initBrowser()
	{
		browser = new Browser(mainView,SWT.NONE);  
		final String script = "document.oncontextmenu = function() {return false;}";
        //一定要把右键去掉  
        browser.addMouseListener(new MouseListener() {  
            public void mouseUp(MouseEvent e) {}  
            // On each right button press, the script that cancels the page context menu is
            // injected into the current page.
            public void mouseDown(MouseEvent e) {   
                if (e.button == 3) {   
                	browser.execute(script);
                }  
            }  
            public void mouseDoubleClick(MouseEvent e) {}  
        });  
          
        //链接在新窗口打开时（如弹出对话框）  
        browser.addOpenWindowListener(new OpenWindowListener() {  
            // A new hidden browser window is handed to the page as the target, and once the
            // navigation has been dispatched its URL is reopened in a BrowserWindow with the third
            // argument true.
            public void open(WindowEvent e) 
            {
                Browser newbrowser = BrowserWindow.openWithBrowseWindow(null, null, false).getBrowser();
                e.browser = newbrowser;
                e.display.asyncExec(new Runnable() 
                {
                    public void run() 
                    {
                        String url = newbrowser.getUrl();
                        BrowserWindow.openWithBrowseWindow(url, null, true);
                    }
                });
            }  
        });  
            
        views[VIEW_BROWSER] = browser;
	}
	
	
	/**
	 * Clearing isInited makes the next init success rebuild the trees with the init methods
	 * instead of updating them.
	 */
	public void reInitUserData()
	{
		isInited = false;
		IMClient.getApp().getClientLogic().getInitInfo();
	}
	
	/**
	 * Keeps one settings window: if its key is registered, the existing shell is activated;
	 * otherwise a new window is registered and opened.
	 */
	public void tryOpenSystemSettingWindow()
	{
		if( isWindowOpen("systemsetting") )
		{
			((SystemSettingWindow) getManagedWindow("systemsetting")).getShell().setActive();
		}else
		{
			final SystemSettingWindow settingWnd = new SystemSettingWindow();
			this.addWindow("systemsetting", settingWnd);
			settingWnd.open();
		}
	}
	
	public void tryOpenProxySettingWindow()
	{
		new ProxySettingWindow().open();
	}
	
	public void tryOpenAboutWindow()
	{
		new AboutWindow().open();
	}
	
	/**
	 * Wraps the localized status name in brackets; for example STATUS_USER_BUSY gives "[" plus the
	 * Status.busy text plus "]".
	 */
	private String getStatusString(int status)
	{
		String key = "";
		switch (status) {
		case IMConstant.STATUS_USER_ONLINE:
			key = "Status.online";
			break;
		case IMConstant.STATUS_USER_AWAY:
			key = "Status.away";
			break;
		case IMConstant.STATUS_USER_BUSY:
			key = "Status.busy";
			break;
		case IMConstant.STATUS_USER_HIDE:
			key = "Status.hide";
			break;
		case IMConstant.STATUS_USER_OFFLINE:
			key = "Status.offline";
			break;
		}
		return "["+resBundle.getString(key)+"]";
	}
	
	
	/**
	 * Status the user chose, from the login combo or a status menu; setOnline applies it once the
	 * connection is back.
	 */
	private int selectStatus = 0;
	
	/**
	 * Checks that both fields are filled, saves the login choices, shows the waiting panel, then
	 * checks for updates on a new thread before the real login request is sent.
	 */
	public void login()
	{
		if( userCombo.getText().isEmpty() || passwordText.getText().isEmpty() )
		{
			MsgBox.openInfoMsg(resBundle.getString("LoginWindow.inputusername"));
		}else
		{
			loginTime = System.currentTimeMillis();
			cancelLogin = false;
			LoginInfo loginInfo = IMClient.getApp().getLoginInfo();
	
			loginInfo.setRememberPassword(rememberPswBtn.getSelection());
			loginInfo.setAutoLogin(autoLoginBtn.getSelection());
			loginInfo.setUsername(userCombo.getText());
			// The password is trimmed before it is saved and sent, while the emptiness check above
			// uses the untrimmed text.
			loginInfo.setPassword(passwordText.getText().trim());
			// addAccount reports a new account so it can be added to the combo without reloading
			// the list.
			boolean isNew = loginInfo.addAccount(loginInfo.getUsername(), loginInfo.getPassword());
			int status = statusCombo.getSelectionIndex();
			loginInfo.setStatus(status);
			IMClient.getApp().getLoginInfo().save();
	
			if( isNew )
			{
				userCombo.add(loginInfo.getUsername());
			}
	
			// The stored login status is the combo index, so setOnline later applies this value as
			// the session status.
			this.selectStatus = IMClient.getApp().getLoginInfo().getStatus();
	
			switchPanel(MainWindow.PANEL_LOGIN_WAITING);
	
			// Loads the per-user configuration, then sets the trimmed password on the login info
			// again.
			IMClient.getApp().loadUserConfig(userCombo.getText());
			IMClient.getApp().getLoginInfo().setPassword(this.passwordText.getText().trim());

			// The update check is synchronous, so it runs off the display thread, and the result
			// is handed back with asyncExec before the dialog is shown.
			new Thread() {
	            @Override
	            public void run() {
	            	Updater updater = new Updater();
	    			updater.setShowAskDialog(false);
	    			updater.setUpdateTimeout(true);
	    			System.out.println("检查更新");
	    		    final boolean needUpdate = updater.checkUpdateSyn();
	    		    System.out.println("检查更新完成 "+needUpdate);
					display.asyncExec(new Runnable() {
						@Override
						public void run() 
						{
							// Agreeing to update starts the updater and exits the process;
							// declining, or no update found, continues with the server login.
							if( needUpdate )
							{
								MessageBox messageBox = new MessageBox(IMClient.getApp().getMainWnd().getMainShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
								messageBox.setMessage("发现新版本，是否立即更新？");  
								messageBox.setText("Uinicall更新");  
								int rc =  messageBox.open();
								if( rc == SWT.YES )
								{
									IMClient.updateDirect();
									System.exit(0);
								}	
								else
								{
									 IMClient.getApp().getClientLogic().login();
								}
							}
							else
							{
								 IMClient.getApp().getClientLogic().login();
							}
						}});
	            }
	        }.start();
		}
	}
	
	public String getLoginUsername()
	{
		return this.userCombo.getText();
	}
	
	/**
	 * Dispatches each event by command to the matching handler or tree; whatever the command, the
	 * event is then passed to the recent talk tree when it exists.
	 */
	public void onEvent(final IMEvent event) 
	{
		switch(event.getCmd())
		{
			// A not-logged-in event means the session was lost, so reLogin resets the UI to
			// offline and logs in again on the display thread.
			case IMEvent.EVN_NOT_LOGIN:
				logger.warn("断线重连");
				getDisplay().asyncExec(new Runnable(){
					@Override
					public void run() {
						reLogin();
					}});
				break;
			case IMEvent.EVN_LOGIN_SUCCESS:
				processLoginSuccess(event);
			break;

			case IMEvent.EVN_LOGIN_FAILURE:
				processLoginFailure(event);
			break;

			case IMEvent.EVN_LOGOUT_SUCCESS:
				processLogoutSuccess(event);
			break;
			
			case IMEvent.EVN_INIT_SUCCESS:
				processInitSuccess(event);
			break;
			
			case IMEvent.EVN_INIT_FAILURE:
				processInitFailure(event);
			break;	
			
			case IMEvent.EVN_VISITOR_ONLINE:
			case IMEvent.EVN_VISITOR_INVITING:
			case IMEvent.EVN_VISITOR_QUEUING:
			case IMEvent.EVN_VISITOR_ACCEPTED:
			case IMEvent.EVN_VISITOR_OFFLINE:
			case IMEvent.EVN_VISITOR_CURL_CHANGE:
				visitorTree.onEvent(event);
				break;
			
			case IMEvent.EVN_USER_ONLINE:
			case IMEvent.EVN_USER_AWAY:
			case IMEvent.EVN_USER_BUSY:
			case IMEvent.EVN_USER_HIDE:
			case IMEvent.EVN_USER_OFFLINE:
				colleagueTree.onEvent(event);
				break;
				
			case IMEvent.EVN_SYS_MSG:
				processSysMessage(event);
				break;
				
			case IMEvent.EVN_PASSDLG_REQ:
				processPassDlgReq(event);
				break;
				
			case IMEvent.EVN_INFO_VISITOR:
				processGetInfo(event);
				break;
				
			// The account was logged in somewhere else: the connection is closed, the UI reset to
			// the login panel, and an error is shown.
			case IMEvent.EVN_SESSION_ID_ERROR:
				logger.warn("账号在别处登录!");
				getDisplay().asyncExec(new Runnable(){
					@Override
					public void run() 
					{
						IMClient.getApp().getClientLogic().close();
						setExit();
						MsgBox.openErrorMsg(resBundle.getString("MainWindow.loginelsewhere"));
					}});
				break;
				
			case IMEvent.EVN_USER_GROUP_MSG:
				processUserGroupEvent(event);
				break;
			case IMEvent.EVN_USER_GROUP_LIST_MSG:
				processUserGroupListEvent(event);
				break;
			case IMEvent.EVN_USER_GROUP_INFO_MSG:
				processUserGroupInfoEvent(event);
				break;
			case IMEvent.EVN_BUSSINESS_FRIEND_MSG:
				processBusinessFriendEvent(event);
				break;
		}
		if( this.recentTalkTree != null )
		{
			this.recentTalkTree.onEvent(event);
		}
	}
	
	/**
	 * Replaces the stored group with the one in the packet, including its member list, then adds
	 * every member to that group's chat window and redraws its user panel on the display thread.
	 */
	void processUserGroupInfoEvent(final IMEvent event)
	{
		JSONObject data = (JSONObject)event.getSource();
		JSONArray users  = null;
		JSONObject userGroup = null;
		if( data.containsKey("usergroup") )
		{
			userGroup = data.getJSONObject("usergroup");
			final UserGroup group = new UserGroup(userGroup);
			users = userGroup.getJSONArray("users");
			group.setUsers(users);
			UserGroupManager.getUserGroupManager().updateUserGroup(group);
			
			final int chattype = IMConstant.DLG_TYPE_USER_GROUP;
			this.getDisplay().syncExec(new Runnable(){
				@Override
				public void run() 
				{
					// Asks the chat manager for this group's chat window, keyed by the group id as
					// a string.
					ChatWindow fcw = ChatManager.getChatManager().getChatWindow(chattype, ""+group.getId(), "dd", null);
					HashMap<String, User> userTable = group.getUserTable();
					Iterator<String> it = userTable.keySet().iterator();
					while(it.hasNext() )
					{
						fcw.addUser(it.next());
					}
					fcw.refreshChatUsersPanel();
				}});
		}
		
	}
	/**
	 * Rebuilds the group manager from the packet list, clearing it first, and then refreshes both
	 * group panels from the same table; with no "usergroup" key the panels are refreshed from the
	 * existing data.
	 */
	void processUserGroupListEvent(final IMEvent event)
	{
		JSONObject data = (JSONObject)event.getSource();
		JSONArray userGroups  = null;
		if( data.containsKey("usergroup") )
		{
			 userGroups = data.getJSONArray("usergroup");
			 
			 UserGroupManager.getUserGroupManager().clean();
			 for( int i=0;i<userGroups.size();i++ )
			 {
				 JSONObject item = (JSONObject)userGroups.get(i);
				 UserGroup group = new UserGroup(item);
				 UserGroupManager.getUserGroupManager().addUserGroup(group);
			 }
		}

		if( this.userGroupPanel != null )
		{
			this.userGroupPanel.updateData(UserGroupManager.getUserGroupManager().getUserGroupTable());
		}
			
		if( this.discussionGroupPanel != null )
		{
			this.discussionGroupPanel.updateData(UserGroupManager.getUserGroupManager().getUserGroupTable());
		}
	}
	
	/**
	 * The content field is itself a JSON string whose "code" picks the action: an invite opens a
	 * request dialog, an accept shows a popup and reloads user data, a refusal shows a popup, and
	 * a delete reloads user data.
	 */
	void processBusinessFriendEvent(final IMEvent event)
	{
		JSONObject p = (JSONObject)event.getSource();
		JSONObject contentJ = null;
		String content = p.getString("content");

		try 
		{
			contentJ = JSONObject.fromObject(content);					
			int keyCode = contentJ.getInt("code");
			final String from = p.getString("from");
			
			if( keyCode == IMConstant.CODE_BUSSINESS_FRIEND_INVITE )
			{
				String fromName = contentJ.getString("fromname");
				String addition = "";
				if( contentJ.containsKey("additional_msg") )
				{
					addition = contentJ.getString("additional_msg");
				}
				// This dialog is a Swing window, so it is created directly instead of through the
				// SWT display.
				BusinessFriendRequestDialog frame = new BusinessFriendRequestDialog(from,fromName,addition);
				frame.setVisible(true);
				frame.requestFocus();
				frame.toFront();
			}
			else if( keyCode == IMConstant.CODE_BUSSINESS_FRIEND_ACCEPT )
			{
				IMClient.getApp().getMainWnd().getDisplay().asyncExec(new Runnable(){
					@Override
					public void run() {
						new MessagePopupShell("已经添加"+from+"为商友",from).open();
					}});
				// Reloading init data is what brings the new friend into the business friend tab.
				IMClient.getApp().getMainWnd().reInitUserData();
			}
			else if( keyCode == IMConstant.CODE_BUSSINESS_FRIEND_REFUSE )
			{
				
				IMClient.getApp().getMainWnd().getDisplay().asyncExec(new Runnable(){
					@Override
					public void run() {
						new MessagePopupShell(from+"拒绝你的"+"添加好友请求",from).open();
					}});
			}
			else if( keyCode == IMConstant.CODE_BUSSINESS_FRIEND_DELETE )
			{
				reInitUserData();
			}
		} 
		catch (Exception e) {
			// Bad content JSON or a missing field is printed and the event is dropped.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handles group invites and join requests carried as JSON in the content field; each opens its
	 * Swing dialog with the group id, name and any extra message.
	 */
	void processUserGroupEvent(final IMEvent event)
	{
		JSONObject p = (JSONObject)event.getSource();
		JSONObject contentJ = null;
		String content = p.getString("content");

		try 
		{
			contentJ = JSONObject.fromObject(content);					
			int keyCode = contentJ.getInt("code");
			int groupId = contentJ.getInt("g");
			String groupName = null;
			if( contentJ.containsKey("groupname") )
			{
				groupName = contentJ.getString("groupname");
			}
			
			
			if( keyCode == IMConstant.CODE_USER_GROUP_INVITE )
			{
				String from = p.getString("from");
				String fromName = contentJ.getString("fromname");
				String addition = "";
				if( contentJ.containsKey("additional_msg") )
				{
					 addition = contentJ.getString("additional_msg");
				}
				UserGroupInviteDialog frame = new UserGroupInviteDialog(from, fromName, groupId, groupName, addition);
				frame.setVisible(true);
				frame.requestFocus();
				frame.toFront();
			}
			else if( keyCode == IMConstant.CODE_USER_GROUP_REQUEST )
			{
				String from = p.getString("from");
				String fromName = contentJ.getString("fromname");
				// Unlike the invite branch, a join request expects additional_msg to be present;
				// without it the exception is caught and no dialog opens.
				String addition = contentJ.getString("additional_msg");
				UserGroupRequestDialog frame = new UserGroupRequestDialog(from, fromName, groupId, groupName, addition);
				frame.setVisible(true);
				frame.requestFocus();
				frame.toFront();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Stores each visitor record in the data manager; the empty syncExec after each one waits for
	 * the display thread to run it.
	 */
	private void processGetInfo(IMEvent event)
	{
		JSONObject p = (JSONObject)event.getSource();
		JSONArray visitors = p.getJSONArray("visitors");
		for( int i=0;i<visitors.size();i++ )
		{
			p = visitors.getJSONObject(i);
			logger.info("获取访客信息,"+p.toString());
			DataManager.getDataManager().addVisitorData(p);
			this.getDisplay().syncExec(new Runnable(){
				@Override
				public void run() {
				}});
			
		}
	}
	
	/**
	 * Shows a pass-dialog request as a popup; the message sits html-encoded in msgdata inside the
	 * JSON-encoded content.
	 */
	private void processPassDlgReq(IMEvent event)
	{
		JSONObject p = (JSONObject)event.getSource();
		String content = p.getString("content");
		JSONObject pcontent = JSONObject.fromObject( content);
		String msgdata = pcontent.getString("msgdata");
		msgdata = IMUtils.htmlDecode(msgdata);
		int fromtype = p.getInt("fromtype");
		String from = p.getString("from");

		String name = IMClient.getApp().getChatManager().getDialogFromName(fromtype, from);
		IMClient.getApp().getChatManager().showMessagePopupShell(msgdata, from,name);
	}
	
	/**
	 * 系统消息
	 * @param event
	 */
	private void processSysMessage(IMEvent event)
	{
		JSONObject p = (JSONObject)event.getSource();
		// The content is read as plain text first, so the popup fallback below can show it.
		String text = p.getString("content");
		int fromtype = p.getInt("fromtype");
		String from = p.getString("from");

		// If the content is a JSON object whose nextaction is GET_USER_GROUP_LIST, the group list
		// is requested; other nextaction values do nothing, and any failure to read it shows the
		// text as a popup instead.
		try{
			JSONObject contentJ = p.getJSONObject("content");
			String nextAction = contentJ.getString("nextaction");
			if( nextAction.equalsIgnoreCase("GET_USER_GROUP_LIST") )
			{
				IMClient.getApp().getClientLogic().sendGetUserGroupList();
			}
		}
		catch(Exception e)
		{
			String name = IMClient.getApp().getChatManager().getDialogFromName(fromtype, from);
			IMClient.getApp().getChatManager().showMessagePopupShell(text, from,name);
		}
	}
	
	/**
	 * Runs on the display thread and applies the full init packet: visitors, departments, users,
	 * servicers, business friend groups and members, and user groups, then fills the trees and
	 * moves to the main panel.
	 */
	public void processInitSuccess(final IMEvent event)
	{
		this.getDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				JSONObject data = (JSONObject)event.getSource();
				JSONArray visitors = null;
				if( data.containsKey("visitors") )
				{
					visitors     = data.getJSONArray("visitors");
				}
				JSONArray dept = null;
				if( data.containsKey("dept") )
				{
					dept         = data.getJSONArray("dept");
				}
				JSONArray users = null;
				if( data.containsKey("users") )
				{
					users        = data.getJSONArray("users");
					Log.debug("users: "+users);
				}
				
				JSONArray servicer = null;
				if( data.containsKey("servicer") )
				{
					servicer    = data.getJSONArray("servicer");
					DataManager.getDataManager().setServicers(servicer);
				}
				
				JSONArray bfpart = null;
				// Business friend groups are cleared and rebuilt only when "bfpart" is present;
				// bfusers are added on top of whatever is already stored.
				if( data.containsKey("bfpart") )
				{
					BusinessFriendManager.getBusinessFriendManager().clean();
					bfpart = data.getJSONArray("bfpart");
					
					 for( int i=0;i<bfpart.size();i++ )
					 {
						 
						 JSONObject item = (JSONObject)bfpart.get(i);
						 int groupId = item.getInt("partid");
						 String groupName = item.getString("partname");
						 BusinessFriendManager.getBusinessFriendManager().addGroup(groupId, groupName);
					 }
				}
				 
				JSONArray bfusers = null;
				if( data.containsKey("bfusers") )
				{
					bfusers = data.getJSONArray("bfusers");
					for( int i=0;i<bfusers.size();i++ )
					{
						 JSONObject item = (JSONObject)bfusers.get(i);
						 int groupId = 0;
						 if( item.containsKey("partid") )
						 {
							 groupId = item.getInt("partid");
						 }
						 
						String userId = item.getString("userid");
						 // The raw user record is stored first so that getUser can build the User
						 // object that is added as a friend.
						 DataManager.getDataManager().addUserData(item);
						 User user = DataManagerHelper.getDataManagerHelper().getUser(userId);
						 BusinessFriendManager.getBusinessFriendManager().addFriend(user);
					}
				}
				
				if( businessFriendPanel != null )
				{
					businessFriendPanel.updateData(BusinessFriendManager.getBusinessFriendManager().getGroupTable());
				}
				
				// A missing key leaves the matching array null, and that null is passed on to
				// setDepartment, setUsers and the tree methods as it is.
				DataManager.getDataManager().setDepartment(dept);
				DataManager.getDataManager().setUsers(users);
				
				JSONArray userGroups  = null;
				if( data.containsKey("usergroup") )
				{
					 userGroups = data.getJSONArray("usergroup");
					 
					 UserGroupManager.getUserGroupManager().clean();
					 for( int i=0;i<userGroups.size();i++ )
					 {
						 JSONObject item = (JSONObject)userGroups.get(i);
						 UserGroup group = new UserGroup(item);
						 UserGroupManager.getUserGroupManager().addUserGroup(group);
					 }
				}
				
				if( userGroupPanel != null )
				{
					userGroupPanel.updateData(UserGroupManager.getUserGroupManager().getUserGroupTable());
				}
					
				if( discussionGroupPanel != null )
				{
					discussionGroupPanel.updateData(UserGroupManager.getUserGroupManager().getUserGroupTable());
				}
				
				
				// The first packet after login, reLogin, setExit or reInitUserData builds the
				// trees; later packets only update them.
				if( !isInited )
				{
					colleagueTree.initColleagueTree(dept,users);
					visitorTree.initVisitorsTree(visitors);
					isInited = true;
					logger.info("processInitSuccess: Not Inited");
				}
				else
				{
					colleagueTree.updateColleagueTree(dept,users);
					visitorTree.updateVisitorsTree(visitors);
					logger.info("processInitSuccess: Is Inited");
				}

				updateLoginUserSignHeader();
				// loadMainWindowPanel calls syncExec again, which SWT runs inline here because
				// this code is already on the display thread.
				loadMainWindowPanel();
				
				getRecentTalkTree().refreshSyn();
			}

			// Shows the user's stored signature, if any, in the sign item and always sets the head
			// image using the online status.
			private void updateLoginUserSignHeader() 
			{
				String userid =IMClient.getApp().getLoginInfo().getUsername();
				JSONObject user = DataManager.getDataManager().getUserData(userid);
				
				if( user != null )
				{
					if( user.containsKey("stylename") )
					{
						String stylename = user.getString("stylename");
						signItem.setText(stylename);
						signItem.setToolTip(stylename);
					}
				}
				headItem.setImage(IMUtils.getUserHead(userid, IMConstant.STATUS_USER_ONLINE, false));
			}});
	}
	
	
	/**
	 * Shows the init error on the display thread; the waiting panel stays where it is.
	 */
	public void processInitFailure(final IMEvent event)
	{
		this.getDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				MsgBox.openErrorMsg(resBundle.getString("Error.init"));
			}});
	}

	/**
	 * A confirmed logout resets the UI through setExit on the display thread.
	 */
	public void processLogoutSuccess(IMEvent event)
	{
		this.getDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				setExit();
			}});
	}
	
	/**
	 * Resets the client state to offline with the trees marked for a rebuild, then sends a new
	 * login at once; unlike setExit, it keeps the current panel and data.
	 */
	public void reLogin()
	{
		isInited = false;
		setTrayMenuItemState(false);
		curStatus = IMConstant.STATUS_USER_OFFLINE;
		setStatusIcon(curStatus);
		setStatusPNG(curStatus);
		trayItem.setToolTipText("");
		Log.warn("重新连接reLogin");
		IMClient.getApp().getClientLogic().login();
	}
	
	/**
	 * Full reset after logout or a lost session: back to the login panel, status offline, trees
	 * and cached data cleared, HTTP sessions dropped and all chat windows closed.
	 */
	public void setExit()
	{
		isInited = false;
		switchPanel(PANEL_LOGIN);
		setTrayMenuItemState(false);
		curStatus = IMConstant.STATUS_USER_OFFLINE;
		setStatusIcon(curStatus);
		setStatusPNG(curStatus);
		trayItem.setToolTipText("");
		visitorTree.clearAll();
		colleagueTree.clearAll();
		DataManager.getDataManager().clearAll();
		HttpClientUtils.clearSessions();
		
		IMClient.getApp().getChatManager().closeAllChatWindow();
	}
	
	
	/**
	 * Shows the offline status and disables the status items without clearing any data.
	 */
	public void setOffline()
	{
		setTrayMenuItemState(false);
		curStatus = IMConstant.STATUS_USER_OFFLINE;
		setStatusIcon(curStatus);
		setStatusPNG(curStatus);
	}
	
	/**
	 * Restores the user's chosen status after a connection comes back, enabling the tray status
	 * items again.
	 */
	public void setOnline()
	{
		setTrayMenuItemState(true);
		if( curStatus == IMConstant.STATUS_USER_OFFLINE )
		{
			curStatus = selectStatus;
		}
		curStatus = selectStatus;
		setStatusIcon(curStatus);
		setStatusPNG(curStatus);
	}
	
	/**
	 * Reacts to a successful login by requesting init data, whose success event later opens the
	 * main panel, and by applying permissions, dynamic connection settings, the hotkey and the
	 * server time.
	 */
	public void processLoginSuccess(final IMEvent event)
	{
		usernameItem.setText(IMClient.getApp().getLoginInfo().getUsername());
		IMClient.getApp().getClientLogic().getInitInfo();
		showLoginInfo(resBundle.getString("LoginWindow.loading"));
		
		JSONObject data = (JSONObject)event.getSource();
		if( data.containsKey("permissions") )
		{
			IMClient.getApp().getPermissions().setPermissions(data.getJSONArray("permissions"));
		}

		if( data.containsKey("syscfgdata") )
		{
			IMClient.getApp().getConnectionCfg().setConnectionCfgDynamic(data.getString("syscfgdata"));
		}
		
		registerSystemHotKey();
		
		// The server time is parsed with the pattern yyyy-MM-dd HH:mm:ss in the local time zone;
		// if parsing fails the stack trace is printed and the client clock offset is left as it
		// was.
		if( data.containsKey("time") )
		{
			SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String ts = data.getString("time");
			try {
				Date date = df.parse(ts);
				IMUtils.setTime(date.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Switches to the main panel, enables the tray status items, redraws the status icon and text,
	 * copies the session cookie into the browser and sets the tray tooltip to the account name.
	 */
	private void loadMainWindowPanel()
	{
		this.getDisplay().syncExec(new Runnable(){
			@Override
			public void run() {
				switchPanel(PANEL_MAIN);
				setTrayMenuItemState(true);
				setStatusIcon(curStatus);
				setStatusPNG(curStatus);
				HttpClientUtils.setBrowserSessionCookie();
				trayItem.setToolTipText(IMClient.getApp().getLoginInfo().getUsername());
			}});
		
	}
	
	/**
	 * Tray items at indexes 5, 9, 10 and 12 (show main window, check update, about and exit) stay
	 * enabled at all times; every other item, separators included, is enabled only when logged in.
	 */
	private void setTrayMenuItemState(boolean logined)
	{
		MenuItem[] items = trayMenu.getItems();
		for( int i=0;i<items.length;i++ )
		{
			MenuItem item = items[i];
			item.setEnabled(logined| i==5 | i==9 | i==10 | i==12);
		}
	}
	
	/**
	 * Chooses between going back to the login panel and retrying: a cancelled login returns at
	 * once, and within 18 seconds of login() statuses 206 and 5 retry after six seconds, while
	 * anything else shows the error.
	 */
	public void processLoginFailure(final IMEvent event)
	{
		final JSONObject packet = (JSONObject)event.getSource();
		int errstatus = packet.getInt("status");
		if (IMClient.getApp().getClientLogic().isLogined() && errstatus == 5) {
			if (errstatus == 206)
				logger.warn("网络异常");
		}
		// 用户取消了登陆
		if( cancelLogin )
		{
			// This runs on the calling worker thread and waits for the display thread to switch
			// the panel.
			display.syncExec(new Runnable(){
				@Override
				public void run() {
					switchPanel(PANEL_LOGIN);
				}});	
		}
		else if( System.currentTimeMillis() - loginTime < 18000 )
		{
			if (packet.getInt("status") == 206 || packet.getInt("status") == 5 )
			{
				try
				{
					// The six-second wait blocks the thread that delivered the failure event
					// before the login is sent again.
					Thread.sleep(1000*6);
				}catch(Exception e)
				{
					logger.error("",e);
				}
				IMClient.getApp().getClientLogic().login();
			}
			else
			{
				getDisplay().syncExec(new Runnable(){
					@Override
					public void run() {
						switchPanel(PANEL_LOGIN);
						int errstatus = packet.getInt("status");
						String errorText = getLoginErrorText(errstatus);
						MsgBox.openErrorMsg(errorText);
					}});
			}
		}
		else
		{
			// After 18 seconds no retry is made, whatever the status, and the error text is shown.
			getDisplay().syncExec(new Runnable(){
				@Override
				public void run() {
					switchPanel(PANEL_LOGIN);
					int errstatus = packet.getInt("status");
					String errorText = getLoginErrorText(errstatus);
					MsgBox.openErrorMsg(errorText);
				}});
		}
	}

	/**
	 * Statuses 6, 200, 201, 203 and 204 use their own Error.<status> resource, so 203 gives the
	 * failure line and then the Error.203 text; any other status gives the timeout text followed
	 * by the number.
	 */
	private String getLoginErrorText(int errstatus)
	{
		String errorText;
		switch(errstatus)
		{
			default:
				errorText = this.resBundle.getString("LoginWindow.failure")+"\n";
				errorText += this.resBundle.getString("Error.timeout")+" "+errstatus;
				break;
			case 201:
				errorText = this.resBundle.getString("LoginWindow.failure")+"\n";
				errorText +=this.resBundle.getString("Error."+errstatus);
				 break;
			case 6:
			case 200:
			case 203:
			case 204:
				errorText = this.resBundle.getString("LoginWindow.failure")+"\n";
				errorText +=this.resBundle.getString("Error."+errstatus);
				break;
		}
		return errorText;
	}
	public int getUserState(String userId) 
	{
		return this.colleagueTree.getUserState(userId);
	}
	
	public void updateColleagueTreeUserStatus(String userId,int status,int beforeStatus)
	{
		this.colleagueTree.updateColleagueTreeUserStatus(userId,status,beforeStatus);
	}
	
	/**
	 * Sends the logout request, then one second later, on a new thread, also logs out the packet
	 * worker; the UI is reset only when the logout success event comes back.
	 */
	private void logout()
	{
		logger.info("注销...");
		// Nothing is sent unless the client is both logged in and connected.
		if( IMClient.getApp().getClientLogic().isLogined() && IMClient.getApp().getClientLogic().isConnected() )
		{	
			IMClient.getApp().getClientLogic().logout();
			
			new Thread(){
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					IMClient.getApp().getClientLogic().packetWorkerlogout();
				}
			}.start();
		}
	}
	
	/**
	 * Hides the tray icon, sends a logout when possible, then one second later on the display
	 * thread closes the connection, disposes the shell, stops sounds and exits the JVM.
	 */
	private void quit()
	{
		this.trayItem.setVisible(false);
		
		if( IMClient.getApp().getClientLogic().isLogined() && IMClient.getApp().getClientLogic().isConnected())
		{
			IMClient.getApp().getClientLogic().logout();
		}
		
		//close socket
		display.timerExec(1000, new Runnable(){
			// Runs one second after the logout call, so the connection is closed after the logout
			// has been handed off.
			public void run() {
				IMClient.getApp().getClientLogic().close();
				if( !mainWnd.isDisposed() )
				{
					mainWnd.dispose();
				}
				IMClient.getApp().getSounder().setStop(true);
				System.exit(0);
			}});
	}
	
	/**
	 * Identifier under which the hotkey is registered with JIntellitype and which onHotKey
	 * compares against.
	 */
	static final int KEY_1 = 77;
	/**
	 * Reads the saved hotkey text, for example "Ctrl+Alt+Z", and registers it globally with this
	 * window as listener; an empty setting registers nothing.
	 */
	private void registerSystemHotKey()
	{
		final String hotkeys = IMClient.getApp().getClientCfg().getPickMsgHotkey().toUpperCase();
		
		try
		{
			if(  hotkeys.equals("") )
			{
				return;
			}
		
			// Modifier flags are summed for each of CTRL, ALT and SHIFT found in the text, so
			// "CTRL+ALT+Z" gives MOD_CONTROL plus MOD_ALT.
			int hotkey = 0;
			if( hotkeys.indexOf("CTRL") != -1 )
			{
				hotkey+= JIntellitype.MOD_CONTROL;
			}
			if( hotkeys.indexOf("ALT") != -1 )
			{
				hotkey += JIntellitype.MOD_ALT;
			}
			if( hotkeys.indexOf("SHIFT") != -1 )
			{
				hotkey += JIntellitype.MOD_SHIFT;
			}
			
			// The key is the first character of the last "+"-separated part, so "CTRL+ALT+Z"
			// registers 'Z'.
			String[] ss = hotkeys.split("[+]");
			String key = ss[ss.length-1].trim();
			JIntellitype.getInstance().registerHotKey(KEY_1,hotkey,key.charAt(0));
			JIntellitype.getInstance().addHotKeyListener(this);
			logger.info("register system hotkey @"+hotkeys);
		}catch(Exception e )
		{
			// Any failure, such as registration throwing or an empty last part, is only logged and
			// the client goes on without the hotkey.
			logger.warn("register system hotkey failure:"+hotkeys);
		}
	}

	/**
	 * On the registered hotkey, the display thread shows one pending chat event if any are queued,
	 * otherwise the main window, the same choice a tray click makes.
	 */
	@Override
	public void onHotKey(int key) 
	{
		if( KEY_1 == key )
		{
				System.out.println("On hot key:"+KEY_1);
				IMClient.getApp().getMainWnd().getDisplay().asyncExec(new Runnable(){
					public void run() {
						if( ChatManager.getChatManager().getPendingQueueSize() > 0 )
						{
							ChatManager.getChatManager().popupPendingEvent();
						}else
						{
							showMainWnd();
						}
					}});
			}
	}
	/**
	 * Makes the shell topmost or not through Win32 at its current bounds and raises it; with the
	 * keep-in-front setting on, the shell already has ON_TOP and this call changes nothing.
	 */
	public void setMainWndTopMost(boolean topmost) 
	{
		if( !IMClient.getApp().getClientCfg().isKeepFront() )
		{
			Rectangle rect = this.mainWnd.getBounds();
			final int topm = topmost?OS.HWND_TOPMOST : OS.HWND_NOTOPMOST;
			final long handle = IMClient.getApp().getMainWnd().getMainShell().handle;
			OS.SetWindowPos(handle, topm, rect.x, rect.y, rect.width, rect.height, 0);
			OS.BringWindowToTop(handle);
		}
	}
}
