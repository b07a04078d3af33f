/*
 * Builds a settings window with a left column of collapsible menu sections and a right stack of
 * pages, and writes changed values back to the client configuration. Each catalog button carries
 * its menu panel as data. Clicking the button expands that panel, collapses the one open before,
 * and selects the panel's default label, whose "panel" data becomes the top control of the
 * right-hand StackLayout. Pages that extend PageComposite are kept in pages and asked for
 * isModified and save. The personal-info page is an embedded browser whose script reports edits
 * through a callback that sets an "isModified" data flag. OK, Apply and Cancel all check every
 * page and the browser flag before saving. Widgets exist only after open has run initContents.
 */
package com.im.client.ui;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.common.IMUtils;
import com.im.client.config.ClientCfg;
import com.im.client.ui.manager.ThemeManager;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.widgets.HotKeyText;
import com.im.client.ui.widgets.MsgBox;
import com.im.client.ui.widgets.SelectFileText;

import java.util.LinkedList;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.CButton;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

public class SystemSettingWindow {
	private Display display;
	private Shell setWnd;
	private ShellWrapper wrapper;
	private ThemeRender themeRender;
	private ResourceBundle resBundle;
	/**
	 * Pages consulted by isModified and save, in creation order: normal, hotkey, sound. The
	 * personal-info browser and the status panels are not in this list; the browser is checked
	 * through its own data flag instead.
	 */
	private LinkedList<PageComposite> pages = new LinkedList<PageComposite>();
	/**
	 * Label currently highlighted in the menu column, or null before the first selection;
	 * selectLabel restores it to its parent's colours when another label is chosen.
	 */
	private CLabel selectedLabel;
	private MouseListener menulistener;
	private Composite selectedMenuPanel;// 当前被选择的区域面板。
	private SelectionListener catalogListener;
	
	/**
	 * Height given to an expanded menu panel's FormData; collapsed panels get height 0.
	 */
	static final int MENU_PANEL_HEIGHT = 270;
	private static final int LEFT_PANEL_WIDTH = 100;
	private static final int BTN_WIDTH = 80;
	private static final int BTN_HEIGHT = 23;
	private Composite rightView;
	
	public static final int STYLE_NETWORKSETTING=1;
	public static final int STYLE_ALL = 0;
	private int style=STYLE_ALL;
	/**
	 * Created by initPersonalInfoPanel while initContents runs; its widget data key "isModified"
	 * holds the flag that the page script sets and save clears.
	 */
	private Browser browser=null;
	
