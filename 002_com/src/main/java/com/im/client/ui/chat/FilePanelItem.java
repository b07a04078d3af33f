/*
 * Builds one file-transfer row: a file-type icon, a send or receive title, the short file name, a
 * percent label, a 0–100 progress bar and action links. A sender row offers only cancel. A
 * receiver row offers save and reject, plus a hidden cancel that replaces them once a save path is
 * chosen. Each link reports through the FileListener with the original path and uuid, and cancel
 * and reject first ask the owning FilePanel to remove the row. FilePanel drives the bar by calling
 * updateFileProgress.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.listener.FileListener;
import com.im.client.ui.manager.ThemeManager;
import com.im.util.StringUtil;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;

class FilePanelItem extends Composite {
	private String originFilePath;
	private String uuid;
	private int itemType;
	private ProgressBar pgbar;
	private FileListener fileListener;

	private FilePanel parent;
	private Link saveBtn;
	private Link saveAsBtn;
	private Link rejectBtn;
	private Link cancelBtn;
	private Label progressText;

	public FilePanelItem(String fileName, String uuid, FilePanel parent,
			int style, int itemType, FileListener fileListener) {
		super(parent, style);
		this.originFilePath = fileName;
		this.uuid = uuid;
		this.itemType = itemType;
		this.fileListener = fileListener;
		this.parent = parent;
		initContents();
	}

	private void initContents() {
		this.setBackgroundMode(SWT.INHERIT_FORCE);

		GridLayout layout = new GridLayout(5, false);
		this.setLayout(layout);
		this.setSize(230, 70);
		ResourceBundle resBundle = IMClient.getApp().getClientCfg()
				.getResBundle();
		String title;
		// The row's role decides both the title resource key and, further down, which links are
		// built.
		if (itemType == FilePanel.FILEITEM_SENDER) {
			title = resBundle.getString("ChatWindow.sendfile");
		} else {
			title = resBundle.getString("ChatWindow.receivefile");
		}

		Label label = new Label(this, SWT.CENTER);
		String ext = StringUtil.getFileExtensionName(originFilePath);
		String shortName = new File(originFilePath).getName();
		// Program.findProgram looks up the desktop program registered for this extension, and when
		// none is found the icon label stays empty.
		final Program program = Program.findProgram(ext);
		if (program != null) {
			// The Image holds a native resource, so it is disposed together with the label that
			// shows it.
			Image image = new Image(Display.getCurrent(),
					program.getImageData());
			label.setImage(image);
			label.addDisposeListener(e -> image.dispose());
		}
		GridData gd = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
		gd.heightHint = 16;
		gd.widthHint = 16;
		gd.verticalSpan = 2;
		label.setLayoutData(gd);

		label = new Label(this, SWT.NONE);
		label.setText(title);
		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		label.setLayoutData(gd);

		progressText = new Label(this, SWT.NONE);
		gd = new GridData(GridData.END, GridData.BEGINNING, false, false);
		gd.horizontalSpan = 4;
		progressText.setLayoutData(gd);

		label = new Label(this, SWT.NONE);
		label.setText(shortName);
		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		gd.horizontalSpan = 4;
		label.setLayoutData(gd);

		label = new Label(this, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
		label.setLayoutData(gd);

		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		gd.horizontalSpan = 4;
		pgbar = new ProgressBar(this, SWT.HORIZONTAL);
		// The range 0–100 matches updateFileProgress, which turns the fraction into a whole
		// percent.
		pgbar.setMaximum(100);
		pgbar.setMinimum(0);
		pgbar.setForeground(ThemeManager.getThemeManager()
				.getBackgroundColor());
		pgbar.setBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_GRAY));
		pgbar.setSelection(0);
		pgbar.setLayoutData(gd);
		progressText.setText("0%");

		label = new Label(this, SWT.NONE);
		gd = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
		label.setLayoutData(gd);
		if (itemType == FilePanel.FILEITEM_SENDER) {
			cancelBtn = new Link(this, SWT.NONE);
			gd = new GridData(GridData.END, GridData.BEGINNING, false, false);
			gd.horizontalSpan = 4;
			cancelBtn.setLayoutData(gd);
			cancelBtn.setText("<A>"
					+ resBundle.getString("ChatWindow.cancel") + "</A>");
			// Cancel disposes the row through FilePanel.removeFile before it tells the listener,
			// so the row is already gone when the listener runs.
			cancelBtn.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					parent.removeFile(originFilePath);
					fileListener.onFileCancel(originFilePath, uuid);
				}
			});
		} else {
			saveBtn = new Link(this, SWT.NONE);
			saveBtn.setEnabled(true);
			saveBtn.setText("<A>"
					+ resBundle.getString("ChatWindow.save") + "</A>");
			gd = new GridData(GridData.END, GridData.BEGINNING, false, false);
			saveBtn.setLayoutData(gd);
			saveBtn.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					// The save dialog is parented to the chat window's shell, suggests the short
					// file name and filters on the original extension. open returns null when the
					// user cancels the dialog, and in that case nothing changes.
					FileDialog fd = new FileDialog(parent.getChatWindow()
							.getChatWnd(), SWT.SAVE);
					fd.setFileName(shortName);
					fd.setFilterExtensions(new String[] { "*."
							+ StringUtil.getFileExtensionName(originFilePath) });
					String saveFilePath = fd.open();
					if (saveFilePath != null) {
						// Once a save target is chosen, save and reject give way to cancel, so the
						// transfer can still be stopped.
						hideButton();
						fileListener.onFileSaveAs(originFilePath, saveFilePath,
								uuid);
					}
				}
			});
			rejectBtn = new Link(this, SWT.NONE);
			rejectBtn.setText("<A>"
					+ resBundle.getString("ChatWindow.reject") + "</A>");
			gd = new GridData(GridData.END, GridData.BEGINNING, false, false);
			rejectBtn.setLayoutData(gd);
			rejectBtn.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					parent.removeFile(originFilePath);
					fileListener.onFileReject(originFilePath, uuid);
				}
			});
			cancelBtn = new Link(this, SWT.NONE);
			cancelBtn.setText("<A>"
					+ resBundle.getString("ChatWindow.cancel") + "</A>");
			gd = new GridData(GridData.END, GridData.BEGINNING, false, false);
			cancelBtn.setLayoutData(gd);
			cancelBtn.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					parent.removeFile(originFilePath);
					fileListener.onFileCancel(originFilePath, uuid);
				}
			});
			// The receiver's cancel stays hidden until hideButton shows it after a save path is
			// picked.
			cancelBtn.setVisible(false);
		}
		layout();
	}

	/**
	 * Called only from the receiver's save handler, which is why saveBtn and rejectBtn, built only
	 * for receiver rows, are set here.
	 */
	private void hideButton() {
		saveBtn.setVisible(false);
		if (saveAsBtn != null) {
			saveAsBtn.setVisible(false);
		}
		rejectBtn.setVisible(false);
		cancelBtn.setVisible(true);
	}

	public void updateFileProgress(double progress) {
		// Truncates rather than rounds: 0.456 gives 45 and 1.0 gives 100.
		int prg = (int) (progress * 100);
		pgbar.setSelection(prg);
		progressText.setText(prg + "%");
		// update forces the pending repaint now instead of waiting for the event loop.
		pgbar.update();
	}
}
