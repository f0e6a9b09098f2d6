/*
 * Holds a response's authenticationAction elements, which XmlBinder appends to the list it starts
 * with.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Authenticate implements Serializable {
	private List<AuthenticationAction> _authenticationActionList = new ArrayList<AuthenticationAction>();

	public List<AuthenticationAction> getAuthenticationActionList() {
		return _authenticationActionList;
	}
}
