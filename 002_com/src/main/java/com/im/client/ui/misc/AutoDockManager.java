/*
 * Slides the main shell off a screen edge when the pointer leaves it, and back when the pointer
 * returns. addDockSupport records the shell, finds the edge it touches, and starts a 300 ms
 * display timer that calls check. check compares the pointer with the shell bounds and calls hide
 * or pend, which both reposition the shell within the monitor client area. The shared docking flag
 * tells the Move listener to ignore moves made while hidden, so edge keeps the edge the window was
 * docked to.
 */
package com.im.client.ui.misc;

import com.im.client.IMClient;
import com.im.client.ui.MainWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * 主窗口停靠：开启自动隐藏(ClientCfg.isAutoHide)时，贴在屏幕上、左或右边缘的窗口在鼠标离开后
 * 缩进边缘只露出几个像素，鼠标移回时再展开(pend)。
 */
public class AutoDockManager {

    private static final int NONE = 0, TOP = 1, LEFT = 2, RIGHT = 3;
    private static final int SHOWN_PIXELS = 3;
    private static final int INTERVAL = 300;

    private final MainWindow mainWnd;
    private Shell shell;
    private int edge = NONE;
    private boolean docking = false;

    public AutoDockManager(MainWindow mainWnd) {
        this.mainWnd = mainWnd;
    }

    public void addDockSupport(final Shell shell) {
        this.shell = shell;
        edge = edgeOf(shell.getBounds());
        // 上次退出时窗口可能正停靠隐藏着(保存的是隐藏后的位置)：先展开
        pend();
        shell.addListener(SWT.Move, e -> {
            if (!docking) {
                edge = edgeOf(shell.getBounds());
            }
        });
        mainWnd.getDisplay().timerExec(INTERVAL, new Runnable() {
            public void run() {
                if (shell.isDisposed()) {
                    return;
                }
                check();
                // The timer re-arms itself after each run, and the chain ends only when the shell
                // is disposed.
                mainWnd.getDisplay().timerExec(INTERVAL, this);
            }
        });
    }

    public boolean isDocking() {
        return docking;
    }

    /** 展开停靠隐藏的窗口，仍贴在原来的边缘 */
    public void pend() {
        docking = false;
        Rectangle b = shell.getBounds();
        Rectangle screen = shell.getMonitor().getClientArea();
        if (edge == TOP) {
            b.y = screen.y;
        } else if (edge == LEFT) {
            b.x = screen.x;
        } else if (edge == RIGHT) {
            b.x = screen.x + screen.width - b.width;
        }
        shell.setLocation(b.x, b.y);
    }

    private void check() {
        // When auto-hide is off, no edge applies, or the shell is invisible, a hidden window is
        // brought back out rather than left off screen.
        if (!IMClient.getApp().getClientCfg().isAutoHide() || edge == NONE || !shell.isVisible()) {
            if (docking) {
                pend();
            }
            return;
        }
        boolean inside = shell.getBounds().contains(shell.getDisplay().getCursorLocation());
        if (docking && inside) {
            pend();
        } else if (!docking && !inside) {
            hide();
        }
    }

    private void hide() {
        docking = true;
        Rectangle b = shell.getBounds();
        Rectangle screen = shell.getMonitor().getClientArea();
        if (edge == TOP) {
            // Example: with the client area at y=0 and a window 500 high, y becomes -497, leaving
            // 3 pixels visible.
            b.y = screen.y - b.height + SHOWN_PIXELS;
        } else if (edge == LEFT) {
            b.x = screen.x - b.width + SHOWN_PIXELS;
        } else {
            b.x = screen.x + screen.width - SHOWN_PIXELS;
        }
        shell.setLocation(b.x, b.y);
    }

    private int edgeOf(Rectangle b) {
        Rectangle screen = shell.getMonitor().getClientArea();
        // Because of the order of tests, a window touching both the top and the left edge counts
        // as TOP.
        if (b.y <= screen.y) {
            return TOP;
        } else if (b.x <= screen.x) {
            return LEFT;
        } else if (b.x + b.width >= screen.x + screen.width) {
            return RIGHT;
        }
        return NONE;
    }
}
