/*
 * Keeps a one-column stack of file-transfer rows, one per file name, inside a chat window.
 * sendFile and receiveFile each create a FilePanelItem child in sender or receiver mode and record
 * it in the map. updateFileProgress forwards a fraction to the row and removes the row once it
 * reaches 1, and removeFile disposes the row and reflows the panel. The map and the child widgets
 * stay in step only while rows are added and removed through these methods.
 */
package com.im.client.ui.chat;

import com.im.client.listener.FileListener;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FilePanel extends BasePanel {
	public static final int FILEITEM_SENDER = 1;
	public static final int FILEITEM_RECEIVER = 2;
	/**
	 * Keyed by the file path passed in, so a second send or receive for the same key is ignored,
	 * even when the roles differ.
	 */
	private HashMap<String, FilePanelItem> fileItems = new HashMap<String, FilePanelItem>();

	private ChatWindow chatWnd;

	public void setChatWindow(ChatWindow chatWnd) {
		this.chatWnd = chatWnd;
	}

	public ChatWindow getChatWindow() {
		return chatWnd;
	}

	public FilePanel(Composite parent, int style) {
		super(parent, style);
		initComponents();
	}

	@Override
	public void initComponents() {
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
	}

	public int getFileItemSum() {
		return fileItems.size();
	}

	public void sendFile(String fileName, String uuid, FileListener listener) {
		if (fileItems.containsKey(fileName)) {
			return;
		}
		FilePanelItem fileItem = new FilePanelItem(fileName, uuid, this, 0,
				FILEITEM_SENDER, listener);
		GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true,
				false);
		fileItem.setLayoutData(gd);
		fileItems.put(fileName, fileItem);
		layout();
	}

	public void removeFile(String fileName) {
		FilePanelItem fileItem = fileItems.remove(fileName);
		if (fileItem != null) {
			fileItem.dispose();
			layout();
		}
	}

	public void receiveFile(String fileName, String uuid, FileListener listener) {

		if (fileItems.containsKey(fileName)) {
			return;
		}
		FilePanelItem fileItem = new FilePanelItem(fileName, uuid, this, 0,
				FILEITEM_RECEIVER, listener);
		GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true,
				false);
		fileItem.setLayoutData(gd);
		fileItems.put(fileName, fileItem);
		layout();
	}

	public void updateFileProgress(String fileName, double progress) {
		FilePanelItem fileItem = fileItems.get(fileName);
		if (fileItem != null) {
			fileItem.updateFileProgress(progress);
			// Progress is a fraction, so 1.0 means complete, and the row is disposed at that point
			// rather than left showing 100%.
			if (progress >= 1) {
				removeFile(fileName);
			}
		}
	}
}
