/*
 * Shows the result set that SearchResultsBase provides as a list, or passes it straight on to the
 * map. When the intent asks for the map and the set has places and no error, the set goes to
 * SearchMapper with the current position and this screen finishes without drawing. Otherwise the
 * list is built only if checkErrorConditions returns false. Clicking the footer row loads the next
 * page into the same set.
 */
package com.lorranix.android.results.enhancedui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.results.SearchResultsBase;
import com.lorranix.android.results.view.PropertyListAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;


/**
 * The results list: the header, the command buttons, one row per place and a last row that
 * fetches the next page. A place opens its details (a location its units). Asked for the map view,
 * it shows the results on the map, at the place of its "position" extra.
 */
public class CombinedResultScreen extends SearchResultsBase implements AdapterView.OnItemClickListener {
	/**
	 * A result set and position another screen hands over instead of the intent's; none by default.
	 */
	public static int currentLocationIndex = 0;
	public static com.lorranix.android.model.PlaceResults searchResults = null;

	private PropertyListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		FLURRY_LOG_TAG = "01-Search Results List View";
		CURRENT_VIEW = getIntent().getIntExtra("defaultView", LIST_VIEW_ID);
		if (CURRENT_VIEW == MAP_VIEW_ID && results != null && !results.isError() && !results.isEmpty()) {
			SearchMapper.setResultSet(results);
			SearchMapper.setBrandConfig(results.getBrand());
			ProjectUtil.sendIntent(this, "com.lorranix.android.mapper.SearchMapper", "position", currentPosition);
			finish();
			return;
		}
		setContentView(R.layout.enhanced_search_result_main);
		if (!checkErrorConditions()) {
			addHeaderBar();
			ListView list = (ListView) findViewById(R.id.resultList);
			// The adapter reads the set live, so pages added later show once it is notified.
			adapter = new PropertyListAdapter(results, results.getBrand());
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			// Scrolls back to the remembered row; -1 becomes 0.
			list.setSelection(Math.max(currentPosition, 0));
			showCount();
			onScreenDone();
		}
	}

	/**
	 * Example: 20 places held out of 57 gives "20 of 57 results".
	 */
	private void showCount() {
		((TextView) findViewById(R.id.countText)).setText(results.placeCount() + " of " + results.getTotalPlaces() + " results");
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= results.placeCount()) {
			new SearchRunnable(this, 1, "Loading more results...") {
				@Override
				protected void doSearch() {
					searchprovider.search(searchType, results.getPage() + 1, results, RESULT_SIZE);
				}

				@Override
				protected void doneLoading() {
					// Notifying makes the adapter recount, so the new rows show, and the footer
					// goes once all places are held.
					adapter.notifyDataSetChanged();
					showCount();
				}
			}.go();
			return;
		}
		// Remembered so the list can scroll back to this row when it is built again.
		currentPosition = position;
		ProjectUtil.showPlaceDetails(this, results, position);
	}
}
