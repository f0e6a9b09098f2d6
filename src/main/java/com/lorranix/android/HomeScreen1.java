/*
 * Runs the home screen of a listing-search app. onCreate picks the menu to show (the static
 * curMenu, or the main menu from the cached server response), colours its views from the home
 * brand, and builds a paged icon grid and a single-line search bar. Tapping an icon goes through
 * onClickAction, which either sends the user to authenticate, opens a submenu by setting curMenu
 * and starting a new home screen, or turns the item's menu type into an action code with
 * getActionType and acts on it in handleActions. Icons without a bitmap are queued and fetched by
 * one background worker, which refreshes the grid adapter on the UI thread. Shared state sits in
 * statics such as curMenu and DataProvider.SERVER_PARAMS, so the order of calls across screens
 * matters.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.service.MarketService;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.widget.pagescroll.CircleFlowIndicator;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuImage;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HomeScreen1 extends HomeActivity implements GPSCallback {
	/**
	 * Pairs a display name with a value; toString returns the name, so a list adapter holding
	 * these shows the name.
	 */
	class DataHolder {

		String name = "";
		String value = "";

		/**
		 * Arguments come value first, then name, which is the reverse of the field order above.
		 */
		public DataHolder(String value, String name) {

			this.value=value;
			this.name=name;

		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String toString() {

			return name;
		}

	}
	/**
	 * An ArrayAdapter whose rows tint their separator with the brand highlight colour;
	 * setUpSuggestions uses it for the address history.
	 */
	class MyArrayAdapter<T> extends ArrayAdapter<T>{



		public MyArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public MyArrayAdapter(HomeScreen1 homeScreen1, int custom_single_item,
				int autoCompleteItem, List<T> storedUserInputs) {
			super(homeScreen1,custom_single_item,autoCompleteItem,storedUserInputs);
		}

		/**
		 * Lets ArrayAdapter build the row, then colours the view with id lineSeperator. Rows
		 * without that view are returned unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v =super.getView(position, convertView, parent);
			BrandingInfo brinfo=(_brandConfig!=null)?_brandConfig.getBrinfoXmlObject():null;
			// Without a loaded brand or branding info the colour falls back to black;
			// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
			String highColor=(brinfo!=null)?brinfo.getHighlightedColor():"#000000";
			int color=Color.parseColor(highColor);
			View seperator=(v!=null)?v.findViewById(R.id.lineSeperator):null;
			if(seperator!=null)
				seperator.setBackgroundColor(color);
			return v;
		}
	}

	/**
	 * APP_SETTINGS and APP_EXIT are options-menu item ids, and FIRST_AUTHENTICATE_ACTION and
	 * VOICE_RECO_REQUEST_CODE are activity request codes. Most of the other constants are the
	 * codes that getActionType returns. Some share a value (APP_SETTINGS and ADVANCE_SEARCH_ACTION
	 * are both 2), which works only because each set is compared in its own place.
	 */
	private static final int APP_SETTINGS = 2;
	private static final int APP_EXIT = 1;
	private static final int ADVANCE_SEARCH_ACTION =2;
	private static final int GPS_SEARCH_ACTION=1;
	private static final int AUTHENTICATE=17;
	private static final int FEEDBACK_ACTION=13;
	protected static final int SAVED_FAVORITES_ACTION=4;
	/**
	 * Request code for the login started from handleActions; a RESULT_OK with this code clears
	 * curMenu and sends the user home.
	 */
	private static final int FIRST_AUTHENTICATE_ACTION=1;
	private static final int RE_AUTHENTICATE_ACTION=2;
	private static final int MAP_SEARCH_ACTION=7;
	private static final int SETTINGS_ACTION=6;
	private static final int CALL_ACTION = 5;
	private static final int WEB_VIEW_ACTION = 3;
	private static final int HOT_PICKS_ACTION = 12;
	private static final int ADDRESS_SEARCH_ACTION = 8;
	private static final int COMMUNITY_SEARCH_ACTION = 9;
	private static final int ZIP_SEARCH_ACTION = 10;
	private static final int LISTING_NUMBER_SEARCH_ACTION = 11;
	private static final int OFFICE_SEARCH = 16;
	private static final int OFFICE_ONLY_SEARCH=18;
	private static final int AGENT_ONLY_SEARCH = 19;
	private static final int EXTERNAL_WEB_VIEW = 20;
	private static final int REBRAND = 21;
	private static final int LOCATION_SEARCH_ACTION=15;
	private static final int IMMEDIATE_SEARCH=22;
	private static final int WEB_VIEW_NO_HEADER=23;
	private static final int APP_SHARE=24;

	/**
	 * Cap on how many past addresses storeUserInput writes to preferences; only the first 25 of
	 * the newest-first list are saved.
	 */
	private static final int MAX_USER_INPUT_COUNT = 25;
	protected SearchProvider _server;
	protected BrandingInformation _brandConfig=null;
	/**
	 * Starts from GPSManager's static location. onGPSUpdate replaces it while the screen is
	 * resumed, and the GPS-based actions overwrite it with getBestLastKnownLocation.
	 */
	Location curentLocation = GPSManager.getCurrentLocation();
	GPSManager gpsManager = null;
	/**
	 * Replaced in onCreate by the results_per_page string resource; 10 is kept when that value is
	 * not a number.
	 */
	int resultsPerPage = 10;
	/**
	 * Newest-first address history, reloaded from preferences in every onResume; storeUserInput
	 * changes it in place.
	 */
	List<String> storedUserInputs;
	String TAG = getClass().getSimpleName();

	/**
	 * Static, so every home screen instance shares it. onClickAction sets it to a submenu before
	 * starting a new home screen, which reads it in onCreate. onDestroy and a successful first
	 * login reset it to null so the next onCreate reloads it from the server response.
	 */
	public static Menu curMenu = null;

	/**
	 * At most one worker runs at a time. Starting it and clearing it both happen while holding the
	 * activity's lock, in the synchronized download methods and in the worker's final block.
	 */
	private Thread largeImageDownloadThread=null;
	/**
	 * A concurrent queue, because the UI thread offers images while the worker peeks, removes and
	 * rotates them.
	 */
	private Queue<Image> imageDownloadQueue=new ConcurrentLinkedQueue<Image>();

	/**
	 * Styles the header from the home brand: the brand's background colour, and the brand header
	 * image or, failing that, the login_header drawable. The image is shown at half its intrinsic
	 * size, so a 400x120 bitmap gets a 200x60 view.
	 */
	protected void addHeaderBar(){

		ViewGroup hdr = (ViewGroup)findViewById(R.id.HeaderBar);
		// devh counts touches on the header to open the developer login dialog.
		hdr.setOnTouchListener(devh);
		if(hdr !=null){
			String s = (String)hdr.getTag();
			Log.i(TAG,"Tag"+s);
			// Overwrites _brandConfig with the home brand each time the header is built.
			_brandConfig= SearchProvider.getHomeBrand();
			if(_brandConfig!=null){
				hdr.setBackgroundColor(_brandConfig.getHeaderColor());
				BitmapDrawable bmd= _brandConfig.getHeaderImage();
				if(bmd==null){
					bmd= new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.login_header));
				}
				if(bmd !=null){
					ImageView iv=(ImageView)hdr.findViewById(R.id.ImageView01);
					iv.getLayoutParams().height=bmd.getIntrinsicHeight()/2;
					iv.getLayoutParams().width=bmd.getIntrinsicWidth()/2;
					iv.setImageDrawable(bmd);
				}
			}
		}

	}



	@Override
	public void onLowMemory(){
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}



	@Override
	public void onStart() {
		super.onStart();
		// Each Flurry session opened here is closed in onStop, so sessions follow the start/stop
		// pairs.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// Sessions resumed within FLURRY_MILLIS (30 minutes) continue as the same Flurry session.
		FlurryAgent.setContinueSessionMillis(ActivityCommon.FLURRY_MILLIS);
		// The guard covers an onCreate that returned before _server was assigned. onResume then
		// replaces _brandConfig with the home brand anyway.
		if(_server!=null)_brandConfig= _server.getBrandConfig();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Location updates run only between onResume and onPause; the callback routes each fix
		// into onGPSUpdate.
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
		// Clears the shared server parameters, which menu actions set just before leaving this
		// screen.
		DataProvider.SERVER_PARAMS="";
		_brandConfig= SearchProvider.getHomeBrand();
		// Rebuilds the suggestion adapter from the history stored in preferences.
		setUpSuggestions();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Undoes both registrations made in onResume, so no GPS callback reaches a paused screen.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		finish();
		// Drops the shared menu so the next home screen's onCreate reloads it from the server
		// response.
		curMenu=null;
	}

	@Override
	public void onRestart(){
		super.onRestart();
		_brandConfig= SearchProvider.getHomeBrand();
	}

	/**
	 * Binds the address history to the search field. Android applies a threshold of 1 when given
	 * 0, so the touch listener is what opens the list while the field is still empty. It does so
	 * only when there is history.
	 */
	protected void setUpSuggestions() {
		storedUserInputs= readUserInputHistory();
		final AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.addressField);
		ArrayAdapter<String> suggestions = new MyArrayAdapter<String>(this,R.layout.custom_single_item,R.id.autoCompleteItem, storedUserInputs);
		text.setAdapter(suggestions);
		text.setThreshold(0);
		text.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(storedUserInputs.size()>0){
					text.showDropDown();
				}
				// Returning false leaves the touch unconsumed, so the field still gets focus and
				// places its cursor.
				return false;}
		});
	}

	/**
	 * The window feature is requested before setContentView, as Android requires. A killed app
	 * stops here before any views or fields are set up, which leaves gpsManager and _server null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		setContentView(HOME_TEMPLATE);
		gpsManager = new GPSManager();
		_brandConfig=SearchProvider.getHomeBrand();
		ViewGroup homeLayour=(ViewGroup)findViewById(R.id.screen);
		if(_brandConfig!=null){
			homeLayour.setBackgroundColor(_brandConfig.getBackgroundColor());
			findViewById(R.id.iconMenuLayout).setBackgroundColor(Color.parseColor(_brandConfig.getBrinfoXmlObject().getGridBackgroundColor()));
			findViewById(R.id.searchBarLayout).setBackgroundColor(Color.parseColor(_brandConfig.getBrinfoXmlObject().getMenuBackgroundColor()));
		}
		addHeaderBar();
		_server = SearchProvider.getInstance();
		// With no menu and no server there is nothing to show: an error dialog appears, and the
		// grid and search bar are never built. A curMenu that is already set, such as a submenu,
		// skips this block and is used as is.
		if(curMenu==null && _server==null){
			doAlertDialog(getString(R.string.general_exception_error),false);
			return ;
		}else if(curMenu==null && _server!=null){
			// Any null along response, main menu and menu leaves curMenu null, which leads to the
			// session error below.
			Response res = _server.getServerResp();
			MainMenu mm = (res!=null)?res.getMainMenu():null;
			curMenu = (mm!=null)?mm.getMenu():null;
			// menu type 1 is the icon grid, 0 the login panel
			if (curMenu == null || curMenu.getMenuType() != 1) {
				if (curMenu == null || curMenu.getMenuType() != 0) {
					// Opens the ErrorAction screen with the login class as its next target, and
					// skips building the grid.
					showErrorDialog(getString(R.string.session_error), ProjectUtil.getLoginActionClass(getApplicationContext()));
					return;
				}
			}else{
				// Only icon-grid menus (type 1) are reorganised; a type 0 menu is kept as it came.
				ProjectUtil.reOrganizeMenu(curMenu);
			}
		}
		initiateSearchBar((ViewGroup)findViewById(R.id.searchBarLayout));
		initiateIconView();
		// For example, a resource value of "12" gives 12 results per page, and "abc" falls back to
		// 10.
		String resultsPerPageStr = getString(R.string.results_per_page);
		try{
			resultsPerPage = Integer.parseInt(resultsPerPageStr);
		}catch(NumberFormatException err){
			resultsPerPage=10;
		}
		// The MarketService version check at REVISION level runs on every creation of the home
		// screen.
		MarketService ms = new MarketService(this);
		ms.level(MarketService.REVISION).checkVersion();
	}

	/**
	 * Each ViewFlow page is one grid of NUMBER_OF_ITEMS_INPAGE icons, and the dot indicator is
	 * shown only when there is more than one page. After that, at most one startup prompt appears.
	 */
	public void initiateIconView() {
		ViewFlow viewFlow = (ViewFlow)findViewById(R.id.viewflow);

		ImageAdapter ba=new ImageAdapter(this,curMenu);
		viewFlow.setAdapter(ba, 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		if(ba.getCount()>1){
			indic.setVisibility(View.VISIBLE);
			viewFlow.setFlowIndicator(indic);
		}else{
			indic.setVisibility(View.GONE);
		}
		// A saved crash report takes precedence over the rating prompt.
		String error = ProjectUtil.readPrefStringParam(getApplicationContext(), CrashReporter.CRASH_REPORT);
		if(error!=null && error.length()>0){
			showCrashSend(error);
		}else if(RatingAppUtil.isRatingAvailable(this) && !ProjectUtil.isRateDialogueShown){
			ProjectUtil.isRateDialogueShown=true;
			RatingAppUtil rUtil = new RatingAppUtil(this);
			rUtil.handleRatingProcess();
		}
	}

	/**
	 * Each adapter position is a page of icons, not a single menu item, which is why getItem
	 * returns null. downloadToken holds the page positions that already have an image queued, so
	 * rebinding a page does not queue it again.
	 */
	public class ImageAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Set<Integer> downloadToken=null;
		Bitmap downloading=null;
		private List<com.lorranix.android.xml.MenuItem> res ;

		public ImageAdapter(Context context, Menu res){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.downloadToken=new HashSet<Integer>();
			// The grid shows only the leaf items of the flattened menu tree.
			this.res=removeGroups(res.getMenuItems());
			downloading=Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, ProjectUtil.getMenuIconSize(), ProjectUtil.getMenuIconSize(), false);
		}

		@Override
		public int getCount(){
			int totalitems=res.size();
			int con = totalitems/NUMBER_OF_ITEMS_INPAGE;
			int remainder = totalitems%NUMBER_OF_ITEMS_INPAGE;
			int retrun =  con + ((remainder>0)?1:0);
			return retrun;
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Flattens a menu tree in order. MENU_GROUP items are dropped together with their
		 * submenus, items with a submenu are replaced by that submenu's flattened items, and plain
		 * items are kept. For example, [A, B{C, D}, G(group)] becomes [A, C, D].
		 */
		private List<com.lorranix.android.xml.MenuItem> removeGroups(List<com.lorranix.android.xml.MenuItem> menuItems) {
			List<com.lorranix.android.xml.MenuItem> items = new ArrayList<com.lorranix.android.xml.MenuItem>();
			for(com.lorranix.android.xml.MenuItem menuItem:menuItems){
				if("MENU_GROUP".equalsIgnoreCase(menuItem.getMenuType())){
					continue;
				}else{
					Menu m = menuItem.getMenu();
					if(m==null){
						items.add(menuItem);
					}else {
						items.addAll(removeGroups(m.getMenuItems()));
					}
				}

			}
			return items;
		}

		@Override
		public View getView(final int position,View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView= mInflater.inflate(VIEW_TEMPLATE,null);
			}
			ViewGroup v = (ViewGroup)convertView.findViewById(R.id.table);//TableLayout
			int numOfRows=v.getChildCount();

			ViewGroup row;
			for(int i=0;i< numOfRows;i++){
				row=(ViewGroup)((ViewGroup)v.getChildAt(i)).getChildAt(0);//TableRow

				int numColumnViews=row.getChildCount();
				for(int j=0;j< numColumnViews;j++){

					ImageView iv = (ImageView)row.getChildAt(j).findViewById(R.id.imageView);//Icon

					View progresspar=row.getChildAt(j).findViewById(R.id.progressBarLayout);//Progress Bar
					// Maps a cell to an item: on the 3x3 layout, page 1, row 2, column 0 gives 2*3
					// + 0 + 9*1 = 15. This lines up only when the layout has
					// NUMBER_OF_ITEMS_INPAGE cells.
					int index=i*numColumnViews + j + (NUMBER_OF_ITEMS_INPAGE*position);
					if (index<res.size()){

						final com.lorranix.android.xml.MenuItem item=res.get(index);
						Image bimg = (item!=null)?item.getImage():null;

						Bitmap bm=null, glowBm=null;
						// The bitmap is requested with false here; the worker later calls
						// getImageBitMap(true) for queued images.
						bm=(bimg!=null)?bimg.getImageBitMap(false):null;
						// The cast needs every menu image with a bitmap to be a MenuImage.
						glowBm=(bm!=null)?((MenuImage)bimg).getGlowBitmap():null;
						if(bm!=null){
							// The pressed state must be added before the empty state set, because
							// StateListDrawable uses the first entry that matches, and the empty
							// set matches every state.
							StateListDrawable sld = new StateListDrawable();
							BitmapDrawable unselected = new BitmapDrawable(bm);
							BitmapDrawable selected = new BitmapDrawable(glowBm);
							sld.addState(new int[]{android.R.attr.state_pressed },selected);
							sld.addState(new int[]{ },unselected );
							// Half-size display, as in the header: a 144x144 icon gets a 72x72
							// view.
							iv.getLayoutParams().height=sld.getMinimumHeight()/2;
							iv.getLayoutParams().width=sld.getMinimumWidth()/2;
							iv.setImageDrawable(sld);
							progresspar.setVisibility(View.GONE);
							downloadToken.remove(position);//Download completed, so remove from the queue.
						}else if(!downloadToken.contains(position) && bimg !=null){
							downloadToken.add(position);
							progresspar.setVisibility(View.VISIBLE);
							downloadCurrentImage(this,bimg);
						}

						// The tag carries the MenuItem, so handleAction can read it back from the
						// tapped view.
						iv.setVisibility(View.VISIBLE);
						iv.setTag(item);

					}else{
						// INVISIBLE rather than GONE keeps empty cells taking up space, so the
						// last page's grid keeps its shape.
						iv.setVisibility(View.INVISIBLE);
						progresspar.setVisibility(View.GONE);
					}

				}
			}
			return convertView;
		}
	}
	/**
	 * Synchronized with downloadInNewThread and the worker's final block, so checking for a live
	 * worker and starting one cannot interleave with the worker shutting down.
	 */
	private synchronized void downloadCurrentImage(final BaseAdapter adapter,Image img){
		if(largeImageDownloadThread==null || !largeImageDownloadThread.isAlive()){
			imageDownloadQueue.offer(img);
			downloadInNewThread(adapter);
		}else{
			imageDownloadQueue.offer(img);

		}
	}


	/**
	 * Pause before the worker tries again after an image it just tried failed to load.
	 */
	private static final long IMAGE_RETRY_MILLIS = 2000;

	/**
	 * Replaces the worker field and starts the thread; callers hold the activity lock.
	 */
	private synchronized void downloadInNewThread(final BaseAdapter adapter) {
		largeImageDownloadThread=new Thread(new Runnable(){
			@Override
			public void run() {
				// The image at the head of the queue (peek, not poll) is removed once
				// getImageBitMap(true) returns a bitmap, and the adapter refreshed; a failed one
				// moves to the tail and is retried after a pause. The thread ends once the queue is
				// empty.
				while(imageDownloadQueue.size()>0){
					Image img=imageDownloadQueue.peek();
					Bitmap bmp=img.getImageBitMap(true);
					if(bmp!=null ){
						imageDownloadQueue.remove(img);
						// notifyDataSetChanged must run on the UI thread; the rebind it causes
						// lets getView pick up the new bitmap.
						HomeScreen1.this.runOnUiThread(new Runnable() {
							public void run(){
								adapter.notifyDataSetChanged();
							}
						});
					}else{
						// the failed image waits behind the others for its retry
						imageDownloadQueue.offer(imageDownloadQueue.poll());
						try {
							Thread.sleep(IMAGE_RETRY_MILLIS);
						} catch (InterruptedException e) {
							// An interrupt ends the worker at once and skips the reset below;
							// downloadCurrentImage still starts a new worker because it checks
							// isAlive.
							return;
						}
					}
				}
				// An image offered after the loop's last check gets a new worker; one offered after
				// this block finds no worker and starts one.
				synchronized (HomeScreen1.this) {
					largeImageDownloadThread = null;
					if (imageDownloadQueue.size() > 0) downloadInNewThread(adapter);
				}
			}
		});
		largeImageDownloadThread.start();
	}

	/**
	 * Read once, when the class is loaded.
	 */
	public static final int LIST_FONT_SIZE = ProjectUtil.getMenuFontHeight();
	public static final int LIST_FONT_PADDING = 11;
	/**
	 * Must equal the number of cells in VIEW_TEMPLATE (a 3x3 table, so 9), because ImageAdapter
	 * uses it for both the page count and the page offset.
	 */
	int NUMBER_OF_ITEMS_INPAGE=9;
	int VIEW_TEMPLATE = R.layout.menu_items3x3;
	int HOME_TEMPLATE = R.layout.home_layout_1;




	/**
	 * The dialog cannot be dismissed without a choice. Yes hands the report to an email client,
	 * Later keeps it so the next initiateIconView asks again, and No discards it.
	 */
	private void showCrashSend(final String error) {
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setTitle("App Failure");
		TextView tx=new TextView(this);
		tx.setText("There was a app failure. Do you want to send the log to a trained monkey?.");
		winAlert.setView(tx);
		winAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog,final int which){
				// The stored report is cleared before the email is offered, so the prompt does not
				// come back even if the user abandons the email.
				ProjectUtil.updatePrefStringParam(getApplicationContext(), CrashReporter.CRASH_REPORT, null);
				Intent msg= new Intent(Intent.ACTION_SEND);
				msg.setType("application/octet-stream");
				msg.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
				msg.putExtra(Intent.EXTRA_TEXT,error);
				msg.putExtra(Intent.EXTRA_SUBJECT,"Device CrashReport");
				ProjectUtil.showEmailClientOptions(HomeScreen1.this,msg,false);				
			}
		}
		);
		winAlert.setNeutralButton("Later",new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog,final int which){
				dialog.cancel();
			}
		}
		);
		winAlert.setNegativeButton("No",new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog,final int which){
				dialog.cancel();
				ProjectUtil.updatePrefStringParam(getApplicationContext(), CrashReporter.CRASH_REPORT, null);
			}
		});				
		winAlert.show();
	}
	/**
	 * Wires the search bar. When voice input is available, the mic shows while the field is empty
	 * and the search button once text is typed; without voice, the mic is hidden and the search
	 * button always shows.
	 */
	private void initiateSearchBar(ViewGroup searchLayout){
		final View voiceReco=searchLayout.findViewById(R.id.voiceReco);
		final View search=searchLayout.findViewById(R.id.search);
		final EditText searchText= (EditText) searchLayout.findViewById(R.id.addressField);
		View gps=searchLayout.findViewById(R.id.GPSLocator);
		View internationl=searchLayout.findViewById(R.id.countrySelect);
		// parseBoolean is true only for "true" in any letter case, so any other value in
		// is_international hides the country selector.
		boolean isInterational=Boolean.parseBoolean(getString(R.string.is_international));
		final boolean isVoiceAvailable=ProjectUtil.isVoiceDectationAvailable(this);
		internationl.setVisibility(isInterational?View.VISIBLE:View.GONE);

		if(isVoiceAvailable){
			voiceReco.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					CrashReporter.logCrashLyticsLog("Mic button Clicked");
					listenVoice(v);
				}
			});
		}else{
			voiceReco.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
		}
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				onSearch(v);
			}
		});
		gps.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				listenGPS(v);
			}
		});
		searchText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(final CharSequence s,final int start,final int before,final int count) {
			}
			@Override
			public void beforeTextChanged(final CharSequence s,final int start,final int count, final int after) {
			}
			@Override
			public void afterTextChanged(final Editable s) {
				if((s != null) && (s.length() >= 1)){
					voiceReco.setVisibility(View.GONE);
					search.setVisibility(View.VISIBLE);
				}else{
					if(isVoiceAvailable){
						voiceReco.setVisibility(View.VISIBLE);
						search.setVisibility(View.GONE);
					}
				}
				// Focus is requested back to the field after every edit, including the visibility
				// swap above.
				searchText.requestFocus();
			}
		});
	}

	/**
	 * Starts the ErrorAction activity rather than showing a dialog; the "next" extra is added only
	 * when nextact is non-null.
	 */
	protected void showErrorDialog(final String msg,final String nextact){
		Intent error = new Intent();
		error.setClass(this, ErrorAction.class);
		error.putExtra("message", msg);
		if(nextact!=null){
			error.putExtra("next", nextact);
		}
		startActivity(error);
	}
	@Override
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		// The order argument lists Settings (1) before Exit (2).
		menu.add(0,APP_EXIT,2,"Exit").setIcon(R.drawable.exit);
		menu.add(0,APP_SETTINGS,1,"Settings").setIcon(R.drawable.settings);
		return true;
	}
	/**
	 * Settings is launched by class name. Exit finishes only this screen. Any other item returns
	 * false, so default handling applies.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case APP_SETTINGS:
			CrashReporter.logCrashLyticsLog("Settings Selected");
			Intent submenuInt = new Intent();
			submenuInt.setClassName(this, "com.lorranix.android.login.SettingsActivity");
			startActivity(submenuInt);
			return true;
		case APP_EXIT:
			CrashReporter.logCrashLyticsLog("App Exit");
			this.finish();
			return true;
		}
		return false;
	}

	/**
	 * Items that need a login go to ProAuthenticate whenever the current session id is not the
	 * secure login session. They first store the item's parameters and data type for use after the
	 * login.
	 */
	protected void onClickAction(com.lorranix.android.xml.MenuItem selectedItem){
		String menuLabel=selectedItem.getName();
		FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", menuLabel);
		CrashReporter.logCrashLyticsLog("Menu Icon:"+menuLabel+" pressed.");
		boolean authenticate=selectedItem.isAuthenticate();
		if(authenticate && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)){
			String dataType=selectedItem.getDataType();
			DataProvider.SERVER_PARAMS=selectedItem.getParameters();
			if(_server!=null) _server.setApplication(dataType);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("from", selectedItem.getName());
			Intent i=ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", params);
			FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", menuLabel);
			CrashReporter.logCrashLyticsLog("Authenticating.");
			startActivity(i);
		}else{
			Menu submenu=selectedItem.getMenu();
			// A submenu with at least one item opens as a new home screen; an empty or missing
			// submenu falls through to the item's own action.
			if(submenu!=null && submenu.getMenuItems().size()>0){
				Intent submenuInt=ProjectUtil.getIntentForFilterString(this,"Home",null);
				// Set before startActivity so the new screen's onCreate finds the submenu.
				curMenu=submenu;
				startActivity(submenuInt);
			}else{
				handleActions(selectedItem);
			}
		}
	}

	/**
	 * Reads the MenuItem that ImageAdapter.getView stored as the view's tag.
	 */
	public void handleAction(View view) {
		com.lorranix.android.xml.MenuItem selectedItem = ((com.lorranix.android.xml.MenuItem)view.getTag());
		onClickAction(selectedItem);
	}

	/**
	 * An AUTHENTICATE item goes to the login for a result. An item with refine settings opens the
	 * refine popup. Any other item first resets the shared search state, then runs the branch for
	 * its code. Code 0, for an unknown type, matches no branch, so only the reset happens.
	 */
	protected void handleActions(final com.lorranix.android.xml.MenuItem selectedItem) {
		String action =selectedItem.getMenuType();
		final int TYPE=getActionType(action);
		if(TYPE==AUTHENTICATE){
			String dataType=selectedItem.getDataType();
			CrashReporter.logCrashLyticsLog("Authentication.");
			DataProvider.SERVER_PARAMS=selectedItem.getParameters();
			if(_server!=null) _server.setApplication(dataType);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("from", selectedItem.getName());
			Intent i=ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", params);
			FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "All Status request- Home Screen");
			startActivityForResult(i, FIRST_AUTHENTICATE_ACTION);
		}else if (selectedItem.getRefineSettings() != null) {
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("data", selectedItem);
			ProjectUtil.sendIntentWithFilters(this, "PopupRefineActivity", extras,false);
		}else{
			String dataType=selectedItem.getDataType();
			final String menuLabel=selectedItem.getName();
			DataProvider.SERVER_PARAMS=selectedItem.getParameters();
			FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", menuLabel);
			if(_server!=null)
				_server.setApplication(dataType);
			_server.clearAdvancedSearchParams();
			_server.resetRefineParameters();
			AdvancedSearch.cleanBeforeCallingIntent();
			// GPS, hot picks, map and immediate searches all need GPS enabled and a last known
			// location. Otherwise they show an alert and stop before searching.
			if(TYPE==GPS_SEARCH_ACTION || TYPE==HOT_PICKS_ACTION){
				if(!GPSManager.isGPSEnabled(getApplicationContext())){
					GPSManager.buildAlertMessageNoGps(this);
					return;
				}
				curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
				if(curentLocation==null){
					doAlertDialog(getString(R.string.gps_error_text), false);
					return;
				}
				int defaultView=ProjectUtil.readPrefIntParam(this, "default_view_new");
				ProjectUtil.callSearchResults(this,0,defaultView,resultsPerPage);
			}else if(TYPE==ADVANCE_SEARCH_ACTION || TYPE==ADDRESS_SEARCH_ACTION){
				AdvancedSearch.cleanRetainedValues();
				ProjectUtil.sendIntentWithFilters(this, "AdvancedSearch", null, false);
			}else if(TYPE==WEB_VIEW_ACTION || TYPE==WEB_VIEW_NO_HEADER){
				String url=selectedItem.getWebView();
				if(url!=null && url.trim().length()>0){
					Intent webview = new Intent();
					webview.setClassName(this, ProjectUtil.getWebViewActivityClass());
					webview.putExtra("url", url);
					webview.putExtra("popup", "true");
					webview.putExtra("area", false);
					// The header extra is true only for WEB_VIEW; WEB_VIEW_NO_HEADER sends false.
					webview.putExtra("header", TYPE==WEB_VIEW_ACTION);
					webview.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(webview);
				}else{
					doAlertDialog(getString(R.string.general_exception_error),false);
				}
			}else if(TYPE==SAVED_FAVORITES_ACTION){
				handleSavedSearch();
			}else if(TYPE==CALL_ACTION){
				doPhoneCall(DataProvider.getHomeBrand().getBrandNumber());
			}else if(TYPE==MAP_SEARCH_ACTION){
				if(!GPSManager.isGPSEnabled(getApplicationContext())){
					GPSManager.buildAlertMessageNoGps(this);
					return;
				}
				curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
				if(curentLocation==null){
					doAlertDialog(getString(R.string.gps_error_text), false);
					return;
				}
				ProjectUtil.sendIntent(this, "com.lorranix.android.mapper.SearchMapper", "searchtype", 1);
			}else if(TYPE==SETTINGS_ACTION){
				dataType=selectedItem.getDataType();
				DataProvider.SERVER_PARAMS=selectedItem.getParameters();
				if(_server!=null) _server.setApplication(dataType);
				_server.setApplication(dataType);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("from", selectedItem.getName());
				Intent i=ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", params);
				startActivity(i);
			}else if(TYPE==FEEDBACK_ACTION){
				ProjectUtil.sendEmail(this,_brandConfig);
			}else if(TYPE==LOCATION_SEARCH_ACTION){
				NeighborhoodSearch.cleanRetainedValues();
				NeighborhoodSearch.cleanBeforeCallingIntent();
				_server.setApplication("");
				// dataType was read before setApplication("") and is passed on as the searchType
				// extra.
				ProjectUtil.sendIntent(this, "com.lorranix.android.search.NeighborhoodSearch", "searchType", dataType);
			}else if(TYPE==COMMUNITY_SEARCH_ACTION){
				ProjectUtil.sendIntent(this, "com.lorranix.android.search.communitySearch", "searchtype", 1);
			}else if (TYPE==LISTING_NUMBER_SEARCH_ACTION)
				ProjectUtil.sendIntent(this, "com.lorranix.android.search.ListingSearch");
			else if (TYPE==ZIP_SEARCH_ACTION){
				ProjectUtil.sendIntent(this, "com.lorranix.android.search.ZipSearch");
			}else if(TYPE==OFFICE_SEARCH || TYPE == OFFICE_ONLY_SEARCH || TYPE==AGENT_ONLY_SEARCH){
				Map<String,Object> params = new HashMap<String,Object>();
				// Office-only sends mode 1; office search and agent-only both send mode 0.
				if(TYPE==OFFICE_ONLY_SEARCH){
					params.put("mode",1);	
				}else{
					params.put("mode",0);	
				}
				invokeOfficeAgentSearch(params);
			}else if(TYPE==IMMEDIATE_SEARCH){
				if(!GPSManager.isGPSEnabled(getApplicationContext())){
					GPSManager.buildAlertMessageNoGps(this);
					return;
				}
				curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
				if(curentLocation==null){
					doAlertDialog(getString(R.string.gps_error_text), false);
					return;
				}
				int defaultView=ProjectUtil.readPrefIntParam(this, "default_view_new");
				ProjectUtil.callSearchResults(this,15,defaultView);
			}else if(TYPE==EXTERNAL_WEB_VIEW ){
				String url=selectedItem.getWebView();
				if(url!=null && url.trim().length()>0){
					ProjectUtil.openInExternalBrowser(this, url);
				}else{
					doAlertDialog(getString(R.string.general_exception_error),false);
				}
			}else if(TYPE==REBRAND ){
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("from","From Home");
				params.put("restartapp",true);
				ProjectUtil.sendIntentWithFilters(this, "BrandUser", params, false);
			}else if(TYPE==APP_SHARE ){
				handleAppShare();
			}
		}
	}

	/**
	 * The choice is looked up by index in the same list that filled the dialog, so indices stay
	 * aligned whether or not Text Message was added. Without call support, index 2 is Email.
	 */
	private void handleAppShare() {
		final List<String> items=new ArrayList<String>();
		final ProjectUtil util=new ProjectUtil();
		boolean callFlag=util.isCallAvailable(getApplicationContext());
		items.add("Facebook");
		items.add("Twitter");
		if(callFlag) items.add("Text Message");
		items.add("Email");
		AlertDialog.Builder builder=new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Share This App");
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog,final int item){
				dialog.cancel();
				final String label=items.get(item);
				getShareMessageAndPost(label);
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}

	/**
	 * doSearch maps the label to a one-letter share type and fetches the sharing data into the two
	 * fields; doneLoading reads them after go().
	 */
	private void getShareMessageAndPost(final String label) {
		CrashReporter.logCrashLyticsLog("Share app via "+label);
		final String guid= ProjectUtil.readPrefStringParam(this, "guid");
		SearchRunnable sr = new SearchRunnable(this, 1,"Loading...") {
			Email email=null;
			Share share=null;
			@Override
			protected void doneLoading() {
				// Only when both parts are missing is the server's last error shown. Otherwise the
				// chosen sharer gets its part, and each sharer does nothing when that part is
				// null.
				if(email==null && share==null){
					String error=SearchProvider.getLastError();
					ProjectUtil.doAlertDialog(error, HomeScreen1.this, false);
				}else{
					if ("Text Message".equals(label)) { 
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Text Message");
						shareViaSMS(share);
					}else if ("Email".equals(label)) { 
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Email");
						shareViaEmail(email);
					}else if ("Facebook".equals(label)) { 
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Facebook");
						shareViaFacebook(share);
					}else if ("Twitter".equals(label)) { 
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Twitter");
						shareViaTwitter(share);
					}
				}
			}
			@Override
			protected void doSearch() {
				String shareType="";
				if ("Text Message".equals(label)) { 
					shareType="T";
				}else if ("Email".equals(label)) { 
					shareType="E";
				}else if ("Facebook".equals(label)) { 
					shareType="F";
				}else if ("Twitter".equals(label)) { 
					shareType="W";
				}
				Response res=_server.getAppSharingData(guid, shareType);
				email = (res!=null)?res.getEmail():null;
				this.share=(res!=null)?res.getShare():null;
			}
		};
		sr.go();
	}

	/**
	 * ACTION_VIEW with the mms-sms type and an sms_body extra opens a messaging app with the
	 * message filled in; a null or empty message sends nothing.
	 */
	private void shareViaSMS(final Share share) {
		CrashReporter.logCrashLyticsLog("Share app via Text");
		final String message=(share!=null)?share.getMessage():null;
		if(message!=null && message.length()>0){
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
			sendIntent.putExtra("sms_body", message); 
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		}
	}
	private void shareViaTwitter(final Share share) {
		CrashReporter.logCrashLyticsLog("Share app via Twitter");
		final String message=(share!=null)?share.getMessage():null;
		if(message!=null && message.length()>0){
			ProjectUtil.postToTwitter(this,message);
		}
	}
	/**
	 * The link comes from the same Share object as the message.
	 */
	private void shareViaFacebook(final Share share) {
		CrashReporter.logCrashLyticsLog("Share app via facebook");
		final String message=(share!=null)?share.getMessage():null;
		if(message!=null && message.length()>0){
			ProjectUtil.postToFacebook(this,message,share.getUrl());
		}
	}

	/**
	 * The recipients, body and subject all come from the server's Email object; a null email shows
	 * nothing.
	 */
	private void shareViaEmail(final Email email) {
		CrashReporter.logCrashLyticsLog("Share app via Email");
		if(email!=null){
			Intent msg= new Intent(Intent.ACTION_SEND);
			msg.setType("application/octet-stream");
			msg.putExtra(Intent.EXTRA_EMAIL, email.getTo());
			msg.putExtra(Intent.EXTRA_TEXT,email.getBody());
			msg.putExtra(Intent.EXTRA_SUBJECT,email.getSubject());
			ProjectUtil.showEmailClientOptions(HomeScreen1.this,msg,false);				
		}
	}
	/**
	 * A response without an error is cached in DataDictionary, and its key is passed in the extras
	 * so the next screen can load it. A response with an error still opens the screen, but without
	 * the key. A null response shows a server alert instead.
	 */
	private void invokeOfficeAgentSearch(final Map<String,Object> params) {
		SearchRunnable sr = new SearchRunnable(this,1,"Retrieving Search Settings...", false) {
			Response r=null;
			@Override
			protected void doneLoading() {
				if(r!=null){
					com.lorranix.android.xml.Error err=r.getError();
					if (err==null){
						DataDictionary.getInstance().putData("officeagentScreenXML", r);
						params.put("chacheParam", "officeagentScreenXML");
						ProjectUtil.sendIntentWithFilters(HomeScreen1.this, "OfficeAgentSearch", params, false);
					}else{
						ProjectUtil.sendIntentWithFilters(HomeScreen1.this, "OfficeAgentSearch", params, false);
					}
				}else{
					doAlertDialog("Sorry, we are having some temporary server issue, Please try again later.", false);
				}
			}
			@Override
			protected void doSearch() {
				String guid = ProjectUtil.readPrefStringParam(HomeScreen1.this, "guid");
				final int sigId=ProjectUtil.getSignatureAppId(HomeScreen1.this);
				r=_server.reterivingOfficeAgentSearchScreen(guid,sigId);
			}
		};
		sr.go();
	}

	/**
	 * Fetches the saved data and opens the saved list only when there is at least one saved
	 * property or search; the response travels through DataDictionary under the favResults key.
	 */
	private void handleSavedSearch() {

		SearchRunnable getsaves = new SearchRunnable(this,1, "Retrieving Favorites...") {
			Response responseObj = null;
			@Override
			protected void doSearch() {
				responseObj = _server.getSavedSearchListNew();
			}

			@Override
			protected void doneLoading() {
				if (getFavCount(responseObj) < 1) {
					doAlertDialog(getString(R.string.no_saves_error),false);
				} else {
					DataDictionary.getInstance().putData("favResults", responseObj);
					HashMap<String, Object> searchParams = new HashMap<String, Object>();
					searchParams.put("chacheParam", "favResults");
					Intent results = ProjectUtil.getIntentForFilterString(HomeScreen1.this, "SavedSearchList", searchParams);
					startActivity(results);
				}

			}
		};
		getsaves.go();
	}

	/**
	 * A null at any level counts as zero: 3 saved properties and no search list give 3.
	 */
	private int getFavCount(Response responseObj) {
		int count=0;
		SavedData data=(responseObj!=null)?responseObj.getSaveddata():null;
		List<SavedProperty> propList=(data!=null)?data.getPropertiesList():null;
		List<SavedSearch> searchList=(data!=null)?data.getSearchList():null;
		int propCount=(propList!=null)?propList.size():0;
		count=propCount+((searchList!=null)?searchList.size():0);
		return count;
	}

	/**
	 * Case-insensitive mapping from a menu type string to an action code, so "web_view" gives
	 * WEB_VIEW_ACTION and "BROWSER" gives EXTERNAL_WEB_VIEW.
	 */
	protected int getActionType(String action) {
		if ("AUTHENTICATE".equalsIgnoreCase(action)){
			return AUTHENTICATE;
		}else if ("GPS_SEARCH".equalsIgnoreCase(action)){
			return GPS_SEARCH_ACTION;
		}else if ("ADVANCED_SEARCH".equalsIgnoreCase(action)){
			return ADVANCE_SEARCH_ACTION;
		}else if ("LOCATION_SEARCH".equalsIgnoreCase(action)){
			return LOCATION_SEARCH_ACTION;
		}else if ("WEB_VIEW".equalsIgnoreCase(action)){
			return WEB_VIEW_ACTION;
		}else if ("FAVORITES".equalsIgnoreCase(action)){
			return SAVED_FAVORITES_ACTION;
		}else if ("CALL".equalsIgnoreCase(action)){
			return CALL_ACTION;
		}else if ("SETTINGS".equalsIgnoreCase(action)){
			return SETTINGS_ACTION;
		}else if ("MAP_SEARCH".equalsIgnoreCase(action)){
			return MAP_SEARCH_ACTION;
		}else if ("ADDRESS_SEARCH".equalsIgnoreCase(action)){
			return ADDRESS_SEARCH_ACTION;
		}else if ("COMMUNITY_SEARCH".equalsIgnoreCase(action)){
			return COMMUNITY_SEARCH_ACTION;
		}else if ("ZIP_SEARCH".equalsIgnoreCase(action)){
			return ZIP_SEARCH_ACTION;
		}else if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(action)){
			return LISTING_NUMBER_SEARCH_ACTION;
		} else if ("HOT_PICKS".equalsIgnoreCase(action)){
			return HOT_PICKS_ACTION;
		}else if ("FEEDBACK".equalsIgnoreCase(action)){
			return FEEDBACK_ACTION;
		}else if ("OFFICE_SEARCH".equalsIgnoreCase(action)){
			return OFFICE_SEARCH;
		}else if ("AGENT_ONLY_SEARCH".equalsIgnoreCase(action)){
			return AGENT_ONLY_SEARCH;
		}else if ("OFFICE_ONLY_SEARCH".equalsIgnoreCase(action)){
			return OFFICE_ONLY_SEARCH;
		}else if ("BROWSER".equalsIgnoreCase(action)){
			return EXTERNAL_WEB_VIEW;
		}else if ("REBRAND".equalsIgnoreCase(action)){
			return REBRAND;
		}else if ("IMMEDIATE_SEARCH".equalsIgnoreCase(action)){
			return IMMEDIATE_SEARCH;
		}else if ("WEB_VIEW_NO_HEADER".equalsIgnoreCase(action)){
			return WEB_VIEW_NO_HEADER;
		}else if ("SHARE_APP".equalsIgnoreCase(action)){
			return APP_SHARE;
		}else{
			// Unknown or null types give 0, which handleActions matches to no action.
			return 0;
		}
	}



	/**
	 * Shows an error alert that cannot be cancelled; OK closes it and, when goBack is true, also
	 * finishes this screen.
	 */
	protected void doAlertDialog(final String msg,final boolean goBack) {
		final HomeScreen1 screen = this;
		DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog,final int which){
				dialog.cancel();
				if(goBack){
					screen.finish();
				}
			}
		};
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK",okListener);
		winAlert.create().show();
	}

	/**
	 * The number parameter is not read; the contact dialog takes its details from _brandConfig.
	 */
	protected void doPhoneCall(final String number) {
		ProjectUtil.displayContactDialog(this, _brandConfig, null,"etype=I");
	}

	@Override
	public void onGPSUpdate(final Location location) {
		curentLocation=location;
	}
	/**
	 * Locates the device and runs a search around the current location.
	 * @param v
	 */
	public void listenGPS(final View v){
		CrashReporter.logCrashLyticsLog("GPS button Clicked");
		final int defaultView=ProjectUtil.readPrefIntParam(this, "default_view_new");
		// doSearch refreshes the location and doneLoading searches around it. When no location is
		// found, nothing happens and no message is shown.
		SearchRunnable sr = new SearchRunnable(this,1,"Locating...") {

			@Override
			protected void doneLoading() {
				if(curentLocation!=null){
					FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "GPS Search");
					FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Location");
					_server.clearAdvancedSearchParams();
					_server.setApplication("FOR_SALE");
					ProjectUtil.callSearchResults(HomeScreen1.this,0,defaultView,resultsPerPage);
				}
			}
			@Override
			protected void doSearch() {
				curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen1.this);
			}
		};
		sr.go();
	}
	/**
	 * This function receives a speech and invokes action based on speech.
	 * @param v
	 */
	public void listenVoice(final View v) {
		// The voice activity is started by class name, and its result comes back to
		// onActivityResult under request code 0.
		Intent voiceListen = new Intent();
		voiceListen.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(voiceListen,VOICE_RECO_REQUEST_CODE);
	}

	/**
	 * Request code 0, matched in onActivityResult.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
		// The returned Address's display text goes into the search field, and the text watcher
		// then swaps the mic for the search button.
		if(requestCode==VOICE_RECO_REQUEST_CODE && resultCode==RESULT_OK){
			Address address = (Address) data.getSerializableExtra("RETPARAM");
			((EditText) findViewById(R.id.searchBarLayout).findViewById(R.id.addressField)).setText(address.getDisplayAddress());
			FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "Voice Search");
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice");
		}else if(resultCode==RESULT_OK && requestCode==FIRST_AUTHENTICATE_ACTION){
			// After a successful first login, clearing curMenu makes the next home screen reload
			// the menu from the new server response.
			curMenu = null;
			ProjectUtil.goHome(this);
			finish();
		}
	}

	/**
	 * This function receives a text address and invokes the appropriate advance search
	 * @param v
	 */
	public void onSearch(View v) {
		// Searches for the typed address as a for-sale search, after recording it in the history.
		CrashReporter.logCrashLyticsLog("Go button Clicked");
		final int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Home Screen");
		EditText searchText = (EditText) findViewById(R.id.searchBarLayout).findViewById(R.id.addressField);
		final String address = ProjectUtil.textFromEntry(searchText);
		// Empty input shows an alert and stops without searching.
		if (address==null || address.length() < 1) {
			ProjectUtil.doAlertDialog("Address Please!!.", this,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog,final int which) {
					dialog.cancel();

				}
			});
			return;
		}else{
			// The exact input CRASH throws a RuntimeException instead of searching.
			if("CRASH".equals(address)){
				throw new RuntimeException("You ask me to crash");
			}
			FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "Single Line Entry");
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Keyboard");
			// Earlier advanced-search values are cleared so only this address reaches the search.
			_server.clearAdvancedSearchParams();
			_server.setApplication("FOR_SALE");
			_server.setAdvancedSearchParams("address", address);
			ProjectUtil.hideKayboard(this, searchText);
			storeUserInput(address);
			ProjectUtil.callSearchResults(this,2,defaultView,resultsPerPage);
		}

	}

	/**
	 * Stored text of one character or fewer counts as no history. A List is used as returned; any
	 * other collection is copied into an ArrayList.
	 */
	private List<String> readUserInputHistory() {
		String data=ProjectUtil.readPrefStringParam(this, "userdata");
		List<String> list;
		if ((data!=null) && (data.length()>1)) {
			final Collection<String> col = ProjectUtil.getCollectionRepresentation(data);
			list = (col instanceof List) ? (List<String>)col : new ArrayList(col);
		}else{
			list=new ArrayList<String>();
		}
		return list;
	}

	/**
	 * Moves the address to the front without duplicates: [b, a, c] plus "a" becomes [a, b, c].
	 * With 30 entries, only the first 25 are written to preferences.
	 */
	private void storeUserInput(final String address) {
		storedUserInputs.remove(address);
		storedUserInputs.add(0, address);
		int size=storedUserInputs.size();
		int i= (size<=MAX_USER_INPUT_COUNT)?size:MAX_USER_INPUT_COUNT;
		ProjectUtil.updatePrefStringParam(this, "userdata",ProjectUtil.getStringRepresentation(storedUserInputs.subList(0, i)));
	}

	/**
	 * Click handler for the country selector; it does nothing.
	 */
	public void onCountryClick(View v) {
	}

	/**
	 * Counts ACTION_DOWN events on the header. When the count reaches a multiple of ten, it asks
	 * for a password and opens DevHackActivity when the entry matches the devPassword resource,
	 * ignoring letter case.
	 */
	class DevHack implements View.OnTouchListener {
		boolean topcorner;
		boolean rightcorner;
		boolean leftcorner;
		boolean bottomcorner;
		int downtimes = 0;
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				downtimes++;
				// every tenth touch on the header opens the developer login
				if(downtimes % 10 == 0){
					AlertDialog.Builder winAlert = new AlertDialog.Builder(HomeScreen1.this).setCancelable(false);
					winAlert.setTitle("Developer Access");
					final EditText tx=new EditText(HomeScreen1.this);
					tx.setTransformationMethod(PasswordTransformationMethod.getInstance());
					tx.setHint("Password");
					winAlert.setView(tx);
					winAlert.setNeutralButton("Enter", new AlertDialog.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							String pass = ProjectUtil.textFromEntry(tx);
							dialog.cancel();
							if(pass.equalsIgnoreCase(getString(R.string.devPassword))){
								ProjectUtil.sendIntent(HomeScreen1.this, "com.lorranix.android.DevHackActivity");
							}
						}
					});
					winAlert.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {						
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					winAlert.show();
				}	    	    
			}
			// Returning false leaves the touch unconsumed, so the header's other touch handling
			// still runs.
			return false;
		}

	}
	/**
	 * Created when the activity object is built, so it already exists when onCreate calls
	 * addHeaderBar.
	 */
	private DevHack devh = new DevHack();


}
