/*
 * Menu item that carries an extra object, set by the three-argument constructor and returned by
 * getData; otherwise null.
 */
package com.im.client.ui.widgets;

import org.sf.feeling.swt.win32.extension.widgets.CMenuItem;

public class CCMenuItem extends CMenuItem {
   
		public CCMenuItem(String string, int style) {
			super(string, style);
		
		}
		private Object data;
		public CCMenuItem(String string,int style,Object d) {
			super(string, style);
			data = d;
		}
		public Object getData(){
		    return data;
		}
	}
