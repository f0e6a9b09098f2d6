/*
 * XmlBinder sets menuType and appends the menuItem elements, taken from a menuItems child when
 * there is one, otherwise directly under the menu.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A menu of the home screen: menu type 1 is the icon grid, 0 the login panel.
 */
public class Menu implements Serializable {
	private int _menuType;
	private List<MenuItem> _menuItems = new ArrayList<MenuItem>();

	public int getMenuType() {
		return _menuType;
	}

	public List<MenuItem> getMenuItems() {
		return _menuItems;
	}
}
