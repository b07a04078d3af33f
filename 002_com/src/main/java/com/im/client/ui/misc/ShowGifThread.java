/*
 * Plays an animated GIF on a label. The constructor loads every frame, composes each into a
 * full-size Image following the GIF disposal methods, and frees them when the label is disposed.
 * run, meant for a background thread, shows a single frame once, or loops through the frames with
 * their delays via Display.syncExec until stop is called or an exception ends it. The volatile
 * flag is cleared when run starts and set when it finishes.
 */
package com.im.client.ui.misc;

import com.im.client.ui.manager.ThemeManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

// GIF动画显示实现
public class ShowGifThread implements Runnable {

    private Label label;

    private ImageLoader loader = new ImageLoader();

    private ImageData[] imageDatas;

    private Image[] images;

    private volatile boolean stop = true;

    private Display display;

    private Color bg;

    /**
     * Adding the dispose listener touches the label, so this must run on the display thread.
     */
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

    public void run() {
        stop = false;
        try {
            int index = 0;
            int size = 0;
            if (images != null) {
                size = images.length;
                if (size == 1) {
                    display.syncExec(new Runnable() {
                        public void run() {
                            label.setImage(images[0]);
                        }
                    });
                } else {
                    while (!stop) {
                        // Wraps after the last frame; with three frames the order is 0, 1, 2, 0, 1
                        // and so on.
                        index = index % size;
                        final Image image = images[index];
                        display.syncExec(new Runnable() {
                            public void run() {
                                label.setImage(image);
                            }
                        });

                        index++;
                        // GIF delays are in hundredths of a second, so 5 becomes 50 ms; a delay of
                        // 0 falls back to 100 ms.
                        int delayTime = this.imageDatas[index - 1].delayTime * 10;
                        if (delayTime < 1) {
                            delayTime = 100;
                        }
                        // An interrupted sleep is ignored, so stop takes effect only after the
                        // current delay ends.
                        try {
                            Thread.sleep(delayTime);
                        } catch (Exception e) {

                        }

                    }

                }
            }

        } catch (Exception e) {

        } finally {
            // Any exception, such as from syncExec after disposal, ends the loop silently, and
            // this marks the animation stopped.
            stop = true;
        }
    }

    /**
     * 生成图像组
     */
    void convertImageDatasToImages() {
        Image image;
        images = new Image[imageDatas.length];
        if (bg == null) {
            bg = ThemeManager.getThemeManager()
                    .getBackgroundColor();
        }
        int width = this.imageDatas[0].width;
        int height = this.imageDatas[0].height;
        // transition holds the previous frame's disposal method: none or unspecified starts from
        // the previous composed frame, fill-previous from the one before it, and anything else,
        // including frame 0, from the background colour.
        int transition = SWT.DM_FILL_BACKGROUND;
        for (int i = 0; i < this.imageDatas.length; i++) {
            ImageData id = this.imageDatas[i];
            images[i] = new Image(display, width, height);

            GC gc = new GC(images[i]);
            if (bg != null) {
                gc.setBackground(bg);
            }
            switch (transition) {
                case SWT.DM_UNSPECIFIED:// 未定义
                case SWT.DM_FILL_NONE: // 不处理
                {
                    gc.drawImage(images[i - 1], 0, 0);
                }
                    break;
                case SWT.DM_FILL_PREVIOUS: // 回到前前图
                {
                    gc.drawImage(images[i - 2], 0, 0);
                }
                    break;
                default: // 复原图
                {
                    if (bg != null) {
                        gc.setBackground(bg);
                    }
                    gc.fillRectangle(0, 0, width, height);
                }
                    break;
            }

            image = new Image(display, id);
            gc.drawImage(image, 0, 0, id.width, id.height, id.x, id.y, id.width, id.height);

            image.dispose();
            gc.dispose();

            transition = id.disposalMethod;
            // For frame 1, fill-previous would read images[-1], so frame 0's method is mapped to
            // none and frame 1 starts from frame 0.
            if (i == 0) {
                if (transition == SWT.DM_FILL_PREVIOUS)
                    transition = SWT.DM_FILL_NONE; // No previous image to be the
                                    // background!
            }
        }
    }

}
