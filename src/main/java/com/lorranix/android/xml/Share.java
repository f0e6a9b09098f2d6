/*
 * Holds the message and url values of a response's share element, filled by XmlBinder.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * The text and link the backend offers for posting a listing or the app.
 */
public class Share implements Serializable {
	private String _message;
	private String _url;

	public String getMessage() {
		return _message;
	}

	public String getUrl() {
		return _url;
	}
}
