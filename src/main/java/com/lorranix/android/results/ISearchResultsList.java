package com.lorranix.android.results;

/**
 * Marks a screen that lists the places of one location.
 */
public interface ISearchResultsList {
}
