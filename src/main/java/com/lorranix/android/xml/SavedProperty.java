/*
 * Filled by XmlBinder from the id, name and address values of one savedProperty element.
 */
package com.lorranix.android.xml;

/**
 * A property saved to the user's favorites under a name.
 */
public class SavedProperty {
	private String _id;
	private String _name;
	private String _address;

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getAddress() {
		return _address;
	}
}
