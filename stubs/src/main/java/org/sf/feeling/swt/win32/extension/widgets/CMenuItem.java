/*
 * Stand-in for the Windows-only theme widget library (org.sf.feeling.swt.win32.extension): an
 * entry of a CMenu (NONE, SEPARATOR, CHECK or RADIO). Its check state changes only through
 * setSelection; a listener gets the item in e.data, the event's source being the menu.
 */
package org.sf.feeling.swt.win32.extension.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class CMenuItem {
	private final String text;
	private final int style;
	private Image image;
	private boolean selection;
	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	public CMenuItem(String text, int style) {
		this.text = text;
		this.style = style;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setSelection(boolean selection) {
		this.selection = selection;
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	void create(Menu menu) {
		MenuItem item = new MenuItem(menu, style == SWT.NONE ? SWT.PUSH : style);
		if (style == SWT.SEPARATOR)
			return;
		item.setText(text);
		item.setImage(image);
		item.setSelection(selection);
		item.addListener(SWT.Selection, e -> {
			Event event = new Event();
			event.widget = menu;
			event.display = e.display;
			event.time = e.time;
			event.data = this;
			SelectionEvent se = new SelectionEvent(event);
			for (SelectionListener listener : new ArrayList<SelectionListener>(listeners))
				listener.widgetSelected(se);
		});
	}
}
