/*
 * Opens web pages in their own shell, one window per url. The static openWith methods look the url
 * up in the allWindows map and either show the stored window again or build a new one that
 * registers itself under that url. A window built with show false stays unopened until a later
 * call with show true, when setVisible opens it. Closing hides the shell, removes its map entry
 * and disposes it later on the UI thread. Pages that ask for a new window are loaded into the same
 * browser instead.
 */
package com.im.client.ui;

import com.im.client.IMClient;
import com.im.client.common.IMUtils;
import com.im.client.ui.manager.ThemeManager;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class BrowserWindow {
	private Browser browser;
	private Shell shell;
	private Display display;
	private BrowserFunction selectFaceFunc;
	private static final int WINDOW_HEIGHT=700;
	private static final int WINDOW_WIDTH=1024;
	private ShellWrapper wrapper;
	private String url;
	private String title;
	private Point size;
	/**
	 * Must run on the UI thread, because Display.getCurrent returns null elsewhere. Order matters:
	 * initContents creates the browser that initBrowser adds listeners to, and setUrl registers
	 * this window in the map before any opener returns it.
	 */
	private BrowserWindow(String url,String text) {
		display=Display.getCurrent();
		shell=new Shell(Display.getCurrent(),SWT.TITLE | SWT.CLOSE | SWT.MIN);
		setSize(new Point(WINDOW_WIDTH,WINDOW_HEIGHT));
		initContents();
		initBrowser();
		shell.setParent(IMClient.getApp().getMainWnd().getMainShell());
		shell.setImage(IMClient.getApp().getMainWnd().getMainShell().getImage());
		setUrl(url);
		setTitle(text);
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				BrowserWindow.this.setVisible(false);
				// Setting doit to false cancels the close, so the shell is only hidden, and it
				// is disposed with its browser once this event is done: a page's own close
				// callback still runs in that browser. It is also dropped from the map, so the
				// next open for this url builds a new window.
				e.doit=false;
				removeWindow(url);
				display.asyncExec(() -> shell.dispose());
			}
		});
	}
	
	/**
	 * Adds a maximize button to the title bar; otherwise builds the window the same way as the
	 * two-argument constructor.
	 */
	private BrowserWindow(String url,String text,boolean maxWin) {
		display=Display.getCurrent();
		shell=new Shell(Display.getCurrent(),SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX);
		setSize(new Point(WINDOW_WIDTH,WINDOW_HEIGHT));
		initContents();
		initBrowser();
		shell.setParent(IMClient.getApp().getMainWnd().getMainShell());
		shell.setImage(IMClient.getApp().getMainWnd().getMainShell().getImage());
		setUrl(url);
		setTitle(text);
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				BrowserWindow.this.setVisible(false);
				e.doit=false;
				removeWindow(url);
				display.asyncExec(() -> shell.dispose());
			}
		});
	}
	
	/**
	 * Applies the stored title, url and size and centres the shell, so setTitle and setSize reach
	 * the shell only through this call.
	 */
	private void open() {
		shell.setText(getTitle());
		shell.setActive();
		browser.setUrl(url);
		shell.setLocation(IMUtils.getCentreScreenPoint(getSize()));
		shell.setSize(getSize());
		wrapper = ThemeManager.getThemeManager().wrapShell(shell);
		if(wrapper!=null) {
			wrapper.open();
		}else {
			shell.open();
		}
	}
	
	public void close() {
		shell.close();
	}

	private void setVisible(boolean visible) {
		// A window made with show false was never opened: its first show loads the url and sets
		// its title, size and place.
		if (visible && !shell.isVisible()) {
			open();
			return;
		}
		shell.setVisible(visible);
		if (visible) {
			shell.setActive();
			shell.setMinimized(false);
		}
	}
	
	private void setLocation(Point pt){
		shell.setLocation(pt);
	}
	
	private void initBrowser(){
		
		final String script = "document.oncontextmenu = function() {return false;}";
		browser.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Button 3 is the right mouse button; the script makes the page refuse its context
				// menu.
				if(e.button==3) {
					browser.execute(script);
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
			}
		});
		
		browser.addOpenWindowListener(new OpenWindowListener(){

			@Override
			public void open(WindowEvent e) {
				// A page asking for a new window gets a hidden throwaway shell whose browser takes
				// the load. After the event returns, that browser's url is copied into this
				// window's browser and the throwaway shell is closed.
				final Shell shell = new Shell(display);
				final Browser newbrowser = new Browser(shell, SWT.NONE);
				e.browser = newbrowser;
				e.display.asyncExec(new Runnable(){
					
					@Override
					public void run() {
						String url=newbrowser.getUrl();
						browser.setUrl(url);
						shell.close();
					}
				});
			}
		});
	}

	private void initContents() {
		shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		//主窗口的布局管理器
		GridLayout mainLayout = new GridLayout(1,true);
		shell.setLayout(mainLayout);
		mainLayout.marginBottom=0;
		mainLayout.marginTop=0;
		mainLayout.marginRight=0;
		mainLayout.marginLeft=0;
		GridData gd=null;
		browser=new Browser(shell,SWT.NONE);
		gd=new GridData(SWT.FILL,SWT.FILL,true,true);
		browser.setLayoutData(gd);
		Composite bottompanel=new Composite(shell,SWT.NONE);
		gd=new GridData(SWT.FILL,SWT.BEGINNING,true,false);
		gd.minimumHeight=1;
		gd.heightHint=5;
		bottompanel.setLayoutData(gd);
	}
	
	public void setUrl(String url){
		this.url=url;
		// Also stores this window in allWindows under the new url; the entry under any earlier url
		// stays in the map.
		addWindow(url, this);
	}
	
	public String getUrl(){
		return url;
	}
	
	public Browser getBrowser(){
		return browser;
	}
	
	public void setTitle(String title){
		String result=null;
		// A null or empty title falls back to the main window's title text.
		if(title!=null&&!title.equals("")){
			result=title;
		}else{
			result=IMClient.getApp().getMainWnd().getMainShell().getText();
		}
		this.title=result;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setSize(Point size){
		// Null gives the default size of 1024 by 700.
		if(size==null){
			size=new Point(WINDOW_WIDTH, WINDOW_HEIGHT);
		}
		this.size=size;
	}
	
	public Point getSize() {
		return size;
	}
	
	private static String BLANK_WINDOW="_blank_wnd";
	private static HashMap<String,BrowserWindow> allWindows=new HashMap<String,BrowserWindow>();
	
	private static void addWindow(String key, BrowserWindow bw) {
		// Null or empty keys are not stored, so a window with a blank url is never found again and
		// each open call builds a new one.
		if(key!=null&&!key.equals("")){
			allWindows.put(key, bw);
			return;
		}
		key=BLANK_WINDOW;
	}
	
	private static void removeWindow(String key) {
		if(allWindows.containsKey(key)) {
			allWindows.remove(key);
		}
	}
	
	private static BrowserWindow getWindow(String key) {
		if(allWindows.containsKey(key)) {
			return allWindows.get(key);
		}else {
			return null;
		}
	}
	
	/**
	 * With show false, a new window is built but not opened, and an existing one is left as it is.
	 * With show true, an existing window that is already visible is brought to the front and
	 * restored if minimized.
	 */
	public static BrowserWindow openWithBrowseWindow(String url,String text,boolean show) {
		BrowserWindow bw=getWindow(url);
		if(bw!=null){
			bw=allWindows.get(url);
			if(show) {
				bw.setVisible(show);
			}
		}else {
			bw = new BrowserWindow(url,text);
			bw.addWindow(url, bw);
			bw.setUrl(url);
			if(show) {
				bw.open();
			}
		}
		return bw;
	}
	
	/**
	 * Same lookup as openWithBrowseWindow, but a new window is built with a maximize button; a
	 * stored window is reused whichever constructor made it.
	 */
	public static BrowserWindow openWithBrowseMaxWindow(String url,String text,boolean show) {
		BrowserWindow bw=getWindow(url);
		if(bw!=null){
			bw=allWindows.get(url);
			if(show) {
				bw.setVisible(show);
			}
		}else {
			bw = new BrowserWindow(url,text,true);
			bw.addWindow(url, bw);
			bw.setUrl(url);
			if(show) {
				bw.open();
			}
		}
		return bw;
	}
	
	public static BrowserWindow openWithBrowseWindow(String url,String text,int width,int height,boolean show){
		BrowserWindow bw=getWindow(url);
		if(bw!=null){
			bw=allWindows.get(url);
			if(show) {
				bw.setVisible(show);
			}
		}else {
			bw = new BrowserWindow(url,text);
			bw.addWindow(url, bw);
			bw.setUrl(url);
			// The size is set only on a new window, before open reads it; a window found in the
			// map keeps the size it already had.
			bw.setSize(new Point(width, height));
			if(show) {
				bw.open();
			}
		}
		return bw;
	}
	
}
