package com.im.client.ui;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.proxy.ProxyInfo;
import com.im.client.ui.manager.ThemeManager;
import com.im.client.ui.manager.UICache;
import com.im.client.ui.misc.BrowserUtils;
import com.im.client.ui.widgets.HotKeyText;
import com.im.client.update.UpdateConfig;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.sf.feeling.swt.win32.extension.widgets.CButton;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

/**
 * Small system-modal About window. It shows the version name and number from update.properties,
 * with an OK button that closes it. The content is built by the inner AboutPanel.
 */
public class AboutWindow {
	private Display display;
	private Shell aboutWnd;
	private ShellWrapper wrapper;
	private ThemeRender themeRender;
	private ResourceBundle resBundle ;
	private CLabel selectedLabel;
	private MouseListener menulistener;
	private Composite selectedMenuPanel;
	private SelectionListener catalogListener;
	private static final int MENU_PANEL_HEIGHT=270;
	private static final int LEFT_PANEL_WIDTH=100;
	private static final int BTN_WIDTH=80;
	private static final int BTN_HEIGHT=23;
	
	public static final int STYLE_NETWORKSETTING=1;
	public static final int STYLE_ALL=0;
	private int style=STYLE_ALL;
	private Browser iconPreview=null;
	private AboutPanel aboutPanel;
	UpdateConfig updateConfig;
	
	
	/**
	 * Needs the main window to exist, since its display is used here; the shell is 300 by 230 and
	 * is centred on screen from that size.
	 */
	public AboutWindow() {
		display=IMClient.getApp().getMainWnd().getDisplay();
		resBundle = IMClient.getApp().getClientCfg().getResBundle();
		aboutWnd=new Shell(display,SWT.TITLE |SWT.CLOSE|SWT.MIN|SWT.BORDER|SWT.SYSTEM_MODAL);
		aboutWnd.setText(resBundle.getString("MainWindow.about"));
		aboutWnd.setLayout(new FormLayout());
		themeRender=ThemeManager.getThemeManager().getThemeRender();
		resBundle=IMClient.getApp().getClientCfg().getResBundle();
		aboutWnd.setSize(300, 230);
	    aboutWnd.setLocation(IMUtils.getCentreScreenPoint(aboutWnd.getSize()));
	    //load the update properties
	    Properties prop=new Properties();
	    // If loading throws an IOException, the trace is printed and UpdateConfig gets an empty
	    // Properties, so the window is still built.
	    try {
			prop.load(getClass().getResourceAsStream("/update.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    updateConfig=new UpdateConfig(prop);
	    // initContent must run last: the panel reads updateConfig, themeRender and resBundle, which
	    // are all assigned above.
	    initContent();
	}
	/**
	 * Runs once, from the constructor. The OK button is 80 by 23 and is pinned 10 px from the
	 * right edge and 5 px from the bottom of the shell.
	 */
	void initContent() {
		
		aboutWnd.setLayout(new FormLayout());
		aboutWnd.setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());		
		CButton okBtn = new CButton(aboutWnd, 32,themeRender);
		okBtn.setText(resBundle.getString("SetWindow.ok"));
		FormData fd = new FormData(BTN_WIDTH, BTN_HEIGHT);
		fd.right = new FormAttachment(100, -10);
		fd.bottom = new FormAttachment(100, -5);
		okBtn.setLayoutData(fd);
		okBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing the shell disposes it, which fires the panel's dispose listener and
				// releases the banner and font.
				aboutWnd.close();
			}
		});	
		aboutPanel = new AboutPanel(aboutWnd, SWT.NONE);
		// The constructor only calls super, so nothing appears in the panel until initContents
		// runs.
		aboutPanel.initContents();
	}
	
	public void open() {
		// Returns immediately; the window shows the themed ShellWrapper when wrapShell gives one,
		// otherwise the plain shell.
		aboutWnd.setImage(UICache.getCache().getImage("images/logo.ico"));
		wrapper = ThemeManager.getThemeManager().wrapShell(aboutWnd);
		if(wrapper!=null) {
			wrapper.getClientArea().setBackgroundMode(SWT.INHERIT_FORCE);
			wrapper.getClientArea().setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());
			wrapper.open();
		}else {
			aboutWnd.setBackgroundMode(SWT.INHERIT_FORCE);
			aboutWnd.setBackground(ThemeManager.getThemeManager().getToolBarBackgroundColor());
			aboutWnd.open();
		}
		
	}
    /**
     * Content area of the dialog; its field initializers read the proxy info and the resource
     * bundle from the client config when the panel is constructed.
     */
    class AboutPanel extends Composite {
    	private HotKeyText txtGetMsg;
		private boolean hasprocesskey=false;
		Combo proxyTypeCombo;
		Text proxyAddressText;
		Text passwordText;
		Text proxyPortText;
		Text userNameText;
		ProxyInfo proxyInfo = IMClient.getApp().getClientCfg().getLoginInfo().getProxyInfo();
		private ResourceBundle resBundle = IMClient.getApp()
		.getClientCfg().getResBundle();
		public AboutPanel(Composite parent, int style) {
			super(parent, style);
		}

		public void initContents() {
			FormLayout layout=new FormLayout();
			setLayout(layout);
			layout.marginLeft=0;
			layout.marginTop=0;
			this.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			FormData fd=new FormData();
			// Attachments at 0 and 100 on all four sides stretch the panel over the whole shell.
			fd.left=new FormAttachment(0,0);
			fd.right=new FormAttachment(100,0);
			fd.top=new FormAttachment(0);
			fd.bottom=new FormAttachment(100);
			this.setLayoutData(fd);
			//image label
			Image logoImage= new Image(getDisplay(),"images/aboutbanner.png");
			Font nameFont = new Font(getDisplay(),"Arial",12,SWT.BOLD);
			// The banner and the name's font are released with the window.
			addDisposeListener(e -> {
				logoImage.dispose();
				nameFont.dispose();
			});
			// Anchored to the top-left corner. Each label after it sits 10 px below the one before
			// and 15 px from the left, so adding a row means re-pointing the next row's top
			// attachment to it.
			Label logoLabel=new Label(this,SWT.BORDER);
			logoLabel.setImage(logoImage);
			fd=new FormData();
			fd.left=new FormAttachment(0,0);
			fd.top=new FormAttachment(0,0);
			logoLabel.setLayoutData(fd);
			//name label
			Label nameLabel=new Label(this,SWT.NONE);
			nameLabel.setFont(nameFont);
			nameLabel.setText(updateConfig.getVersionName());
			fd=new FormData();
			fd.left=new FormAttachment(0,15);
			fd.top=new FormAttachment(logoLabel,10);
			nameLabel.setLayoutData(fd);
			//version number
			Label versionLabel=new Label(this,SWT.NONE);
			// The text shown is a fixed prefix followed by the version number from
			// update.properties.
			versionLabel.setText("版本: "+updateConfig.getVersionNum());
			fd=new FormData();
			fd.left=new FormAttachment(0,15);
			fd.top=new FormAttachment(nameLabel,10);
			versionLabel.setLayoutData(fd);
			//add copyright label
			Label copyRightLabel=new Label(this,SWT.NONE);
			copyRightLabel.setText("版权所有: Example Corp.");
			fd=new FormData();
			fd.left=new FormAttachment(0,15);
			fd.top=new FormAttachment(versionLabel,10);
			copyRightLabel.setLayoutData(fd);
			//add link
			Link link=new Link(this,SWT.NONE);
			String url="http://www.imclient.example";
			String text= "<A href=\""+url+"\">"+url+"</A>";
			link.setText(text);
			fd=new FormData();
			fd.left=new FormAttachment(0,15);
			fd.top=new FormAttachment(copyRightLabel,10);
			link.setLayoutData(fd);
			// The handler ignores the event and always opens the same fixed address the link
			// shows.
			link.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					BrowserUtils.navigateUrl("http://www.imclient.example");
				}
			});
		}
    }
}
