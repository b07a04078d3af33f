/*
 * Content of the colleague online/offline popup. It looks up the user by the frame's user id
 * through DataManagerHelper, builds an HTML label saying the user came online or went offline, and
 * adds a Close button that hides the frame. The component paints its own vertical blue gradient
 * behind a transparent message panel and a control panel that paints nothing itself.
 */
package com.im.client.ui.chat;

import com.im.client.ui.manager.DataManagerHelper;
import com.im.client.ui.manager.User;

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

class UserNotifyPanel extends JComponent {
	private static final long serialVersionUID = 6304438377784864457L;
	JPanel controlPanel;
	UserNotifyPanel(final UserNotifyFrame unf)
	{
		setLayout(new MigLayout());
		JPanel messagePanel = new JPanel()
		{
			private static final long serialVersionUID = -6625005398567949532L;
			
		};
		
		messagePanel.setOpaque(false);
		messagePanel.setLayout(new MigLayout("insets 0 0 0 0 "));
		add(messagePanel,"height :1000: , width :1000: ,wrap");
	    User user = DataManagerHelper.getDataManagerHelper().getUser(unf.getUserId());
		Font font = new Font("宋体", Font.PLAIN, 12);
		String msg = "";
		// 无昵称时显示用户ID
		String name = user.getNickname();
		if(name==null)
		{
			name = user.getUserid();
		}else if(name.equals("")){
			name = user.getUserid();
		}
// 判断上下线		
		
		if(unf.isOnline())
		{
			// Escaped because the label renders HTML; a nickname containing <b> would otherwise
			// change the markup.
			msg = escapeHtml(name) + " 上线！";
		}else{
			msg = escapeHtml(name) + " 下线！";
		}

		// Wrapping the message in <html><p> makes Swing render it as HTML, which also lets long
		// text wrap inside the label.
		JLabel label = new JLabel("<html><p>"+ msg +"</p></html>");
		
		messagePanel.add(label,"height :1000: , wrap");
		label.setForeground(new Color(20, 20, 255));
		label.setFont(font);
		
		controlPanel = new JPanel()
		{
			private static final long serialVersionUID = -6625005398567949532L;
			// Overridden to paint nothing, so the control panel draws no background of its own.
			protected void paintComponent(Graphics g) {
				
			}
		};
		add(controlPanel,"height 30:: ,width :1000:");
		controlPanel.setLayout(new MigLayout("insets 0 0 0 0 , align right"));
		JButton closeButton = new JButton("关闭");
		controlPanel.add(closeButton);
		closeButton.setFont(font);
		closeButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				// Close only hides the frame through its hideFrame.
				unf.hideFrame();
			}});
		
		
		
	}
	
    /**
     * Escapes the five HTML-special characters; "a&b" becomes "a&amp;b". A null value becomes the
     * text "null" through String.valueOf.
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
     * Fills the whole component with a vertical gradient from light blue at the top to a paler
     * blue at the bottom, recomputed from the current height on every paint.
     */
    protected void paintComponent(Graphics g) {
    	final GradientPaint gradientPaint = new GradientPaint(0, 0, new Color(157,204,239), 0, this.getHeight(), new Color(222,237,250));
    	Graphics2D g2 = (Graphics2D)g;
        g2.setPaint(gradientPaint);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
       
    }
}
