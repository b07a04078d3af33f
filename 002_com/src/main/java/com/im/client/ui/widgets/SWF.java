/*
 * A composite filled by an embedded browser; play(true) loads the URL given to setUrlFile, and
 * play(false) loads a blank page to unload the content.
 */
package com.im.client.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 播放 flash 文件的控件：flash 文件在内嵌浏览器中打开，play(false) 时卸载。
 */
public class SWF extends Composite {

	private final Browser browser;
	private String urlFile;

	public SWF(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		browser = new Browser(this, SWT.NONE);
	}

	public void setUrlFile(String urlFile) {
		this.urlFile = urlFile;
	}

	public void play(boolean play) {
		browser.setUrl(play ? urlFile : "about:blank");
	}
}
