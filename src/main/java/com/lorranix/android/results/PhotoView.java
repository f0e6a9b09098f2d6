/*
 * Shows a result set as photo rows. SearchResults stores the set and its branding in static fields
 * before starting this screen, and doOnCreate takes them from there, so setResultSet must come
 * first. A click on the extra last row fetches the next page into the same set and refreshes the
 * title and adapter. A click on a place fills it, picks a Property and hands it to PhotoShow
 * through its static setter before starting that screen.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.view.PropertyListAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

/**
 * The photos of a result set handed over with setResultSet, one row each; a row opens that
 * property's photos in PhotoShow (a location's first unit); the last row fetches the next page.
 */
public class PhotoView extends ActivityCommon implements AdapterView.OnItemClickListener {
	private static PlaceResults resultSet;
	private static BrandingInformation brandConfig;
	private PlaceResults places;
	private PropertyListAdapter adapter;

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
		// Kept in an instance field so later clicks use this set even if the static one is
		// replaced.
		places = resultSet;
		setContentView(R.layout.pictures_view);
		((TextView) findViewById(R.id.title)).setText(places.placeCount() + " photos");
		ListView list = (ListView) findViewById(R.id.listView);
		adapter = new PropertyListAdapter(places, brandConfig);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the last place belong to the adapter's footer row.
		if (position >= places.placeCount()) {
			new SearchRunnable(this, 1, "Loading more results...") {
				@Override
				protected void doSearch() {
					_server.search(places.getSearchType(), places.getPage() + 1, places, places.getPageSize());
				}

				@Override
				protected void doneLoading() {
					((TextView) findViewById(R.id.title)).setText(places.placeCount() + " photos");
					adapter.notifyDataSetChanged();
				}
			}.go();
			return;
		}
		final AbstractPlace place = places.getPlace(position);
		new SearchRunnable(this, 1, "Fetching Property information...") {
			Property unit;

			@Override
			protected void doSearch() {
				// A location must be filled before getPlace(0), or it holds no unit to pick.
				if (place.needsData()) {
					place.forwardFill();
				}
				// A location is shown through its first unit.
				unit = (Property) (place instanceof Property ? place : place.getPlace(0));
				if (unit.needsData()) {
					unit.forwardFill();
				}
			}

			@Override
			protected void doneLoading() {
				PhotoShow.setProperty(unit);
				startActivity(new Intent(PhotoView.this, PhotoShow.class));
			}
		}.go();
	}
}
