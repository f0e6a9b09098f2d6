/*
 * Adds a second, transient glow bitmap to Image.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;

import com.lorranix.android.data.DataProvider;

/**
 * A menu icon with its pressed-state (glow) variant, fetched together.
 */
public class MenuImage extends Image {
	private String _glowURL;
	private transient Bitmap glow;

	@Override
	public Bitmap getImageBitMap(boolean download) {
		// The glow is fetched first, then the plain icon through the superclass, so one call with
		// download true loads both; getGlowBitmap only reads what was already fetched.
		if (glow == null && download && _glowURL != null) {
			glow = DataProvider.downloadBitmap(_glowURL);
		}
		return super.getImageBitMap(download);
	}

	/**
	 * Falls back to the plain icon when the brand has no glow image.
	 */
	public Bitmap getGlowBitmap() {
		return glow != null ? glow : bitmap;
	}
}
