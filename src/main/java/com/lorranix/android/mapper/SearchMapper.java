/*
 * Gets its places either from the static resultSet that a caller sets before starting it, or by
 * running its own first-page search. It then lists one text marker per place. Clicking a marker
 * hands the whole result set and that marker's index to showPlaceDetails.
 */
package com.lorranix.android.mapper;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The places of a result set as markers. The map renderer is not part of this build, so the
 * markers are a plain list (address, price, coordinates); a marker opens its details. Without a
 * result set handed over, it first searches around the device (the "searchtype" extra). The marker
 * of the "position" extra is the chosen one, shown highlighted.
 */
public class SearchMapper extends ActivityCommon implements AdapterView.OnItemClickListener {
	/**
	 * Handoff slot: the caller sets it before the screen starts, and it is cleared when read.
	 */
	private static PlaceResults resultSet;
	private static BrandingInformation brandConfig;
	private PlaceResults places;

	public static void setResultSet(PlaceResults p) {
		resultSet = p;
	}

	public static void setBrandConfig(BrandingInformation b) {
		brandConfig = b;
	}

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		setContentView(R.layout.results_map);
		places = resultSet;
		// Cleared once taken, so a later opening without a new handoff searches instead of showing
		// stale results.
		resultSet = null;
		if (places != null) {
			showMarkers();
		} else {
			// The search type defaults to 1 when the extra is missing.
			final int type = getIntent().getIntExtra("searchtype", 1);
			new SearchRunnable(this, 1, "Searching...") {
				PlaceResults found = new PlaceResults();

				@Override
				protected void doSearch() {
					// Fetches the first page (0) of 25 places into a fresh result set.
					_server.search(type, 0, found, 25);
				}

				@Override
				protected void doneLoading() {
					places = found;
					// A failed search shows the last recorded error; places is still set, but no
					// markers are built.
					if (found.isError()) {
						ProjectUtil.doAlertDialog(DataProvider.getLastError(), SearchMapper.this, true);
					} else {
						showMarkers();
					}
				}
			}.go();
		}
	}

	private void showMarkers() {
		List<String> markers = new ArrayList<String>();
		for (int i = 0; i < places.placeCount(); i++) {
			AbstractPlace p = places.getPlace(i);
			// Each marker reads like "1 Main St, Town\n$100,000  (40.5, -74.2)", and every place
			// here needs non-null display attributes.
			markers.add(p.getStreet() + ", " + p.getCity() + "\n" + p.getDisplayAttr().getDisplayPrice() + "  (" + p.getLatitude() + ", " + p.getLongitude() + ")");
		}
		((TextView) findViewById(R.id.title)).setText(places.placeCount() + " places");
		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.map_marker, R.id.text, markers));
		list.setOnItemClickListener(this);
		// A negative position is raised to 0, which selects the first marker.
		int position = Math.max(getIntent().getIntExtra("position", 0), 0);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The marker is both checked and scrolled to, so the chosen one is visible and
		// highlighted.
		list.setItemChecked(position, true);
		list.setSelection(position);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProjectUtil.showPlaceDetails(this, places, position);
	}
}
