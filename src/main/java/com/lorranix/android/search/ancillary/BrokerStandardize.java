/*
 * Runs two backend calls in turn: on opening, the typed "address" extra is standardized and the
 * candidates are listed; a tap fetches data for the chosen one through fetchFor and shows it
 * through showResult. Those two hooks are what subclasses override; here they fetch brokers and
 * list them with OfficeAgentSearch's rows. matches is set only once the first call succeeds, and
 * taps arrive only after that, since the listener is attached at the same time.
 */
package com.lorranix.android.search.ancillary;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.search.OfficeAgentSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Response;

import java.util.List;

/**
 * The backend's standardized addresses for the typed "address"; the one picked shows the brokers
 * serving its town.
 */
public class BrokerStandardize extends ActivityCommon implements AdapterView.OnItemClickListener {
	protected List<Address> matches;

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		setContentView(R.layout.address_selection_screen);
		final String raw = getIntent().getStringExtra("address");
		new SearchRunnable(this, 1, "Checking the address...") {
			Response res;

			@Override
			protected void doSearch() {
				res = _server.standardizeAddress(raw);
			}

			@Override
			protected void doneLoading() {
				if (res == null || res.getAddressList().isEmpty()) {
					// With nothing to choose from, OK closes the screen.
					doAlertDialog(getString(R.string.address_entry_error), true);
					return;
				}
				matches = res.getAddressList();
				((TextView) findViewById(R.id.title)).setText("Choose the address");
				ListView list = (ListView) findViewById(R.id.addressList);
				list.setAdapter(new ArrayAdapter<Address>(BrokerStandardize.this, android.R.layout.simple_list_item_1, matches));
				list.setOnItemClickListener(BrokerStandardize.this);
			}
		}.go();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Address address = matches.get(position);
		new SearchRunnable(this, 1, "Searching...") {
			Response res;

			@Override
			protected void doSearch() {
				// fetchFor runs on the worker thread, so overrides must not touch views.
				res = fetchFor(address);
			}

			@Override
			protected void doneLoading() {
				if (res == null || res.getError() != null) {
					doAlertDialog(DataProvider.getLastError(), false);
				} else {
					showResult(address, res);
				}
			}
		}.go();
	}

	protected Response fetchFor(Address address) {
		return _server.getBrokers(address);
	}

	protected void showResult(Address address, Response res) {
		((TextView) findViewById(R.id.title)).setText("Brokers serving " + address.getCity());
		// The same ListView is reused: showOfficeAgents replaces its adapter and click listener,
		// so later taps open the contact dialog rather than this onItemClick.
		ListView list = (ListView) findViewById(R.id.addressList);
		OfficeAgentSearch.showOfficeAgents(this, list, res.getOfficeAgentList());
	}
}
