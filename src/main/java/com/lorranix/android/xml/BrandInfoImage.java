/*
 * Adds a timestamp, which XmlBinder fills along with the inherited URL. getImageBitMap() downloads
 * when the bitmap is missing, so it blocks like the inherited call with true.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;

/**
 * A branding image (header, master or splash) with the time the brand last changed it.
 */
public class BrandInfoImage extends Image {
	private String _timestamp;

	public BrandInfoImage() {
	}

	/**
	 * An image already at hand, such as one from the app's cache.
	 */
	public BrandInfoImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getTimestamp() {
		return _timestamp;
	}

	public Bitmap getImageBitMap() {
		return getImageBitMap(true);
	}
}
