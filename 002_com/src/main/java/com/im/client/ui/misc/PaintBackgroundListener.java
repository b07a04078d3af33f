/*
 * Paints a panel background by drawing a gradient into a new image the size of the panel's client
 * area and setting it as the background image on every event. The default style fades white to
 * grey top to bottom; oneColor fades dark grey to grey left to right. The previous image is kept
 * in oldImage and freed once the new one is in place.
 */
package com.im.client.ui.misc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 
 * 背景图片绘制监听器
 * 
 */
public class PaintBackgroundListener implements Listener {
    private Image oldImage = null;
    private Composite panel = null;
    private Display display = null;
    private boolean oneColor = false;

    public PaintBackgroundListener(Composite panel, Display display) {
        super();
        this.panel = panel;
        this.display = display;
    }

    public PaintBackgroundListener(Composite panel, Display display, boolean oneColor) {
        this(panel, display);
        this.oneColor = oneColor;
    }

    public void handleEvent(Event e) {
        Rectangle rect = panel.getClientArea();

        // 渐变色显示
        Image newImage = new Image(display, Math.max(1, rect.width), Math.max(1, rect.height));
        GC gc = new GC(newImage);

        if (oneColor) {
            gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
        } else {
            gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
        }
        gc.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
        if (oneColor) {
            gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, false);
        } else {
            gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);
        }

        gc.dispose();
        panel.setBackgroundImage(newImage);
        // Frees the old image only after the panel points at the new one, so the panel never shows
        // a disposed image.
        if (oldImage != null)
            oldImage.dispose();
        oldImage = newImage;

    }
}
