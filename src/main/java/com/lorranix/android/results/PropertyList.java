/*
 * Lists the properties loaded for one location with branded colors and header, and hands off to
 * detail, map, photo, save, refine and area screens. doOnCreate takes the Location from
 * DataDictionary under the "chacheParam" key. It either runs a ListGetter, whose doSearch appends
 * a page of properties and whose doneLoading builds the list, or builds the list at once.
 * setupPropertyList sets the adapter, header bar and call button and starts a thread that
 * downloads thumbnails and refreshes the list after each one. Menu items and the "View" dialog
 * both go through handleOptionsItemSelection. Tapping the row after the loaded places fetches the
 * next page.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.view.PropertyListAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

public class PropertyList extends ActivityCommon implements
		AdapterView.OnItemClickListener, ISearchResultsList {
	/**
	 * Page passed to getLocationView. It starts from the "proppage" extra and goes up by one each
	 * time the next-page row is tapped.
	 */
	protected int _searchpage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
	}

	protected void setupPropertyList() {
		setContentView(R.layout.results);
		// With no location only an error dialog is shown, and no list, header or listeners are set
		// up.
		if (_currentLocation == null) {
			doAlertDialog(getString(R.string.proplist_error), true);
		} else {
			_brandConfig = _server.getBrandConfig();

			_lv = (ListView) findViewById(R.id.ResultList);

			PropertyListAdapter adapter = new PropertyListAdapter(
					_currentLocation, _brandConfig);
			_lv.setAdapter(adapter);

			_lv.setOnItemClickListener(this);

			_lv.setVerticalScrollBarEnabled(false);
			_lv.setVerticalFadingEdgeEnabled(false);

			// A transparent cache hint lets the list's own background color show while scrolling.
			_lv.setCacheColorHint(0);

			// Falls back to black when there is no brand configuration.
			int back = _brandConfig != null ? _brandConfig
					.getBackgroundColor() : Color.BLACK;

			_lv.setBackgroundColor(back);

			addHeaderBar(true);
			// Looked up only after addHeaderBar, because the call button lives in the header
			// layout that call inflates and attaches.
			_callButton = findViewById(R.id.TopBarCall);
			// Started after the adapter is set, since the thread's refresh reads it back from _lv.
			backgroundThumbGet(this);

			setupButtonListeners();
		}
	}

	private void doMapView() {
		PlaceResults p = getPlaceResults();
		CrashReporter.logCrashLyticsLog("Show Listing on Map:");
		SearchMapper.setResultSet(p);
		SearchMapper.setBrandConfig(_brandConfig);
		sendIntent("com.lorranix.android.mapper.SearchMapper",
				"searchtype", SearchResults.getSearchType());
	}

	/**
	 * Wraps a new Location filled by copyFrom from the current one in a PlaceResults centered on
	 * its coordinates, so the map gets this one location as its only place.
	 */
	private PlaceResults getPlaceResults() {
		Location temp = new Location(_currentLocation.placeCount());
		temp.copyFrom(_currentLocation);
		PlaceResults p = new PlaceResults();
		p.init(1, 1, 1, 1);
		p.setPlaceCoordinates(temp.getLatitude(), temp.getLongitude());
		p.addPlace(temp);

		return p;
	}
	

	/**
	 * MENU_MAP and MENU_PHOTO are never added to the menu; they are reached only through the
	 * "View" dialog. The order values passed to menu.add place Area, View, Refine, Save and Home
	 * in that order.
	 */
	private static final int MENU_MAP = 0;
	private static final int MENU_SAVE = 1;
	protected static final int MENU_REFINE = 2;
	protected static final int MENU_VIEW = 6; 
	private static final int MENU_HOME = 4;
	private static final int MENU_AREA = 5;
	private static final int MENU_PHOTO = 7;



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		/* Only add this stuff if no current search in progress */
		boolean returnValue = false;
		// While a server call is active no items are added and false is returned, so no menu is
		// shown.
		if (!SearchRunnable.isServerCallActive) {
			if (Boolean.parseBoolean(getString(R.string.is_c21_build))) {
				menu.add(Menu.NONE, MENU_AREA, 1, "Area").setIcon(
						R.drawable.area);
				
				// The area hint toast appears only while the login count is below 3.
				if (getLoginCount() < 3) {
					String txt = getResources().getString(R.string.area_toast_prompt);
		        	 Toast t = Toast.makeText(PropertyList.this, txt, Toast.LENGTH_LONG);
		        	//Center the toast
		        	 t.setGravity(Gravity.CENTER, 0, 0);
		        	 t.show();
				} 	
			}	
			menu.add(Menu.NONE, MENU_REFINE, 3, "Refine").setIcon(
					R.drawable.menu_refine);

			if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication())){ 
				menu.add(Menu.NONE, MENU_SAVE, 5, "Save").setIcon(
					R.drawable.menu_save);
			}

			menu.add(Menu.NONE, MENU_VIEW, 2, "View").setIcon(
					R.drawable.menu_view);
					
			menu.add(Menu.NONE, MENU_HOME, 6, "Home").setIcon(
					R.drawable.menu_home);
					

			returnValue = true;
		}

		return returnValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}
	
	/**
	 * Returns true for every ID it handles and false for any other, which onOptionsItemSelected
	 * passes on.
	 */
	private boolean handleOptionsItemSelection(int itemId) {
		boolean returnValue = false;
		switch (itemId) {

		case MENU_MAP:
			// Handle map
			doMapView();
			returnValue = true;
			break;
		case MENU_SAVE:
			// Handle save
			onSave();
			returnValue = true;
			break;
		case MENU_REFINE:
			// Handle refine
			CrashReporter.logCrashLyticsLog("Refine List");
			sendIntent("com.lorranix.android.search.RefineSearch",
					"searchtype", SearchResults.getSearchType());
			returnValue = true;			
			break;
		case MENU_HOME:
			ProjectUtil.goHome(this);
			returnValue = true;
			break;		
		case MENU_AREA:
			setLocationParams();
			ProjectUtil.setAreaViewDataType(_server.getApplication());
			FlurryLogger.logFlurryEvent(
					"01-Search Results List View",
					"Selected", "Area");
			ProjectUtil.displayAreaViewDialog(this,
					ProjectUtil.getAreaViewDataType(), 0);
			returnValue = true;
			break;
		case MENU_VIEW:
			 // "which" indexes the labels "List", "Photo" and "Map". 0 does nothing because the
			 // list is already showing, 1 goes to photo and 2 goes to map.
			 ProjectUtil.displayViewTypes("Search Result View As",0,this,
					 new String[] { "List", "Photo", "Map" }, new int[] {
					 R.drawable.menu_list, R.drawable.photo_view,
					 R.drawable.menu_map }, 
					 new DialogInterface.OnClickListener() {	
						  @Override
						  public void onClick(DialogInterface dialog, int which) {								  
							     switch (which) {
							     case 0 : 
							           //DO Nothing									  			     														   
							           return;
							     case 1 : 
								       handleOptionsItemSelection(MENU_PHOTO);
									   return;									
							     case 2 :
							    	   handleOptionsItemSelection(MENU_MAP);									
							     }							
						  } 
					 });
			
			 returnValue = true;
			 break;
		case MENU_PHOTO:
			switchToPhoto();
			returnValue = true;
			break;
		}//end switch
		
		return returnValue;
	}

	protected void onSave() {
		// Saves the location's first place, so the location must hold at least one place.
		Property p = (Property)_currentLocation.getPlace(0);
		CrashReporter.logCrashLyticsLog("Save Listing:" + p.getAddress());
		SaveSearch.setSaveName(null, p);
		_savedBrand = _brandConfig; 
		sendIntent("com.lorranix.android.search.SaveSearch",
				"savetype", SaveSearch.SAVE_PROPERTY,
				"saveid", p.getPropertyId());
	}

	protected void setupButtonListeners() {
		if (_callButton != null) {
			final PropertyList list = this;
			_callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the first place when any is loaded, otherwise null.
					ProjectUtil.displayContactDialog(list,_currentLocation.getBrand(),
							(_currentLocation == null || _currentLocation
									.placeCount() <= 0) ? null
									: _currentLocation.getPlace(0));
				}
			});
		}
	}
	
	private void switchToPhoto() {
		CrashReporter.logCrashLyticsLog("Switch to Photo View");
		PlaceResults p = new PlaceResults();
		// Copies the loaded places. The disclaimer logo and text come from the first place only.
		int totalPlaces = _currentLocation.placeCount();
		p.init(totalPlaces, totalPlaces, 2, 1);
		p.setPlaceCoordinates(_currentLocation.getLatitude(), _currentLocation
				.getLongitude());
		for (int i = 0; i < totalPlaces; i++) {
			p.addPlace(_currentLocation.getPlace(i));
			if (i == 0) {
				p.setDisclaimerLogo(_currentLocation.getPlace(i)
						.getDisclaimerLogoURL());
				p.setDisclaimer(_currentLocation.getPlace(i).getDisclaimer());
			}
		}

		// The result set and brand go through PhotoView's static setters before the intent is
		// sent.
		PhotoView.setResultSet(p);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoView",
				"searchtype", SearchResults.getSearchType());

	}

	/**
	 * ******************************** Parent Activity Overrides
	 * ************************
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		ProjectUtil.setAreaViewDataType(_server.getApplication());
		setupButtonListeners();
	}

	public class ListGetter extends SearchRunnable {
		public ListGetter(ActivityCommon p) {
			super(p);
		}

		/*
		 * most work done in background
		 */
		@Override
		protected void doSearch() {
			// The returned properties are appended to the same Location, so pages add up across
			// calls; a null result appends nothing.
			Property[] proparr = _server.getLocationView(_currentLocation,
					_searchpos, _searchpage);
			if (proparr != null) {
				Property p = null;
				for (int i = 0; i < proparr.length; i++) {
					p = proparr[i];
					_currentLocation.addPlace(p);
				}
			}// if anthing
		}// end do search

		/*
		 * do UI work all in UI thread
		 */
		@Override
		protected void doneLoading() {
			// Rebuilds the whole screen, setting the layout, adapter and header bar again and
			// starting a new thumbnail thread.
			setupPropertyList();
		}
	}

	protected View _callButton;

	protected ListView _lv;
	protected Location _currentLocation;

	private int _searchpos;

	@Override
	public void doOnCreate() {
		// Defaults to -1 when no search position is passed.
		_searchpos = getIntent().getIntExtra("searchpos", -1);
		_searchpage = getIntent().getIntExtra("proppage", 0);
		String key = getIntent().getStringExtra("chacheParam");
		// The location is shared through DataDictionary under the key from the "chacheParam"
		// extra. If nothing is stored there, nothing is set up.
		_currentLocation = (Location) DataDictionary.getInstance().getData(key);

		ListGetter proplist = new ListGetter(this);
		if (_currentLocation != null) {
			if (_currentLocation.needsData()) {
				proplist.go();
			}
			else {			
				setupPropertyList();
			}
		}
	}

	/**
	 * *********************** Navigation Methods *************************
	 */
	@Override
	public void onItemClick(AdapterView<?> par, View vw, int pos, long id) {
		// When more than 10 places exist and not all are loaded, the row after the loaded ones
		// fetches the next page. Example: 10 loaded of 25 gives nextpage=10 and ignoreindex=11.
		// Row 10 loads, rows 0 to 9 open details, and rows 11 and up do nothing. With 8 of 8,
		// there is no next-page row and rows 0 to 7 open details.
		int ignoreindex = _currentLocation.placeCount();
		int total = _currentLocation.getTotalPlaces();
		int nextpage = -1;
		if (total > 10 && ignoreindex < total) {
			nextpage = ignoreindex;
			ignoreindex++;
		}

		if (pos < ignoreindex) {
			if (pos == nextpage) {
				_searchpage++;
				ListGetter list = new ListGetter(this);
				list.go();
			} else {
				showDetails(pos);
			}
		}
	}

	/**
	 * Follows _parent links recursively to the topmost ancestor; a null input returns null.
	 */
	private AbstractPlace getRoot(AbstractPlace ap) {
		AbstractPlace returnValue = null;
		if (ap != null) {
			if (ap._parent != null) {
				ap = getRoot(ap._parent);
			}
			returnValue = ap;
		}
		return returnValue;
	}

	protected void showDetails(int pos) {
		CrashReporter.logCrashLyticsLog("Selected Listing Index " + pos);
		// go to next activity to show details of pressed item
		PlaceResults results = (PlaceResults) getRoot(_currentLocation);
		DataDictionary.getInstance().putData("searchresults", results);

		Map<String, Object> extras = new HashMap<String, Object>();
		// searchpos is this location's index within the results, and unitpos is the tapped row.
		extras.put("searchpos", _currentLocation._myIndex);
		extras.put("unitpos", pos);
		extras.put("chacheParam", "searchresults");
		ProjectUtil.sendIntentWithFilters(this, "ResultDetail", extras,
				false);
	}

	/*
	 * This download thumbs in the background for the current list
	 */
	protected void backgroundThumbGet(Activity parent) {
		// One runnable is reused for every thumbnail refresh.
		final Runnable viewOper = new Runnable() {
			public void run() {
				PropertyListAdapter adapter = (PropertyListAdapter) _lv
						.getAdapter();
				adapter.notifyDataSetChanged();
			}
		};

		Thread thumbs = new Thread() {
			public void run() {
				// Downloads one thumbnail at a time and refreshes after each, so thumbnails appear
				// as they arrive. placeCount is read on every pass, so places appended meanwhile
				// are also fetched.
				for (int i = 0; i < _currentLocation.placeCount(); i++) {
					_currentLocation.getPlace(i).downloadThumbnail();
					// the main thread is responsible for any interaction with
					// the UI/screen
					parent.runOnUiThread(viewOper);
				}
			}
		};
		thumbs.start();
	}
	/**
	 * Clears the shared search-area location, then copies this location's street, zip, city and
	 * state into it before the area dialog opens.
	 */
	public void setLocationParams(){
		if ( _currentLocation != null ) {
			ProjectUtil.clearSALocationParams();
			ProjectUtil.saLocation.setStreet(_currentLocation.getStreet());
			ProjectUtil.saLocation.setZip(_currentLocation.getZip());
			ProjectUtil.saLocation.setCity(_currentLocation.getCity());
			ProjectUtil.saLocation.setState(_currentLocation.getState());
		}
	}

	@Override
	public void addHeaderBar(boolean showCallButton) {
		ViewGroup hdr = (ViewGroup) findViewById(R.id.HeaderBar);
		if (hdr != null) {
			_showCallButton = showCallButton;
			_headerBar = (RelativeLayout) View.inflate(this,
					R.layout.header_bar, null);
			_headerBar.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			// Brand lookup falls back from the location's brand to the server's brand and then to
			// the home brand.
			_brandConfig = _currentLocation != null ? _currentLocation
					.getBrand() : null;
			if (_brandConfig == null) {
				_brandConfig = _server.getBrandConfig();
			}

			if (_brandConfig == null) {
				_brandConfig = SearchProvider.getHomeBrand();
			}

			ImageView iv = (ImageView) _headerBar
					.findViewById(R.id.ImageView01);

			if (_brandConfig != null && _headerBar != null) {
				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				BitmapDrawable bmd = _brandConfig.getHeaderImage();
				// Uses the bundled header image when the brand has none.
				if (bmd == null) {
					bmd = new BitmapDrawable(BitmapFactory.decodeResource(
							getResources(), R.drawable.login_header));
				}
				if (bmd != null) {
					// The logo view is sized to half the image's intrinsic size.
					iv.getLayoutParams().height = bmd.getIntrinsicHeight() / 2;
					iv.getLayoutParams().width = bmd.getIntrinsicWidth() / 2;
					iv.setImageDrawable(bmd);
				}
				
				// set header layout parameters to margin around header bar
				RelativeLayout.LayoutParams headerLayoutParms = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						bmd.getMinimumHeight() + 10
				);
				
				// The header is attached only when some brand configuration was found.
				hdr.addView(_headerBar, headerLayoutParms);
			}

			View topBarCall = _headerBar.findViewById(R.id.TopBarCall);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
			if (topBarCall != null) {
				// With the call button showing, the logo is aligned to the parent's right edge.
				if (showCallButton) {
					topBarCall.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams) iv.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					topBarCall.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

}
