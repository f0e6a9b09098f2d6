/*
 * Lists the saved data of the cached response named by the "chacheParam" extra, with saved
 * properties first and saved searches after; onItemClick relies on that same order to map a row
 * back to its item. A property row fetches the listing and opens its details. A search row
 * rebuilds the provider's search parameters from the saved ones and starts the results.
 */
package com.lorranix.android.results;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.XmlBinder;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's saved properties and searches (the favorites response handed over under
 * "chacheParam"). A saved search runs again; a saved property opens its details.
 */
public class SavedSearchList extends ActivityCommon implements AdapterView.OnItemClickListener {
	private SavedData saved;

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		saved = ((Response) DataDictionary.getInstance().getData(getIntent().getStringExtra("chacheParam"))).getSaveddata();
		setContentView(R.layout.saved_list);
		List<String> rows = new ArrayList<String>();
		for (SavedProperty p : saved.getPropertiesList()) {
			rows.add("Property: " + p.getName() + "\n" + p.getAddress());
		}
		for (SavedSearch s : saved.getSearchList()) {
			rows.add("Search: " + s.getName());
		}
		ListView list = (ListView) findViewById(R.id.SavedListView);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int properties = saved.getPropertiesList().size();
		// Example: with 3 properties and 2 searches, row 1 is property 1 and row 4 is search 4 - 3
		// = 1.
		if (position < properties) {
			final String propertyId = saved.getPropertiesList().get(position).getId();
			new SearchRunnable(this, 1, "Fetching Property information...") {
				Element found;

				@Override
				protected void doSearch() {
					found = _server.getElement("Property.action", "id=" + propertyId, "property");
				}

				@Override
				protected void doneLoading() {
					if (found == null) {
						doAlertDialog(com.lorranix.android.data.DataProvider.getLastError(), false);
						return;
					}
					PlaceResults favorite = new PlaceResults();
					// A one-place set with total 1, page size 1, search type 6 and page 0, so
					// hasMore is false and no footer row asks for more.
					favorite.init(1, 1, 6, 0);
					favorite.addPlace(XmlBinder.bind(Property.class, found));
					ProjectUtil.showPlaceDetails(SavedSearchList.this, favorite, 0);
				}
			}.go();
		} else {
			SavedSearch search = saved.getSearchList().get(position - properties);
			// Clearing first keeps the parameters of an earlier search from mixing into this one.
			_server.clearAdvancedSearchParams();
			_server.setApplication(search.getApplication());
			// The saved parameters are read as a query string, hence the leading "?".
			Map<String, String> params = ProjectUtil.getQueryMap("?" + search.getParameters());
			for (Map.Entry<String, String> e : params.entrySet()) {
				if ("sort".equals(e.getKey())) {
					_server.setSortOption(e.getValue());
				} else if (!"application".equals(e.getKey()) && e.getValue().length() > 0) {
					_server.setAdvancedSearchParams(e.getKey(), e.getValue());
				}
			}
			ProjectUtil.callSearchResults(this, search.getSearchType(), -1);
		}
	}
}
