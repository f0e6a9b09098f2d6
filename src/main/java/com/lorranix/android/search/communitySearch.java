/*
 * Same search as the neighborhood screen, but prompts for and sends a "community" parameter.
 */
package com.lorranix.android.search;

/**
 * Search by community name, as the neighborhood search does.
 */
public class communitySearch extends NeighborhoodSearch {
	@Override
	protected String getPrompt() {
		return "Enter a community";
	}

	@Override
	protected String getParameter() {
		return "community";
	}
}
