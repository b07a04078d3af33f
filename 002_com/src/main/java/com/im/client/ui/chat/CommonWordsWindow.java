/*
 * Shows a small tool popup that loads a page listing the current user's common phrases in an
 * embedded browser. When the page picks a phrase, it is handed back to the owning chat window. The
 * constructor sizes the shell, builds the browser and loads the page, then registers the
 * JavaScript callback. It also parents the shell to the main window and adds two listeners:
 * closing only hides the popup, and losing focus goes through that same close-to-hide path. open()
 * shows the shell through the theme wrapper when one is given, and setChatWnd lets one popup serve
 * whichever chat window is current.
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

public class CommonWordsWindow
{
	private Browser browser;
	private Shell shell;
	/**
	 * Captured when the object is built, so it must be constructed on the SWT UI thread; elsewhere
	 * getCurrent returns null and initContents fails at getSystemColor.
	 */
	private Display display = Display.getCurrent();
	/**
	 * Target of each picked phrase; setChatWnd replaces it, so a reused popup sends words to the
	 * latest chat window.
	 */
	private ChatWindow chatWnd;

	/**
	 * Kept in a field so the callback object stays reachable as long as this window is.
	 */
	private BrowserFunction selectWordFunc;

	public final static int WORDSWND_HEIGHT = 400;
	public final static int WORDSWND_WIDTH = 300;

	private ShellWrapper wrapper;

	public CommonWordsWindow(int x, int y, ChatWindow chatWnd)
	{
		shell = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.TOOL);
		this.chatWnd = chatWnd;
		shell.setLocation(x, y);
		shell.setSize(WORDSWND_WIDTH, WORDSWND_HEIGHT);

		// 1.创建常用语界面
		initContents();
		// 2.初始化常用语浏览器功能
		initBrowserFunc();

		shell.setParent(IMClient.getApp().getMainWnd().getMainShell());
		shell.setText(IMClient.getApp().getClientCfg().getResBundle().getString("ChatWindow.commonword"));

		// 点＂关闭＂按钮时触发
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e)
			{
				// Vetoing the close keeps the shell and its browser alive, so open and setVisible
				// can reuse them without reloading the page.
				setVisible(false);
				// 不关闭
				e.doit = false;
			}
		});

		// 点其它区域才触发
		shell.addShellListener(new ShellListener()
		{
			@Override
			public void shellActivated(ShellEvent event)
			{
			}

			@Override
			public void shellClosed(ShellEvent event)
			{

			}

			@Override
			public void shellDeactivated(ShellEvent event)
			{
				// Deactivation calls close(), which the first listener turns into a hide, so
				// clicking anywhere else dismisses the popup without disposing it.
				shell.close();
			}

			@Override
			public void shellDeiconified(ShellEvent event)
			{

			}

			@Override
			public void shellIconified(ShellEvent event)
			{

			}
		});
	}

	public void open()
	{
		// wrapShell may return null, in which case the plain shell is opened.
		wrapper = ThemeManager.getThemeManager().wrapShell(shell);
		if (wrapper != null)
			wrapper.open();
		else
			shell.open();

		// Giving the shell focus right away means a later click outside raises shellDeactivated
		// and hides it.
		shell.setActive();
	}

	public void setVisible(boolean visible)
	{
		shell.setVisible(visible);

		if (visible)
		{
			shell.setActive();
			shell.setMinimized(false);
		}
		else
		{
			// Hiding also minimizes; setVisible(true) reverses both and activates the shell.
			shell.setMinimized(true);
		}
	}

	public void setChatWnd(ChatWindow chatWnd)
	{
		this.chatWnd = chatWnd;
	}

	public void setLocation(Point pt)
	{
		shell.setLocation(pt);
	}

	private void initBrowserFunc()
	{
		selectWordFunc = new BrowserFunction(browser, "selectedWord")
		{
			@Override
			public Object function(Object[] args)
			{
				System.out.println("AAAAAAAAAAA " + args);

				// The page passes the chosen phrase as the first argument, and it must be a String
				// for this cast.
				String word = (String) args[0];
				chatWnd.selectedWord(word);
				// Hidden only after the word is delivered, so the chat window receives it before
				// the popup goes away.
				setVisible(false);
				return null;
			}
		};
	}

	private void initContents()
	{
		shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		GridLayout mainLayout = new GridLayout(1, true);
		shell.setLayout(mainLayout);
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginLeft = 0;

		browser = new Browser(shell, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		browser.setLayoutData(gd);

		// 读取常用语网页，传入公司id和用户id
		browser.setUrl(IMClientConst.URL_COMMONWORD_LIST + "?companyid=" + DataManager.getDataManager().getCompanyId() + "&userid="
				+ IMClient.getApp().getLoginInfo().getUsername());
	}
}
