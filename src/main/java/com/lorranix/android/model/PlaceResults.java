/*
 * Collects a search's places page by page. read binds each fetched results element and appends its
 * property and location children in document order, while init instead seeds a set built on the
 * device. page starts at -1 so the first read makes it 0, and callers ask for getPage() + 1 next.
 * hasMore compares the places held with the total.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.XmlBinder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A result set: the places (single properties and locations) of the pages fetched so far, in the
 * backend's order, with the search that produced them.
 */
public class PlaceResults extends AbstractPlace {
	private int _total;
	private int _pageSize;
	private int _searchType;
	private String _sortOptions;
	private int page = -1;
	private boolean error;

	/**
	 * Sets up a result set built on the device instead of fetched: its total, page size, search
	 * type and page.
	 */
	public void init(int total, int pageSize, int searchType, int page) {
		_total = total;
		_pageSize = pageSize;
		_searchType = searchType;
		this.page = page;
	}

	/**
	 * Appends a fetched page (the results element of a search answer); null marks the search as
	 * failed.
	 */
	public void read(Element results, int searchType) {
		_searchType = searchType;
		// A null element only sets the error flag; places and page stay as they were.
		error = results == null;
		if (results != null) {
			XmlBinder.fill(this, results);
			page++;
			// Children with other names are skipped.
			for (Node n = results.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("property".equals(n.getNodeName())) {
					addPlace(XmlBinder.bind(Property.class, (Element) n));
				} else if ("location".equals(n.getNodeName())) {
					addPlace(XmlBinder.bind(Location.class, (Element) n));
				}
			}
		}
	}

	public int getSearchType() {
		return _searchType;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return _pageSize;
	}

	public int getTotalPlaces() {
		return _total;
	}

	public boolean isError() {
		return error;
	}

	public boolean isEmpty() {
		return places.isEmpty();
	}

	@Override
	public boolean hasMore() {
		return places.size() < _total;
	}

	public String[] getSortOptions() {
		// Example: "price|beds" gives two options; with no options an empty array is returned
		// rather than null.
		return _sortOptions != null ? _sortOptions.split("\\|") : new String[0];
	}

	public void setPlaceCoordinates(double lat, double lon) {
		_lat = lat;
		_lon = lon;
	}

	public void setDisclaimer(String text) {
		_disclaimer = text;
	}

	public void setDisclaimerLogo(String url) {
		_disclaimerLogo = url;
	}
}
