package com.im.client.ui.misc;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.im.client.ClientJobsTest;
import com.im.client.IMClient;
import com.im.client.common.IMClientConst;
import com.im.client.config.ClientCfg;
import com.im.util.DigestUtil;

/**
 * With auto-hide on, the main window docked at the screen's edge hides there and comes back
 * under the mouse (AutoDockManager); a sound plays for each event, none while all sounds are
 * closed (Sounder). Needs a display.
 */
public class DockAndSoundTest {

	private static Display display;
	private static Shell shell;

	@BeforeClass
	public static void start() throws Exception {
		ClientJobsTest.start();
		display = IMClient.getApp().getMainWnd().getDisplay();
		shell = IMClient.getApp().getMainWnd().getMainShell();
	}

	@Test
	public void dockedWindowHidesAtTheEdgeAndComesBack() throws Exception {
		IMClient.getApp().getClientCfg().setAutoHide(true);
		display.syncExec(() -> {
			Rectangle screen = display.getPrimaryMonitor().getBounds();
			display.setCursorLocation(screen.width - 1, screen.height - 1);
		});
		// moved to the left edge (again, if the window's first placement lands after the move)
		until("hidden at the left edge", () -> {
			if (shell.getLocation().y != 10) {
				shell.setLocation(0, 10);
			}
			return shell.getLocation().x < 0 && shell.getLocation().x + shell.getSize().x > 0;
		});
		display.syncExec(() -> display.setCursorLocation(1, 20));
		until("back at the edge", () -> shell.getLocation().x == 0);
	}

	@Test
	public void soundsPlayPerEventAndNotWhenAllAreClosed() throws Exception {
		// no sound device here: each sound played shows as Sounder's warning that names its file
		LinkedBlockingQueue<String> played = new LinkedBlockingQueue<String>();
		Logger.getLogger(Sounder.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				played.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		ClientJobsTest.clickLogin("alice", "123456");
		ClientJobsTest.await(104);
		ClientCfg cfg = IMClient.getApp().getClientCfg();
		cfg.setOnlineSoundFile("online.wav");
		cfg.setOfflineSoundFile("offline.wav");
		cfg.setMessageSoundFile("message.wav");
		String bob = "cmd=SEND_MSG&msgtype=MSG&to=alice&totype=1&from=bob&fromtype=1&content=hi";

		ClientJobsTest.http(IMClientConst.URL_USERGET, "cmd=LOGIN&s=bob&ver=1&status=0&password=" + DigestUtil.shaHex("123456"));
		assertTrue(played.poll(15, TimeUnit.SECONDS).contains("online.wav"));
		ClientJobsTest.http(IMClientConst.URL_USERGET, bob);
		ClientJobsTest.await(200);
		assertTrue(played.poll(15, TimeUnit.SECONDS).contains("message.wav"));
		// closed: the next message is silent, the next sound is bob's going offline
		cfg.setCloseAllSound(true);
		ClientJobsTest.http(IMClientConst.URL_USERGET, bob);
		ClientJobsTest.await(200);
		cfg.setCloseAllSound(false);
		ClientJobsTest.http(IMClientConst.URL_USERGET, "cmd=LOGOUT");
		assertTrue(played.poll(15, TimeUnit.SECONDS).contains("offline.wav"));
	}

	private static void until(String what, BooleanSupplier check) throws InterruptedException {
		boolean[] ok = { false };
		for (int i = 0; i < 50 && !ok[0]; i++, Thread.sleep(100)) {
			display.syncExec(() -> ok[0] = check.getAsBoolean());
		}
		assertTrue(what, ok[0]);
	}
}
