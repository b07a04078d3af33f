/*
 * Shows a tool window with a web page listing common files for the user's company, and passes the
 * file the user picks back to the owning ChatWindow. The page calls the selectedWord JavaScript
 * function with the file, which forwards it to chatWnd.selectedFile and hides the window. The
 * window is reused rather than disposed: a close request only hides it. Losing focus triggers such
 * a close, so the window disappears when the user clicks elsewhere and setVisible(true) can show
 * it again.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.ui.manager.DataManager;
import com.im.client.ui.manager.ThemeManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class CommonFilesWindow {

	private Browser browser;
	private Shell shell;
	private Display display;
	
	private ChatWindow chatWnd;
	
	private BrowserFunction selectWordFunc;
	public static final int FILESWND_HEIGHT = 400;
	public static final int FILESWND_WIDTH = 300;
	
	private ShellWrapper wrapper;
	
	public CommonFilesWindow(int x, int y, ChatWindow chatWnd) {
		this.display = Display.getCurrent();
		this.shell = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.TOOL);
		this.chatWnd = chatWnd;
		this.shell.setLocation(x, y);
		this.shell.setSize(FILESWND_WIDTH, FILESWND_HEIGHT);
		
		
		this.initContents();
		// The browser function needs the Browser that initContents creates, so these two calls
		// must stay in this order.
		this.initBrowserFunc();
		this.shell.setParent(IMClient.getApp().getMainWnd().getMainShell());
		this.shell.setText(IMClient.getApp().getClientCfg().getResBundle().getString("ChatWindow.commonword"));
		
		this.shell.addShellListener(new ShellAdapter() {
			 public void shellClosed(ShellEvent e) {
				// Vetoing with doit=false keeps the shell, its Browser and the registered function
				// alive for the next time the window is shown.
				setVisible(false);
				e.doit = false;
			 }
	    });
		
		this.shell.addShellListener(new ShellListener() {

			@Override
			public void shellActivated(ShellEvent arg0) {
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
				// This close goes through the shellClosed handler above, which hides the window
				// instead of disposing it.
				shell.close();
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
			}

			@Override
			public void shellIconified(ShellEvent arg0) {
			}
		});
		
	}
	
	

	public void open() {
		this.wrapper = ThemeManager.getThemeManager().wrapShell(shell);
		if (this.wrapper!=null) {				
			this.wrapper.open();
		} else {
			shell.open();
		}
		this.shell.setActive();
	}

	public void setVisible(boolean visible) {
		this.shell.setVisible(visible);
		// Hiding leaves the minimized state as it is; only showing restores and activates the
		// shell.
		if(visible){
			this.shell.setActive();
			this.shell.setMinimized(false);
		}
	}

	
	public void setChatWnd(ChatWindow chatWnd){
		this.chatWnd = chatWnd;
	}

	public void setLocation(Point pt){
		this.shell.setLocation(pt);
	}
	private void initBrowserFunc(){
		this.selectWordFunc = new BrowserFunction(this.browser, "selectedWord"){
			public Object function(Object[] args){
				System.out.println(args);
				// Only the first argument is used, cast to String; chatWnd must be set before the
				// page calls this, since it is dereferenced here.
				String file = (String)args[0];
				chatWnd.selectedFile(file);
				setVisible(false);
				return null;
			}
		};
	}
	
	
	private void initContents(){
		this.shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridLayout mainLayout = new GridLayout(1, true);
		this.shell.setLayout(mainLayout);
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginLeft = 0;
			
		this.browser = new Browser(this.shell, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.browser.setLayoutData(gd);
		// The company id and user name go in as query parameters, so the page lists files for the
		// logged-in user's company; the URL is loaded once, at construction.
		this.browser.setUrl(IMClientConst.URL_COMMONFILE_LIST+ "?companyid=" 
		+ DataManager.getDataManager().getCompanyId() + "&userid=" 
		+ IMClient.getApp().getLoginInfo().getUsername());

	}


}
