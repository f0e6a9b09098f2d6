/*
 * A list of refine options, looked up by type with a linear scan.
 */
package com.lorranix.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The refine options the backend offers for one data type (RefineSettings.action), or those a
 * menu item carries.
 */
public class RefineSettings implements Serializable {
	private List<RefineOption> _refineOptions = new ArrayList<RefineOption>();

	/**
	 * The option of that type (MIN_PRICE, DATA_TYPE, ...), or null when the backend offers none.
	 */
	public RefineOption getRefineOption(String type) {
		for (RefineOption ro : _refineOptions) {
			// type must not be null; when several options share a type, the first one wins.
			if (type.equals(ro.getType())) {
				return ro;
			}
		}
		return null;
	}

	public List<RefineOption> getRefineOptions() {
		// Returns the live list, so changes made by the caller change these settings.
		return _refineOptions;
	}
}
