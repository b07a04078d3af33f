/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): an item
 * of a CToolBar (NONE, CHECK or DROP_DOWN) on a plain SWT ToolItem. Its check state changes only
 * through setSelection; a click shows its menu, if any, below it and notifies the listeners.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CToolItem {
	private final int style;
	private String text;
	private String toolTip;
	private Image image;
	private boolean selection;
	private boolean enabled = true;
	private boolean visible = true;
	private CMenu menu;
	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();
	private ToolItem item;
	CToolBar bar;

	public CToolItem(String text, int style) {
		this.text = text;
		this.style = style;
	}

	public void setText(String text) {
		this.text = text;
		update();
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
		update();
	}

	public void setImage(Image image) {
		this.image = image;
		update();
	}

	public boolean getSelection() {
		return selection;
	}

	public void setSelection(boolean selection) {
		this.selection = selection;
		update();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		update();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (bar != null)
			bar.refresh();
	}

	public void setMenu(CMenu menu) {
		this.menu = menu;
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	/** Creates or disposes the SWT item at index as the visibility says; returns the next index. */
	int show(ToolBar toolBar, int index) {
		if (!visible) {
			if (item != null && !item.isDisposed())
				item.dispose();
			return index;
		}
		if (item == null || item.isDisposed()) {
			int kind = style & (SWT.CHECK | SWT.DROP_DOWN);
			item = new ToolItem(toolBar, kind == 0 ? SWT.PUSH : kind, index);
			item.addListener(SWT.Selection, e -> {
				item.setSelection(selection);
				if (menu != null) {
					Rectangle bounds = item.getBounds();
					Point p = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
					menu.show(toolBar, p.x, p.y);
				}
				e.data = this;
				SelectionEvent se = new SelectionEvent(e);
				for (SelectionListener listener : new ArrayList<SelectionListener>(listeners))
					listener.widgetSelected(se);
			});
			update();
		}
		return index + 1;
	}

	private void update() {
		if (item == null || item.isDisposed())
			return;
		// the client sets texts from its network threads too
		if (item.getDisplay().getThread() != Thread.currentThread()) {
			item.getDisplay().asyncExec(this::update);
			return;
		}
		item.setText(text == null ? "" : text);
		item.setToolTipText(toolTip);
		item.setImage(image);
		item.setSelection(selection);
		item.setEnabled(enabled);
	}
}
