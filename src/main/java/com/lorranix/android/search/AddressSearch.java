/*
 * Provides a one-field search screen. doOnCreate sets the layout, the prompt from getPrompt and
 * the click listener; onClick checks the entry; search replaces the provider's advanced parameters
 * with the single one before starting the results screen. Subclasses override getPrompt and
 * onClick and reuse search.
 */
package com.lorranix.android.search;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * An entry screen that searches by what is typed; this one by address (search type 2).
 * Subclasses change the prompt, the check and the search.
 */
public class AddressSearch extends ActivityCommon implements View.OnClickListener {
	protected EditText _addressBox;

	@Override
	protected void doOnCreate() {
		// Set first: BrokerSearch and MortgageSearch set its prompt even when this hands over to the start.
		setContentView(R.layout.address_search);
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		((TextView) findViewById(R.id.SearchPrompt)).setText(getPrompt());
		_addressBox = (EditText) findViewById(R.id.SearchAddress);
		findViewById(R.id.search).setOnClickListener(this);
	}

	protected String getPrompt() {
		return getString(R.string.address_prompt);
	}

	public void onClick(View v) {
		String address = ProjectUtil.textFromEntry(_addressBox);
		// An empty entry shows an error and starts no search.
		if (address.length() == 0) {
			doAlertDialog(getString(R.string.address_entry_error), false);
		} else {
			search("address", address, 2);
		}
	}

	/**
	 * Searches with that one parameter.
	 */
	protected void search(String param, String value, int searchType) {
		// Cleared first so values from earlier searches don't carry over into this one.
		_server.clearAdvancedSearchParams();
		_server.setAdvancedSearchParams(param, value);
		ProjectUtil.callSearchResults(this, searchType, -1);
	}
}
