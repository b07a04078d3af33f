/*
 * Full-screen screenshot selector: capture() copies the whole display into an image, then shows
 * that image on a borderless shell, so the user seems to draw on the live screen. Mouse presses
 * and moves update the start and end corners and the normalized rect, and paintControl redraws the
 * snapshot with a red outline. A double click copies rect out of the snapshot to the clipboard and
 * closes the shell. A right-button release outside the selection closes it without copying, and
 * the shell's dispose listener frees the snapshot in both cases.
 */
package com.im.client.ui.tool;

import com.im.client.IMClient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 使用方法：鼠标左键拖动选择要截取的区域，双击完成截图并将截图放入剪贴板，同时退出截图模式。 在选区外右键点击可直接退出截图模式，不影响剪贴板中的内容。
 **/

public class Capture implements MouseMoveListener, MouseListener, PaintListener {
	int startX;
	int startY;
	int endX;
	int endY;

	static enum State {
		START, END
	}

	Display display = IMClient.getApp().getMainWnd().getDisplay();
	Shell shell = new Shell(display, SWT.NO_TRIM | SWT.TOOL);
	Image bg;
	Canvas canvas;

	/**
	 * START while a drag is under way and END otherwise, so moves with no button held change
	 * nothing.
	 */
	State currState = State.END;
	Rectangle rect = new Rectangle(0, 0, 0, 0);

	public static void main(String[] args) {
		new Capture().capture();
	}

	public void capture() {
		Rectangle di = display.getBounds();
		bg = new Image(display, di.width, di.height);
		// Released with the overlay, however it closes.
		shell.addDisposeListener(e -> bg.dispose());

		// 先把整个屏幕拷贝为背景图
		GC gc = new GC(display);
		// The snapshot is taken before the shell opens, so the overlay itself is not part of the
		// background.
		gc.copyArea(bg, 0, 0);
		gc.dispose();

		shell.setSize(di.width, di.height);
		shell.setLocation(0, 0);
		GridLayout grid = new GridLayout();
		grid.marginTop = 0;
		grid.marginRight = 0;
		grid.marginLeft = 0;
		grid.marginHeight = 0;
		grid.marginWidth = 0;

		shell.setLayout(grid);
		canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));

		canvas.addMouseListener(this);
		canvas.addMouseMoveListener(this);
		canvas.addPaintListener(this);
		shell.setVisible(true);
		shell.open();
	}

	@Override
	public void mouseMove(MouseEvent me) {
		if (currState == State.START) {
			endX = me.x;
			endY = me.y;
			canvas.redraw();
			// Corners are normalized so a drag in any direction gives a positive size; for
			// example, start (100,50) and end (40,80) give x 40, y 50, width 60 and height 30.
			rect = new Rectangle(Math.min(startX, endX), Math.min(startY, endY), Math.abs(startX - endX), Math
					.abs(startY - endY));
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent me) {
		// With nothing dragged yet there is no region to copy; the overlay stays open.
		if (rect.width == 0 || rect.height == 0) {
			return;
		}
		GC gc = new GC(bg);
		Image selectedImage = new Image(canvas.getDisplay(), rect.width, rect.height);
		gc.copyArea(selectedImage, rect.x, rect.y);
		gc.dispose();
		final ImageTransfer imageTransfer = ImageTransfer.getInstance();
		Clipboard clipboard = new Clipboard(canvas.getDisplay());
		clipboard.setContents(new Object[] { selectedImage.getImageData() }, new Transfer[] { imageTransfer });
		clipboard.dispose();
		selectedImage.dispose();
		shell.setVisible(false);
		shell.dispose();
	}

	@Override
	public void mouseDown(MouseEvent me) {
		// A press inside the current selection does not restart it, so the first click of a double
		// click on the selection keeps it intact.
		if (!rect.contains(me.x, me.y)) {
			startX = me.x;
			startY = me.y;
			currState = State.START;
		}
	}

	@Override
	public void mouseUp(MouseEvent me) {
		if (!rect.contains(me.x, me.y)) {
			if (me.button == 1 && currState == State.START) {
				currState = State.END;
			} else if (me.button == 3) {
				shell.setVisible(false);
				shell.dispose();
			}
		}
	}

	@Override
	public void paintControl(PaintEvent pe) {
		GC g = pe.gc;
		g.drawImage(bg, 0, 0);
		canvas.setCursor(display.getSystemCursor(SWT.CURSOR_APPSTARTING));
		g.setBackground(display.getSystemColor(SWT.COLOR_RED));
		g.setForeground(display.getSystemColor(SWT.COLOR_RED));
		g.drawLine(startX, startY, endX, startY);
		g.drawLine(startX, endY, endX, endY);
		g.drawLine(startX, startY, startX, endY);
		g.drawLine(endX, startY, endX, endY);
	}
}
