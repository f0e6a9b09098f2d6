/*
 * Read-only data filled by XmlBinder from the type, url and parameters attributes or child
 * elements.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * A server action offered by the main menu response: AUTHENTICATE (login) or CREATE (registration).
 */
public class Action implements Serializable {
	private String _type;
	private String _url;
	private String _parameters;

	public String getType() {
		return _type;
	}

	public String getUrl() {
		return _url;
	}

	public String getParameters() {
		return _parameters;
	}
}
