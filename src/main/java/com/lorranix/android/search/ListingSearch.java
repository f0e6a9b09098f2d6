/*
 * Reuses AddressSearch's screen with its own prompt, check and search type.
 */
package com.lorranix.android.search;

import android.view.View;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * Search by listing number (search type 6).
 */
public class ListingSearch extends AddressSearch {
	@Override
	protected String getPrompt() {
		return "Enter a listing number";
	}

	@Override
	public void onClick(View v) {
		String number = ProjectUtil.textFromEntry(_addressBox);
		// Example: "123" is refused with an error, and "1234" is searched.
		if (number.length() < 4) {
			doAlertDialog(getString(R.string.listing_number_len_error), false);
		} else {
			search("listingNumber", number, 6);
		}
	}
}
