/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): a bar
 * of CToolItems on a plain SWT ToolBar. Style 2 lays the items out in a column, any other style in
 * a row.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.sf.feeling.swt.win32.extension.widgets.theme.ThemeRender;

public class CToolBar {
	private final ToolBar toolBar;
	private final List<CToolItem> items = new ArrayList<CToolItem>();

	public CToolBar(Composite parent, int style) {
		toolBar = new ToolBar(parent, SWT.FLAT | ((style & 2) != 0 ? SWT.VERTICAL : SWT.HORIZONTAL));
	}

	public CToolBar(Composite parent, int style, ThemeRender themeRender) {
		this(parent, style);
	}

	public Control getControl() {
		return toolBar;
	}

	public void setBackground(Color color) {
		toolBar.setBackground(color);
	}

	public void addItem(CToolItem item) {
		items.add(item);
		item.bar = this;
		item.show(toolBar, toolBar.getItemCount());
	}

	/** Shows or hides each item as its visibility says, and lays the bar out again. */
	public void refresh() {
		int index = 0;
		for (CToolItem item : items)
			index = item.show(toolBar, index);
		toolBar.getParent().layout(true, true);
	}
}
