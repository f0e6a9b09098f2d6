/*
 * Opens each of the simpler search screens, either from the home menu or by an outside intent,
 * types into its field and checks the alert for bad input or the listings, offices or addresses
 * that come back. open reuses one home screen within a test, while external resolves a screen
 * through the package manager as another app would. enter and pick wait for the server after each
 * tap, so the next check sees the reply. names turns list rows into strings, so office rows and
 * plain rows compare alike.
 */
package com.lorranix.android.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.login.LoginShim;
import com.lorranix.android.search.ancillary.BrokerSearch;
import com.lorranix.android.search.ancillary.BrokerStandardize;
import com.lorranix.android.search.ancillary.MortgageSearch;
import com.lorranix.android.search.ancillary.MortgageStandardize;
import com.lorranix.android.xml.OfficeAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherSearchesTest extends AppRunner {
	private HomeScreen1 home;

	private <T extends Activity> T open(String menuItem, Class<T> screen) {
		// home is started once per test and reused, so a second open in the same test taps the
		// same home screen.
		home = home != null ? home : startApp();
		tap(home, menuItem);
		return next(home, screen);
	}

	/**
	 * Starts an exported screen by its filter name, as another app would.
	 */
	private <T extends Activity> T external(Class<T> screen, String filter) {
		// The action is the fixed prefix plus the filter name; the screen's manifest filter must
		// carry exactly this action for resolveActivity to find it.
		Intent intent = new Intent("com.lorranix.android.barkerrg." + filter);
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		// The screen must be exported and resolve to exactly the class asked for, so a filter
		// moved to another activity fails here.
		assertTrue(info.exported);
		assertEquals(screen.getName(), info.name);
		// setup runs create, start and resume on the given intent directly, skipping the app's own
		// navigation, and the helper then waits for the server like the others.
		T started = Robolectric.buildActivity(screen, intent).setup().get();
		waitForServer();
		return started;
	}

	private static void enter(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
		// Every screen passed here must have a view with id search, since the tap goes through it.
		screen.findViewById(R.id.search).performClick();
		waitForServer();
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			// OfficeAgent rows are named by getName; any other row falls back to toString, as the
			// address lists do.
			names.add(row instanceof OfficeAgent ? ((OfficeAgent) row).getName() : row.toString());
		}
		return names;
	}

	private static void pick(ListView list, int position) {
		// The click goes through the shadow so that the list's item listener runs as it would on a
		// tap.
		shadowOf(list).performItemClick(position);
		waitForServer();
	}

	@Test
	public void zipSearchListsOnlyThatZipAndRefusesAShortOne() {
		ZipSearch zip = open("Zip Code Search", ZipSearch.class);
		// Four digits trip the zip length alert, while five are searched.
		enter(zip, R.id.SearchAddress, "6256");
		assertEquals(app.getString(R.string.zipcode_len_error), alertMessage());
		enter(zip, R.id.SearchAddress, "62565");
		assertEquals(asList("SH2006", "B200", "SH2003", "SH2001"), results(zip));
	}

	@Test
	public void listingNumberFindsItsListingAUnitAloneAndRefusesAShortOne() {
		ListingSearch number = open("Listing # Search", ListingSearch.class);
		// A three-character listing number trips the length alert.
		enter(number, R.id.SearchAddress, "SP1");
		assertEquals(app.getString(R.string.listing_number_len_error), alertMessage());
		enter(number, R.id.SearchAddress, "SP1105");
		assertEquals(asList("SP1105"), results(number));
	}

	@Test
	public void neighbourhoodAndCommunitySearchesListTheirListings() {
		NeighborhoodSearch area = open("Neighborhoods", NeighborhoodSearch.class);
		// An empty address is refused before any search.
		enter(area, R.id.SearchAddress, "");
		assertEquals(app.getString(R.string.address_entry_error), alertMessage());
		enter(area, R.id.SearchAddress, "Washington Park");
		assertEquals(asList("SP1004", "SP1001"), results(area));
		// The community screen opens from the same home screen, since open reuses it.
		communitySearch community = open("Communities", communitySearch.class);
		enter(community, R.id.SearchAddress, "Lake Shore Towers");
		assertEquals(asList("B100"), results(community));
	}

	@Test
	public void officeOnlySearchListsMatchingOfficesToContact() {
		OfficeAgentSearch offices = open("Offices", OfficeAgentSearch.class);
		assertEquals("Find an office or agent by name or town", ((TextView) offices.findViewById(R.id.title)).getText().toString());
		enter(offices, R.id.text, "Nowhere");
		// A name with no match gives an alert quoting the text rather than an empty list.
		assertEquals("No offices or agents match \"Nowhere\".", alertMessage());
		enter(offices, R.id.text, "capital");
		assertEquals(asList("Barker Realty Capital City"), names(list(offices, R.id.listView)));
		pick(list(offices, R.id.listView), 0);
		ShadowAlertDialog contact = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item is found by its label, so the order of the dialog's items does not matter.
		contact.clickOnItem(asList(contact.getItems()).indexOf("Email"));
		// The email intent carries the office's address in its "to" extra.
		assertEquals("capital@barker.example", shadowOf(offices).getNextStartedActivity().getStringExtra("to"));
	}

	@Test
	public void brokerSearchListsTheBrokersOfTheTypedAddressTown() {
		// The app starts first; without this, the exported screen hands over to the start instead,
		// as the last test checks.
		startApp();
		BrokerSearch broker = external(BrokerSearch.class, "BrokerSearch");
		enter(broker, R.id.SearchAddress, "");
		assertEquals(app.getString(R.string.address_entry_error), alertMessage());
		enter(broker, R.id.SearchAddress, "12 Main Springfield");
		// The list first offers the standardized address, and picking it fills the same list view
		// with brokers, so matches is read again after pick.
		ListView matches = list(next(broker, BrokerStandardize.class), R.id.addressList);
		assertEquals(asList("12 Main St, Springfield, IL 62704"), names(matches));
		pick(matches, 0);
		assertEquals(asList("Barker Realty Downtown", "Barker Realty Capital City"), names(matches));
	}

	@Test
	public void mortgageSearchShowsTheFiguresOfTheAddressOrSaysItIsUnknown() {
		startApp();
		MortgageSearch mortgage = external(MortgageSearch.class, "MortgageSearch");
		enter(mortgage, R.id.SearchAddress, "845 Walnut");
		// Picking the only standardized address shows its figures in an alert.
		pick(list(next(mortgage, MortgageStandardize.class), R.id.addressList), 0);
		// In the expected figures, the 77800 down payment is 20% of 389000, and 389000 − 77800
		// leaves the 311200 loan.
		assertEquals("845 Walnut St, Springfield, IL 62702\n\nPrice: $389000\nDown payment: $77800\nLoan: $311200\n"
				+ "Rate: 6.5% for 30 years\nMonthly payment: $1967.00", alertMessage());
		enter(mortgage, R.id.SearchAddress, "9 Nowhere Rd");
		// An unknown address still opens the standardize screen, which then shows the address
		// error.
		MortgageStandardize none = next(mortgage, MortgageStandardize.class);
		assertEquals(app.getString(R.string.address_entry_error), alertMessage());
		// The neutral button closes that screen, and waiting first lets the click's work finish
		// before isFinishing is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitForServer();
		assertTrue(none.isFinishing());
	}

	@Test
	public void exportedSearchStartedBeforeTheAppHandsOverToTheStart() {
		// With no startApp beforehand, the exported screen finishes at once and starts the login
		// shim.
		BrokerSearch broker = external(BrokerSearch.class, "BrokerSearch");
		assertTrue(broker.isFinishing());
		next(broker, LoginShim.class);
	}
}
