/*
 * Shows a visitor's browsing trace in a modal tool window containing an embedded browser, which
 * loads the visitor-trace URL with the visitor id as a query parameter. The constructor builds the
 * window and requests the page. open then shows it, themed when possible. Closing only hides the
 * window, so the same instance and its loaded page can be shown again through setVisible(true).
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.ui.manager.ThemeManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.sf.feeling.swt.win32.extension.widgets.ShellWrapper;

public class VisitTraceWindow {

    /**
     * Read only once, when initContents builds the trace URL.
     */
    private String visitorid;
    private Browser browser;
    private Shell shell;
    private Display display;
    private ChatWindow chatWnd;
    public static final int TRACEWND_HEIGHT = 400;
    public static final int TRACEWND_WIDTH = 600;
    private ShellWrapper wrapper;
    public VisitTraceWindow(int x, int y, ChatWindow chatWnd , String visitorid)
    {
        this.visitorid = visitorid;
        display = Display.getCurrent();
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // shown.
        shell = new Shell(Display.getCurrent(),SWT.APPLICATION_MODAL|SWT.CLOSE|SWT.TOOL);
        
        this.chatWnd = chatWnd;
        shell.setLocation(x,y);
        shell.setSize(TRACEWND_WIDTH,TRACEWND_HEIGHT);
        initContents();
        shell.setParent(IMClient.getApp().getMainWnd().getMainShell());
        shell.setText(IMClient.getApp().getClientCfg().getResBundle().getString("ChatWindow.visittrace"));
        // 关闭时只隐藏窗口
        shell.addShellListener(new ShellAdapter(){
            public void shellClosed(ShellEvent e)
            {
                setVisible(false);
                // Cancelling the close keeps the shell and its page alive; without this, the first
                // close would dispose the shell and any later setVisible or setActive call would
                // throw SWT's disposed-widget error.
                e.doit = false;
            }
        });
    }
    public void open(){
        this.wrapper = ThemeManager.getThemeManager().wrapShell(shell);
        if(wrapper!=null){
            wrapper.open();
        }
        else{
            shell.open();
        }
       // Activates the shell after opening so it takes focus whether it was shown through the
       // wrapper or directly.
       shell.setActive();
    }
    /**
     * Showing restores and activates.
     */
    public void setVisible(boolean value)
    {
        shell.setVisible(value);
        if(value)
        {
            shell.setActive();
            shell.setMinimized(false);
        }
    }
    public void setChatWnd(ChatWindow chatWnd) {
        this.chatWnd = chatWnd;
    }
    public void setLocation(Point pt){
        shell.setLocation(pt);
    }

    private void initContents(){
        
        // A white background and zero margins on the single-column grid let the browser fill the
        // shell edge to edge.
        shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        GridLayout mainLayout = new GridLayout(1,true);
        shell.setLayout(mainLayout);
        mainLayout.marginBottom = 0;
        mainLayout.marginTop = 0;
        mainLayout.marginRight = 0;
        mainLayout.marginLeft = 0;
        
        
        browser = new Browser(shell,SWT.NONE);
        GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
        browser.setLayoutData(gd);
        
        // The page is requested only here; hiding and showing the window again does not reload it.
        browser.setUrl(IMClientConst.URL_VISITORTRACE+"?visitorid=" + visitorid);
    }

    

}
