/*
 * Exercises the home screen's searches against the test backend: typed addresses, GPS and menu
 * searches, paging, sorting, the fallback to the surrounding area, and the history of typed
 * addresses. type fills the address field and presses search. list and row read the result list's
 * rows as "address | price | beds" strings, and they are public and static so other tests can
 * reuse them. Each test starts the app and stores the home in the home field, which type reads, so
 * the field must be set before type is called.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest extends AppRunner {
	/**
	 * Set at the start of each test from startApp and read by type; if it is left null, type
	 * throws NullPointerException.
	 */
	private HomeScreen1 home;

	/** Types the text in the home screen's search field and presses search. */
	private void type(String text) {
		((TextView) home.findViewById(R.id.addressField)).setText(text);
		home.findViewById(R.id.search).performClick();
	}

	public static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.resultList);
	}

	/** "street, city | price | beds, baths, size" of a row. */
	public static String row(Activity screen, int i) {
		// A null convertView asks the adapter for a new row view for position i, independent of
		// which rows the list has laid out.
		View v = list(screen).getAdapter().getView(i, null, list(screen));
		return ((TextView) v.findViewById(R.id.AddressText)).getText() + " | " + ((TextView) v.findViewById(R.id.PriceText)).getText()
				+ " | " + ((TextView) v.findViewById(R.id.BedsBathsText)).getText();
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the button click posted, so any screen or dialog it
		// opens exists before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedAddressShowsTheMatchingListings() {
		home = startApp();
		type("Main Springfield");
		CombinedResultScreen screen = resultsScreen(home);
		assertEquals(1, list(screen).getAdapter().getCount());
		assertEquals("12 Main St, Springfield | $250,000 | 3 beds, 2 baths, 1850 sq.ft.", row(screen, 0));
		// The expected cookie is built from the session id DataProvider recorded, so its two
		// static fields must agree.
		assertEquals("the session's cookie", "JSESSIONID=" + DataProvider._jsessionid + "; Path=/", DataProvider.cookie);
	}

	@Test
	public void emptyFieldAsksForAnAddress() {
		home = startApp();
		// Voice input is hidden here. A blank address made of spaces counts as empty: it shows the
		// alert and starts no activity.
		assertEquals(View.GONE, home.findViewById(R.id.voiceReco).getVisibility());
		type("  ");
		assertEquals("Address Please!!.", alertMessage());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void searchWithoutMatchShowsNoResultsError() {
		home = startApp();
		type("Nowhere Lane Atlantis");
		resultsScreen(home);
		assertEquals(app.getString(R.string.no_results_error), alertMessage());
	}

	@Test
	public void gpsSearchShowsTheNearestListingsFirst() {
		locateDevice(39.80, -89.65);
		home = startApp();
		home.findViewById(R.id.GPSLocator).performClick();
		waitForServer();
		CombinedResultScreen screen = resultsScreen(home);
		// The expected order is by distance from the located point. Only these four rows are
		// checked, by prefix. The third row is a building, so it shows a price range and a unit
		// count instead of beds.
		String[] nearest = {"220 Monroe St", "508 Cook St", "400 Lake Shore Dr", "12 Main St"};
		for (int i = 0; i < nearest.length; i++) {
			assertTrue(row(screen, i), row(screen, i).startsWith(nearest[i] + ", Springfield"));
		}
		assertTrue(row(screen, 2).endsWith("| $180,000 - $420,000 | 25 units"));
	}

	@Test
	public void lastRowLoadsTheNextPageLaidOutDuringTheLoad() throws Exception {
		home = startApp();
		type("IL");
		CombinedResultScreen screen = resultsScreen(home);
		ListView list = list(screen);
		// 15 results give 11 rows: ten listings plus a row that loads the next page, matching "10
		// of 15". After the load, all 15 rows are listings and the paging row is gone.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("10 of 15 results", ((TextView) screen.findViewById(R.id.countText)).getText().toString());
		loadNextPageWhileLaidOut(list);
		assertEquals(15, list.getAdapter().getCount());
		assertTrue(row(screen, 10), row(screen, 10).startsWith("508 Cook St, Springfield | $329,000"));
		// Clicking position 14, the last listing, passes 14 as searchpos, so positions count
		// across the whole list rather than per page.
		list.performItemClick(null, 14, 14);
		assertEquals(14, next(screen, ResultDetail.class).getIntent().getIntExtra("searchpos", -1));
	}

	@Test
	public void sortButtonReordersTheResults() {
		locateDevice(39.80, -89.65);
		home = startApp();
		home.findViewById(R.id.GPSLocator).performClick();
		waitForServer();
		CombinedResultScreen screen = resultsScreen(home);
		screen.findViewById(R.id.sortButton).performClick();
		// Item 1 of the sort dialog is expected to put a listing outside Springfield first.
		// resultsScreen(screen) takes the results screen started by the sort.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(row(resultsScreen(screen), 0).startsWith("45 Market St, Capital City | $820,000"));
	}

	@Test
	public void unmatchedAddressInAKnownTownOffersTheSurroundingArea() {
		home = startApp();
		// An unmatched address in a known town opens the results screen with a question. The
		// negative button finishes the screen and starts nothing; the neutral button widens the
		// search to the town.
		type("999 Nowhere Rd, Springfield, IL");
		CombinedResultScreen screen = resultsScreen(home);
		assertEquals("No listings match that address. Search the surrounding area instead?", alertMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		type("999 Nowhere Rd, Springfield, IL");
		screen = resultsScreen(home);
		press(DialogInterface.BUTTON_NEUTRAL);
		CombinedResultScreen wider = resultsScreen(screen);
		assertEquals(7, list(wider).getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			assertTrue(row(wider, i), row(wider, i).contains(", Springfield |"));
		}

		// With default_view_new set to 1, the widened search goes through SearchResults to the
		// photo view, here with a single photo for the postal code.
		ProjectUtil.updatePrefIntParam(app, "default_view_new", 1);
		type("5 Unknown St 62708");
		screen = resultsScreen(home);
		press(DialogInterface.BUTTON_NEUTRAL);
		PhotoView photos = next(next(screen, SearchResults.class), PhotoView.class);
		assertEquals("1 photos", ((TextView) photos.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void locationSearchesNeedGpsOnAndALocation() {
		home = startApp();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the search shows the gps_not_enabled alert. With GPS on but no location
		// set, both the menu search and the GPS button fail without starting an activity.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(home, "Search Near Me");
		assertEquals(app.getString(R.string.gps_not_enabled), alertMessage());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tap(home, "Quick Search");
		assertEquals(app.getString(R.string.gps_error_text), alertMessage());
		home.findViewById(R.id.GPSLocator).performClick();
		waitForServer();
		assertNull(shadowOf(home).getNextStartedActivity());

		locateDevice(39.80, -89.65);
		tap(home, "Hot Picks");
		CombinedResultScreen picks = resultsScreen(home);
		assertEquals(10, list(picks).getAdapter().getCount());
		assertTrue(row(picks, 0).startsWith("220 Monroe St"));
		tap(home, "Quick Search");
		assertEquals(15, resultsScreen(home).getIntent().getIntExtra("searchtype", -1));
	}

	@Test
	public void typedAddressesAreOfferedNewestFirstAtMost25() {
		home = startApp();
		// The loop types 26 addresses, and then the third is typed again. The history keeps at
		// most 25, newest first, and a repeat moves to the front instead of being added twice. So
		// Street 1 drops out and Street 3 leads, followed by 26 down to 4 and finally 2.
		for (int i = 1; i <= 26; i++) {
			type("Street " + i);
		}
		type("Street 3");
		// Restarting the app shows that the history survives across starts; it is read back
		// through the field's adapter.
		home = startApp();
		ListAdapter offered = ((AutoCompleteTextView) home.findViewById(R.id.addressField)).getAdapter();
		assertEquals(25, offered.getCount());
		assertEquals("Street 3", offered.getItem(0));
		assertEquals("Street 26", offered.getItem(1));
		assertEquals("Street 4", offered.getItem(23));
		assertEquals("Street 2", offered.getItem(24));
	}
}