	/**
	 * Only creates and sizes the shell on the main window's display; no child widgets exist until
	 * open calls initContents.
	 */
	public SystemSettingWindow() {
		display = IMClient.getApp().getMainWnd().getDisplay();
		setWnd = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.TITLE
				| SWT.BORDER);
		themeRender = ThemeManager.getThemeManager().getThemeRender();
		resBundle = IMClient.getApp().getClientCfg().getResBundle();
		setWnd.setSize(500, 400);
		// The size must be set before this line because the centre point is computed from it; for
		// 500x400 the shell is offset by half of each dimension from the screen centre.
		setWnd.setLocation(IMUtils.getCentreScreenPoint(setWnd.getSize()));
	}
	
	public void setStyle(int style){
		this.style =style;
	}
	
	public Shell getShell(){
		return setWnd;
	}
	
	/**
	 * Returns true only when the label is non-null, is not already selected and carries a "panel"
	 * in its data. The page is shown first, then the new label is highlighted and the old one
	 * restored. Example: clicking the already selected label returns false and nothing is redrawn.
	 */
	private boolean selectLabel(CLabel label){
		if (label != null && selectedLabel != label) {
			Composite panel = (Composite) label.getData("panel");
			if (panel == null) {	//没有设置面板
				return false;	//退出函数
			}
			
			switchView(panel);	//对组件进行切换
			label.setBackground(ThemeManager.getThemeManager()
					.getBackgroundColor());
			label.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			label.redraw();
			
			// Restoring the previous label to its parent's colours keeps exactly one label
			// highlighted at a time.
			if (selectedLabel != null) {
				selectedLabel.setBackground(selectedLabel.getParent().getBackground());
				selectedLabel.setForeground(selectedLabel.getParent().getForeground());
				selectedLabel.redraw();
			}
			selectedLabel = label;
			return true;
		}
		return false;
	}
	
	/**
	 * Expands a menu panel by changing its FormData height rather than hiding widgets. The default
	 * label is selected first; if that fails, the layout stays as it was. Example: the first call
	 * from initContents has selectedMenuPanel null, so the basic panel grows to 270 and nothing is
	 * collapsed.
	 */
	private void relayoutLeftPanel(Composite menuPanel){
		if (menuPanel == null || menuPanel == selectedMenuPanel)
			return;

		CLabel label = (CLabel) menuPanel.getData("defaultlabel");
		// Nothing is expanded when the default label is missing, has no panel, or is already the
		// selected label.
		if(!selectLabel(label)) 
			return;
		// 展开menupanel
		FormData fd = (FormData) menuPanel.getLayoutData();
		// This works only because initContents gave the panel a FormData; changing it has no
		// visible effect until layout() runs below.
		fd.height = MENU_PANEL_HEIGHT;
		// 收缩前一个已经展开的menupanel
		if (selectedMenuPanel != null) {
			fd = (FormData) selectedMenuPanel.getLayoutData();
			fd.height = 0;
		}
		// Layout must run before selectedMenuPanel is replaced, so that both the expanded and the
		// collapsed heights are applied in one pass.
		layout();
		// 保存本次的结果
		selectedMenuPanel = menuPanel;
	}
	
	/**
	 * When the theme has wrapped the shell, the controls sit in the wrapper's client area, so that
	 * area is laid out; otherwise the shell itself is.
	 */
	private void layout(){
		if (wrapper != null){
			wrapper.getClientArea().layout();
		}
		else
			setWnd.layout();
	}
	
	
	
	/**
	 * The listeners are created first because the label and button creation below attaches them,
	 * and rightView must exist before initBasicMenuPanel because every page is created as a child
	 * of rightView.
	 */
	private void initContents() {
		setWnd.setText(resBundle.getString("SetWindow.title"));
		menulistener = new MouseListener() {
			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				// The cast holds because this listener is only added to the CLabel menu items.
				CLabel label = (CLabel) e.getSource();
				//切换到相应的设置面板。
				selectLabel(label);
			}

			public void mouseDoubleClick(MouseEvent e) {
				
			}
		};
		catalogListener = new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// The button's control data is its menu panel, stored by setData after that panel
				// is built.
				Canvas button = (Canvas) e.getSource();
				Composite panel = (Composite) button.getData();
				relayoutLeftPanel(panel);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		
		};
		
		setWnd.setLayout(new FormLayout());
		setWnd.setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());
		CButton catalog = new CButton(setWnd, SWT.PUSH, themeRender);
		catalog.getControl().setFont(UICache.getCache().getToolBarBoldFont());
		catalog.setText(resBundle.getString("SetWindow.basic"));
		FormData fd = new FormData(100, 30);
		fd.top = new FormAttachment(0, 5);
		fd.left = new FormAttachment(0, 5);
		catalog.getControl().setLayoutData(fd);
		catalog.addSelectionListener(catalogListener);
		//right view panel
		rightView = new Composite(setWnd, SWT.NONE);
		rightView.setLayout(new StackLayout());
		rightView.setBackgroundMode(SWT.INHERIT_FORCE);
		fd=new FormData();
		fd.top=new FormAttachment(0,5);
		fd.left=new FormAttachment(catalog.getControl(),5);
		fd.right=new FormAttachment(100,-5);
		fd.bottom=new FormAttachment(100,-30);
		rightView.setLayoutData(fd);
		// Building the basic menu also builds the personal-info, normal, hotkey and sound pages
		// inside rightView.
		Composite menupanel = initBasicMenuPanel();
		fd = new FormData(100, MENU_PANEL_HEIGHT);
		fd.top = new FormAttachment(catalog.getControl(), 0);
		fd.left = new FormAttachment(0, 5);
		menupanel.setLayoutData(fd);
		catalog.getControl().setData(menupanel);
		
		// With nothing selected yet, this highlights the personal-info label, shows the browser
		// page and expands the basic menu to 270 px.
		relayoutLeftPanel(menupanel);//默认设置基本设置为选中面板
		
		catalog = new CButton(setWnd, SWT.PUSH, themeRender);
		catalog.getControl().setFont(UICache.getCache().getToolBarBoldFont());
		catalog.setText(resBundle.getString("SetWindow.status"));
		fd = new FormData(100, 30);
		// Attaching the second button to the bottom of the first menu panel makes it move whenever
		// that panel's height changes between 270 and 0.
		fd.top = new FormAttachment(menupanel, 5);
		fd.left = new FormAttachment(0, 5);
		catalog.getControl().setLayoutData(fd);
		catalog.addSelectionListener(catalogListener);
		// Because the button is disabled, catalogListener never fires for it, so the status menu
		// panel keeps its height of 0.
		catalog.setEnabled(false);//直接禁用掉
		menupanel = initStatusMenuPanel();
		// The status menu starts collapsed; only relayoutLeftPanel could change this height.
		fd = new FormData(100, 0);
		fd.top = new FormAttachment(catalog.getControl(), 0);
		fd.left = new FormAttachment(0, 5);
		menupanel.setLayoutData(fd);
		catalog.getControl().setData(menupanel);
		
		CButton applyBtn = new CButton(setWnd, SWT.PUSH, themeRender);//应用按钮
		applyBtn.setText(resBundle.getString("SetWindow.apply"));
		// The three buttons form a right-aligned chain: Apply at the right edge, Cancel 10 px to
		// its left, and OK 10 px left of Cancel.
		fd = new FormData(BTN_WIDTH, BTN_HEIGHT);
		fd.right = new FormAttachment(100, -5);
		fd.bottom = new FormAttachment(100, -5);
		applyBtn.getControl().setLayoutData(fd);
		
		CButton cancelBtn = new CButton(setWnd, SWT.PUSH, themeRender);// 取消按钮
		cancelBtn.setText(resBundle.getString("SetWindow.cancel"));
		fd = new FormData(BTN_WIDTH, BTN_HEIGHT);
		fd.right = new FormAttachment(applyBtn.getControl(), -10);
		fd.bottom = new FormAttachment(100, -5);
		cancelBtn.getControl().setLayoutData(fd);
		
		CButton okBtn = new CButton(setWnd, SWT.PUSH, themeRender);// 确定按钮
		okBtn.setText(resBundle.getString("SetWindow.ok"));
		fd = new FormData(BTN_WIDTH, BTN_HEIGHT);
		fd.right = new FormAttachment(cancelBtn.getControl(), -10);
		fd.bottom = new FormAttachment(100, -5);
		okBtn.getControl().setLayoutData(fd);
		
		applyBtn.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Apply saves but keeps the window open.
				if (isModified()) {
					save();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});
		cancelBtn.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// The question is asked only when something is modified. Yes saves and No
				// discards; either way the window then closes, and unsaved control values go with
				// its widgets.
				if(isModified()
						&& MsgBox.openQuestion(resBundle
								.getString("SetWindow.savetip"), SWT.YES
								| SWT.NO | SWT.ICON_QUESTION) == SWT.YES){
					save();
				}
				setWnd.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		okBtn.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// OK saves any changes and then closes without asking.
				if (isModified()) {
					save();
				}
				setWnd.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			
			}
			
		});
	
	}

	/**
	 * Builds the contents, then wraps the shell in a themed wrapper when the theme manager
	 * supplies one and opens whichever container applies, with the same background colour in both
	 * cases.
	 */
	public void open() {
		initContents();
		setWnd.setImage(UICache.getCache().getImage("images/logo.ico"));
		wrapper = ThemeManager.getThemeManager().wrapShell(setWnd);
		if (wrapper != null) {
			wrapper.getClientArea().setBackgroundMode(SWT.INHERIT_FORCE);
			wrapper.getClientArea().setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());
			wrapper.open();
		} else {
			setWnd.setBackgroundMode(SWT.INHERIT_FORCE);
			setWnd.setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());
			setWnd.open();
		}
		// Once the shell is disposed, the main window drops its record of this window under the
		// key "systemsetting".
		setWnd.addDisposeListener(new DisposeListener(){//如果用户关闭了窗口，相应的也应该通知主窗口。
			public void widgetDisposed(DisposeEvent e) {
				IMClient.getApp().getMainWnd().removeWindow("systemsetting");
			}});
	}
	
	/**
	 * Returns true if any listed page reports a change. The browser flag is always OR-ed in,
	 * because the browser page is not in pages.
	 */
	private boolean isModified(){
		boolean b=false;
		for(int i=0;i<pages.size();i++){
			if(pages.get(i).isModified()){
				b=true;
				break;
			}
		}
		b|=isBrowserModified();
		return b;
	}
	
	/**
	 * Called from the browser callback registered in initPersonalInfoPanel when the page script
	 * reports an edit.
	 */
	private void setBrowserModified(){
		System.out.println("setModifiedFunc ");
		browser.setData("isModified", true);
	}
	/**
	 * 通过浏览器内部设置的标记判断数据是否发生变化
	 * @return
	 */
	private boolean isBrowserModified(){
		// No flag stored yet means the page has not reported any edit, so the result is false.
		Boolean b=(Boolean)browser.getData("isModified");
		if(b==null)
			b=false;
		return b;
	}
	
	/**
	 * 对设置窗口修改的所有设置参数进行保存
	 */
	private void save(){
		for(int i=0;i<pages.size();i++){
			pages.get(i).save();
		}
		// This must follow the page loop so that the stored configuration includes the values just
		// written by each page.
		IMClient.getApp().getClientCfg().save(IMClient.getApp().getMainWnd().getLoginUsername());
		if(browser!=null){
			// The page's own script performs the save; clearing the flag afterwards stops
			// isModified from reporting the browser as changed again.
			browser.execute(IMClientConst.ACTION_SERVLET_JS_SAVE);
			browser.setData("isModified", false);
			System.out.println("浏览器保存！ ");
			IMClient.getApp().getMainWnd().reInitUserData();
		}
		// This reads the value SoundPagePanel.save has just written; when it is false, nothing
		// here changes sound.
		if(IMClient.getApp().getClientCfg().isCloseAllSound()){
			IMClient.getApp().getSounder().closeAllSound();
		}
	}
	/**
	 * 将父容器中布局(StackLayout)设置为panel面板被显示就给用户显示
	 * @param panel
	 */
	private void switchView(Composite panel){
		// The cast holds because initContents gives rightView a StackLayout; only the top control
		// is visible after layout.
		StackLayout layout= (StackLayout) rightView.getLayout();
		layout.topControl=panel;
		rightView.layout();
	}
	/**
	 * 初始化基本设置界面，个人信息面板，常规设置面板。
	 * @return
	 */
	private Composite initBasicMenuPanel() {
		// Menu panel with one column of four 23 px labels, each carrying its page under the
		// "panel" data key.
		Composite panel = new Composite(setWnd, SWT.NONE);
		panel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridLayout layout = new GridLayout(1, true);
		layout.verticalSpacing = 5;
		panel.setLayout(layout);
		// 个人信息
		CLabel label = new CLabel(panel, SWT.LEFT);
		label.setText(resBundle.getString("SetWindow.personalinformation"));
		// The personal-info page is a browser container and is deliberately not added to pages.
		label.setData("panel", initPersonalInfoPanel());
		label.addMouseListener(menulistener);
		// relayoutLeftPanel reads "defaultlabel" to decide which item to select when this menu
		// expands.
		panel.setData("defaultlabel", label);// 默认被选中的菜单项
		GridData gd = null;
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 23;
		label.setLayoutData(gd);
		// 基本常规
		label = new CLabel(panel, SWT.LEFT);
		label.setText(resBundle.getString("SetWindow.normal"));
		PageComposite page = initNormalPanel();
		// Adding the page here is what makes isModified and save include it.
		pages.add(page);
		label.setData("panel", page);
		label.addMouseListener(menulistener);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 23;
		label.setLayoutData(gd);
		// 热键
		label = new CLabel(panel, SWT.LEFT);
		label.setText(resBundle.getString("SetWindow.hotkey"));
		PageComposite hkpage = initHotkeyPanel();
		pages.add(hkpage);
		label.setData("panel", hkpage);
		label.addMouseListener(menulistener);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 23;
		label.setLayoutData(gd);
		// 声音
		label = new CLabel(panel, SWT.LEFT);
		label.setText(resBundle.getString("SetWindow.sound"));
		PageComposite soundpage = initSoundPanel();
		pages.add(soundpage);
		label.setData("panel", soundpage);
		label.addMouseListener(menulistener);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 23;
		label.setLayoutData(gd);
		return panel;
	}
	
	/**
	 * 初始化状态设置界面的菜单面板
	 * @return
	 */
	private Composite initStatusMenuPanel(){
		// Status menu whose two labels map to plain composites; neither is added to pages, so they
		// never report changes or save.
		Composite panel = new Composite(setWnd, SWT.NONE);
		panel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridLayout layout = new GridLayout(1, true);
		layout.verticalSpacing = 5;
		panel.setLayout(layout);
		CLabel label = new CLabel(panel, SWT.LEFT);
		label.setText(resBundle.getString("SetWindow.onlinestatus"));
		panel.setData("defaultlabel", label);//默认被选中的菜单项
		label.setData("panel", initOnlineStatusPanel());
		label.addMouseListener(menulistener);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 23;
		label.setLayoutData(gd);
		// 自动回复
		label = new CLabel(panel, SWT.LEFT);
		label.setText(resBundle.getString("SetWindow.autoreply"));
		label.setData("panel", initAutoReplyPanel());
		label.addMouseListener(menulistener);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 23;
		label.setLayoutData(gd);
		return panel;
	}
	
	/**
	 * 设置界面：个人信息
	 * @return
	 */
	private Composite initPersonalInfoPanel(){
		// The FillLayout makes the browser fill the whole page area.
		Composite panel = new Composite(rightView,SWT.NONE);
		panel.setLayout(new FillLayout());
		this.browser = new Browser(panel, SWT.FLAT);
		//打开个人信息修改界面
		browser.setUrl(IMClientConst.URL_USERINFO+"?user="+IMClient.getApp().getLoginInfo().getUsername());
		// 页面中的脚本通过此函数通知数据已修改
		BrowserFunction jsSave = new BrowserFunction(browser, IMClientConst.IMCLIENTJS_SET_MODIFIED) {
			public Object function(Object[] args) {
				setBrowserModified();
				return null;
			}
		};
		return panel;
	}
	
	/**
	 * 设置界面：常规设置
	 * @return
	 */
	private PageComposite initNormalPanel(){
		// Each page is created inside rightView so that switchView can make it the StackLayout's
		// top control.
		PageComposite page= new NormalPagePanel(rightView,SWT.NONE);
		page.initContents();
		return page;
	}
	
	private PageComposite initHotkeyPanel(){
		PageComposite page= new HotKeyPagePanel(rightView,SWT.NONE);
		page.initContents();
		return page;
	}
	
	private PageComposite initSoundPanel(){
		PageComposite page= new SoundPagePanel(rightView,SWT.NONE);
		page.initContents();
		return page;
	}

	/**
	 * Returns an empty composite, so selecting its label shows a blank page.
	 */
	private Composite initOnlineStatusPanel(){
		return new Composite(rightView,SWT.NONE);
	}
	private Composite initAutoReplyPanel(){
		return new Composite(rightView,SWT.NONE);
	}
	
	/**
	 * Contract for a settings page: initContents builds the widgets and loads current values,
	 * isModified compares them with ClientCfg, and save writes them back. initContents must run
	 * first because the other two read fields that it sets.
	 */
	private abstract class PageComposite extends Composite{

		public PageComposite(Composite parent, int style) {
			super(parent, style);
		}
		public abstract void initContents();
		public abstract boolean isModified();
		public abstract void save();
	}
	private class NormalPagePanel extends PageComposite{

		private Button autoRunCheck;
		private Button autoLoginCheck;
		private Combo loginStatusCombo;
		private Button frontCheck;
		private Button autoHideCheck;
		private Button hideWhenClosedRadio;
		private Button quitWhenClosedRadio;
		

		public NormalPagePanel(Composite parent, int style) {
			super(parent, style);
		}

		
		/**
		 * Compares each control with ClientCfg and returns true at the first difference. For the
		 * close behaviour, the hide radio must be selected when the config says hide, and the quit
		 * radio otherwise.
		 */
		public boolean isModified() {
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			// 开机自动运行
			if(cfg.isAutoRun()!=autoRunCheck.getSelection())
				return true;
			// 自动登陆
			if(cfg.getLoginInfo().isAutoLogin()!=autoLoginCheck.getSelection())
				return true;
			// 登陆状态
			if(cfg.getLoginInfo().getStatus()!=loginStatusCombo.getSelectionIndex())
				return true;
			// 面板前置
			if(cfg.isKeepFront()!=frontCheck.getSelection())
				return true;
			//关闭面板时隐藏或退出
			if(cfg.isHideWhenClosed()) {
				if (!hideWhenClosedRadio.getSelection()) {
					return true;
				}
			} else {
				if (!quitWhenClosedRadio.getSelection())
					return true;
			}
			
			if(cfg.isAutoHide()!=autoHideCheck.getSelection())
				return true;
			return false;
		}

		
		/**
		 * Writes only the values that differ from ClientCfg, except the close behaviour, which is
		 * always set, and the remember-password step, which runs whenever auto-login is checked.
		 */
		public void save() {
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			// 开机自动运行
			if (cfg.isAutoRun() != autoRunCheck.getSelection()) {
				// Besides storing the flag, IMUtils.setAutoRun is called so that system startup
				// matches the checkbox.
				cfg.setAutoRun(autoRunCheck.getSelection());
				// 设置开机自动运行
				IMUtils.setAutoRun(autoRunCheck.getSelection());
			}
			// 自动登陆
			if (cfg.getLoginInfo().isAutoLogin() != autoLoginCheck
					.getSelection())
				cfg.getLoginInfo().setAutoLogin(autoLoginCheck.getSelection());
			// 自动登陆需要记住密码，同登录面板
			if (autoLoginCheck.getSelection()) {
				// Whenever auto-login is checked, even if it was unchanged, the password is marked
				// remembered and the current username and password are added to the account list.
				cfg.getLoginInfo().setRememberPassword(true);
				cfg.getLoginInfo().addAccount(cfg.getLoginInfo().getUsername(), cfg.getLoginInfo().getPassword());
			}
			// 登陆状态
			if (cfg.getLoginInfo().getStatus() != loginStatusCombo
					.getSelectionIndex())
				cfg.getLoginInfo().setStatus(loginStatusCombo.getSelectionIndex());
			// 面板前置
			if (cfg.isKeepFront() != frontCheck.getSelection())
				cfg.setKeepFront(frontCheck.getSelection());
			//关闭面板时隐藏或退出
			if (hideWhenClosedRadio.getSelection()) {
				// The close behaviour comes only from the hide radio; if neither radio is
				// selected, the result is quit.
				cfg.setHideWhenClosed(true);
			} else {
				cfg.setHideWhenClosed(false);
			}
			
			//自动隐藏
			if (cfg.isAutoHide() != autoHideCheck.getSelection()) {
				cfg.setAutoHide(autoHideCheck.getSelection());
			}
		}

		/**
		 * Lays out two groups, start-up and main window. Each group has a heading with a separator
		 * line to its right, and each control below hangs from the bottom of the one above it. The
		 * config values are loaded only after every control exists.
		 */
		public void initContents() {
			Composite panel = this;// 查找设置项面板
			panel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			panel.setLayout(new FormLayout());

			// group1开机启动
			FormData fd = new FormData();
			fd.top = new FormAttachment(0, 10);
			fd.left = new FormAttachment(0, 10);
			Label tlabel = new Label(panel, SWT.NONE);
			tlabel.setText(resBundle.getString("SetWindow.startup"));
			tlabel.setLayoutData(fd);

			// 分隔线
			Label sp = new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
			fd = new FormData();
			// A bottom attachment to a control uses that control's top edge, so the line's bottom
			// sits 7 px below the heading's top; the line starts 10 px right of the heading.
			fd.bottom = new FormAttachment(tlabel, 7);
			fd.left = new FormAttachment(tlabel, 10);
			fd.right = new FormAttachment(100, -10);
			sp.setLayoutData(fd);
			// 开机自动运行设置项
			Button prevcheck = new Button(panel, SWT.CHECK);
			this.autoRunCheck = prevcheck;
			prevcheck.setText(resBundle.getString("SetWindow.autorun"));
			fd = new FormData();
			fd.top = new FormAttachment(tlabel, 10);
			fd.left = new FormAttachment(0, 25);
			prevcheck.setLayoutData(fd);
			// 自动登录
			Button check = new Button(panel, SWT.CHECK);
			this.autoLoginCheck = check;
			check.setText(resBundle.getString("SetWindow.autologin"));
			fd = new FormData();
			fd.top = new FormAttachment(prevcheck, 10);
			fd.left = new FormAttachment(0, 25);
			check.setLayoutData(fd);
			prevcheck = check;
			// 登陆状态
			Label label = new Label(panel, SWT.NONE);
			label.setText(resBundle.getString("SetWindow.loginstatus"));
			fd = new FormData();
			fd.top = new FormAttachment(prevcheck, 10);
			fd.left = new FormAttachment(0, 25);
			label.setLayoutData(fd);
			// 状态选择框
			Combo combo = new Combo(panel, SWT.READ_ONLY);
			this.loginStatusCombo = combo;
			fd = new FormData();
			// An offset of 5 instead of 10 lifts the combo slightly so it lines up with its label,
			// which uses 10.
			fd.top = new FormAttachment(prevcheck, 5);
			fd.left=new FormAttachment(label,5);
			fd.width = 100;
			combo.setLayoutData(fd);
			combo.add(resBundle.getString("Status.online"));
			combo.add(resBundle.getString("Status.away"));
			combo.add(resBundle.getString("Status.busy"));
			combo.add(resBundle.getString("Status.hide"));
			
			// 主面板设置 group2
			tlabel = new Label(panel, SWT.NONE);
			tlabel.setText(resBundle.getString("SetWindow.mainwnd"));
			tlabel.setLayoutData(fd);
			fd = new FormData();
			fd.top = new FormAttachment(combo, 15);
			fd.left = new FormAttachment(0, 10);
			tlabel.setLayoutData(fd);
			// 分割线
			sp = new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
			fd = new FormData();
			fd.bottom = new FormAttachment(tlabel, 7);
			fd.left = new FormAttachment(tlabel, 10);
			fd.right = new FormAttachment(100, -10);
			sp.setLayoutData(fd);
			// 主面板前置
			check = new Button(panel, SWT.CHECK);
			frontCheck = check;
			check.setText(resBundle.getString("SetWindow.front"));
			fd = new FormData();
			fd.top = new FormAttachment(tlabel, 10);
			fd.left = new FormAttachment(0, 25);
			check.setLayoutData(fd);
			prevcheck = check;
			//自动隐藏
			check = new Button(panel, SWT.CHECK);
			autoHideCheck = check;
			check.setText(resBundle.getString("SetWindow.autohide"));
			fd = new FormData();
			fd.top = new FormAttachment(prevcheck, 10);
			fd.left = new FormAttachment(0, 25);
			check.setLayoutData(fd);
			prevcheck = check;
			
			//关闭主面板,toggle
			//关闭选项
			label=new Label(panel, SWT.NONE);
			label.setText(resBundle.getString("SetWindow.closepanel"));
			fd=new FormData();
			fd.top=new FormAttachment(prevcheck,10);
			fd.left=new FormAttachment(0,25);
			label.setLayoutData(fd);
			//最小化到托盘
			check=new Button(panel,SWT.RADIO);
			hideWhenClosedRadio = check;
			check.setText(resBundle.getString("SetWindow.hide"));
			fd=new FormData();
			fd.top=new FormAttachment(label,10);
			fd.left=new FormAttachment(0,50);
			check.setLayoutData(fd);
			prevcheck=check;
			//直接退出
			check=new Button(panel,SWT.RADIO);
			quitWhenClosedRadio = check;
			check.setText(resBundle.getString("SetWindow.quit"));
			fd=new FormData();
			fd.top=new FormAttachment(prevcheck,10);
			fd.left=new FormAttachment(0,50);
			check.setLayoutData(fd);
			prevcheck=check;
			
			//默认选择
			// 读入缓存数据
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			autoRunCheck.setSelection(cfg.isAutoRun());
			// 自动登陆
			autoLoginCheck.setSelection(cfg.getLoginInfo().isAutoLogin());
			// 登陆状态
			loginStatusCombo.select(cfg.getLoginInfo().getStatus());
			// 主面板前置
			frontCheck.setSelection(cfg.isKeepFront());
			
			autoHideCheck.setSelection(cfg.isAutoHide());//自动隐藏
			if (cfg.isHideWhenClosed()) {
				hideWhenClosedRadio.setSelection(true);
			} else {
				quitWhenClosedRadio.setSelection(true);
			}

			// These two listeners keep the hide and quit radios mutually exclusive by setting both
			// explicitly on every selection.
			hideWhenClosedRadio.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					hideWhenClosedRadio.setSelection(true);
					quitWhenClosedRadio.setSelection(false);
				}
			});
			quitWhenClosedRadio.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					hideWhenClosedRadio.setSelection(false);
					quitWhenClosedRadio.setSelection(true);
				}
			});

		}
		
	}
	
	private class HotKeyPagePanel extends PageComposite{

		/**
		 * Hotkey field loaded from the pick-message hotkey in ClientCfg; its own isModified is
		 * what this page reports.
		 */
		private HotKeyText txtGetMsg;//提取消息热键编辑框
		private boolean hasprocesskey=false;
		
		public HotKeyPagePanel(Composite parent, int style) {
			super(parent, style);
		}
		
		public void initContents(){
			Composite panel = this;// 查找设置项面板
			panel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			panel.setLayout(new FormLayout());

			// group1全局热键
			FormData fd = new FormData();
			fd.top = new FormAttachment(0, 10);
			fd.left = new FormAttachment(0, 10);
			Label tlabel = new Label(panel, SWT.NONE);
			tlabel.setText("全局热键");
			tlabel.setLayoutData(fd);

			// 分隔线
			Label sp = new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
			fd = new FormData();
			fd.bottom = new FormAttachment(tlabel, 7);
			fd.left = new FormAttachment(tlabel, 10);
			fd.right = new FormAttachment(100, -10);
			sp.setLayoutData(fd);
			
			//提取消息热键
			Label lblgetmsg=new Label(panel,SWT.NONE);
			lblgetmsg.setText("提取消息:");
			fd=new FormData();
			fd.top=new FormAttachment(tlabel, 15);
			fd.left=new FormAttachment(0,25);
			lblgetmsg.setLayoutData(fd);
			//编辑框
			HotKeyText txtgetmsg = new HotKeyText(panel, SWT.SINGLE|SWT.BORDER);
			fd = new FormData();
			fd.top = new FormAttachment(tlabel, 10);
			fd.left = new FormAttachment(lblgetmsg, 5);
			fd.width = 180;
			txtgetmsg.setLayoutData(fd);
			txtGetMsg = txtgetmsg;
			//读取配置对txtgetmsg进行初始化
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			// The widget is filled from the stored keys, so its modified state starts from the
			// saved configuration.
			txtGetMsg.setKeys(cfg.getPickMsgHotkey());
		}

		
		public boolean isModified() {
			return txtGetMsg.isModified();
		}

		
		public void save() {
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			// Writes the widget's keys into ClientCfg when they are not the same object as the
			// stored value.
			if(cfg.getPickMsgHotkey()!=txtGetMsg.getKeys()){
				cfg.setPickMsgHotkey(txtGetMsg.getKeys());
			}
		}
		
	}
	
	private class SoundPagePanel extends PageComposite{
		/**
		 * Set on any click of the close-sound checkbox, even one that restores the original state,
		 * and never cleared in this class, so the page then stays modified.
		 */
		private boolean closeSoundModify=false;
		/**
		 * Package-private checkbox read by save; its stored value decides whether save in the
		 * outer window stops all sound.
		 */
		Button btnCloseSound=null;
		private SelectFileText sftOnlineSound=null;
		private SelectFileText sftOfflineSound=null;
		private SelectFileText sftNewMessageSound=null;
		private SelectFileText sftAVCallSound=null;
		
		public SoundPagePanel(Composite parent, int style) {
			super(parent, style);
		}
		
		
		public void initContents() {
			Composite panel = this;// 查找设置项面板
			panel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			panel.setLayout(new FormLayout());

			// 关闭所有声音
			FormData fd = new FormData();
			fd.top = new FormAttachment(0, 10);
			fd.left = new FormAttachment(0, 10);
			Button btnclosesound = new Button(panel,SWT.CHECK);
			btnclosesound.setText("关闭所有声音");
			btnclosesound.setLayoutData(fd);
			btnCloseSound=btnclosesound;
			
			Label tlabel = new Label(panel, SWT.NONE);
			tlabel.setText("系统声音提示");
			fd = new FormData();
			fd.top=new FormAttachment(btnclosesound, 10);
			fd.left = new FormAttachment(0, 10);
			tlabel.setLayoutData(fd);

			// 分隔线
			Label sp = new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
			fd = new FormData();
			fd.bottom = new FormAttachment(tlabel, 7);
			fd.left = new FormAttachment(tlabel, 10);
			fd.right = new FormAttachment(100, -10);
			sp.setLayoutData(fd);
			
			Label lblonline = new Label(panel, SWT.NONE);
			lblonline.setText("访客/好友上线:");
			fd = new FormData();
			fd.top = new FormAttachment(tlabel, 15);
			fd.left = new FormAttachment(0, 25);
			lblonline.setLayoutData(fd);
			// 上线声音
			SelectFileText sftonline = new SelectFileText(panel, SWT.NONE);
			fd = new FormData();
			fd.top = new FormAttachment(tlabel, 5);
			fd.left = new FormAttachment(lblonline, 5);
			sftonline.setLayoutData(fd);
			this.sftOnlineSound=sftonline;
			// 离线
			Label lbloffline = new Label(panel, SWT.NONE);
			lbloffline.setText("访客/好友离线:");
			fd = new FormData();
			fd.top = new FormAttachment(lblonline, 15);
			fd.left = new FormAttachment(0, 25);
			lbloffline.setLayoutData(fd);
			// 离线声音路径
			SelectFileText sftoffline = new SelectFileText(panel, SWT.NONE);
			fd = new FormData();
			fd.top = new FormAttachment(lblonline, 5);
			fd.left = new FormAttachment(lbloffline, 5);
			sftoffline.setLayoutData(fd);
			this.sftOfflineSound=sftoffline;
			//新消息
			Label lblnewmessage = new Label(panel, SWT.NONE);
			lblnewmessage.setText("新消息:");
			fd = new FormData();
			fd.top = new FormAttachment(lbloffline, 15);
			fd.left = new FormAttachment(0, 25);
			lblnewmessage.setLayoutData(fd);
			//新消息到来语音播放路径
			SelectFileText sftnewmessage = new SelectFileText(panel, SWT.NONE);
			fd = new FormData();
			fd.top = new FormAttachment(lbloffline, 5);
			fd.left = new FormAttachment(lblnewmessage, 48);
			sftnewmessage.setLayoutData(fd);
			this.sftNewMessageSound=sftnewmessage;
			
			//语音视频呼叫
			Label lblavcall = new Label(panel, SWT.NONE);
			lblavcall.setText("语音视频呼叫:");
			fd = new FormData();
			fd.top = new FormAttachment(lblnewmessage, 15);
			fd.left = new FormAttachment(0, 25);
			lblavcall.setLayoutData(fd);
			//语音视频呼叫声音路径
			SelectFileText sftavcall = new SelectFileText(panel, SWT.NONE);
			fd = new FormData();
			fd.top = new FormAttachment(lblnewmessage, 5);
			fd.left = new FormAttachment(lblavcall, 12);
			sftavcall.setLayoutData(fd);
			this.sftAVCallSound=sftavcall;
			
			//初始化组件
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			// Loads the close-sound flag and the four sound file paths from ClientCfg after all
			// the widgets are created.
			btnCloseSound.setSelection(cfg.isCloseAllSound());
			sftonline.setSelectFile(cfg.getOnlineSoundFile());
			sftoffline.setSelectFile(cfg.getOfflineSoundFile());
			sftnewmessage.setSelectFile(cfg.getMessageSoundFile());
			sftavcall.setSelectFile(cfg.getAudioSoundFile());
			btnclosesound.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					closeSoundModify=true;
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		}

		
		/**
		 * True if the checkbox was ever clicked or any of the four file fields reports a change.
		 */
		public boolean isModified() {
			if(closeSoundModify||sftOnlineSound.isModified()||sftOfflineSound.isModified()||sftNewMessageSound.isModified()
					||sftAVCallSound.isModified())
				return true;
			return false;
		}

		
		/**
		 * Writes all five values unconditionally, so the outer save copies the current widget
		 * state even for fields that were not edited.
		 */
		public void save() {
			ClientCfg cfg = IMClient.getApp().getClientCfg();
			cfg.setCloseAllSound(btnCloseSound.getSelection());
			cfg.setOnlineSoundFile(sftOnlineSound.getSelectFile());
			cfg.setOfflineSoundFile(sftOfflineSound.getSelectFile());
			cfg.setMessageSoundFile(sftNewMessageSound.getSelectFile());
			cfg.setAudioSoundFile(sftAVCallSound.getSelectFile());
		}
		
		
	}

}
