/*
 * Menu item that carries one arbitrary object given at construction; the two-argument constructor
 * leaves it null.
 */
package com.im.client.ui.tool;

import org.sf.feeling.swt.win32.extension.widgets.CMenuItem;

public class CCMenuItem extends CMenuItem {
	private Object data;
	public CCMenuItem(String text, int flags) {
		super(text, flags);
	}
	public CCMenuItem(String text, int style, Object data) {
		super(text, style);
		this.data = data;
	}
	public Object getData() {
		return data;
	}
}
