/*
 * Popup frame announcing that a colleague came online or went offline. It stores the user id and
 * online flag, sizes itself to 296 by 100, and adds a UserNotifyPanel that reads both values
 * during construction. Setter calls made later therefore do not change the text already shown.
 * main previews the popup with a null user id.
 */
package com.im.client.ui.chat;

import com.im.client.common.IMUtils;

import net.miginfocom.swing.MigLayout;

public class UserNotifyFrame extends MessagePopupFrame {
	
	private static final long serialVersionUID = 2835385062121083221L;
	private UserNotifyPanel unp;
	boolean online;
	
	private String userId;

	public static void main(String[] args)
	{
		IMUtils.configSwing();
		UserNotifyFrame unf = new UserNotifyFrame(null,false);
		unf.popup();
	}
	
	
	public UserNotifyFrame(String userId , boolean online)
	{
		this.online = online;
		this.userId = userId;
		setPopupHeight(100);
		setPopupWidth(296);
		setLayout(new MigLayout("insets 0 0 0 0"));
		unp = new UserNotifyPanel(this);
		add(unp,"width :1000: ,height :1000:");
	}


	public boolean isOnline() {
		return online;
	}


	public void setOnline(boolean online) {
		this.online = online;
	}

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
