/*
 * Shows details for one visitor by pointing an embedded browser at a customer-info page with the
 * visitor id as the query. The constructor builds the browser through initComponents, and
 * setVisitorId then loads the page and marks the panel inited.
 */
package com.im.client.ui.chat;

import com.im.client.common.IMClientConst;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CustomerInfoPanel extends BasePanel
{
	private Browser browser;
	private String visitorid;

	public CustomerInfoPanel(Composite parent, int style)
	{
		super(parent, style);
		// Must run before setVisitorId, which uses the browser created here.
		initComponents();
	}

	public void setVisitorId(String visitorid)
	{
		this.visitorid = visitorid;
		browser.setUrl(IMClientConst.URL_CUSTOMERINFO + "?vid=" + visitorid);
		// The inherited flag is set as soon as the load is requested, not when the page finishes
		// loading.
		inited = true;
	}

	@Override
	public void initComponents()
	{
		GridLayout mainLayout = new GridLayout(1, true);
		this.setLayout(mainLayout);

		browser = new Browser(this, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		browser.setLayoutData(gd);
	}
}
