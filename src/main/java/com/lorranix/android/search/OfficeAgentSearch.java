/*
 * Lets the user search offices and agents by typed text and lists the matches, each tappable to
 * contact. doOnCreate reads the mode and a Response stored in DataDictionary under the key passed
 * as "chacheParam", using its message as the title and its first town as the entry hint. onSearch
 * sends the mode and the text to the backend through a SearchRunnable and fills the list when the
 * call returns. showOfficeAgents is static so other screens can reuse the same rows and contact
 * behaviour.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.OfficeAgent;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds offices and agents by name or town ("mode" 1: offices only); one picked can be contacted.
 * The screen's prompt comes from the office/agent response handed over under "chacheParam".
 */
public class OfficeAgentSearch extends ActivityCommon {
	private int mode;

	@Override
	protected void doOnCreate() {
		// A killed app has already handed over to the start screen, so nothing here may be set up.
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		// 0, the default, searches both offices and agents; 1 limits the search to offices.
		mode = getIntent().getIntExtra("mode", 0);
		setContentView(R.layout.agent_office_home);
		Response screen = (Response) DataDictionary.getInstance().getData(getIntent().getStringExtra("chacheParam"));
		TextView title = (TextView) findViewById(R.id.title);
		// Falls back to the string resource when no response was stored under the key or it
		// carries no message.
		title.setText(screen != null && screen.getMessage() != null ? screen.getMessage() : getString(R.string.realtor_search_title));
		// A stored response is taken to have a non-null towns array; e.g. towns {"Springfield"}
		// gives the hint "e.g. Springfield".
		if (screen != null && screen.getTowns().length > 0) {
			((EditText) findViewById(R.id.text)).setHint("e.g. " + screen.getTowns()[0]);
		}
	}

	public void onSearch(View v) {
		// The text is read here on the UI thread and captured as final, so the worker thread never
		// touches the views.
		final String text = ProjectUtil.textFromEntry((EditText) findViewById(R.id.text));
		new SearchRunnable(this, 1, "Searching...") {
			Response res;

			@Override
			protected void doSearch() {
				// Runs on the worker thread; res is read only afterwards by doneLoading on the UI
				// thread.
				res = _server.searchOfficeAgents(mode, text);
			}

			@Override
			protected void doneLoading() {
				// Whatever the outcome, the list is refilled below, so an empty or failed search
				// clears the rows of an earlier one.
				if (res == null || res.getError() != null) {
					doAlertDialog(DataProvider.getLastError(), false);
				} else if (res.getOfficeAgentList().isEmpty()) {
					doAlertDialog("No offices or agents match \"" + text + "\".", false);
				}
				showOfficeAgents(OfficeAgentSearch.this, (ListView) findViewById(R.id.listView),
						res != null ? res.getOfficeAgentList() : new ArrayList<OfficeAgent>());
			}
		}.go();
	}

	/**
	 * Lists offices and agents (name; town and phone); a tap offers to call or email that one.
	 */
	public static void showOfficeAgents(final Activity a, ListView list, final List<OfficeAgent> items) {
		// Rows use office_agent_list_item; super.getView inflates or recycles the row, then both
		// text views are overwritten from the item at that position.
		list.setAdapter(new ArrayAdapter<OfficeAgent>(a, R.layout.office_agent_list_item, R.id.officeName, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				OfficeAgent oa = items.get(position);
				((TextView) row.findViewById(R.id.officeName)).setText(oa.getName());
				((TextView) row.findViewById(R.id.infoText)).setText(oa.getCity() + ", " + oa.getState() + "  " + oa.getPhone());
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OfficeAgent oa = items.get(position);
				// The office or agent is packed into a BrandingInformation because that is what
				// the contact dialog takes; no place is passed, so no property id is sent, and
				// "etype=O" goes on as the request type.
				BrandingInformation contact = new BrandingInformation(null);
				contact.setBrandName(oa.getName());
				contact.setBrandPhone(oa.getPhone());
				contact.setEmail(oa.getEmail());
				ProjectUtil.displayContactDialog(a, contact, null, "etype=O");
			}
		});
	}
}
