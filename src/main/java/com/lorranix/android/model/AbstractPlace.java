/*
 * Links places into a tree through _parent and _myIndex, which addPlace sets. Disclaimer and
 * branding questions are answered by walking up that tree until a node has its own value. The base
 * class reports no more places to fetch, no data to fill and no display attributes. Thumbnails are
 * fetched from _thumb with the size added as query parameters, and kept as a decoded Bitmap.
 */
package com.lorranix.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a search result tree: a PlaceResults holds Locations and Properties, a Location holds
 * the Properties (units) at one address. Each place knows its parent and its index in it.
 */
public abstract class AbstractPlace {
	/**
	 * Null for a root, and the lookups below stop there.
	 */
	public AbstractPlace _parent;
	/**
	 * Position in the parent's list at the time the place was added.
	 */
	public int _myIndex;

	protected String _id;
	protected String _street;
	protected String _city;
	protected String _state;
	protected String _zip;
	protected double _lat;
	protected double _lon;
	protected String _thumb;
	protected String _disclaimer;
	protected String _disclaimerLogo;

	protected List<AbstractPlace> places = new ArrayList<AbstractPlace>();
	protected Bitmap thumbnail;
	protected BrandingInformation brand;

	/**
	 * Adds a place at the end. A place that already belongs to a tree keeps its parent and index.
	 */
	public void addPlace(AbstractPlace p) {
		if (p._parent == null) {
			p._parent = this;
			// The index is the list size before the add: adding to a list of 3 places gives
			// _myIndex 3.
			p._myIndex = places.size();
		}
		// The place is added even when it already has another parent, so one place can sit in two
		// lists while its _myIndex still refers to the first list.
		places.add(p);
	}

	public AbstractPlace getPlace(int index) {
		// Out-of-range indexes give null instead of throwing.
		return index >= 0 && index < places.size() ? places.get(index) : null;
	}

	public int placeCount() {
		return places.size();
	}

	/**
	 * True when the backend has more places of this one than were fetched.
	 */
	public boolean hasMore() {
		return false;
	}

	/**
	 * True while the place was listed without data that its screens show; forwardFill fetches it.
	 */
	public boolean needsData() {
		return false;
	}

	public void forwardFill() {
	}

	public String getStreet() {
		return _street;
	}

	public String getCity() {
		return _city;
	}

	public String getState() {
		return _state;
	}

	public String getZip() {
		return _zip;
	}

	public double getLatitude() {
		return _lat;
	}

	public double getLongitude() {
		return _lon;
	}

	/**
	 * Street on the first line, "City, ST zip" on the second.
	 */
	public String getAddress() {
		return getStreet() + "\n" + _city + ", " + _state + " " + _zip;
	}

	public DisplayAttributes getDisplayAttr() {
		return null;
	}

	public String getDisclaimer() {
		// A null value is looked up in the parent, then in the parent's parent; the root returns
		// its own value, null or not.
		return _disclaimer != null || _parent == null ? _disclaimer : _parent.getDisclaimer();
	}

	public String getDisclaimerLogoURL() {
		return _disclaimerLogo != null || _parent == null ? _disclaimerLogo : _parent.getDisclaimerLogoURL();
	}

	/**
	 * The place's own branding, else its parent's, else the app's.
	 */
	public BrandingInformation getBrand() {
		// The chain ends at the app's home brand, which is null until a start response or an agent
		// brand has set it.
		return brand != null ? brand : (_parent != null ? _parent.getBrand() : SearchProvider.getHomeBrand());
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/**
	 * Fetches the thumbnail at the list size.
	 */
	public void downloadThumbnail() {
		if (thumbnail == null) {
			// A thumbnail already kept skips the fetch; a failed one stays null and is tried again
			// on the next call.
			downloadThumbnail(120, 90);
		}
	}

	/**
	 * Fetches the thumbnail at that size and keeps it; returns its bytes, or null on failure.
	 */
	public byte[] downloadThumbnail(int width, int height) {
		// The size is appended with "&", so _thumb must already contain a query: "...?id=7"
		// becomes "...?id=7&width=120&height=90".
		byte[] data = _thumb != null ? DataProvider.downloadBitmapBytes(_thumb + "&width=" + width + "&height=" + height) : null;
		if (data != null) {
			// Each successful fetch replaces the kept thumbnail, whatever size it had, and the
			// bytes are returned even if they don't decode.
			thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return data;
	}
}
