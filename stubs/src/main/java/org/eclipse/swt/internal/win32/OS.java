/*
 * Stand-in for SWT's Windows-only org.eclipse.swt.internal.win32.OS: the Win32 calls the client
 * makes, applied on the UI thread to the SWT Shell whose handle is passed (GTK window hints where
 * SWT has no call). A handle that is no shell's does nothing.
 */
package org.eclipse.swt.internal.win32;

import java.util.function.Consumer;

import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class OS {
	public static final int HWND_TOPMOST = -1;
	public static final int HWND_NOTOPMOST = -2;
	private static final int GWL_EXSTYLE = -20;
	private static final int WS_EX_TOOLWINDOW = 0x80;

	private static boolean withShell(long hwnd, Consumer<Shell> call) {
		Display display = Display.getDefault();
		boolean[] found = new boolean[1];
		if (!display.isDisposed())
			display.syncExec(() -> {
				for (Shell shell : display.getShells())
					if (shell.handle == hwnd) {
						call.accept(shell);
						found[0] = true;
					}
			});
		return found[0];
	}

	private static long window(Shell shell) {
		return GTK3.gtk_widget_get_toplevel(shell.handle);
	}

	/** Only the tool-window extended style is known: it keeps the window off the task bar. */
	public static int SetWindowLong(long hwnd, int index, int newLong) {
		if (index == GWL_EXSTYLE)
			withShell(hwnd, shell -> GTK3.gtk_window_set_skip_taskbar_hint(window(shell), (newLong & WS_EX_TOOLWINDOW) != 0));
		return 0;
	}

	public static boolean SetForegroundWindow(long hwnd) {
		return BringWindowToTop(hwnd);
	}

	public static long GetForegroundWindow() {
		Display display = Display.getDefault();
		long[] hwnd = new long[1];
		if (!display.isDisposed())
			display.syncExec(() -> {
				Shell active = display.getActiveShell();
				hwnd[0] = active == null ? 0 : active.handle;
			});
		return hwnd[0];
	}

	public static boolean SetWindowPos(long hwnd, long insertAfter, int x, int y, int cx, int cy, int flags) {
		return withShell(hwnd, shell -> {
			if (insertAfter == HWND_TOPMOST || insertAfter == HWND_NOTOPMOST)
				GTK3.gtk_window_set_keep_above(window(shell), insertAfter == HWND_TOPMOST);
			shell.setBounds(x, y, cx, cy);
		});
	}

	public static boolean BringWindowToTop(long hwnd) {
		return withShell(hwnd, Shell::forceActive);
	}
}
