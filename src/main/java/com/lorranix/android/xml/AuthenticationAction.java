/*
 * Holds the action elements under one authenticationAction, appended by XmlBinder.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationAction implements Serializable {
	private List<Action> _actionList = new ArrayList<Action>();

	public List<Action> getActionList() {
		return _actionList;
	}
}
