/*
 * Static helpers that open modal SWT message boxes and a JFace input dialog. All of them carry the
 * main window's title string, and all but one overload are parented to the client's main shell.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MsgBox {
	/**
	 * Read once when the class is first loaded, so the client application and its resource bundle
	 * must already exist by the first call to any helper.
	 */
	private static final String title = IMClient.getApp().getClientCfg().getResBundle().getString("MainWindow.title");
	
	public static void openErrorMsg(String errorText) {
		MessageBox messageBox = new MessageBox(IMClient.getApp().getMainWnd().getMainShell(), SWT.ICON_ERROR | SWT.OK);
		messageBox.setMessage(errorText);
		messageBox.setText(title);
		messageBox.open();
	}
	
	public static void openInfoMsg(String infoText) {
		MessageBox messageBox = new MessageBox(IMClient.getApp().getMainWnd().getMainShell(), SWT.ICON_INFORMATION | SWT.OK);
		messageBox.setMessage(infoText);
		messageBox.setText(title);
		messageBox.open();
	}
	
	/**
	 * @param style : SWT.OK | SWT.CANCEL
	 */
	public static int openQuestion(String infoText, int style) {
		MessageBox messageBox = new MessageBox(IMClient.getApp().getMainWnd().getMainShell(), style);
		messageBox.setMessage(infoText);
		messageBox.setText(title);
		return messageBox.open();
	}
	
	public static int openQuestion(Shell shell, String infoText, int style) {
		MessageBox messageBox = new MessageBox(shell, style);
		messageBox.setMessage(infoText);
		messageBox.setText(title);
		return messageBox.open();
	}
	
	/**
	 * Returns the typed text, which starts as an empty string, or null when the dialog is
	 * cancelled.
	 */
	public static String openInputDialog() {
		InputDialog inputDialog = new InputDialog(IMClient.getApp().getMainWnd().getMainShell(), title, null, "", null);
		if (inputDialog.open() == Window.OK) {
			return inputDialog.getValue();
		}
		
		return null;
	}
}
