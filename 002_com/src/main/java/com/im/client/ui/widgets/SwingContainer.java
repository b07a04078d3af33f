/*
 * Composite created with SWT.EMBEDDED so AWT or Swing components can be hosted inside SWT.
 */
package com.im.client.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 用于嵌入 AWT/Swing 组件的容器
 */
public class SwingContainer extends Composite{
	public SwingContainer(final Composite parent) {
	    super(parent, SWT.EMBEDDED);
	}
}
