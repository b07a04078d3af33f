/*
 * Pairs a read-only path field with a "." button that opens a file dialog for .wav and .mp3 files,
 * starting in the client home path. A chosen file is stored, shown in the field, and marks the
 * widget modified.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

public class SelectFileText extends Composite {
	private Text text;
	private Button button;
	
	private String soundFile = "";
	
	/**
	 * Set only by a choice made in the dialog; setSelectFile does not change it, so preloading a
	 * value keeps it false.
	 */
	private boolean modified = false;
	
	public boolean isModified() {
		return modified;
	}
	
	public SelectFileText(Composite parent, int style) {
		super(parent, style);
		
		// Two equal-width columns with no spacing hold the field and the button side by side.
		GridLayout glayout = new GridLayout(2, true);
		glayout.horizontalSpacing = 0;
		glayout.verticalSpacing = 0;
		this.setLayout(glayout);
		
		initContent();
	}
	
	private void initContent() {
		text = new Text(this, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 150;
		text.setLayoutData(gd);
		
		button = new Button(this, SWT.NONE);
		button.setText(".");
		
		button.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDlg = new FileDialog(getShell(),SWT.OPEN);  
				fileDlg.setText("浏览声音文件");
				fileDlg.setFilterPath(IMClient.getHomePath());  //设置初始目录       
				String[] filterExt = {"*.wav", "*.mp3"};		//设置文件的扩展名过滤
				fileDlg.setFilterExtensions(filterExt);      
				
				// open returns null on cancel, which keeps the earlier choice.
				String file = fileDlg.open();
				
				// A confirmed choice replaces both the stored path and the shown text.
				if (file != null) {
					soundFile = file;
					text.setText(soundFile);
					
					modified = true;
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
	}
	
	public String getSelectFile() {
		return soundFile;
	}
	
	/**
	 * Preloads the stored path and shows the string as-is in the field.
	 */
	public void setSelectFile(String file) {
		this.soundFile = file;
		text.setText(soundFile);
	}
}
