/*
 * Builds a system-modal dialog that shows and edits the proxy settings held in the client's login
 * configuration. The constructor creates the shell, sizes it, centres it and calls initContent.
 * initContent lays out OK and Cancel buttons and the inner ProxySettingPanel. open must be called
 * afterwards to show the window. The panel fills its widgets from the shared ProxyInfo when they
 * are built, and OK copies the widget values back into that object and saves it before the shell
 * closes. Once opened, disposing the shell tells the main window to drop its "systemsetting"
 * entry.
 */
package com.im.client.ui;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.proxy.ProxyInfo;
import com.im.client.ui.manager.ThemeManager;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.widgets.HotKeyText;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.sf.feeling.swt.win32.extension.widgets.CButton;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

public class ProxySettingWindow {
	private Display display;
	private Shell setWnd;
	private ShellWrapper wrapper;
	private ThemeRender themeRender;
	private ResourceBundle resBundle;
	private CLabel selectedLabel;
	private MouseListener menulistener;
	private Composite selectedMenuPanel;
	private SelectionListener catalogListener;

	private final static int MENU_PANEL_HEIGHT = 270;
	private final static int LEFT_PANEL_WIDTH = 100;
	private final static int BTN_WIDTH = 80;
	private final static int BTN_HEIGHT = 23;

	public final static int STYLE_NETWORKSETTING = 1;
	public final static int STYLE_ALL = 0;

	private int style = STYLE_ALL;

	private Browser browser = null;

	/**
	 * Holds the editable proxy widgets; saveSetting only delegates to it, and initContent creates
	 * it before the window can be shown, so OK always finds it set.
	 */
	private ProxySettingPanel proxySettingPage;

	public ProxySettingWindow() {
		display = IMClient.getApp().getMainWnd().getDisplay();
		resBundle = IMClient.getApp().getClientCfg().getResBundle();
		// SYSTEM_MODAL blocks input to other windows while the dialog is up; DIALOG_TRIM gives the
		// title bar and close box.
		setWnd = new Shell(display, SWT.DIALOG_TRIM | SWT.MIN | SWT.SYSTEM_MODAL);
		setWnd.setText(resBundle.getString("LoginWindow.setnetwork")); //$NON-NLS-1$
		setWnd.setLayout(new FormLayout());
		themeRender = ThemeManager.getThemeManager().getThemeRender();
		resBundle = IMClient.getApp().getClientCfg().getResBundle();

		// The size must be set before the location, because the centring point is computed from
		// the shell size.
		setWnd.setSize(410, 240);
		setWnd.setLocation(IMUtils.getCentreScreenPoint(setWnd.getSize()));
		initContent();
	}

