/*
 * Models one listing that starts with summary fields and gets its details on demand. forwardFill
 * asks the DataFacade provider for the Property.action element of this id, binds it onto this
 * object and then downloads the disclaimer logo, so getDisclaimerLogo stays null until that call
 * succeeds. The display methods read the bound fields directly.
 */
package com.lorranix.android.model;

import android.graphics.Bitmap;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.XmlBinder;

import org.w3c.dom.Element;

/**
 * One listing. Search results carry its summary; forwardFill fetches the details (description,
 * photos, disclaimer).
 */
public class Property extends AbstractPlace {
	private String _unit;
	private String _displayPrice;
	private String _beds;
	private String _baths;
	private String _sqft;
	private String _typeLabel;
	private String _description;
	private boolean _detail;
	private int _photoCount;
	private String _photoUrl;
	private Bitmap disclaimerLogo;

	public String getPropertyId() {
		return _id;
	}

	@Override
	public String getStreet() {
		// Example: street "12 Main St" with unit "4B" gives "12 Main St, 4B"; an empty or null
		// unit leaves the street alone.
		return _unit != null && _unit.length() > 0 ? _street + ", " + _unit : _street;
	}

	public String getPrice() {
		return _displayPrice;
	}

	@Override
	public DisplayAttributes getDisplayAttr() {
		return new DisplayAttributes(_displayPrice, _beds, _baths, _sqft);
	}

	/**
	 * For example "3 Beds, 2 Baths".
	 */
	public String getBasicDisplay() {
		return _beds + " Beds, " + _baths + " Baths";
	}

	public String getTypeLabel() {
		return _typeLabel;
	}

	public String getDescription() {
		return _description;
	}

	@Override
	public boolean needsData() {
		return !_detail;
	}

	@Override
	public void forwardFill() {
		Element e = DataFacade.getDataObj().getElement("Property.action", "id=" + _id, "property");
		// When the element is missing nothing is bound, so needsData keeps its earlier answer.
		if (e != null) {
			XmlBinder.fill(this, e);
			String logo = getDisclaimerLogoURL();
			disclaimerLogo = logo != null ? DataProvider.downloadBitmap(logo) : null;
		}
	}

	public Bitmap getDisclaimerLogo() {
		return disclaimerLogo;
	}

	public int getImageCount() {
		return _photoCount;
	}

	/**
	 * The address of photo index, to which the caller adds the size it wants.
	 */
	public String getImageUrl(int index) {
		// Example: with 5 photos, index 2 gives the base URL plus "&index=2"; index 5, or no base
		// URL, gives null.
		return _photoUrl != null && index < _photoCount ? _photoUrl + "&index=" + index : null;
	}
}
