package com.lorranix.android.search;

import android.view.View;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * Search by neighborhood name (search type 3) in the data type of the "searchType" extra. The last
 * entry and data type are kept for when the screen is opened again.
 */
public class NeighborhoodSearch extends AddressSearch {
	private static String retainedEntry;
	private static String retainedDataType;

	/**
	 * Forgets the last entry, so the screen opens empty.
	 */
	public static void cleanRetainedValues() {
		retainedEntry = null;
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
		if (dataType != null) {
			retainedDataType = dataType;
		}
		if (_addressBox != null) {
			_addressBox.setText(retainedEntry);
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
			retainedEntry = name;
			_server.setApplication(retainedDataType);
			search(getParameter(), name, 3);
		}
	}
}
