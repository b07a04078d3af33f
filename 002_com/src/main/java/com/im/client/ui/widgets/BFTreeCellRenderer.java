/*
 * A Swing default tree cell renderer subclass that adds no behaviour, with a package-private
 * constructor.
 */
package com.im.client.ui.widgets;

import javax.swing.tree.DefaultTreeCellRenderer;

public class BFTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1383933377147925124L;

	BFTreeCellRenderer(){
	}

}
