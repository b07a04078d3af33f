package com.im.client.common;

import com.im.client.IMClient;
import com.im.client.ui.manager.UICache;
import com.im.codec.HttpCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.UIManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * 公用方法：头像、屏幕位置、HTML 编码、与服务器校准的时钟、开机自动运行。
 */
public class IMUtils {
	private static final Logger logger = LogManager.getLogger(IMUtils.class);

	// 状态 0-4：在线、离开、忙碌、隐身、离线
	private static final String[] STATUS_PNG = { UICache.ONLINE_PNG, UICache.AWAY_PNG, UICache.BUSY_PNG,
			UICache.HIDE_PNG, UICache.OFFLINE_PNG };
	private static final String[] STATUS_ICON = { UICache.ONLINE_ICON, UICache.AWAY_ICON, UICache.BUSY_ICON,
			UICache.HIDE_ICON, UICache.OFFLINE_ICON };

	/**
	 * Server time minus local time, set at login.
	 */
	private static long timeOffset = 0;

	private static final Safelist MESSAGE_HTML = Safelist.relaxed().addAttributes(":all", "style")
			.addAttributes("a", "target");

	public static void configSwing() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Where a window of the given size stands centred on the primary monitor.
	 */
	public static Point getCentreScreenPoint(Point size) {
		Rectangle r = Display.getDefault().getPrimaryMonitor().getBounds();
		return new Point(r.x + (r.width - size.x) / 2, r.y + (r.height - size.y) / 2);
	}

	/**
	 * Every user has the default head, so one image per status is kept and returned again. With
	 * overlay the status icon is drawn at the bottom right.
	 */
	public static Image getUserHead(String userid, int status, boolean overlay) {
		UICache cache = UICache.getCache();
		if (!overlay) {
			return cache.getImage(UICache.DEFAULT_USERHEAD);
		}
		String key = "userhead." + status;
		if (!cache.containsImage(key)) {
			HeadImageDescriptor head = new HeadImageDescriptor(
					ImageDescriptor.createFromImage(cache.getImage(UICache.DEFAULT_USERHEAD)),
					ImageDescriptor.createFromImage(cache.getImage(STATUS_PNG[status])), null);
			cache.putImage(key, head.createImage());
		}
		return cache.getImage(key);
	}

	public static Image getUserHeadTray(int status) {
		return UICache.getCache().getImage(STATUS_ICON[status]);
	}

	/**
	 * One image for every group.
	 */
	public static Image getGroupHead(int type) {
		return UICache.getCache().getImage("images/groupc.png");
	}

	/**
	 * A transparent image the size of a head, shown while a head blinks.
	 */
	public static Image getBlankImage() {
		UICache cache = UICache.getCache();
		if (!cache.containsImage("userhead.blank")) {
			Rectangle r = cache.getImage(UICache.DEFAULT_USERHEAD).getBounds();
			ImageData data = new ImageData(r.width, r.height, 1,
					new PaletteData(new RGB[] { new RGB(255, 255, 255) }));
			data.transparentPixel = 0;
			cache.putImage("userhead.blank", new Image(Display.getDefault(), data));
		}
		return cache.getImage("userhead.blank");
	}

	public static String htmlEncode(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public static String htmlDecode(String s) {
		return HttpCodec.htmlDecode(s);
	}

	/**
	 * Keeps of a message's HTML what the editor writes (text, fonts and styles, faces and
	 * pictures, links) and drops scripts, event attributes and script links.
	 */
	public static String htmlClean(String html) {
		if (html == null) {
			return null;
		}
		return Jsoup.clean(html, "", MESSAGE_HTML, new Document.OutputSettings().prettyPrint(false));
	}

	/**
	 * Sets the clock to the server's time.
	 */
	public static void setTime(long time) {
		timeOffset = time - System.currentTimeMillis();
	}

	public static long getTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	/**
	 * Starts the client when the user logs in to the desktop (an XDG autostart entry).
	 */
	public static void setAutoRun(boolean autoRun) {
		File file = new File(System.getProperty("user.home"), ".config/autostart/imclient.desktop");
		try {
			if (autoRun) {
				file.getParentFile().mkdirs();
				String exec = "\"" + System.getProperty("java.home") + "/bin/java\" -cp \""
						+ System.getProperty("java.class.path") + "\" " + IMClient.class.getName();
				String entry = "[Desktop Entry]\nType=Application\nName=IM\nPath=" + IMClient.getHomePath()
						+ "\nExec=" + exec + "\n";
				Files.write(file.toPath(), entry.getBytes(StandardCharsets.UTF_8));
			} else {
				file.delete();
			}
		} catch (IOException e) {
			logger.error("", e);
		}
	}
}
