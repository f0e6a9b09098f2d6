/*
 * Holds the provider that setDataObj gives the model classes; until one is set, or after null is
 * set, getDataObj falls back to SearchProvider.getInstance().
 */
package com.lorranix.android.model;

import com.lorranix.android.data.SearchProvider;

/**
 * Gives the model classes the data provider the screens work with, so a place can fetch what it
 * was listed without.
 */
public class DataFacade {
	private static SearchProvider _dataObj;

	public static void setDataObj(SearchProvider p) {
		_dataObj = p;
	}

	public static SearchProvider getDataObj() {
		return _dataObj != null ? _dataObj : SearchProvider.getInstance();
	}
}
