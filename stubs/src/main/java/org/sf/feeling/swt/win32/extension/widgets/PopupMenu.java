/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): opens
 * a CMenu at the mouse pointer.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

public class PopupMenu {
	private final Composite parent;
	private CMenu menu;

	public PopupMenu(Composite parent, ThemeRender themeRender, boolean shadow) {
		this.parent = parent;
	}

	public void setMenu(CMenu menu) {
		this.menu = menu;
	}

	public void open() {
		Point p = parent.getDisplay().getCursorLocation();
		menu.show(parent, p.x, p.y);
	}
}
