/*
 * Common base for the chat panels: a Composite painted white when constructed, leaving
 * initComponents for each subclass to build its widgets.
 */
package com.im.client.ui.chat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public abstract class BasePanel extends Composite {

	protected boolean inited = false;
	
	public BasePanel(Composite parent, int style) {
		super(parent, style);
		this.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	}
	
	public abstract void initComponents();
	
	public boolean isInited() {
		return inited;
	}

}
