/*
 * Data for one officeAgent element, filled by XmlBinder with name, town, phone and email; it has
 * no setters.
 */
package com.lorranix.android.xml;

/**
 * An office or agent with its town and contact details.
 */
public class OfficeAgent {
	private String _name;
	private String _city;
	private String _state;
	private String _phone;
	private String _email;

	public String getName() {
		return _name;
	}

	public String getCity() {
		return _city;
	}

	public String getState() {
		return _state;
	}

	public String getPhone() {
		return _phone;
	}

	public String getEmail() {
		return _email;
	}
}
