/*
 * Forwards a native window handle and a flash flag to the Win32 extension's FlashWindow.
 */
package com.im.client.ui.misc;

import org.sf.feeling.swt.win32.internal.extension.Extension;

public class IOS {
    // 窗口闪烁
    public static void flashWindow(long hwnd, boolean flash) {
        Extension.FlashWindow(hwnd, flash);
    }
}
