/*
 * Reuses the inherited address entry screen for broker lookups: it relabels the prompt and, on
 * click, either alerts about an empty address or passes the text to sendIntent with the
 * BrokerStandardize class name under the key "address".
 */
package com.lorranix.android.search.ancillary;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.search.AddressSearch;
import com.lorranix.android.util.ProjectUtil;

public class BrokerSearch extends AddressSearch {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView prompt = (TextView)findViewById(R.id.SearchPrompt);
		prompt.setText(getResources().getString(R.string.broker_title));
	}
	
	@Override
	public void onClick(View v) {
		String rawaddr = ProjectUtil.textFromEntry(_addressBox);
		// An empty entry only shows the alert; nothing is sent.
		if (rawaddr.length()==0) 
			doAlertDialog(getString(R.string.address_entry_error), false);
		else {
            	sendIntent("com.lorranix.android.search.ancillary.BrokerStandardize","address", rawaddr);
		}	
	}
}
