/*
 * Shows the view labels as a single-choice list, with the row checked whose value matches the
 * saved default_view_new preference. Tapping a row saves its value and closes the screen. Labels
 * and values are two parallel resource arrays, so row i shows viewlabels[i] and stores
 * viewValues[i].
 */
package com.lorranix.android.login;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * The default view of search results (list, photo or map), saved as default_view_new.
 */
public class SettingsActivity extends ActivityCommon {
	@Override
	protected void doOnCreate() {
		setContentView(R.layout.settings_layout);
		final int[] values = getResources().getIntArray(R.array.viewValues);
		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.viewlabels)));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int saved = ProjectUtil.readPrefIntParam(this, "default_view_new");
		// The loop runs over values, so both arrays must have the same length; a saved value that
		// is not among them leaves no row checked.
		for (int i = 0; i < values.length; i++) {
			list.setItemChecked(i, values[i] == saved);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes values directly, which holds because the adapter lists the
				// labels in the same order.
				ProjectUtil.updatePrefIntParam(SettingsActivity.this, "default_view_new", values[position]);
				finish();
			}
		});
	}
}
