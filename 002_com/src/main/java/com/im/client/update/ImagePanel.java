/*
 * Panel that fills its centre with a label showing the image at imagePath; the path is read as a
 * file name, not a classpath resource.
 */
package com.im.client.update;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImagePanel extends JPanel{
	private static final long serialVersionUID = 5966527427229157267L;
	JLabel imageLabel=null;
	ImageIcon img=null;
	String imagePath;
	public ImagePanel(String imagePath){
		this.imagePath=imagePath;
		imageLabel=new JLabel(new ImageIcon(imagePath));
		setLayout(new BorderLayout());
		add(imageLabel,BorderLayout.CENTER);
	}
	
	
}
