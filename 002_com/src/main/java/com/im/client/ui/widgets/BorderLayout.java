/*
 * An SWT layout that places one child at the top, one at the bottom and one in the middle, chosen
 * by each child's BorderData region. computeSize and layout both first collect the children by
 * region. layout gives the top and bottom children their preferred heights at the full client
 * width, and gives the center what is left.
 */
package com.im.client.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * 边界布局：顶部和底部的控件取其所需高度，中间的控件占据余下的区域。
 * A child without BorderData is not placed.
 */
public class BorderLayout extends Layout {

	private static final int TOP = 0;
	private static final int BOTTOM = 1;
	private static final int CENTER = 2;

	/** 0 顶部, 1 底部, 2 中间 */
	public static class BorderData {
		int region;

		public BorderData(int region) {
			this.region = region;
		}
	}

	private Control[] regions(Composite composite) {
		Control[] controls = new Control[3];
		for (Control child : composite.getChildren()) {
			if (child.getLayoutData() instanceof BorderData) {
				// region must be 0, 1 or 2; a later child with the same region replaces an earlier
				// one.
				controls[((BorderData) child.getLayoutData()).region] = child;
			}
		}
		return controls;
	}

	private Point size(Control control, int wHint, boolean flushCache) {
		return control == null ? new Point(0, 0) : control.computeSize(wHint, SWT.DEFAULT, flushCache);
	}

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Control[] controls = regions(composite);
		int width = 0, height = 0;
		for (Control control : controls) {
			Point p = size(control, wHint, flushCache);
			width = Math.max(width, p.x);
			height += p.y;
		}
		// The preferred width is that of the widest region and the height is the sum of all three;
		// an explicit hint overrides either.
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Control[] controls = regions(composite);
		Rectangle area = composite.getClientArea();
		int top = size(controls[TOP], area.width, flushCache).y;
		int bottom = size(controls[BOTTOM], area.width, flushCache).y;
		if (controls[TOP] != null) {
			controls[TOP].setBounds(area.x, area.y, area.width, top);
		}
		if (controls[BOTTOM] != null) {
			controls[BOTTOM].setBounds(area.x, area.y + area.height - bottom, area.width, bottom);
		}
		if (controls[CENTER] != null) {
			// Example: a 300-pixel area with top 40 and bottom 60 gives the center an offset of 40
			// and a height of 200. If top and bottom exceed the area, the height clamps to 0.
			controls[CENTER].setBounds(area.x, area.y + top, area.width, Math.max(0, area.height - top - bottom));
		}
	}
}
