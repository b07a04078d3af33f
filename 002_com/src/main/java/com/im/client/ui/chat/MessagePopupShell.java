/*
 * Shows a small always-on-top SWT tool shell that slides up from the bottom-right of the screen,
 * shows the message as HTML in an embedded browser, and slides back down to close. The constructor
 * builds the shell below the screen, adds the browser, registers two JavaScript callbacks and
 * queues the message. open then shows the shell and runs its own event loop until the shell is
 * disposed or the auto-close flag is set. The callbacks let page script accept or refuse taking
 * over a visitor dialog, and they answer the sender named by from.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.ui.MainWindow;
import com.im.client.ui.manager.UICache;
import com.im.common.IMConstant;

import java.awt.Toolkit;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

/**
 * 消息窗口
 */
public class MessagePopupShell {
	/**
	 * posX and posY track the shell's top-left corner during a slide, and n counts the pixels
	 * moved in the current slide.
	 */
	int posX, posY, n = 0;
	int formWidth = 300;
	int formHeight = 200;
	int step = 20;
	long aniinterval = 15;
	int closetime = 20;

	private static final Logger logger = LogManager.getLogger(MainWindow.class);
	private Display display;
	private Shell msgWnd = null;
	private ResourceBundle resBundle;
	private ShellWrapper wrapper = null;
	private Browser browser;
	private BrowserFunction takeOverVisitorFunc;
	private BrowserFunction takeOverVisitorRejectFunc;
	private BrowserFunction acceptJSFunc;
	private BrowserFunction rejectJSFunc;
	public static final String CHOOSE_COMMON = "c";
	public static final String CHOOSE_AUDIO = "a";
	public static final String CHOOSE_VIDEO = "v";
	private boolean canclose = false;
	private String from;

	public MessagePopupShell(String msg, String from) {
		this.from = from;
		// The top edge starts at the screen height, so the shell sits just below the visible area
		// until showWindow slides it up.
		posX = Toolkit.getDefaultToolkit().getScreenSize().width - formWidth
				- 3;
		posY = Toolkit.getDefaultToolkit().getScreenSize().height;
		display = Display.getDefault();

		int style = SWT.TOOL | SWT.CLOSE | SWT.ON_TOP;

		try {
			msgWnd = new Shell(display, style);
		} catch (Exception e) {
			e.printStackTrace();
		}

		resBundle = IMClient.getApp().getClientCfg().getResBundle();

		msgWnd.setSize(formWidth, formHeight);
		msgWnd.setText("系统消息");
		msgWnd.setImage(UICache.getCache().getImage("images/logo.ico"));
		msgWnd.setLocation(posX, posY);
		msgWnd.setMinimumSize(formWidth, formHeight);
		msgWnd.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
		initContents();
		initBrowserFunctions();
		showSysMessage(msg);
	}

	private void initBrowserFunctions() {
		// Each BrowserFunction exposes a Java method to page script under its name in
		// IMClientConst, and reads args[1] as the visitor id and args[2] as the dialog id.
		browser.setJavascriptEnabled(true);
		final MessagePopupShell me = this;
		takeOverVisitorFunc = new BrowserFunction(browser,
				IMClientConst.IMCLIENTJS_TAKEOVERVISITOR) {
			public Object function(Object[] args) {
				System.out
						.println("i'm ready to take over chat with visitor: "
								+ args[0] + "\t visitor: " + args[1]);
				String receiver = from;
				String vid = (String) args[1];
				String dialogid = (String) args[2];
				// Accepting sends the pass-dialog accept code to the sender, gets the
				// visitor-to-staff chat window for this dialog, adds the visitor to it and slides
				// the popup away.
				IMClient.getApp().getClientLogic()
						.sendPassDialog2(receiver, dialogid, dialogid, IMConstant.CODE_PASSDIALOG_ACCEPT, "");
				ChatWindow cw = IMClient.getApp().getChatManager()
						.getChatWindow(IMConstant.DLG_TYPE_V_TO_S, dialogid, vid, receiver);
				cw.addVisitor(vid);
				me.closeWindow();
				return null;
			}
		};
		takeOverVisitorRejectFunc = new BrowserFunction(browser,
				IMClientConst.IMCLIENTJS_TAKEOVERVISITORREJECT) {
			public Object function(Object[] args) {
				System.out.println("your take-over apply reject! ");
				String receiver = from;
				String vid = (String) args[1];
				String dialogid = (String) args[2];
				// Refusing sends only the refuse code and closes the popup, and no chat window is
				// touched.
				IMClient
						.getApp()
						.getClientLogic()
						.sendPassDialog2(receiver, dialogid,
								vid, IMConstant.CODE_PASSDIALOG_REFUSE, "");
				me.closeWindow();
				return null;
			}
		};

	}

	/**
	 * 初始化表单中的布局和组件
	 */
	private void initContents() {
		msgWnd.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginLeft = 0;
		mainLayout.verticalSpacing = 0;
		mainLayout.horizontalSpacing = 0;
		msgWnd.setLayout(mainLayout);

		browser = new Browser(msgWnd, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		browser.setLayoutData(gd);
	}

	private void setAutoClose(final int time) {
		final MessagePopupShell me = this;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// After time seconds (20, from closetime) the flag is set, and open's loop
					// sees it the next time it checks its condition.
					Thread.sleep(time * 1000);
					me.canclose = true;
				} catch (InterruptedException e) {
				}
			}
		});
		t.start();
	}

	public void open() {
		showWindow();
		setAutoClose(closetime);

		// A nested event loop, so open blocks its caller while the popup runs, and any exception
		// from dispatching is logged and the loop keeps going.
		while (!msgWnd.isDisposed() && canclose == false) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		closeWindow();
	}

	private void showWindow() {
		msgWnd.open();

		display.asyncExec(new Runnable() {
			public void run() {
				if (!msgWnd.isDisposed() && msgWnd != null) {
					browser.setVisible(false);
					// Moves 20 pixels every 15 ms while n is below 220: eleven steps raise the
					// shell 220 pixels, so its 200-pixel height ends 20 pixels above the screen
					// bottom. Each slide sleeps on the UI thread for about 165 ms.
					while (n < formHeight + 20) {
						posY -= step;
						msgWnd.setLocation(posX, posY);
						try {
							Thread.sleep(aniinterval);
						} catch (InterruptedException e) {

						}
						n += step;
						msgWnd.update();
					}
					browser.setVisible(true);
				}
			}
		});

	}

	private void closeWindow() {

		display.asyncExec(new Runnable() {
			public void run() {
				if (!msgWnd.isDisposed() && msgWnd != null) {
					browser.setVisible(false);
					// n is reset so the slide down covers the same 220 pixels before the shell
					// closes.
					n = 0;
					while (n < formHeight + 20) {
						posY += step;
						msgWnd.setLocation(posX, posY);
						try {
							Thread.sleep(aniinterval);
						} catch (InterruptedException e) {

						}
						n += step;
						msgWnd.update();
					}
					browser.setVisible(true);
					msgWnd.close();
				}
			}
		});
	}

	private void showSysMessage(final String msg) {
		display.asyncExec(new Runnable() {
			public void run() {
				// msg is placed inside the body as markup, so any HTML tags it contains are
				// rendered.
				String text = "<body id='editor' style='background:yellow;width:100%;height=100%;border-style:solid;font:宋体;font-size:12px;margin-left:5px 5px;word-wrap:break-word;overflow:auto'>"
						+ msg + "</body>";
				browser.setText(text);
			}
		});
	}
}
