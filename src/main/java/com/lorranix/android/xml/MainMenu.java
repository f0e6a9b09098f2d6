/*
 * Filled by XmlBinder from the brandingInfo and menu child elements; either stays null when its
 * element is absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * The start response's menu and the branding it is shown in.
 */
public class MainMenu implements Serializable {
	private BrandingInfo _brandingInfo;
	private Menu _menu;

	public BrandingInfo getBrandingInfo() {
		return _brandingInfo;
	}

	public Menu getMenu() {
		return _menu;
	}
}
