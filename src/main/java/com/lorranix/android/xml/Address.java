/*
 * Holds address parts filled by XmlBinder or by setters. isValid says whether there is enough to
 * search on, and toString builds one line. getDisplayAddress prefers a display text from the
 * server and otherwise falls back to toString.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * A postal address. The voice search stores the house number as street and the street name as
 * county, and toString joins them in that order.
 */
public class Address implements Serializable {
	private String _street;
	private String _county;
	private String _city;
	private String _state;
	private String _zip;
	private String _displayAddress;

	public String getStreet() {
		return _street;
	}

	public void setStreet(String street) {
		_street = street;
	}

	public void setCounty(String county) {
		_county = county;
	}

	public String getCity() {
		return _city;
	}

	public void setCity(String city) {
		_city = city;
	}

	public String getState() {
		return _state;
	}

	public void setState(String state) {
		_state = state;
	}

	public String getZip() {
		return _zip;
	}

	public void setZip(String zip) {
		_zip = zip;
	}

	public String getDisplayAddress() {
		// Only null falls back to toString; an empty display text is returned as it is.
		return _displayAddress != null ? _displayAddress : toString();
	}

	public void setDisplayAddress(String displayAddress) {
		_displayAddress = displayAddress;
	}

	/**
	 * An address is usable when it names a town (city and state) or a zip.
	 */
	public boolean isValid() {
		return (_city != null && _state != null) || _zip != null;
	}

	/**
	 * For example "12 Main Street, Springfield, IL 62704"; missing parts are left out.
	 */
	@Override
	public String toString() {
		StringBuilder line = new StringBuilder();
		// Street and county are joined with a space, and empty parts are skipped, so "12" with no
		// county gives "12".
		for (String part : new String[] {_street, _county}) {
			if (part != null && part.length() > 0) {
				line.append(line.length() > 0 ? " " : "").append(part);
			}
		}
		StringBuilder sb = new StringBuilder(line);
		if (_city != null) {
			// A comma goes in only after a non-empty part, so an address with only a city gives
			// just the city.
			sb.append(sb.length() > 0 ? ", " : "").append(_city);
		}
		// State and zip form one part joined by a space; trim drops the space when one is missing.
		// State "IL" with no zip gives "IL", and neither gives an empty part, which is skipped.
		String stateZip = ((_state != null ? _state : "") + " " + (_zip != null ? _zip : "")).trim();
		if (stateZip.length() > 0) {
			sb.append(sb.length() > 0 ? ", " : "").append(stateZip);
		}
		return sb.toString();
	}
}
