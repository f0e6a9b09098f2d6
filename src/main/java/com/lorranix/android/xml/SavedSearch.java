/*
 * Filled by XmlBinder. searchType is parsed as an int and stays 0 when missing; the other fields
 * stay null.
 */
package com.lorranix.android.xml;

/**
 * A search saved under a name: its search type, data type and the filters as a query string.
 */
public class SavedSearch {
	private String _name;
	private int _searchType;
	private String _application;
	private String _parameters;

	public String getName() {
		return _name;
	}

	public int getSearchType() {
		return _searchType;
	}

	public String getApplication() {
		return _application;
	}

	public String getParameters() {
		return _parameters;
	}
}
