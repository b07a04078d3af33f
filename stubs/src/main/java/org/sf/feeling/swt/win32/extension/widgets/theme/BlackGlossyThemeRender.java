/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): the
 * "glossy" theme's background colours.
 */
package org.sf.feeling.swt.win32.extension.widgets.theme;

import org.eclipse.swt.graphics.Color;

public class BlackGlossyThemeRender extends ThemeRender {
	public BlackGlossyThemeRender() {
		super(new Color(205, 210, 218), new Color(225, 228, 233));
	}
}
