/*
 * Drives HomeScreen2 with the device placed at a fixed location, so the home search returns nearby
 * places. The gallery is expected to hold ten cards. Buttons on a card open either the map through
 * CombinedResultScreen and SearchMapper, with that card's marker checked, or a details screen that
 * depends on the card.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.results.PropertyList;
import com.lorranix.android.results.ResultDetail;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen2Test extends AppRunner {

	/**
	 * Gets a fresh card view for that position from the adapter, not the one on screen, and clicks
	 * its button. The card's click handling must therefore not depend on the card being attached.
	 */
	private static void press(HomeScreen2 home, int card, int button) {
		Gallery g = (Gallery) home.findViewById(R.id.propGallery);
		g.getAdapter().getView(card, null, g).findViewById(button).performClick();
		waitForServer();
	}

	@Test
	public void galleryOfNearbyPlacesOpensMapAndDetails() {
		locateDevice(39.80, -89.65);
		startApp();
		HomeScreen2 home = homeScreen2();
		// The placeholder is hidden once the nearby search has filled the gallery.
		assertEquals(View.GONE, home.findViewById(R.id.placeHolderLayout).getVisibility());
		Gallery g = (Gallery) home.findViewById(R.id.propGallery);
		assertEquals(10, g.getAdapter().getCount());
		TextView street = (TextView) g.getAdapter().getView(0, null, g).findViewById(R.id.addressText);
		assertEquals("220 Monroe St", street.getText().toString());

		press(home, 2, R.id.goMap);
		ListView markers = (ListView) next(next(home, CombinedResultScreen.class), SearchMapper.class).findViewById(R.id.listView);
		// Card 2's button leads to the map with list position 2 checked, so the map opens on the
		// same place.
		assertEquals(2, markers.getCheckedItemPosition());
		assertTrue(markers.getItemAtPosition(2).toString().startsWith("400 Lake Shore Dr"));
		press(home, 0, R.id.goDetails);
		TextView address = (TextView) next(home, ResultDetail.class).findViewById(R.id.address);
		assertTrue(address.getText().toString().startsWith("220 Monroe St"));
		press(home, 2, R.id.goDetails);
		// Card 2's details open a PropertyList, while card 0's open a ResultDetail.
		next(home, PropertyList.class);
	}
}
