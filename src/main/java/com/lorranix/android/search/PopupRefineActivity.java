/*
 * Shows the values of the first refine option of the MenuItem passed as the "data" extra, and a
 * tap runs a search with the chosen value. The item must have at least one refine option, since
 * get(0) fails on an empty list. onItemClick resets the server's advanced parameters, applies the
 * item's data type and parameters plus the chosen key, then opens the results and closes this
 * popup.
 */
package com.lorranix.android.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.MenuItem;

/**
 * The choices of a menu item's refine option (the "data" extra); the one picked runs the item's
 * search around the device with it.
 */
public class PopupRefineActivity extends ActivityCommon implements AdapterView.OnItemClickListener {
	private MenuItem item;
	private RefineOption option;

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		item = (MenuItem) getIntent().getSerializableExtra("data");
		// Only the first refine option is offered, even when the item has several.
		option = item.getRefineSettings().getRefineOptions().get(0);
		setContentView(R.layout.menu_refine_src);
		((TextView) findViewById(R.id.title)).setText(item.getName() + ": " + option.getLabel());
		// List position i holds value i, so the position handed to onItemClick also indexes the
		// matching key.
		String[] choices = new String[option.getSize()];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = option.getValue(i);
		}
		ListView list = (ListView) findViewById(R.id.refinelist);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choices));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Cleared first so that filters from an earlier search don't carry over into this one.
		_server.clearAdvancedSearchParams();
		_server.setApplication(item.getDataType());
		DataProvider.SERVER_PARAMS = item.getParameters();
		_server.setAdvancedSearchParams(option.getName(), option.getKey(position));
		// Search type 0, and -1 for the saved default view.
		ProjectUtil.callSearchResults(this, 0, -1);
		// Closing the popup means BACK from the results skips it.
		finish();
	}
}
