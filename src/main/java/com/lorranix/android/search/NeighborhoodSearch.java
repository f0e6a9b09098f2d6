/*
 * Reuses AddressSearch's screen and keeps two statics across openings: the last entry per search
 * parameter and the data type last sent. doOnCreate restores them after the parent has set up the
 * screen. onClick stores the entry and sets the data type as the provider's application before
 * searching.
 */
package com.lorranix.android.search;

import android.view.View;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Search by neighborhood name (search type 3) in the data type of the "searchType" extra. The last
 * entry (per kind of search) and the data type are kept for when the screen is opened again.
 */
public class NeighborhoodSearch extends AddressSearch {
	/**
	 * Keyed by getParameter, so a subclass with another parameter keeps its own entry.
	 */
	private static final Map<String, String> retainedEntries = new HashMap<String, String>();
	private static String retainedDataType;

	/**
	 * Forgets the last entries, so the screen opens empty.
	 */
	public static void cleanRetainedValues() {
		retainedEntries.clear();
	}

	/**
	 * Forgets the data type, so the next start takes the one it is sent.
	 */
	public static void cleanBeforeCallingIntent() {
		retainedDataType = null;
	}

	@Override
	protected void doOnCreate() {
		super.doOnCreate();
		String dataType = getIntent().getStringExtra("searchType");
		// An intent without the extra keeps the type from before.
		if (dataType != null) {
			retainedDataType = dataType;
		}
		// The box is null when the parent returned early, before finding it.
		if (_addressBox != null) {
			_addressBox.setText(retainedEntries.get(getParameter()));
		}
	}

	@Override
	protected String getPrompt() {
		return "Enter a neighborhood";
	}

	protected String getParameter() {
		return "neighborhood";
	}

	@Override
	public void onClick(View v) {
		String name = ProjectUtil.textFromEntry(_addressBox);
		if (name.length() == 0) {
			doAlertDialog(getString(R.string.address_entry_error), false);
		} else {
			retainedEntries.put(getParameter(), name);
			_server.setApplication(retainedDataType);
			search(getParameter(), name, 3);
		}
	}
}