	/**
	 * OK is anchored at 30% of the shell width and 20 px above the bottom, and Cancel sits 10 px
	 * right of OK. For a 400 px wide client area, OK spans x=120..200 and Cancel spans 210..290.
	 * The panel is created last, and its layout data spans the whole shell.
	 */
	void initContent() {
		setWnd.setLayout(new FormLayout());
		setWnd.setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());
		FormData fd = new FormData();
		// 确定/取消按钮
		CButton okBtn = new CButton(setWnd, SWT.PUSH, themeRender);// 这里使用自定义Button
		okBtn.setText(resBundle.getString("SetWindow.ok")); //$NON-NLS-1$
		fd = new FormData(BTN_WIDTH, BTN_HEIGHT);
		fd.left = new FormAttachment(30, 0);
		fd.bottom = new FormAttachment(100, -20);
		okBtn.getControl().setLayoutData(fd);
		// 设置回调，为缺省事件
		okBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				saveSetting();
				setWnd.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// 取消按钮
		CButton cancelBtn = new CButton(setWnd, SWT.PUSH, themeRender);
		cancelBtn.setText(resBundle.getString("SetWindow.cancel")); //$NON-NLS-1$
		fd = new FormData(BTN_WIDTH, BTN_HEIGHT);
		fd.left = new FormAttachment(okBtn.getControl(), 10);
		fd.bottom = new FormAttachment(100, -20);
		cancelBtn.getControl().setLayoutData(fd);
		// 设置回调，为缺省事件
		cancelBtn.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				setWnd.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The constructor only creates an empty composite; initContents must run before any
		// saveSetting call, because saveSetting reads the widgets it creates.
		proxySettingPage = new ProxySettingPanel(setWnd, SWT.NONE);
		proxySettingPage.initContents();
	}

	/**
	 * wrapShell may return null. In that case the plain shell gets the theme background and is
	 * opened directly. INHERIT_FORCE makes child widgets take the parent's background in both
	 * branches.
	 */
	public void open() {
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
		// The dispose listener is registered only here, so a window that was constructed but never
		// opened does not notify the main window.
		setWnd.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				IMClient.getApp().getMainWnd().removeWindow("systemsetting"); //$NON-NLS-1$
			}
		});
	}

	void saveSetting() {
		proxySettingPage.saveSetting();
	}

	/**
	 * Inner class, so it uses the outer display for its white background; it reads and writes the
	 * ProxyInfo from the client configuration.
	 */
	class ProxySettingPanel extends Composite {
		private HotKeyText txtGetMsg;
		private boolean hasprocesskey = false;

		Combo proxyTypeCombo;
		Text proxyAddressText;
		Text passwordText;
		Text proxyPortText;
		Text userNameText;

		/**
		 * Field initializers run during construction, so this is the object fetched when the panel
		 * is built. saveSetting fetches it again instead of using this field.
		 */
		ProxyInfo proxyInfo = IMClient.getApp().getClientCfg().getLoginInfo().getProxyInfo();
		private ResourceBundle resBundle = IMClient.getApp().getClientCfg().getResBundle();

		public ProxySettingPanel(Composite parent, int style) {
			super(parent, style);
		}

		/**
		 * Widgets sit in three 100 px wide columns at left offsets 30, 170 and 286, covering
		 * x=30..130, 170..270 and 286..386, which fits the 410 px shell. Each row attaches to the
		 * widget above it: header, separator, labels, inputs, second labels, second inputs.
		 */
		public void initContents() {
			final int textWidth = 100;
			final int textHeight = 20;
			FormData fd = new FormData();
			Composite panel = this;
			panel.setLayout(new FormLayout());
			panel.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			fd.top = new FormAttachment(0, 0);
			fd.bottom = new FormAttachment(100, 0);
			fd.left = new FormAttachment(0, 0);
			fd.right = new FormAttachment(100, 0);
			panel.setLayoutData(fd);

			Label proxySetLabel = new Label(panel, SWT.NONE);
			proxySetLabel.setText(resBundle.getString("ProxySetting.proxysetting"));
			fd = new FormData();
			fd.top = new FormAttachment(0, 25);
			fd.left = new FormAttachment(0, 10);
			proxySetLabel.setLayoutData(fd);

			Label sp = new Label(panel, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
			fd = new FormData();
			fd.top = new FormAttachment(proxySetLabel, 10);
			fd.left = new FormAttachment(0, 10);
			fd.right = new FormAttachment(100, -10);
			sp.setLayoutData(fd);

			Label proxyTypeLabel = new Label(panel, SWT.NONE);
			proxyTypeLabel.setText(resBundle.getString("ProxySetting.proxytype"));
			fd = new FormData();
			fd.top = new FormAttachment(proxySetLabel, 20);
			fd.left = new FormAttachment(0, 30);
			proxyTypeLabel.setLayoutData(fd);

			Label addressLabel = new Label(panel, SWT.NONE);
			addressLabel.setText(resBundle.getString("ProxySetting.proxyaddress"));
			fd = new FormData();
			fd.top = new FormAttachment(proxySetLabel, 20);
			fd.left = new FormAttachment(0, 170);
			addressLabel.setLayoutData(fd);

			Label portLabel = new Label(panel, SWT.NONE);
			portLabel.setText(resBundle.getString("ProxySetting.proxyport"));
			fd = new FormData();
			fd.top = new FormAttachment(proxySetLabel, 20);
			fd.left = new FormAttachment(0, 286);
			portLabel.setLayoutData(fd);

			proxyTypeCombo = new Combo(panel, SWT.READ_ONLY);
			fd = new FormData(textWidth, textHeight);
			fd.top = new FormAttachment(proxyTypeLabel, 5);
			fd.left = new FormAttachment(0, 30);
			fd.width = 100;
			proxyTypeCombo.setLayoutData(fd);
			proxyTypeCombo.add(resBundle.getString("ProxySetting.dontuseproxy"));
			proxyTypeCombo.add(resBundle.getString("ProxySetting.socks5proxy"));
			proxyTypeCombo.add(resBundle.getString("ProxySetting.httpproxy"));

			// Combo indexes follow the order of the add calls above: 0 = none, 1 = SOCKS5, 2 =
			// HTTP. Any other type leaves the combo with no selection.
			ProxyInfo.ProxyType proxyType = proxyInfo.getProxyType();
			if (proxyType == ProxyInfo.ProxyType.NONE) {
				proxyTypeCombo.select(0);
			} else if (proxyType == ProxyInfo.ProxyType.SOCKS5) {
				proxyTypeCombo.select(1);
			} else if (proxyType == ProxyInfo.ProxyType.HTTP) {
				proxyTypeCombo.select(2);
			}

			proxyAddressText = new Text(this, SWT.BORDER | SWT.SINGLE);
			fd = new FormData();
			fd.top = new FormAttachment(addressLabel, 5);
			fd.left = new FormAttachment(0, 170);
			fd.width = 100;
			proxyAddressText.setLayoutData(fd);
			if (proxyInfo.getProxyAddress() != null) {
				proxyAddressText.setText(proxyInfo.getProxyAddress());
			}

			proxyPortText = new Text(this, SWT.BORDER | SWT.SINGLE);
			fd = new FormData();
			fd.top = new FormAttachment(portLabel, 5);
			fd.left = new FormAttachment(0, 286);
			fd.width = 100;
			proxyPortText.setLayoutData(fd);
			// The port is turned into text by string concatenation, so a stored 8080 shows as
			// "8080".
			proxyPortText.setText(proxyInfo.getProxyPort()+"");
			
			Label nameLabel = new Label(panel, SWT.NONE);
			nameLabel.setText(resBundle.getString("ProxySetting.username"));
			fd = new FormData();
			fd.top = new FormAttachment(proxyTypeCombo, 10);
			fd.left = new FormAttachment(0, 30);
			nameLabel.setLayoutData(fd);

			Label passwordLabel = new Label(panel, SWT.NONE);
			passwordLabel.setText(resBundle.getString("ProxySetting.password"));
			fd = new FormData();
			fd.top = new FormAttachment(proxyAddressText, 10);
			fd.left = new FormAttachment(0, 170);
			passwordLabel.setLayoutData(fd);

			Label domainLabel = new Label(panel, SWT.NONE);
			domainLabel.setText(resBundle.getString("ProxySetting.domain"));
			fd = new FormData();
			fd.top = new FormAttachment(proxyAddressText, 10);
			fd.left = new FormAttachment(0, 286);
			domainLabel.setLayoutData(fd);

			userNameText = new Text(this, SWT.BORDER | SWT.SINGLE);
			fd = new FormData();
			fd.top = new FormAttachment(nameLabel, 5);
			fd.left = new FormAttachment(0, 30);
			fd.width = 100;
			userNameText.setLayoutData(fd);
			userNameText.setText(proxyInfo.getProxyUsername());

			passwordText = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
			fd = new FormData();
			fd.top = new FormAttachment(nameLabel, 5);
			fd.left = new FormAttachment(0, 170);
			fd.width = 100;
			passwordText.setLayoutData(fd);
			passwordText.setText(proxyInfo.getProxyPassword());
			

			// The domain field is disabled and is not a field of the panel, so saveSetting never
			// reads it and it never affects the stored settings.
			Text domainText = new Text(this, SWT.BORDER | SWT.SINGLE);
			fd = new FormData();
			fd.top = new FormAttachment(nameLabel, 5);
			fd.left = new FormAttachment(0, 286);
			fd.width = 100;
			domainText.setLayoutData(fd);
			domainText.setEnabled(false);
		}

		/**
		 * Uses the same index-to-type mapping as initContents. If nothing is selected,
		 * getSelectionIndex returns -1 and the stored proxy type stays unchanged while the other
		 * fields are still overwritten.
		 */
		void saveSetting() {
			ProxyInfo proxyInfo = IMClient.getApp().getClientCfg().getLoginInfo().getProxyInfo();
			int selectIndex = proxyTypeCombo.getSelectionIndex();
			if (selectIndex == 0) {
				proxyInfo.setProxyType(ProxyInfo.ProxyType.NONE);
			} else if (selectIndex == 1) {
				proxyInfo.setProxyType(ProxyInfo.ProxyType.SOCKS5);
			} else if (selectIndex == 2) {
				proxyInfo.setProxyType(ProxyInfo.ProxyType.HTTP);
			}

			proxyInfo.setProxyAddress(proxyAddressText.getText());
			// Any text that does not parse as an integer falls back to 80: "abc" or an empty field
			// gives 80, and "8080" gives 8080. Parsed values are not range-checked, so "70000" or
			// "-1" is stored as typed.
			int port = 80;
			try{
				port = Integer.parseInt(proxyPortText.getText());
			}catch (Exception e) {
			}
			proxyInfo.setProxyPort(port);
			proxyInfo.setProxyUsername(userNameText.getText());
			proxyInfo.setProxyPassword(passwordText.getText());
			// save is called only after every field has been set, so it sees the whole update at
			// once.
			proxyInfo.save();
		}
	}
}
