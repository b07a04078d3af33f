/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): the
 * "vista" theme's background colours.
 */
package org.sf.feeling.swt.win32.extension.widgets.theme;

import org.eclipse.swt.graphics.Color;

public class VS2005ThemeRender extends ThemeRender {
	public VS2005ThemeRender() {
		super(new Color(229, 229, 215), new Color(244, 243, 238));
	}
}
