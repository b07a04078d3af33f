/*
 * Table cell renderer whose text uses a fixed horizontal alignment, given as a SwingConstants
 * value such as CENTER.
 */
package com.im.client.update;

import javax.swing.table.DefaultTableCellRenderer;

public class AlignCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = -6003599724059557606L;

	public AlignCellRenderer(int align) {
		this.setHorizontalAlignment(align);
	}

}
