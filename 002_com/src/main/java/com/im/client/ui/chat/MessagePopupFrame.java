/*
 * An always-on-top Swing window with a black-bordered empty panel. popup places it at the
 * bottom-right of the screen and hides it after a delay. It first shows the window, then sets its
 * bounds from the width, height and screen insets, then starts a thread that sleeps hideDelay
 * milliseconds and calls hideFrame. The size setters affect only later popup calls.
 */
package com.im.client.ui.chat;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class MessagePopupFrame extends JWindow {

	private static final long serialVersionUID = -6867492135438761185L;

	private int popupWidth = 300;
	private int popupHeight = 200;
	/**
	 * In milliseconds, so 10000 keeps the window up for ten seconds.
	 */
	private int hideDelay = 10000;

	public static void main(String args[]) {
		MessagePopupFrame mpf = new MessagePopupFrame();
		mpf.popup();
	}

	public MessagePopupFrame() {
		this.setAlwaysOnTop(true);
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createLineBorder(Color.black));
		this.setContentPane(panel);
	}

	public void popup() {
		this.setVisible(true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Rectangle rec = new Rectangle();
		rec.setSize(this.popupWidth, this.popupHeight);
		// Leaves a 10-pixel gap inside the screen insets: on a 1920x1080 screen with a 40-pixel
		// bottom taskbar, a 300x200 window lands at x=1610, y=830.
		rec.setLocation(tk.getScreenSize().width
				- getPopupWidth()
				- tk.getScreenInsets(this.getGraphicsConfiguration()).right
				- 10,
				tk.getScreenSize().height
						- getPopupHeight()
						- tk.getScreenInsets(this.getGraphicsConfiguration()).bottom
						- 10);
		this.setBounds(rec);
		Thread hideDelayThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(getHideDelay());
					hideFrame();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		hideDelayThread.start();
	}

	public void hideFrame() {
		this.setVisible(false);
	}

	public int getPopupWidth() {
		return popupWidth;
	}

	public void setPopupWidth(int popupWidth) {
		this.popupWidth = popupWidth;
	}

	public int getPopupHeight() {
		return popupHeight;
	}

	public void setPopupHeight(int popupHeight) {
		this.popupHeight = popupHeight;
	}

	public int getHideDelay() {
		return hideDelay;
	}

	public void setHideDelay(int hideDelay) {
		this.hideDelay = hideDelay;
	}
}
