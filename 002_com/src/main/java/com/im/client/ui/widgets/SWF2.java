/*
 * A canvas drawing eight dots in a circle with one highlighted. A self-rescheduling 100 ms display
 * timer advances the highlighted index only while the canvas is visible, and stops once it is
 * disposed.
 */
package com.im.client.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 登录等待动画：一圈圆点依次变亮，控件可见时每 100 毫秒前进一步。
 */
public class SWF2 extends Canvas {

	private static final int DOTS = 8;
	private int step = 0;

	public SWF2(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> paint(e.gc));
		getDisplay().timerExec(100, new Runnable() {
			public void run() {
				if (isDisposed()) {
					return;
				}
				if (isVisible()) {
					step = (step + 1) % DOTS;
					redraw();
				}
				getDisplay().timerExec(100, this);
			}
		});
	}

	private void paint(GC gc) {
		Point size = getSize();
		// The radius is a quarter of the smaller side and each dot a third of that, at least 2
		// pixels; for example, 48x48 gives r=12 and 4-pixel dots.
		int r = Math.min(size.x, size.y) / 4;
		int dot = Math.max(2, r / 3);
		gc.setAntialias(SWT.ON);
		for (int i = 0; i < DOTS; i++) {
			double angle = 2 * Math.PI * i / DOTS;
			int x = size.x / 2 + (int) (r * Math.cos(angle)) - dot / 2;
			int y = size.y / 2 + (int) (r * Math.sin(angle)) - dot / 2;
			gc.setBackground(getDisplay().getSystemColor((i == step) ? SWT.COLOR_DARK_BLUE : SWT.COLOR_GRAY));
			gc.fillOval(x, y, dot, dot);
		}
	}
}
