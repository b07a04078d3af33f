/*
 * Popup frame announcing that a visitor arrived or left. It stores the visitor id and online flag,
 * sizes itself to 296 by 100, and adds a VisitorNotifyPanel that reads both values during
 * construction. Setter calls made later therefore do not change what is shown. main previews the
 * popup with a null visitor id.
 */
package com.im.client.ui.chat;

import com.im.client.common.IMUtils;

import net.miginfocom.swing.MigLayout;

public class VisitorNotifyFrame extends MessagePopupFrame {
	
	private static final long serialVersionUID = 2835385062121083221L;
	private VisitorNotifyPanel vnp;
	boolean online;
	
	private String vid;

	public static void main(String[] args)
	{
		IMUtils.configSwing();
		VisitorNotifyFrame vnf = new VisitorNotifyFrame(null,false);
		vnf.popup();
	}
	
	public VisitorNotifyFrame(String vid , boolean online)
	{
		this.online = online;
		this.vid = vid;
		setPopupHeight(100);
		setPopupWidth(296);
		setLayout(new MigLayout("insets 0 0 0 0"));
		vnp = new VisitorNotifyPanel(this);
		add(vnp,"width :1000: ,height :1000:");
	}

	public boolean isOnline() {
		return online;
	}


	public void setOnline(boolean online) {
		this.online = online;
	}


	public String getVid() {
		return vid;
	}


	public void setVid(String vid) {
		this.vid = vid;
	}
}
