/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): a menu
 * of CMenuItems, shown as a plain SWT pop-up menu.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class CMenu {
	private final List<CMenuItem> items = new ArrayList<CMenuItem>();
	private Menu menu;

	public void addItem(CMenuItem item) {
		items.add(item);
	}

	/** Builds the menu afresh, so it shows each item's current text, image and check state. */
	void show(Control owner, int x, int y) {
		if (menu != null && !menu.isDisposed())
			menu.dispose();
		menu = new Menu(owner.getShell(), SWT.POP_UP);
		for (CMenuItem item : items)
			item.create(menu);
		menu.setLocation(x, y);
		menu.setVisible(true);
	}
}
