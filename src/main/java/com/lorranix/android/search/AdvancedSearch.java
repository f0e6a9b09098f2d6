/*
 * Offers static helpers that reset state kept by the shared SearchProvider; each does nothing when
 * SearchProvider.getInstance() returns null.
 */
package com.lorranix.android.search;

import com.lorranix.android.data.SearchProvider;

/**
 * Clears what the advanced search form (AdvanceFilterSearch, opened by the filter name
 * "AdvancedSearch") restores when it opens.
 */
public class AdvancedSearch {
	/**
	 * Forgets the form's values (address, prices, rooms, types, filters).
	 */
	public static void cleanRetainedValues() {
		// The null check lets these run before any provider exists.
		if (SearchProvider.getInstance() != null) {
			SearchProvider.getInstance().clearAdvancedSearchParams();
		}
	}

	/**
	 * Forgets the sort order of the last results, so the form's search starts unsorted.
	 */
	public static void cleanBeforeCallingIntent() {
		if (SearchProvider.getInstance() != null) {
			SearchProvider.getInstance().resetRefineParameters();
		}
	}
}
