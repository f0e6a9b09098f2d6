/*
 * Drives the advanced search form through the running app against the test backend and checks what
 * the form shows and which listings each search returns. form opens the screen from the home
 * screen, and the seek, click and dataType helpers change its controls. shown flattens the whole
 * form into one bar-separated string, so any state can be compared with EMPTY_FORM or an edited
 * copy of it. click and dataType wait for the server after every tap, so each reply has landed
 * before the next step reads the screen.
 */
package com.lorranix.android.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.results.PropertyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest extends AppRunner {
	/**
	 * Expected shown output of a fresh form: no address, then the four data types with For Sale
	 * drawn checked, then the seven slider labels in min, max, bed, bath, home, lot, radius order,
	 * then the visible type and filter boxes with none ticked. Tests build other states from it
	 * with String.replace, so each replaced text must occur only where meant; for example
	 * "Any|All" matches only the radius label followed by the All box.
	 */
	private static final String EMPTY_FORM = "|For Sale*|For Rent|Recently Sold|MLS #|No Min|No Max|Any|Any|Any|Any|Any|All|Single Family"
			+ "|Townhouse|Multi Family|Condo/Coop|Commercial|Lot/Land|Farm/Ranch|Open Houses|Price Reductions|New Listings";
	/**
	 * Kept in a field because the refine test taps the same home screen again after its searches.
	 */
	private HomeScreen1 home;

	/**
	 * Starts the app afresh on every call, taps the home item and takes the form that the home
	 * screen started.
	 */
	private AdvanceFilterSearch form() {
		home = startApp();
		tap(home, "Advanced Search");
		return next(home, AdvanceFilterSearch.class);
	}

	/**
	 * What the form shows: the address, the data types (* drawn checked), each slider's choice
	 * (- hidden) and the visible property types and filters.
	 */
	private static String shown(Activity f) {
		// The address comes first with no bar before it, which is why EMPTY_FORM, with an empty
		// address, starts with a bar.
		StringBuilder sb = new StringBuilder(((TextView) f.findViewById(R.id.AddrField)).getText());
		RadioGroup types = (RadioGroup) f.findViewById(R.id.radioDataType);
		// Data types are read in layout order, and the star follows the drawn dot rather than
		// isChecked, so the check is on what the user sees.
		for (int i = 0; i < types.getChildCount(); i++) {
			CompoundButton b = (CompoundButton) types.getChildAt(i);
			sb.append('|').append(b.getText()).append(drawnChecked(b) ? "*" : "");
		}
		for (int id : new int[] {R.id.minSeekLayout, R.id.maxSeekLayout, R.id.bedSeekLayout, R.id.bathSeekLayout, R.id.homeSeekLayout, R.id.lotSeekLayout, R.id.radiusSeekLayout}) {
			View l = f.findViewById(id);
			// A hidden slider becomes "-" so that it keeps its place in the string; a visible one
			// gives the label from the status view inside its layout.
			sb.append('|').append(l.getVisibility() == View.VISIBLE ? ((TextView) l.findViewById(R.id.status)).getText() : "-");
		}
		for (int id : new int[] {R.id.checkBoxAll, R.id.checkBoxSingle, R.id.checkBoxtownHouse, R.id.checkBoxMulti, R.id.checkBoxcoop, R.id.checkBoxComm,
				R.id.checkBoxlot, R.id.checkBoxFarmsRanch, R.id.openHouseToggle, R.id.priceReductionToggle, R.id.newinMarketToggle}) {
			CheckBox b = (CheckBox) f.findViewById(id);
			// Hidden boxes are left out entirely, bar and all, unlike sliders, so a data type that
			// hides boxes shortens the string.
			sb.append(b.getVisibility() == View.VISIBLE ? "|" + b.getText() + (b.isChecked() ? "*" : "") : "");
		}
		return sb.toString();
	}

	/** True when the choice's mark is drawn in its checked state, the green dot. */
	private static boolean drawnChecked(CompoundButton b) {
		// getCompoundDrawables returns left, top, right and bottom, so index 0 is the left mark,
		// and getCurrent picks the layer for the button's present state when the mark is
		// state-based.
		Drawable mark = b.getCompoundDrawables()[0].getCurrent();
		// Only a GradientDrawable of exactly this opaque colour counts as checked; any other
		// drawable type or shade reads as unchecked.
		return mark instanceof GradientDrawable && ((GradientDrawable) mark).getColor().getDefaultColor() == 0xFF2E7D32;
	}

	private static void seek(Activity f, int layout, int step) {
		((SeekBar) f.findViewById(layout).findViewById(R.id.seek)).setProgress(step * 1000);
	}

	private static void click(Activity f, int... ids) {
		for (int id : ids) {
			f.findViewById(id).performClick();
			// Waiting after each tap means a tap that reloads data from the backend has finished
			// before the next id is clicked.
			waitForServer();
		}
	}

	private static void dataType(Activity f, int index) {
		((RadioGroup) f.findViewById(R.id.radioDataType)).getChildAt(index).performClick();
		waitForServer();
	}

	/** The price and details a row of a results list shows. */
	private static String row(ListView list, int i) {
		// Passing null as convertView makes the adapter build a fresh row, so the text read
		// belongs to position i alone and not to a recycled view.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.PriceText)).getText() + ", " + ((TextView) row.findViewById(R.id.BedsBathsText)).getText();
	}

	/**
	 * Types the address, taps search (click waits for the server) and returns what results reads
	 * for the form.
	 */
	private List<String> search(AdvanceFilterSearch f, String address) {
		((EditText) f.findViewById(R.id.AddrField)).setText(address);
		click(f, R.id.search);
		return results(f);
	}

	@Test
	public void formOpensFilledFromTheBackendSettings() {
		// A fresh form must match EMPTY_FORM exactly, including For Sale as the only drawn data
		// type.
		assertEquals(EMPTY_FORM, shown(form()));
	}

	@Test
	public void settingsThatCannotBeFetchedShowAnErrorAndCloseTheForm() throws Exception {
		// The app starts before _baseUrl changes, so only requests made after this point go to the
		// closed port.
		home = startApp();
		// Binding to port 0 takes a free port, and closing it at once leaves nothing listening
		// there, so the form's request to that port is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		DataProvider._baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		tap(home, "Advanced Search");
		AdvanceFilterSearch f = next(home, AdvanceFilterSearch.class);
		assertEquals(app.getString(R.string.general_exception_error), alertMessage());
		// Dismissing the error must also close the form, not leave it open and empty.
		pressOk();
		assertTrue(f.isFinishing());
	}

	@Test
	public void searchWithPriceRangeBedsAndTypesListsOnlyMatches() {
		AdvanceFilterSearch f = form();
		// Min step 2 and max step 3 set 2000 and 3000, so min stays below max; bed step 3 sets
		// 3000 on the bed slider.
		seek(f, R.id.minSeekLayout, 2);
		seek(f, R.id.maxSeekLayout, 3);
		seek(f, R.id.bedSeekLayout, 3);
		click(f, R.id.checkBoxSingle, R.id.checkBoxtownHouse);
		// The expected ids are in the order results reports them, so a change of sort breaks this
		// test as surely as a change of matching.
		assertEquals(asList("SP1004", "SP1001"), search(f, "Springfield"));
	}

	@Test
	public void searchIsRefusedWithAShortAddressMinAboveMaxOrNoDataType() {
		AdvanceFilterSearch f = form();
		((EditText) f.findViewById(R.id.AddrField)).setText("Spfd");
		// A four-letter address is refused with the address alert.
		click(f, R.id.search);
		assertEquals("Please enter the Address or city, state or zip, you want to search.", alertMessage());
		((EditText) f.findViewById(R.id.AddrField)).setText("Springfield");
		seek(f, R.id.minSeekLayout, 3);
		// Min 3000 above max 1000 trips the price alert even though the address is now acceptable.
		seek(f, R.id.maxSeekLayout, 1);
		click(f, R.id.search);
		assertEquals("Max price should be greater than Min price.", alertMessage());
		// Max step 0 no longer trips the price check, as the next alert shows.
		seek(f, R.id.maxSeekLayout, 0);
		dataType(f, 3);
		// Choosing MLS # opens the listing number screen, and next takes it here, so the final
		// assertNull sees only what the last search starts.
		next(f, ListingSearch.class);
		click(f, R.id.search);
		assertEquals("Please select the type of search you want to perform.", alertMessage());
		// None of the three refused searches started a screen.
		assertNull(shadowOf(f).getNextStartedActivity());
	}

	@Test
	public void dataTypeChangeReloadsTheOptionsAndSearchesThatType() {
		AdvanceFilterSearch f = form();
		dataType(f, 2);
		// Recently Sold moves the drawn dot from For Sale to Sold and hides the fourth of the five
		// Any sliders, the lot slider, while the boxes stay as they were.
		assertEquals(EMPTY_FORM.replace("Sale*", "Sale").replace("Sold", "Sold*").replace("Any|Any|Any|Any|Any", "Any|Any|Any|-|Any"), shown(f));
		assertEquals(asList("SP1007"), search(f, "Springfield"));
	}

	@Test
	public void currentLocationSearchesAroundTheDeviceAndItsRefineKeepsIt() {
		AdvanceFilterSearch f = form();
		// With the GPS provider off, the locator shows the not-enabled alert instead of filling in
		// the address.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(f, R.id.GPSLocator);
		assertEquals(app.getString(R.string.gps_not_enabled), alertMessage());
		// The device position is set before the second tap so the locator has somewhere to search
		// around.
		locateDevice(39.80, -89.65);
		click(f, R.id.GPSLocator);
		// Radius step 1 reappears as "1 mile" in the refined form.
		seek(f, R.id.radiusSeekLayout, 1);
		click(f, R.id.search);
		assertEquals(asList("SP1002", "SP1005", "B100"), results(f));
		click(resultList, R.id.refineButton);
		// The refine form reopens with the address reading Current Location and the radius kept;
		// every other control is back at its default.
		assertEquals("Current Location" + EMPTY_FORM.replace("Any|All", "1 mile|All"), shown(next(resultList, AdvanceFilterSearch.class)));
	}

	@Test
	public void refineOfTheResultsAndOfABuildingHoldTheLastSearchButTheMenuClearsIt() {
		AdvanceFilterSearch f = form();
		seek(f, R.id.minSeekLayout, 2);
		// Two type boxes and the price-reduction filter, all three of which reappear starred in
		// last.
		click(f, R.id.checkBoxSingle, R.id.checkBoxcoop, R.id.priceReductionToggle);
		assertEquals(asList("B100", "SP1003"), search(f, "Springfield"));
		// Form state expected after refine: the typed address, min $200K from step 2, and stars on
		// the three ticked boxes.
		String last = "Springfield" + EMPTY_FORM.replace("No Min", "$200K").replace("Single Family", "Single Family*").replace("Coop", "Coop*").replace("Reductions", "Reductions*");
		click(resultList, R.id.refineButton);
		assertEquals(last, shown(next(resultList, AdvanceFilterSearch.class)));
		ListView rows = (ListView) resultList.findViewById(R.id.resultList);
		// Row 0 is a building: its price is the span of its units' prices and its detail the unit
		// count.
		assertEquals("$270,000 - $340,000, 2 units", row(rows, 0));
		// Tapping the building row opens its unit list, which must hold exactly the two units.
		shadowOf(rows).performItemClick(0);
		PropertyList building = next(resultList, PropertyList.class);
		ListView units = (ListView) building.findViewById(R.id.ResultList);
		assertEquals(2, units.getAdapter().getCount());
		assertEquals("$340,000, 2 beds, 2 baths, 1380 sq.ft.", row(units, 1));
		// Menu item 2 of the unit list opens the refine screen, which still holds the same last
		// search.
		shadowOf(building).clickMenuItem(2);
		assertEquals(last, shown(next(building, RefineSearch.class)));
		// Opening the form from the home item shows EMPTY_FORM again, so the held search does not
		// carry into a new form.
		tap(home, "Advanced Search");
		assertEquals(EMPTY_FORM, shown(next(home, AdvanceFilterSearch.class)));
	}

	@Test
	public void allTypesThenOneUntickedSendsTheRestWithTheFilters() {
		AdvanceFilterSearch f = form();
		// All ticks every type, then Multi unticks only Multi Family; the summary lists the six
		// left, in box order.
		click(f, R.id.checkBoxAll, R.id.checkBoxMulti, R.id.priceReductionToggle);
		assertEquals("Single Family, Townhouse, Condo/Coop, Commercial, Lot/Land, Farm/Ranch", ((TextView) f.findViewById(R.id.propertyType)).getText().toString());
		// The same two listings come back as for the refine test's Single Family and Condo/Coop
		// choice with the same filter.
		assertEquals(asList("B100", "SP1003"), search(f, "Springfield"));
	}

	@Test
	public void listingNumberChoiceFindsThatListing() {
		AdvanceFilterSearch f = form();
		dataType(f, 3);
		// MLS # hands over to the listing number screen, where the number is typed into that
		// screen's own field.
		ListingSearch s = next(f, ListingSearch.class);
		((EditText) s.findViewById(R.id.SearchAddress)).setText("SH2003");
		click(s, R.id.search);
		assertEquals(asList("SH2003"), results(s));
	}

	@Test
	public void menuItemWithRefineSettingsSearchesTheChoicePicked() {
		// The device position is set before the app starts.
		locateDevice(39.80, -89.65);
		home = startApp();
		tap(home, "Rentals");
		HomeScreen1 rentals = next(home, HomeScreen1.class);
		tap(rentals, "Open Houses");
		// Open Houses on the rentals screen opens a popup list of day choices, and item 0 is Any
		// day.
		PopupRefineActivity popup = next(rentals, PopupRefineActivity.class);
		ListView choices = (ListView) popup.findViewById(R.id.refinelist);
		assertEquals("Any day", choices.getAdapter().getItem(0));
		shadowOf(choices).performItemClick(0);
		// All seven listings come back, in the order results reports them.
		assertEquals(asList("B100", "SP1001", "SP1003", "CC3001", "SH2001", "SH2003", "B200"), results(popup));
	}
}
