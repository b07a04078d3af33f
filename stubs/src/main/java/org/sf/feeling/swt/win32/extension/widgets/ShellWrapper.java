/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): the
 * themed frame around a shell. Here the shell keeps its own frame, and its client area is the shell.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ShellWrapper {
	private final Shell shell;
	private boolean themeInstalled;

	public ShellWrapper(Shell shell, String themeStyle) {
		this.shell = shell;
	}

	public boolean isThemeInstalled() {
		return themeInstalled;
	}

	public void installTheme() {
		themeInstalled = true;
	}

	public void open() {
		shell.open();
	}

	public Composite getClientArea() {
		return shell;
	}
}
