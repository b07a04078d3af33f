package com.im.client.ui;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.im.client.ClientJobsTest;
import com.im.client.IMClient;

/** The About window, opened from the tray menu, shows the version of update.properties. Needs a display. */
public class AboutWindowTest {

	@Test
	public void showsTheVersionOfTheUpdateFile() throws Exception {
		ClientJobsTest.start();
		MainWindow main = IMClient.getApp().getMainWnd();
		String about = IMClient.getApp().getClientCfg().getResBundle().getString("MainWindow.about");
		Field tray = MainWindow.class.getDeclaredField("trayMenu");
		tray.setAccessible(true);
		Display display = main.getDisplay();
		display.syncExec(() -> {
			try {
				for (MenuItem item : ((Menu) tray.get(main)).getItems()) {
					if (item.getText().equals(about)) {
						item.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		Properties update = new Properties();
		update.load(getClass().getResourceAsStream("/update.properties"));
		List<String> labels = new ArrayList<String>();
		List<Image> images = new ArrayList<Image>();
		display.syncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals(about) && shell.isVisible()) {
					labels(shell, labels, images);
					shell.close();
				}
			}
		});
		assertTrue(labels.toString(), labels.contains(update.getProperty("versionName")));
		assertTrue(labels.toString(), labels.contains("版本: " + update.getProperty("versionNum")));
		// the banner is released with the closed window
		assertTrue(images.get(0).isDisposed());
	}

	private static void labels(Composite parent, List<String> texts, List<Image> images) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				texts.add(((Label) c).getText());
				if (((Label) c).getImage() != null) {
					images.add(((Label) c).getImage());
				}
			} else if (c instanceof Composite) {
				labels((Composite) c, texts, images);
			}
		}
	}
}
