/*
 * Draws each tree row as a new opaque JLabel. A node holding a User shows the nickname with a
 * scaled status icon and a left inset, in white on blue when selected and black on white
 * otherwise. Any other node shows its own text on white, with one group icon when expanded and
 * another when collapsed. Icons are loaded from relative image paths on every call.
 */
package com.im.client.ui.widgets;

import com.im.client.common.IMUtils;
import com.im.client.ui.manager.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BusinessFriendTreeCellRenderer extends DefaultTreeCellRenderer {
	
	private static final long serialVersionUID = -2132282540310803976L;

	BusinessFriendTreeCellRenderer() {

	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, 
			boolean expanded, boolean leaf, int row, boolean hasFocus
	){
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// A fresh label per call means no colours or icons carry over from one row to the next.
		JLabel label=new JLabel();
		label.setOpaque(true);
		label.setVerticalAlignment(SwingConstants.TOP);
		 String treetext = value.toString();
        // Exact class check: nodes holding any other object, User subclasses included, take the
        // group branch.
        if(node.getUserObject().getClass().equals(User.class))
        {
             User user =(User)node.getUserObject();
            
             treetext = user.getNickname();
             // These colours never show, because the selected/unselected branch below always
             // replaces them.
             label.setBackground(Color.blue);
             label.setForeground(Color.red);
             IMUtils.getUserHead(user.getUserid(),1,true);
             
             // The status icon is scaled to 20 by 20 pixels to fit inside the 25-pixel row height
             // the tree sets.
             label.setIcon(new ImageIcon( (new ImageIcon("images/status.png")).getImage().getScaledInstance(20, 20,   Image.SCALE_FAST))); 
             label.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
             if(selected){
                label.setBackground(new Color(49,106,197));
                label.setForeground(Color.white );
             }else{
                label.setBackground(Color.white);
                label.setForeground(Color.black);
             }
        } else {

            label.setBackground(Color.white);
               if(expanded)
               {
                label.setIcon(new ImageIcon("images/groupe.png"));
               }
               else
               {
                label.setIcon(new ImageIcon("images/groupc.png"));
               }
        }
        label.setText(treetext);
        int width = 100;
		if (tree.getWidth() > 100) {
			width = tree.getWidth();
		}
		// Every row asks for a fixed 500 by 20 pixels.
		label.setPreferredSize(new Dimension(500, 20));
		return label;
	}

}
