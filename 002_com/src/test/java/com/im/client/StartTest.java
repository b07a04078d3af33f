package com.im.client;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * J1: the client started as main starts it opens on the login panel, and an empty password is
 * answered with the "LoginWindow.inputusername" box before anything is sent. Needs a display.
 */
public class StartTest {

	private Display display;
	private Shell shell;
	private String boxText;

	@Test(timeout = 60000)
	public void opensOnLoginPanelAndAsksForTheNameAndPasswordFirst() throws Exception {
		// a first start: nothing remembered
		Preferences.userRoot().node("uinicall").removeNode();
		Thread ui = new Thread(() -> IMClient.main(new String[0]), "ui");
		ui.setDaemon(true);
		ui.start();
		while (IMClient.getApp() == null || IMClient.getApp().getMainWnd() == null) {
			Thread.sleep(100);
		}
		display = IMClient.getApp().getMainWnd().getDisplay();
		shell = IMClient.getApp().getMainWnd().getMainShell();
		boolean[] visible = { false };
		while (!visible[0]) {
			Thread.sleep(100);
			display.syncExec(() -> visible[0] = shell.isVisible());
		}
		ResourceBundle texts = IMClient.getApp().getClientCfg().getResBundle();
		display.syncExec(() -> {
			assertEquals(texts.getString("MainWindow.title"), shell.getText());
			find(shell, Combo.class, null).setText("start-test-user");
			assertEquals("", find(shell, Text.class, null).getText());
			Button login = find(shell, Button.class, texts.getString("LoginWindow.login"));
			display.asyncExec(() -> login.notifyListeners(SWT.Selection, null));
		});
		while (boxText == null) {
			Thread.sleep(100);
			display.syncExec(() -> {
				Object dialog = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (dialog instanceof MessageBox) {
					boxText = ((MessageBox) dialog).getMessage();
					try {
						Field handle = MessageBox.class.getDeclaredField("handle");
						handle.setAccessible(true);
						GTK.gtk_widget_set_visible(handle.getLong(dialog), false);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			});
		}
		assertEquals(texts.getString("LoginWindow.inputusername"), boxText);
		assertNotEquals("start-test-user", IMClient.getApp().getLoginInfo().getUsername());
		assertFalse(IMClient.getApp().getClientLogic().isLogined());

		display.syncExec(() -> shell.dispose());
		ui.join(10000);
		assertFalse(ui.isAlive());
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && c.isVisible()
					&& (text == null || text.equals(((Button) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
