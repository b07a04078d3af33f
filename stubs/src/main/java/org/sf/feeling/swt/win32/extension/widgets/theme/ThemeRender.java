/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): a theme
 * here is only the background colours that the client reads.
 */
package org.sf.feeling.swt.win32.extension.widgets.theme;

import org.eclipse.swt.graphics.Color;

public class ThemeRender {
	private final Color[] menubarColors;
	private final Color[] toolbarColors;

	protected ThemeRender(Color menubar, Color toolbar) {
		menubarColors = new Color[] { menubar };
		toolbarColors = new Color[] { toolbar };
	}

	public Color[] getMenubar_bgColors() {
		return menubarColors;
	}

	public Color[] getToolbar_bgColors() {
		return toolbarColors;
	}
}
