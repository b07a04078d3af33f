/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): a
 * themed push button on a plain SWT Button, whatever style is passed. A button given a menu shows
 * a drop-down arrow; its owner opens the menu.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

public class CButton {
	private final Button button;

	public CButton(Composite parent, int style, ThemeRender themeRender) {
		button = new Button(parent, SWT.PUSH);
	}

	public Control getControl() {
		return button;
	}

	public void setText(String text) {
		button.setText(text);
	}

	public void setLayoutData(Object layoutData) {
		button.setLayoutData(layoutData);
	}

	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}

	public void setMenu(CMenu menu) {
		if (button.getText().isEmpty())
			button.setText("\u25BE");
	}

	public void addSelectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
	}
}
