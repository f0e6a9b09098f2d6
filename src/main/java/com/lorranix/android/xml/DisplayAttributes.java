/*
 * Immutable: the four strings are set once by the constructor and only read afterwards. With no
 * no-argument constructor it cannot be created by XmlBinder.bind and is built in code.
 */
package com.lorranix.android.xml;

/**
 * The display strings of a place: price, beds, baths and size. Any of them may be null.
 */
public class DisplayAttributes {
	private final String _displayPrice;
	private final String _beds;
	private final String _baths;
	private final String _sqft;

	public DisplayAttributes(String displayPrice, String beds, String baths, String sqft) {
		_displayPrice = displayPrice;
		_beds = beds;
		_baths = baths;
		_sqft = sqft;
	}

	public String getDisplayPrice() {
		return _displayPrice;
	}

	public String getBeds() {
		return _beds;
	}

	public String getBaths() {
		return _baths;
	}

	public String getSqft() {
		return _sqft;
	}
}
