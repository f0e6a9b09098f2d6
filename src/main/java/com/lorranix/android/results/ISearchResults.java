package com.lorranix.android.results;

/**
 * Marks a screen that shows a whole result set.
 */
public interface ISearchResults {
}
