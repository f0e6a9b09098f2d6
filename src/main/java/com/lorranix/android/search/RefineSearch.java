/*
 * Opens the advanced filter form with the type sent as "searchtype" copied to a "searchType"
 * extra, -1 when absent, before the base set-up runs.
 */
package com.lorranix.android.search;

import android.os.Bundle;

/**
 * The advanced search form opened to refine a result list; it is sent the search type as
 * "searchtype".
 */
public class RefineSearch extends AdvanceFilterSearch {
	@Override
	public void onCreate(Bundle icicle) {
		getIntent().putExtra("searchType", getIntent().getIntExtra("searchtype", -1));
		super.onCreate(icicle);
	}
}
