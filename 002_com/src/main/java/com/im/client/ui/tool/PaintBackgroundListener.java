/*
 * Repaints a composite's background as a gradient image the size of its client area each time the
 * listener fires. The oneColor flag picks a horizontal dark-gray-to-gray fill; otherwise the fill
 * is a vertical white-to-gray one. Only the most recent image is kept.
 */
package com.im.client.ui.tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PaintBackgroundListener implements Listener {

	private Image oldImage = null;
	private Composite panel = null;
	private Display display = null;
	private boolean oneColor = false;

	public PaintBackgroundListener(Composite panel, Display display) {
		this.panel = panel;
		this.display = display;
	}

	public PaintBackgroundListener(Composite panel, Display display, boolean oneColor) {
		this(panel, display);
		this.oneColor = oneColor;
	}

	@Override
	public void handleEvent(Event e) {
		Rectangle rect = panel.getClientArea();
		// Each side is clamped to at least 1 because SWT rejects zero-sized images, so a collapsed
		// 0x0 panel still gets a 1x1 image.
		Image newImage = new Image(display, Math.max(1, rect.width), Math.max(1, rect.height));
		GC gc = new GC(newImage);
		if (oneColor)
			gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		else
			gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
		if (oneColor)
			gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, false);
		else
			gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);
		gc.dispose();
		panel.setBackgroundImage(newImage);

		// The previous image is disposed only after the new one is installed, so the panel never
		// shows a disposed image.
		if (oldImage != null) {
			oldImage.dispose();
		}
		oldImage = newImage;
	}
}
