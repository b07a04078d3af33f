/*
 * Swing window that shows a group invitation from another user, with the sender, the group and an
 * additional message rendered as HTML labels. The user picks accept or refuse with radio buttons.
 * OK passes that choice, with the sender id and group id, to the client logic. Both OK and Cancel
 * hide the window.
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

public class UserGroupInviteDialog extends JFrame {

	private static final long serialVersionUID = 5880687337864955729L;

	/**
	 * Opens the dialog with sample values so its layout can be viewed on its own.
	 */
	public static void main(String[] args) {
		JFrame frame = new UserGroupInviteDialog("23@demo.example", "辅导", 32545, "发发发", "sadf");
		frame.setVisible(true);
	}
	
	public UserGroupInviteDialog(final String fromUserId, String fromNickName, final int groupId, String groupName, String addition) {
		// Icons are loaded from paths relative to the working directory.
		this.setIconImage(new ImageIcon("images/group.png").getImage());
		this.setSize(340, 230);
		
		//居中显示
		this.setLocationRelativeTo(null);
		
		// An empty nickname falls back to the user id in the message text.
		String name = fromNickName.equals("") ? fromUserId : fromNickName;
		String titleText = "群组系统消息";
		this.setTitle(titleText);
		
		final JFrame self = this;
		
		JPanel panel = (JPanel)this.getContentPane();
		panel.setLayout(new MigLayout("align center"));
		
		JLabel banner = new JLabel();
		panel.add(banner, "width 70::");
		banner.setIcon(new ImageIcon("images/head.png"));

		JPanel contentPanel = new JPanel();
		panel.add(contentPanel, "align left ,wrap");
		contentPanel.setLayout(new MigLayout("align center"));
		
		// Names, ids and the group name are escaped, so text such as "a<b" shows literally instead
		// of being read as markup.
		JLabel message = new JLabel(new StringBuilder().append("<html><body>你的好友<a href=\"http://\">").append(escapeHtml(name)).append("（").append(escapeHtml(fromUserId)).append("）").append ("</a><br/>")
				.append("邀请您加入群").append("<a href=\"http://\">").append(escapeHtml(groupName)).append("（").append(groupId).append("）").append("</a>").append("。")
				.append("</body></html>").toString());
		contentPanel.add(message, "wrap");
		
		contentPanel.add(new JLabel("附加信息:"), "wrap");
		
		// A null or empty note is shown as "(无)".
		if (addition == null) {
			addition = "";
		}
		if (addition.equals(""))
			addition = "(无)";
		
		JLabel additionLabel = new JLabel(new StringBuilder().append("<html><body>").append(escapeHtml(addition)).append("</body></html>")
				.toString());
		contentPanel.add(additionLabel, "wrap");
		
		// The button group keeps exactly one choice selected, and accept starts selected.
		ButtonGroup bg = new ButtonGroup();
		final JRadioButton acceptButton = new JRadioButton("接受", true);
		contentPanel.add(acceptButton, "wrap");
		bg.add(acceptButton);
		
		final JRadioButton refuseButton = new JRadioButton("拒绝");
		contentPanel.add(refuseButton);
		bg.add(refuseButton);
		
		JPanel bottomPanel = new JPanel();
		// The bottom panel spans all columns of the outer layout.
		panel.add(bottomPanel, "width :1000: ,span");
		bottomPanel.setLayout(new MigLayout("align center"));
		
		JButton okButton = new JButton("确定");
		bottomPanel.add(okButton, "");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only one branch can run, because the group allows a single selection; the window
				// is hidden afterwards in either case.
				if (acceptButton.isSelected()) {
					IMClient.getApp().getClientLogic().acceptUserGroupInvite(fromUserId, groupId);
				} else if (refuseButton.isSelected()){
					IMClient.getApp().getClientLogic().refuseUserGroupInvite(fromUserId, groupId);
				}
				
				self.setVisible(false);
			}
		});
		
		JButton cancelButton = new JButton("取消");
		bottomPanel.add(cancelButton);
		// Cancel hides the window without sending any answer.
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				self.setVisible(false);
			}
		});
	}
	
	/**
	 * Escapes the five HTML-special characters, e.g. "a<b" becomes "a&lt;b". Null is returned as
	 * null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
