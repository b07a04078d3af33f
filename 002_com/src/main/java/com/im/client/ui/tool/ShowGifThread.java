/*
 * Plays an animated GIF on a label from a background thread. The constructor loads the frames and
 * composites each one into a full-size image up front, following each frame's disposal method. run
 * then cycles through the images, setting the label image on the UI thread with syncExec and
 * sleeping for each frame's delay until stop() is called. A single-frame file is shown once and
 * run returns. The composed images are freed when the label is disposed, not when playback ends.
 */
package com.im.client.ui.tool;

import com.im.client.ui.manager.ThemeManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**GIF动态图处理线程
 * 
 *此Runnable接口封装了加载和显示gif的所有逻辑以及实现步骤. 它需要提供一个Display对象, 以及文件名. 然后在Label控件上显示.
 * 
 * <pre>
 * Label lb = new Label(shell, SWT.NONE);
 * ShowGifThread showgif = new ShowGifThread(display, &quot;anim.gif&quot;, lb);
 * new Thread(showgif).start();
 * </pre>
 * 
 */

public class ShowGifThread implements Runnable {

	private Label label;
	private ImageLoader loader = new ImageLoader();
	private ImageData[] imageDatas;
	private Image[] images;
	/**
	 * Volatile so that a stop() from another thread is seen by the loop in run; the flag starts
	 * true and is set back to true when run exits.
	 */
	private volatile boolean stop = true;
	private Display display;
	private Color bg;

	public ShowGifThread(Display display, String filename, Label label) {
		imageDatas = loader.load(filename);
		this.label = label;
		this.display = display;
		convertImageDatasToImages();
		// The frames live as long as the label that shows them; the animation may be restarted.
		label.addDisposeListener(e -> {
			for (Image image : images) {
				image.dispose();
			}
		});
	}

	public void stop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}

	@Override
	public void run() {
		stop = false;

		try {
			int count = 0;
			if (images == null) {
				return; //如果图片为空直接退出
			} else if (images.length == 1) {
				//part 1 不播放
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						label.setImage(images[0]);
					}
				});
				return; //只有一帧图片，直接退出
			}
			//part 2 播放
			while (!stop) {
				final int current = count++ % images.length;
				final Image image = images[current];
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						label.setImage(image);
					}
				});
				// GIF delays are in hundredths of a second, so a delay of 5 becomes 50 ms; a delay
				// of zero falls back to 100 ms.
				int delay = imageDatas[current].delayTime * 10;
				if (delay < 1) {
					delay = 100;
				}
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			stop = true;
		}
	}

	void convertImageDatasToImages() {
		int height = 0;
		int width = 0;

		images = new Image[imageDatas.length];
		if (bg == null)
			bg = ThemeManager.getThemeManager().getBackgroundColor();
		width = imageDatas[0].width;
		height = imageDatas[0].height;
		/*
		 * disposal method of last image
		 * 0 unspecified
		 * 1 do not dispose
		 * 2 restore background color
		 * 3 restore to previous
		 */
		int disposalMethod = SWT.DM_FILL_BACKGROUND;
		// The starting value makes frame 0 fill with the background colour. After that, each frame
		// takes the disposal method of the frame before it, so it is built on frame i-1 for
		// unspecified or do-not-dispose, or on frame i-2 for restore-to-previous.
		for (int i = 0; i < imageDatas.length; i++) {
			ImageData id = imageDatas[i];
			images[i] = new Image(display, width, height);
			GC gc = new GC(images[i]);
			if (bg != null) {
				gc.setBackground(bg);
			}
			switch (disposalMethod) {
			case SWT.DM_UNSPECIFIED:
			case SWT.DM_FILL_NONE:
				gc.drawImage(images[i - 1], 0, 0);
				break;
			case SWT.DM_FILL_PREVIOUS:
				gc.drawImage(images[i - 2], 0, 0);
				break;
			default:
				if (bg != null) {
					gc.setBackground(bg);
				}
				gc.fillRectangle(0, 0, width, height);
				break;

			}
			Image img = new Image(display, id);
			gc.drawImage(img, 0, 0, id.width, id.height, id.x, id.y, id.width, id.height);
			img.dispose();
			gc.dispose();
			disposalMethod = id.disposalMethod;
			// Restore-to-previous after frame 0 would need frame -1, so it is treated as
			// do-not-dispose.
			if (i == 0 && disposalMethod == SWT.DM_FILL_PREVIOUS) {
				disposalMethod = SWT.DM_FILL_NONE;
			}

		}
	}
}
