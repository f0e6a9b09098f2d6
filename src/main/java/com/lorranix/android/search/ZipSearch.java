/*
 * Zip code search: the entry must be exactly five digits before it is searched under the "zip"
 * parameter as type 5.
 */
package com.lorranix.android.search;

import android.view.View;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * Search by a 5 digit zip code (search type 5).
 */
public class ZipSearch extends AddressSearch {
	@Override
	protected String getPrompt() {
		return "Enter a zip code";
	}

	@Override
	public void onClick(View v) {
		String zip = ProjectUtil.textFromEntry(_addressBox);
		// "12345" passes; "1234" or "12345-6789" shows the length error and keeps the screen.
		if (!zip.matches("[0-9]{5}")) {
			doAlertDialog(getString(R.string.zipcode_len_error), false);
		} else {
			search("zip", zip, 5);
		}
	}
}
