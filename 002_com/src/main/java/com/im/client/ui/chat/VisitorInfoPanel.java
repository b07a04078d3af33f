/*
 * Panel that shows a visitor's details as a web page. initComponents fills the panel with a
 * browser that loads the user-get URL with the CMD_INFO command and the visitor id. setVisitorInfo
 * ignores the JSON it receives and only sets the inherited inited flag.
 */
package com.im.client.ui.chat;

import com.im.client.common.IMClientConst;

import net.sf.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class VisitorInfoPanel extends BasePanel {
    private Browser browser;
    private String vid;

    
    
    public VisitorInfoPanel(Composite parent, int style, final String vid) {
        super(parent, style);
        // vid is assigned before initComponents runs here, because the URL is built from it.
        this.vid = vid;
        initComponents();
    }

    @Override
    public void initComponents() {
        GridLayout mainLayout = new GridLayout(1, true);
        this.setLayout(mainLayout);
        mainLayout.marginBottom = 0;
        mainLayout.marginTop = 0;
        mainLayout.marginRight = 0;
        mainLayout.marginLeft = 0;

        browser = new Browser(this, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        browser.setLayoutData(gd);

        // For example, vid v1 requests URL_USERGET?cmd=CMD_INFO&vid=v1.
        browser.setUrl(IMClientConst.URL_USERGET + "?cmd=CMD_INFO&vid=" + vid);
    }

	public void setVisitorInfo(JSONObject j) {
		this.inited = true;
	}
}
