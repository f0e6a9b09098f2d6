/*
 * Email data filled by XmlBinder; only the body can be replaced afterwards.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * An email the backend prepares: the recipients (comma separated), subject and body, and the
 * contact name and phone that forms are filled with.
 */
public class Email implements Serializable {
	private String _to;
	private String _subject;
	private String _body;
	private String _name;
	private String _phone;

	public String[] getTo() {
		// Splits on commas with any spaces around them: "a , b" gives {"a", "b"}. Null or empty
		// gives an empty array, never null.
		return _to != null && _to.length() > 0 ? _to.split("\\s*,\\s*") : new String[0];
	}

	public String getSubject() {
		return _subject;
	}

	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		_body = body;
	}

	public String getName() {
		return _name;
	}

	public String getPhone() {
		return _phone;
	}
}
