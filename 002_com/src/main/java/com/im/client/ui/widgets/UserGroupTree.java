/*
 * Tree widget for the group panels. Its constructor installs its own model, the group cell
 * renderer, zero child indents, a 5-pixel empty border and 25-pixel rows. A mouse listener makes
 * pressed, released and clicked events each select the row under the pointer, or clear the
 * selection when no row is there. Each of these events then toggles the expansion of the selected
 * path.
 */
package com.im.client.ui.widgets;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class UserGroupTree extends JTree
{
	private static final long serialVersionUID = -3978929260541550181L;
	/**
	 * The model created in the constructor; getModel returns this field.
	 */
	UserGroupTreeModel model;
	UserGroupTree(String rootName)
	{
		
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootName);
		model=new UserGroupTreeModel(root);
		setModel(model);
		setCellRenderer(new UserGroupTreeCellRenderer());
		BasicTreeUI ui = (BasicTreeUI) getUI();
		ui.setLeftChildIndent(0);
		ui.setRightChildIndent(0);
		this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		this.setRowHeight(25);
		
		
		addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				JTree tree = (JTree) e.getSource();
				// A click away from every row clears the selection, so callers that read
				// getSelectionPath get null.
				TreePath onPath=tree.getPathForLocation(e.getX(), e.getY());
				if(onPath!=null)
					tree.setSelectionPath(onPath);
				else
					tree.clearSelection();
				
				TreePath path = tree.getSelectionPath();
				// Collapses the selected path if it is expanded and expands it otherwise. The same
				// toggle runs in mousePressed and mouseReleased.
				if (tree.isExpanded(path))
					tree.collapsePath(tree.getSelectionPath());
				else
					tree.expandPath(tree.getSelectionPath());
			
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				JTree tree = (JTree) e.getSource();
				TreePath onPath=tree.getPathForLocation(e.getX(), e.getY());
				if(onPath!=null)
					tree.setSelectionPath(onPath);
				else
					tree.clearSelection();
				
				TreePath path = tree.getSelectionPath();

				if (tree.isExpanded(path))
					tree.collapsePath(tree.getSelectionPath());
				else
					tree.expandPath(tree.getSelectionPath());
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				JTree tree = (JTree) e.getSource();
				TreePath onPath=tree.getPathForLocation(e.getX(), e.getY());
				if(onPath!=null)
					tree.setSelectionPath(onPath);
				else
					tree.clearSelection();
				
				TreePath path = tree.getSelectionPath();

				if (tree.isExpanded(path))
					tree.collapsePath(tree.getSelectionPath());
				else
					tree.expandPath(tree.getSelectionPath());
					
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		});
	}

	
	/**
	 * Returns the field set in the constructor. Calling setModel on the tree does not change this
	 * field.
	 */
	@Override
	public UserGroupTreeModel getModel()
	{
		return model;
	}

}
