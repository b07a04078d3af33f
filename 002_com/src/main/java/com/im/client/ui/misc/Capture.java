/*
 * Runs an interactive screen capture: capture grabs the desktop into an image and covers the
 * screen with a borderless topmost shell whose canvas repaints that image under a tint. A press
 * outside the current selection starts a drag, moves update the corners and the normalised rect,
 * and a left release ends the drag. A double-click saves the region as a JPEG in the temp
 * directory, sends it, waits on this object for the upload, inserts it into the editor browser and
 * copies it to the clipboard. Right-click or Escape closes the overlay without capturing.
 */
package com.im.client.ui.misc;

import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.connection.CountingMultiPartEntity;
import com.im.client.connection.UploadWait;
import com.im.client.ui.manager.UICache;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Capture extends UploadWait implements MouseMoveListener, MouseListener,
        PaintListener, KeyListener {
    /**
     * The shell is built with the object, so a Capture must be constructed on the SWT display
     * thread; since the shell is disposed when a capture ends, one instance serves one capture.
     */
    Display display = IMClient.getApp().getMainWnd().getDisplay();
    Shell shell = new Shell(display, SWT.NO_TRIM | SWT.TOOL);

    Image bg;
    Canvas canvas;

    // 是像素点的坐标
    int startX, startY, endX, endY;

    enum State {
        START, END
    };

    /**
     * Starts as END so mouse moves are ignored until the first press.
     */
    State currState = State.END;

    /**
     * An empty rectangle contains no point, so the first press always starts a selection; after a
     * drag, presses inside the selected area leave it in place, which lets a double-click inside
     * it complete the capture.
     */
    Rectangle rect = new Rectangle(0, 0, 0, 0);

    Browser editWnd;

    public static void main(String[] args) {

    }

    public void capture(Browser editWnd) {
        this.editWnd = editWnd;

        Rectangle di = display.getBounds();

        // 现有的桌面image
        bg = new Image(display, di.width, di.height);
        // Released with the overlay, however it closes.
        shell.addDisposeListener(e -> bg.dispose());

        // 截取桌面
        GC gc = new GC(display);
        // Copies the screen from its top-left corner into bg before the overlay opens, so the
        // overlay itself is not in the picture.
        gc.copyArea(bg, 0, 0);
        gc.dispose();

        // 初始化窗口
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

        canvas.addKeyListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseMoveListener(this);
        canvas.addPaintListener(this);

        // 置顶显示
        OS.SetWindowPos(shell.handle, OS.HWND_TOPMOST, 0, 0, di.width, di.height,
                0);

        // The SetWindowPos call above uses SWT's Win32 internals, tying this class to the Windows
        // build of SWT.
        shell.setVisible(true);
        shell.open();
    }

    // 按住start状态下的移动鼠标
    public void mouseMove(MouseEvent me) {
        if (currState == State.START) {
            endX = me.x;
            endY = me.y;

            canvas.redraw();

            // Normalises the corners so width and height are never negative, e.g. start (200,150)
            // and end (120,180) give x 120, y 150, width 80, height 30.
            rect = new Rectangle(Math.min(startX, endX), Math.min(startY, endY),
                    Math.abs(startX - endX), Math.abs(startY - endY));
        }
    }

    // 用双击表示完成截屏的操作
    public void mouseDoubleClick(MouseEvent me) {
        // With nothing dragged yet there is no region to copy; the overlay stays open.
        if (rect.width == 0 || rect.height == 0) {
            return;
        }
        // Copies from the snapshot rather than the screen, so the tint and outline drawn on the
        // overlay are left out.
        GC gc = new GC(bg);
        Image selectedImage = new Image(canvas.getDisplay(), rect.width, rect.height);

        gc.copyArea(selectedImage, rect.x, rect.y);
        gc.dispose();

        // 保存到临时目录下面的某个文件
        try {
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.data = new ImageData[] { selectedImage.getImageData() };

            // 上传到服务器
            final String uuid = IMClient.getGUID();
            final String imagePath = new File(System.getProperty("java.io.tmpdir"), uuid
                    + ".jpg").getPath();

            // 重要：先保存成功了，才可以发送！
            imageLoader.save(imagePath, SWT.IMAGE_JPEG);

            // With uuid abc the file is abc.jpg in the temp directory, it is sent under the name
            // abc.screen, and the editor loads URL_SCREENSHOT followed by abc.screen.jpg.
            String filename = uuid + ".screen";

            {
                setUploadStartTime(System.currentTimeMillis());

                // 立即发送screen这个消息，告诉客户端要接收这个文件
                IMClient.getApp()
                        .getClientLogic()
                        .sendFile(imagePath, filename, null, null);

                // 等待，直到CountingMultiPartEntity中的writeTo发送完成
                {
                    // This runs on the display thread, so the overlay stays frozen until the
                    // upload is reported complete.
                    CountingMultiPartEntity.waitForUploadComplete(
                            new File(imagePath).getAbsolutePath(), this);
                }
            }

            // 在编辑器中添加这个image
            {
                String execString = "appendImage('" + IMClientConst.URL_SCREENSHOT + filename
                        + ".jpg')";
                editWnd.execute(execString);
            }
        } catch (Exception e) {
            // A failure to save or send is only printed; the clipboard copy and the closing below
            // still run.
            e.printStackTrace();
        }

        // 放到剪切板中
        ImageTransfer imageTransfer = ImageTransfer.getInstance();
        Clipboard clipboard = new Clipboard(canvas.getDisplay());
        clipboard.setContents(new Object[] { selectedImage.getImageData() }, new Transfer[] { imageTransfer });
        clipboard.dispose();
        selectedImage.dispose();

        shell.setVisible(false);
        // Disposing the shell fires the dispose listener that frees the snapshot bg.
        shell.dispose();
    }

    public void mouseDown(MouseEvent me) {
        if (!rect.contains(me.x, me.y)) {
            startX = me.x;
            startY = me.y;

            currState = State.START;
        }
    }

    public void mouseUp(MouseEvent me) {
        // 右键点击直接退出截屏状态
        if (!rect.contains(me.x, me.y)) {
            // Only the left button ends a drag and only the right button closes, and both are
            // ignored when released inside the selection.
            if (me.button == 1 && currState == State.START) {
                currState = State.END;
            } else if (me.button == 3) {
                shell.setVisible(false);
                shell.dispose();
            }
        }
    }

    /**
     * Repaints the full frame in layers: snapshot, grey tint at alpha 50, hint text, then a yellow
     * tint and blue outline drawn from the raw start and end points.
     */
    public void paintControl(PaintEvent pe) {
        GC g = pe.gc;

        {
            g.drawImage(bg, 0, 0);
        }

        {
            // 半透明灰色覆盖背景
            g.setBackground(new Color(null, 150, 150, 150));
            g.setAlpha(50);
            g.fillRectangle(0, 0, bg.getBounds().width, bg.getBounds().height);
            g.setAlpha(255);

            // 添加文本
            g.setBackground(new Color(null, 255, 255, 255));
            g.setFont(UICache.getCache()
                    .getToolBarBoldFont());
            // The hint sits 15 pixels above the drag start; before any press the start is (0,0),
            // so it falls above the visible area.
            g.drawString("按ESC或鼠标右键退出截屏", startX, startY - 15);

            // 修改鼠标
            canvas.setCursor(display.getSystemCursor(SWT.CURSOR_APPSTARTING));
        }

        {
            // 绘制截屏的内容
            g.setBackground(new Color(null, 255, 255, 150));
            g.setAlpha(50);
            g.fillRectangle(startX, startY, endX - startX, endY - startY);
            g.setAlpha(255);

            // 描框
            g.setForeground(new Color(null, 100, 150, 200));
            g.setLineWidth(2);
            g.drawLine(startX, startY, endX, startY);
            g.drawLine(startX, endY, endX, endY);
            g.drawLine(startX, startY, startX, endY);
            g.drawLine(endX, startY, endX, endY);
        }
    }

    public void keyPressed(KeyEvent arg0) {
    }

    public void keyReleased(KeyEvent arg0) {
        // Escape closes the overlay without saving, sending or copying anything.
        if (arg0.keyCode == SWT.ESC) {
            shell.setVisible(false);
            shell.dispose();
        }
    }

}
