/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): the
 * "office 2007" theme's background colours.
 */
package org.sf.feeling.swt.win32.extension.widgets.theme;

import org.eclipse.swt.graphics.Color;

public class Office2007ThemeRender extends ThemeRender {
	public Office2007ThemeRender() {
		super(new Color(191, 219, 255), new Color(227, 239, 255));
	}
}
