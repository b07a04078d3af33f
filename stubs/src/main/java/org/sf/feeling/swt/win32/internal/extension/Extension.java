/*
 * Stand-in for the Windows-only theme widget library's native extension calls
 * (org.sf.feeling.swt.win32.internal.extension). SWT cannot flash a task bar button, so the title
 * flashes instead: each FlashWindow(hwnd, true) puts a "* " mark before the title or takes it off,
 * and FlashWindow(hwnd, false) takes it off. Runs on the UI thread, from any thread.
 */
package org.sf.feeling.swt.win32.internal.extension;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Extension {
	private static final String MARK = "* ";

	public static void FlashWindow(long hwnd, boolean flash) {
		Display display = Display.getDefault();
		if (display.isDisposed())
			return;
		display.syncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.handle != hwnd)
					continue;
				String title = shell.getText();
				if (title.startsWith(MARK))
					shell.setText(title.substring(MARK.length()));
				else if (flash)
					shell.setText(MARK + title);
			}
		});
	}
}
