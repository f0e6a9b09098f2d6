/*
 * Follows places from the result lists into their detail, photo, unit-list and map screens, and
 * checks that each screen shows the backend's fields for what it was given. firstDetails and
 * building search from a fresh home and open the first result. For an address that result is a
 * ResultDetail; for the Lake Shore building it is a PropertyList of units. viewAs switches that
 * unit list to another view through its menu. text and list read a TextView and a ListView by id.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends AppRunner {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private ResultDetail firstDetails(String address) {
		CombinedResultScreen results = searchFromHome(startApp(), address);
		// The first row decides the next screen: a single property opens its details, while the
		// building opens its unit list.
		shadowOf(list(results, R.id.resultList)).performItemClick(0);
		return next(results, ResultDetail.class);
	}

	private PropertyList building() {
		CombinedResultScreen results = searchFromHome(startApp(), "Lake Shore");
		shadowOf(list(results, R.id.resultList)).performItemClick(0);
		return next(results, PropertyList.class);
	}

	private void viewAs(PropertyList units, int choice) {
		shadowOf(units).clickMenuItem(PropertyList.MENU_VIEW);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void aPropertyFromTheResultsOpensItsDetailsWithTheBackendsFields() {
		ResultDetail details = firstDetails("Main Springfield");
		assertEquals("12 Main St Springfield, IL 62704", text(details, R.id.address));
		assertEquals("$250,000", text(details, R.id.price));
		assertEquals("3 beds", text(details, R.id.beds));
		assertEquals("2 baths", text(details, R.id.baths));
		assertEquals("1850 sq.ft.", text(details, R.id.sqft));
		assertEquals("Single Family", text(details, R.id.propertyType));
		assertTrue(text(details, R.id.ResultDescription).startsWith("Bright ranch"));
		assertTrue(text(details, R.id.ResultLister).startsWith("Listing courtesy of Barker Realty"));
		// The lister logo is expected to be visible for this listing.
		assertEquals(View.VISIBLE, details.findViewById(R.id.ResultBRLogo).getVisibility());
	}

	@Test
	public void itsPhotoOpensPhotoShowShowingOneOfN() throws Exception {
		ResultDetail details = firstDetails("Walnut");
		details.findViewById(R.id.PropertyImage).performClick();
		PhotoShow photos = next(details, PhotoShow.class);
		Gallery gallery = (Gallery) photos.findViewById(R.id.photos);
		View first = gallery.getAdapter().getView(0, null, gallery);
		assertEquals("1 of 6", ((TextView) first.findViewById(R.id.imageCount)).getText().toString());
		assertEquals("845 Walnut St Springfield, IL 62702", text(photos, R.id.address));

		// paused while a worker still finishes its download, then shown again: the last photo is fetched
		Field worker = PhotoShow.class.getDeclaredField("largeImageDownloadThread");
		worker.setAccessible(true);
		// Waits for the first download worker to end, so the thread set next is the only worker
		// still alive.
		for (Thread t; (t = (Thread) worker.get(photos)) != null && t.isAlive();) {
			Thread.sleep(20);
		}
		final CountDownLatch downloaded = new CountDownLatch(1);
		// This thread stays alive until the latch is counted down, so the pause below meets a
		// worker that has not yet ended.
		Thread finishing = new Thread() {
			public void run() {
				while (downloaded.getCount() > 0) {
					Thread.yield();
				}
			}
		};
		finishing.start();
		worker.set(photos, finishing);
		// Pausing leaves photo 5 unloaded. Asking the adapter for position 5 must then start a
		// fresh fetch, and the loop waits up to ten seconds for it while the old thread is still
		// alive.
		photos.interruptImgDownloadThread();
		assertNull(photos.images.get(5));
		gallery.getAdapter().getView(5, null, gallery);
		for (long end = System.currentTimeMillis() + 10000; photos.images.get(5) == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// The latch opens only after the wait, so the spinning thread ends whether or not the
		// photo arrived; the assertion then decides the result.
		downloaded.countDown();
		assertNotNull(photos.images.get(5));
	}

	@Test
	public void aBuildingOf25ListsTenAndLoadsTheNextTenFromThePagingRowLaidOutDuringTheLoad() throws Exception {
		PropertyList units = building();
		// 25 units give 11 rows: ten units plus the paging row. After one load there are 21 rows:
		// twenty units plus the paging row for the last five.
		assertEquals(11, list(units, R.id.ResultList).getAdapter().getCount());
		loadNextPageWhileLaidOut(list(units, R.id.ResultList));
		assertEquals(21, list(units, R.id.ResultList).getAdapter().getCount());
		// Position 12 is the thirteenth unit, which the detail's address confirms as Unit 13.
		shadowOf(list(units, R.id.ResultList)).performItemClick(12);
		ResultDetail unit = next(units, ResultDetail.class);
		assertEquals("400 Lake Shore Dr, Unit 13 Springfield, IL 62701", text(unit, R.id.address));
		assertEquals("$300,000", text(unit, R.id.price));
	}

	@Test
	public void photoViewAndSearchMapperShowThePlacesTheyWereGiven() {
		PropertyList units = building();
		// Choice 1 opens the photo view and choice 2 the map, each started from the unit list.
		viewAs(units, 1);
		PhotoView photos = next(units, PhotoView.class);
		assertEquals("10 photos", text(photos, R.id.title));
		assertEquals(10, list(photos, R.id.listView).getAdapter().getCount());
		shadowOf(list(photos, R.id.listView)).performItemClick(4);
		waitForServer();
		assertEquals("400 Lake Shore Dr, Unit 5 Springfield, IL 62701", text(next(photos, PhotoShow.class), R.id.address));
		viewAs(units, 2);
		SearchMapper map = next(units, SearchMapper.class);
		// The map lists one place for the whole building, and its row gives the address, the price
		// range and the coordinates.
		assertEquals("1 places", text(map, R.id.title));
		assertEquals("400 Lake Shore Dr, Springfield\n$180,000 - $420,000  (39.805, -89.642)",
				list(map, R.id.listView).getItemAtPosition(0));
	}

	@Test
	public void mapSearchFirstSearchesAroundTheDevice() {
		locateDevice(39.80, -89.65);
		HomeScreen1 home = startApp();
		// With a located device, the map search lists 15 places, nearest first, and clicking a row
		// opens that place's details.
		tap(home, "MAP_SEARCH");
		SearchMapper map = next(home, SearchMapper.class);
		assertEquals("15 places", text(map, R.id.title));
		assertTrue(list(map, R.id.listView).getItemAtPosition(0).toString().startsWith("220 Monroe St, Springfield\n$145,000"));
		shadowOf(list(map, R.id.listView)).performItemClick(0);
		assertEquals("$145,000", text(next(map, ResultDetail.class), R.id.price));
	}

	@Test
	public void photoViewsPagingRowLoadsTheNextPageLaidOutDuringTheLoad() throws Exception {
		// With default_view_new set to 1, the GPS search goes through SearchResults to the photo
		// view. Its list also ends with a paging row: 11 rows at first, then 15 without that row.
		ProjectUtil.updatePrefIntParam(app, "default_view_new", 1);
		locateDevice(39.80, -89.65);
		HomeScreen1 home = startApp();
		tap(home, "GPS_SEARCH");
		PhotoView photos = next(next(home, SearchResults.class), PhotoView.class);
		assertEquals(11, list(photos, R.id.listView).getAdapter().getCount());
		loadNextPageWhileLaidOut(list(photos, R.id.listView));
		assertEquals("15 photos", text(photos, R.id.title));
		assertEquals(15, list(photos, R.id.listView).getAdapter().getCount());
	}
}
