/*
 * Runs the first page of a search and routes its result. The search type from the intent is stored
 * in a static field that getSearchType exposes, and the page size comes from "resultsPerPage" (10
 * by default). Once the search ends, the set goes to PhotoView or SearchMapper through their
 * static setters, or to the list screen through DataDictionary under "searchresults". This screen
 * then finishes, so going back skips it.
 */
package com.lorranix.android.results;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the search of its "searchtype" extra, then shows the results in the default view ("defaultView"
 * extra, or the saved one): 1 photos, 2 map, else the list. A failed or empty search goes to the
 * list screen, which tells why.
 */
public class SearchResults extends ActivityCommon {
	private static int _searchType;

	/**
	 * The type of the search run last.
	 */
	public static int getSearchType() {
		return _searchType;
	}

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		_searchType = getIntent().getIntExtra("searchtype", 0);
		int view = getIntent().getIntExtra("defaultView", -1);
		// A "defaultView" of 0 or more wins; otherwise the saved preference decides.
		final int defaultView = view >= 0 ? view : ProjectUtil.readPrefIntParam(this, "default_view_new");
		final int size = getIntent().getIntExtra("resultsPerPage", 10);
		new SearchRunnable(this, 1, "Searching...") {
			PlaceResults found = new PlaceResults();

			@Override
			protected void doSearch() {
				_server.search(_searchType, 0, found, size);
			}

			@Override
			protected void doneLoading() {
				// Photos and map only take a set with no error and at least one place; everything
				// else falls through to the list.
				if (!found.isError() && !found.isEmpty() && defaultView == 1) {
					PhotoView.setResultSet(found);
					PhotoView.setBrandConfig(found.getBrand());
					ProjectUtil.sendIntent(SearchResults.this, "com.lorranix.android.results.PhotoView", "searchtype", _searchType);
				} else if (!found.isError() && !found.isEmpty() && defaultView == SearchResultsBase.MAP_VIEW_ID) {
					SearchMapper.setResultSet(found);
					SearchMapper.setBrandConfig(found.getBrand());
					ProjectUtil.sendIntent(SearchResults.this, "com.lorranix.android.mapper.SearchMapper", "searchtype", _searchType);
				} else {
					DataDictionary.getInstance().putData("searchresults", found);
					Map<String, Object> extras = new HashMap<String, Object>();
					extras.put("searchtype", _searchType);
					extras.put("defaultView", defaultView);
					extras.put("chacheParam", "searchresults");
					startActivity(ProjectUtil.getIntentForFilterString(SearchResults.this, "CombinedResultScreen", extras));
				}
				// Called on every branch, after the next screen is started.
				finish();
			}
		}.go();
	}
}
