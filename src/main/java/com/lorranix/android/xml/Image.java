/*
 * Base for response images. XmlBinder fills the URL, while the bitmap is transient, so it is
 * neither bound nor serialized and must be fetched again after deserialization.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;

import com.lorranix.android.data.DataProvider;

import java.io.Serializable;

/**
 * An image named by URL in a response. The bitmap is fetched once and kept.
 */
public class Image implements Serializable {
	protected String _imageURL;
	protected transient Bitmap bitmap;

	public String getImageURL() {
		return _imageURL;
	}

	/**
	 * With download false only an image fetched before is returned (or null); with download true a
	 * missing image is fetched first, so the call blocks and must run off the UI thread.
	 */
	public Bitmap getImageBitMap(boolean download) {
		if (bitmap == null && download && _imageURL != null) {
			bitmap = DataProvider.downloadBitmap(_imageURL);
		}
		return bitmap;
	}
}
