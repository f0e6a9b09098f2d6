/*
 * Holds a response's saved properties and saved searches; both lists start empty, and XmlBinder
 * appends to them.
 */
package com.lorranix.android.xml;

import java.util.ArrayList;
import java.util.List;

public class SavedData {
	private List<SavedProperty> _propertiesList = new ArrayList<SavedProperty>();
	private List<SavedSearch> _searchList = new ArrayList<SavedSearch>();

	public List<SavedProperty> getPropertiesList() {
		return _propertiesList;
	}

	public List<SavedSearch> getSearchList() {
		return _searchList;
	}
}
