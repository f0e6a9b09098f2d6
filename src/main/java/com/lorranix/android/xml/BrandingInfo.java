/*
 * Read-only brand style and contact data, filled by XmlBinder. The string fields come from
 * attributes or child elements named without the underscore, brandLevel is parsed as an int, and
 * each image comes from its own child element. Values absent from the response stay null, so
 * callers must expect missing colours and images.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * The brand's names, phone and colours ("#RRGGBB") and its images, as the backend sends them.
 */
public class BrandingInfo implements Serializable {
	private String _name;
	private String _displayName;
	private String _phone;
	private String _color;
	private String _textColor;
	private String _headerColor;
	private String _headerTextColor;
	private String _highlightedColor;
	private String _highlightedTextColor;
	private String _gridBackgroundColor;
	private String _menuBackgroundColor;
	private String _splashBackgroundColor;
	/**
	 * Stays 0 when absent or blank, because XmlBinder skips blank values for primitive fields.
	 */
	private int _brandLevel;
	/**
	 * Bound from the child element image; its bitmap is fetched only on demand through
	 * getImageBitMap.
	 */
	private BrandInfoImage _image;
	private BrandInfoImage _masterImage;
	private BrandInfoImage _splashImage;

	public String getName() {
		return _name;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public String getPhone() {
		return _phone;
	}

	public String getColor() {
		return _color;
	}

	public String getTextColor() {
		return _textColor;
	}

	public String getHeaderColor() {
		return _headerColor;
	}

	public String getHeaderTextColor() {
		return _headerTextColor;
	}

	public String getHighlightedColor() {
		return _highlightedColor;
	}

	public String getHighlightedTextColor() {
		return _highlightedTextColor;
	}

	public String getGridBackgroundColor() {
		return _gridBackgroundColor;
	}

	public String getMenuBackgroundColor() {
		return _menuBackgroundColor;
	}

	public String getSplashBackgroundColor() {
		return _splashBackgroundColor;
	}

	public int getBrandLevel() {
		return _brandLevel;
	}

	public BrandInfoImage getImage() {
		return _image;
	}

	public BrandInfoImage getMasterImage() {
		return _masterImage;
	}

	public BrandInfoImage getSplashImage() {
		return _splashImage;
	}
}
