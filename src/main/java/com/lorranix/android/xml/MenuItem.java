/*
 * Read-only menu entry data filled by XmlBinder. The image child becomes a MenuImage, and a menu
 * child is bound as another Menu, so submenus can nest to any depth.
 */
package com.lorranix.android.xml;

import com.lorranix.android.data.RefineSettings;

import java.io.Serializable;

/**
 * One home menu entry: its action type (menuType), the data type and parameters its search
 * uses, a web page URL, an optional submenu and optional refine choices.
 */
public class MenuItem implements Serializable {
	private String _name;
	private String _menuType;
	private String _dataType;
	private String _parameters;
	private String _webView;
	private boolean _authenticate;
	/**
	 * Stays 0 when absent.
	 */
	private int _sortOrder;
	private MenuImage _image;
	private Menu _menu;
	private RefineSettings _refineSettings;

	public String getName() {
		return _name;
	}

	public String getMenuType() {
		return _menuType;
	}

	public String getDataType() {
		return _dataType;
	}

	public String getParameters() {
		// Returns an empty string in place of null, so callers can append it to a query directly.
		return _parameters != null ? _parameters : "";
	}

	public String getWebView() {
		return _webView;
	}

	public boolean isAuthenticate() {
		return _authenticate;
	}

	public int getSortOrder() {
		return _sortOrder;
	}

	public Image getImage() {
		return _image;
	}

	public Menu getMenu() {
		return _menu;
	}

	public RefineSettings getRefineSettings() {
		return _refineSettings;
	}
}
