/*
 * Shows a notice that a user asks to join a group and sends the current user's answer. The user
 * picks accept or refuse with two radio buttons, and OK sends acceptUserGroupRequest or
 * refuseUserGroupRequest with the requester's id and the group id. Cancel only hides the frame.
 * All user-supplied text goes through escapeHtml before it is put into the HTML labels.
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

public class UserGroupRequestDialog extends JFrame {
	private static final long serialVersionUID = 5880687337864955729L;

	/**
	 * Opens the dialog with sample values so the layout can be viewed.
	 */
	public static void main(String args[])
	{
		JFrame frame=new UserGroupRequestDialog("23@mail.example","辅导",32545,"发发发","ddddddd反反复复反复复dddddd");
		frame.setVisible(true);
	}
	
	public UserGroupRequestDialog(final String fromUserId,String fromNickName,final int groupId,String groupName,String addition)
	{
		setIconImage(new ImageIcon("images/group.png").getImage());
		setSize(340, 230);
		setLocationRelativeTo(null);
		
		// The nickname is shown when it is non-empty; otherwise the requester's id is shown.
		String name=(fromNickName.equals("")?fromUserId:fromNickName);
		String titleText = "群组系统消息";
		this.setTitle(titleText);
		
		JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new MigLayout("align center"));

		JLabel banner=new JLabel();
		panel.add(banner,"width 70::");
		banner.setIcon(new ImageIcon("images/head.png"));
		
		JPanel contentPanel=new JPanel();
		panel.add(contentPanel,"align left ,wrap");
		contentPanel.setLayout(new MigLayout("align center"));
		
		

		// The name, id and group name are escaped, so characters such as < in them show as text
		// and are not read as HTML markup.
		JLabel message=new JLabel("<html><body>"+"<a href=\"http://\">"+escapeHtml(name)+"（"+escapeHtml(fromUserId)+"）"+"</a><br/>请求加入群"+
									"<a href=\"http://\">"+escapeHtml(groupName)+"（"+groupId+"）"+"</a>"+"。</body></html>");

		contentPanel.add(message,"wrap");
		
		contentPanel.add(new JLabel("附加信息:"),"wrap");
		// A null or empty addition is shown as "(无)", so the label is never blank.
		if(addition==null)
		{
			addition="";
		}
		if(addition.equals(""))
		{
			addition="(无)";
		}
		JLabel additionLabel=new JLabel("<html><body>"+escapeHtml(addition)+"</body></html>");
		contentPanel.add(additionLabel,"wrap");
		
		// The ButtonGroup lets only one of the two buttons be selected, and accept starts out
		// selected.
		ButtonGroup radioGroup=new ButtonGroup();
		final JRadioButton acceptButton=new JRadioButton("接受",true);
		contentPanel.add(acceptButton,"wrap");
		radioGroup.add(acceptButton);
		final JRadioButton refuseButton=new JRadioButton("拒绝");
		contentPanel.add(refuseButton);
		radioGroup.add(refuseButton);
		
		
		JPanel bottomPanel=new JPanel();
		panel.add(bottomPanel,"width :1000: ,span");
		bottomPanel.setLayout(new MigLayout("align center"));
		
		JButton okButton=new JButton("确定");
		bottomPanel.add(okButton,"");
		okButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				// Exactly one branch runs, because the ButtonGroup keeps one button selected. The
				// frame is hidden after the answer is sent.
				if(acceptButton.isSelected())
				{
					//accept group request
					IMClient.getApp().getClientLogic().acceptUserGroupRequest(fromUserId,groupId);
				}else
					if(refuseButton.isSelected())
					{
						//refuse group request
						IMClient.getApp().getClientLogic().refuseUserGroupRequest(fromUserId,groupId);
					}
				
				setVisible(false);
			}
			
		});
		JButton cancelButton=new JButton("取消");
		bottomPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the frame without sending an answer to the request.
				setVisible(false);
			}
			
		});
		
		
		
	}

	/**
	 * Escapes the five HTML-special characters, and null becomes "". For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String s)
	{
		if(s==null)
			return "";
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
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
