/*
 * Subclass of MessagePopupFrame whose constructor runs only the inherited setup, and main applies
 * IMUtils.configSwing and then creates one instance.
 */
package com.im.client.ui.chat;

import com.im.client.common.IMUtils;

public class MessageNotifyFrame extends MessagePopupFrame {

	private static final long serialVersionUID = 540344207847102131L;

	public static void main(String args[]) {
		IMUtils.configSwing();
		new MessageNotifyFrame("sasdgt ");
	}

	MessageNotifyFrame(String content) {

	}
}
