/*
 * Shows an incoming business-friend request in a small window, with the sender, the attached
 * message and an accept or refuse choice. OK sends the chosen answer through the client logic and
 * hides the window; accepting also reloads user data three seconds later on a separate thread.
 * Cancel only hides the window and sends nothing. Text from the request is HTML-escaped before it
 * goes into the HTML labels.
 */
package com.im.client.ui.widgets;

import com.im.client.IMClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class BusinessFriendRequestDialog extends JFrame {

	private static final long serialVersionUID = 5880687337864955729L;

	public static void main(String[] args) {
		JFrame frame = new UserGroupInviteDialog("user@example.com", "辅导", 32545,
				"发发发", "sadf");
		frame.setVisible(true);
	}

	public BusinessFriendRequestDialog(final String fromUserId, final String fromNickName,
			 String addition) {
		this.setIconImage(new ImageIcon("images/logo.png").getImage());
		this.setSize(340, 230);
		this.setLocationRelativeTo(null);
		final String name;
		// Falls back to the user id when the nickname is empty; for example, nickname "" with id
		// "u1" shows "u1".
		name = fromNickName.equals("") ? fromUserId : fromNickName;
		String titleText = "商友系统消息";
		this.setTitle(titleText);
		final JPanel panel = (JPanel) this.getContentPane();
		panel.setLayout(new MigLayout("align center"));
		JLabel banner = new JLabel();
		panel.add(banner, "width 70::");
		banner.setIcon(new ImageIcon("images/head.png"));

		JPanel contentPanel = new JPanel();
		panel.add(contentPanel, "align left ,wrap");
		contentPanel.setLayout(new MigLayout("align center"));
		// JLabel renders text that starts with <html> as HTML, so name and id are escaped to keep
		// characters such as < from being read as markup.
		JLabel message = new JLabel("<html><body>" + "用户<a href=\"http://\">"
				+ escapeHtml(name) + "（" + escapeHtml(fromUserId) + "）" + "</a><br/>"
				+ "请求添加你为商友" + "</body></html>");
		contentPanel.add(message, "wrap");
		contentPanel.add(new JLabel("附加信息:"), "wrap");
		// Null and empty additions both end up showing the placeholder.
		if (addition == null)
			addition = "";
		if (addition.equals(""))
			addition = "(无)";
		JLabel additionLabel = new JLabel("<html><body>" + escapeHtml(addition) + "</body></html>");
		contentPanel.add(additionLabel, "wrap");

		// 接受还是拒绝
		final ButtonGroup bg = new ButtonGroup();
		// Accept starts selected and both buttons share one group, so exactly one choice is
		// selected when OK is pressed.
		final JRadioButton acceptButton = new JRadioButton("接受", true);
		contentPanel.add(acceptButton, "wrap");
		bg.add(acceptButton);
		final JRadioButton refuseButton = new JRadioButton("拒绝");
		contentPanel.add(refuseButton);
		bg.add(refuseButton);

		JPanel bottomPanel = new JPanel();
		panel.add(bottomPanel, "width :1000: ,span");
		bottomPanel.setLayout(new MigLayout("align center"));
		JButton okButton = new JButton("确定");
		bottomPanel.add(okButton, "");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Accept sends the acceptance, then a thread sleeps 3000 ms before reloading user
				// data, so this listener returns at once. Refuse sends only the refusal. In both
				// cases the window is hidden, not disposed.
				if (acceptButton.isSelected()) {
					IMClient.getApp().getClientLogic()
							.acceptBusinessFriendRequest(fromUserId);
					new Thread() {
						public void run() {
							try {
								Thread.sleep(3000);
								IMClient.getApp().getMainWnd().reInitUserData();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

				else if (refuseButton.isSelected()) {
					IMClient.getApp().getClientLogic()
							.refuseBusinessFriendRequest(fromUserId);
				}
				setVisible(false);
			}
		});
		JButton cancelButton = new JButton("取消");
		bottomPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

	}

	/**
	 * Replaces & < > " ' with entities, e.g. "a<b" becomes "a&lt;b". Null returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		// The initial capacity is the input length; each escaped character adds several more.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
