/*
 * Content of the visitor online/offline popup. It loads the Visitor by the frame's vid through
 * DataManagerHelper and builds an HTML label. For an arrival the label adds the last serving
 * agent, the visit count, the search keyword and the region, and the panel gains a Send message
 * button; for a departure only the nickname is shown. Send message hides the popup and then, on
 * the SWT display thread, opens and activates a chat window with that visitor. Close just hides
 * the popup. A blue gradient is painted behind both inner panels.
 */
package com.im.client.ui.chat;

import com.im.client.IMClient;
import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.User;
import com.im.client.ui.manager.Visitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class VisitorNotifyPanel extends JComponent {
	private static final long serialVersionUID = -5713547657706338195L;
	JPanel controlPanel;
	VisitorNotifyPanel(final VisitorNotifyFrame vnf)
	{
		setLayout(new MigLayout());
		JPanel messagePanel = new JPanel()
		{
			private static final long serialVersionUID = -6625005398567949532L;
			
		};
		
		messagePanel.setOpaque(false);
		messagePanel.setLayout(new MigLayout("insets 0 0 0 0 "));
		add(messagePanel,"height :1000: , width :1000: ,wrap");
	    Visitor vv = DataManagerHelper.getDataManagerHelper().getVisitor(vnf.getVid());
		Font font = new Font("宋体", Font.PLAIN, 12);
		String msg = "";
		// The keyword is shown only when it is not null, not empty and not the literal text null;
		// for example, keyword abc gives 关键词：“abc”.
		String keyword = vv.getKeyword();
		String ks = "";
		if(keyword==null)
		{
			ks = "";
		}else if(keyword.equals("") | keyword.equals("null") ){
			ks = "";
		}else{
			ks = "关键词：“" + escapeHtml(keyword) + "”";
		}
		
		String preuserid = "";
		String preuserNickname  = "";
		// A previous agent id that is present and not the text null is shown by that user's
		// nickname when DataManagerHelper knows the user, and otherwise by the raw id.
		if(vv.getPreuserid()!=null && !vv.getPreuserid().equals("null")){
			preuserid = vv.getPreuserid();
			User user = DataManagerHelper.getDataManagerHelper().getUser(preuserid);
			preuserNickname = preuserid;
			if(user!=null)
				preuserNickname = user.getNickname();
		}
// 判断上下线		
		
		if(vnf.isOnline())
		{
			msg = "访客 " + escapeHtml(vv.getNickname()) + " 上线！" + "<br/>";
			// An empty name means there is no previous agent, so that line is left out.
			if(!preuserNickname.equals("")){
				msg += "上次接待客服： " + escapeHtml(preuserNickname) + "<br/>";
			}
			// escapeHtml takes any object, so the visit count is rendered through String.valueOf,
			// and a null field appears as the word null.
			msg += "访问次数：" + escapeHtml(vv.getVisittimes()) + " " + ks + " 地区： " + escapeHtml(vv.getPosition()) + " ";
		}else{
			msg = "访客 " + escapeHtml(vv.getNickname()) + " 下线！";
		}

		JLabel label = new JLabel("<html><p>"+ msg +"</p></html>");
		
		messagePanel.add(label,"height :1000: , wrap");
		label.setForeground(new Color(20, 20, 255));
		label.setFont(font);
		
		controlPanel = new JPanel()
		{
			private static final long serialVersionUID = -6625005398567949532L;
			protected void paintComponent(Graphics g) {
				
			}
		};
		add(controlPanel,"height 30:: ,width :1000:");
		controlPanel.setLayout(new MigLayout("insets 0 0 0 0 , align right"));
		// Only an arrival gets Send message, which is placed before Close in the right-aligned
		// control panel.
		if(vnf.isOnline()){
			JButton openButton = new JButton("发送消息");
			controlPanel.add(openButton);
			font = new Font("宋体", Font.PLAIN, 12);
			openButton.setFont(font);
			openButton.addActionListener(new ActionListener(){
				
				public void actionPerformed(ActionEvent e) {
					vnf.hideFrame();
					
					// 打开聊天窗口
					IMClient.getApp().getMainWnd().getDisplay().syncExec(new Runnable(){
					    public void run(){
							ChatWindow chatWin = IMClient.getApp().getChatManager().openVisitorChatWindow(vnf.getVid());
							chatWin.setActive();
					    }
					});
				}});
		}
		JButton closeButton = new JButton("关闭");
		controlPanel.add(closeButton);
		closeButton.setFont(font);
		closeButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				vnf.hideFrame();
			}});
		
		
		
	}
	
    /**
     * Replaces < > & " ' with their HTML entities; for example, Tom&Jerry becomes Tom&amp;Jerry,
     * and a null value becomes the text null.
     */
    private static String escapeHtml(Object value) {
    	String s = String.valueOf(value);
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '&': sb.append("&amp;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&#39;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Paints a top-to-bottom gradient from light blue to a paler blue across the whole component,
     * sized from the current height on every paint.
     */
    protected void paintComponent(Graphics g) {
    	final GradientPaint gradientPaint = new GradientPaint(0, 0, new Color(157,204,239), 0, this.getHeight(), new Color(222,237,250));
    	Graphics2D g2 = (Graphics2D)g;
        g2.setPaint(gradientPaint);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
       
    }
}
