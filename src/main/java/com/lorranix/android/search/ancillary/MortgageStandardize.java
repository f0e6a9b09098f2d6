/*
 * Reuses the address check and pick from BrokerStandardize, but fetches mortgage figures for the
 * chosen address and shows them in a dialog.
 */
package com.lorranix.android.search.ancillary;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Response;

/**
 * As BrokerStandardize, but the address picked shows the backend's mortgage figures for the
 * listing price there.
 */
public class MortgageStandardize extends BrokerStandardize {
	@Override
	protected Response fetchFor(Address address) {
		return _server.getMortgage(address);
	}

	@Override
	protected void showResult(Address address, Response res) {
		// false keeps the address list open so another address can be tried; the address appears
		// in its string form above the figures.
		ProjectUtil.doAlertDialog(address + "\n\n" + res.getMortgage(), this, false);
	}
}
