/*
 * Draws each group-tree row as a new opaque JLabel with HTML rendering turned off, so names show
 * as plain text. A group row shows the group name, the group icon and a 10-pixel left inset, and
 * uses white-on-blue when selected and black-on-white otherwise. Any other node, such as the root,
 * keeps its toString text on white and gets an expanded or collapsed folder icon.
 */
package com.im.client.ui.widgets;

import com.im.client.ui.manager.UserGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class UserGroupTreeCellRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = -2132282540310803976L;

	
	UserGroupTreeCellRenderer()
	{}

	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		//把值取出来
		DefaultMutableTreeNode node=(DefaultMutableTreeNode)value;
		
		JLabel label = new JLabel(); // 新建一个标签

		label.setOpaque(true);
		// Setting this client property makes the label show text that starts with <html> literally
		// and not as markup.
		label.putClientProperty("html.disable", Boolean.TRUE);

		label.setVerticalAlignment(SwingConstants.TOP);//设置在最上面

		String text = value.toString();
		// The exact class check means only UserGroup objects get group styling; the root's String
		// user object falls through to the else branch.
		if(node.getUserObject().getClass().equals(UserGroup.class))
		{
		
			UserGroup group=(UserGroup)node.getUserObject();
			text=group.getName();
			
			label.setBackground(Color.BLUE);
			label.setForeground(Color.RED);
			label.setIcon(new ImageIcon("images/group.png"));
			
			label.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));

			//设置选中项
			if (sel) {
			label.setBackground(new Color(0x31,0x6a,0xc5));
			label.setForeground(Color.WHITE);
			} else {
				label.setBackground(Color.WHITE);
				label.setForeground(Color.BLACK);
			}
		}else
		{
			label.setBackground(Color.WHITE);
			// The root's icon follows its expanded state, so it changes each time the tree
			// toggles.
			if(expanded)
				label.setIcon(new ImageIcon("images/groupe.png"));
			else
				label.setIcon(new ImageIcon("images/groupc.png"));
				
				
		}
		label.setText(text);
		int width=100;
		if(tree.getWidth()>width)
			width=tree.getWidth();
		// Every row is given a preferred size of 500 by 20 pixels.
		label.setPreferredSize(new Dimension(500,20));


		return label;
	}

};
