/*
 * Builds a composite image for JFace: the base image is drawn at the origin, and an optional
 * overlay is drawn flush against the bottom-right corner of the target size.
 */
package com.im.client.common;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class HeadImageDescriptor extends CompositeImageDescriptor {
	
	private ImageDescriptor fBase = null;
	private ImageDescriptor fOverlay = null;

	private Point fSize = null;
	
	/**
	 * Reassigned on every draw to the base data or to the default image data.
	 */
	ImageData bg;

	public HeadImageDescriptor(ImageDescriptor base, ImageDescriptor overlay, Point size) {
		fBase = base;
		fOverlay = overlay;
		
		fSize = size;
		// With no size given, base must be non-null, since its image data supplies the width and
		// height.
		if ( fSize == null ) {
			ImageData id = base.getImageData();
			fSize = new Point( id.width, id.height );
		}
	}

	protected void drawCompositeImage(int width, int height) {
		// Falls back to the inherited DEFAULT_IMAGE_DATA when there is no base or it yields no
		// data.
		if ( fBase == null || (bg = fBase.getImageData()) == null ) { 
			bg = DEFAULT_IMAGE_DATA;
		}
		
		drawImage( bg, 0, 0 );

		if ( fOverlay == null ) { return; }
		drawBottomRight( fOverlay );
	}

	private void drawBottomRight( ImageDescriptor overlay ) {
		if ( overlay == null ) { return; }
		
		ImageData id = overlay.getImageData();

		// With a 32x32 size and a 10x10 overlay, the overlay is drawn at (22,22).
		int x = getSize().x; 	x -= id.width;
		int y = getSize().y; 	y -= id.height;
		drawImage( id, x, y );
	}

	protected Point getSize() {
		return fSize;
	}
}
