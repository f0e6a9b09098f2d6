/*
 * Models an address whose units are loaded lazily. needsData reports when no units are held yet.
 * forwardFill asks the shared provider from DataFacade for the first page and appends each unit
 * with addPlace. hasMore compares the units held with the unit total.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.DisplayAttributes;

import java.util.ArrayList;

/**
 * An address with several listings (the units of one building). Search results name it with its
 * unit count; the units are fetched a page at a time.
 */
public class Location extends AbstractPlace {
	private int _total;
	private String _price;

	public Location() {
	}

	public Location(int size) {
		places = new ArrayList<AbstractPlace>(size);
	}

	public void copyFrom(Location other) {
		_id = other._id;
		_street = other._street;
		_city = other._city;
		_state = other._state;
		_zip = other._zip;
		_lat = other._lat;
		_lon = other._lon;
		_thumb = other._thumb;
		_disclaimer = other.getDisclaimer();
		_disclaimerLogo = other.getDisclaimerLogoURL();
		_total = other._total;
		_price = other._price;
		brand = other.getBrand();
		thumbnail = other.thumbnail;
		// Appends the other location's units to any already held here; the unit objects are
		// shared, not copied.
		places.addAll(other.places);
	}

	public String getLocationId() {
		return _id;
	}

	public int getTotalPlaces() {
		return _total;
	}

	/**
	 * Units come in pages of 10.
	 */
	@Override
	public boolean hasMore() {
		// Example: 25 units with 10 held gives true; a total of 10 or fewer gives false, since the
		// first page already covers it.
		return _total > 10 && placeCount() < _total;
	}

	@Override
	public DisplayAttributes getDisplayAttr() {
		return new DisplayAttributes(_price, null, null, null);
	}

	@Override
	public boolean needsData() {
		// A location with a total of 0 never asks for data.
		return places.isEmpty() && _total > 0;
	}

	/**
	 * Fetches the first page of units.
	 */
	@Override
	public void forwardFill() {
		Property[] units = DataFacade.getDataObj().getLocationView(this, _myIndex, 0);
		for (Property p : units) {
			addPlace(p);
		}
	}
}
