/*
 * Shows a home screen that, once a location is known, runs one background search and fills a
 * horizontal gallery with the places found, advancing it on a timer. initiateSearchAndShow builds
 * a single SearchRunnable: its doSearch gets a location and asks the server for results, and its
 * doneLoading sizes the layouts, attaches a PlaceAdapter and starts scrolling. A gallery touch,
 * onPause or a row button stops the timer, and onResume rebuilds the adapter and restarts it. Row
 * buttons carry their position as a tag, which goMap and goDetails read to hand the shared results
 * through DataDictionary to the next screen.
 */
package com.lorranix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.SearchResultsBase;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to manage the Home Screen, option 2 dynamic content
 */
public class HomeScreen2 extends HomeScreen1 {
	/**
	 * Set in onCreate and read by PlaceAdapter for every row, so they must hold values before the
	 * first adapter is built.
	 */
	int textColor;
	int backgroundColor;
	/**
	 * Constructor
	 */
	 
    public 	HomeScreen2(){
    	// These superclass settings are assigned in the constructor so they are in place before
    	// onCreate runs: six items per page in a 2x3 menu layout.
    	super();
    	NUMBER_OF_ITEMS_INPAGE = 6;
    	VIEW_TEMPLATE = R.layout.menu_items2x3;
    	HOME_TEMPLATE = R.layout.home_layout_2;
    }
    
    /** 
     * Called when the activity is first created. 
     */
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a brand configuration, both colors fall back to the app's resource colors.
		textColor = _brandConfig != null ? _brandConfig.getTextColor() :  this.getResources().getColor(R.color.app_text_color);  	
		backgroundColor = _brandConfig != null ? _brandConfig.getBackgroundColor() :  this.getResources().getColor(R.color.app_background);  
		// Runs after the colors are set, since doneLoading builds rows that use them.
		initiateSearchAndShow();
	}
    
	private void initiateSearchAndShow(){
		// Only one SearchRunnable is ever created; later calls reuse it and start it again only
		// when it is not already running.
		if(searchThread == null){
			searchThread = new SearchRunnable(this,2){
				@Override
				protected void doneLoading() {
					// Needs more than one place: with exactly one result the gallery stays hidden
					// and the placeholder remains visible.
					if( results != null && !results.isError() && results.placeCount() > 1){	
						// The gallery area is 1.3 times the icon size, the same factor used for
						// row images; an icon size of 100 gives 130 pixels.
						int height = (int)(ProjectUtil.getPropertyIconSize() * 1.3);
						ViewGroup propertiesLayout = (ViewGroup)HomeScreen2.this.findViewById(R.id.propertiesLayout);
						ViewGroup galleryLayout = (ViewGroup)HomeScreen2.this.findViewById(R.id.propGalleryLayout);
						propertiesLayout.getLayoutParams().height = height;
						galleryLayout.getLayoutParams().height = height;
						
						Gallery gal = (Gallery)HomeScreen2.this.findViewById(R.id.propGallery);
						PlaceAdapter adapter = new PlaceAdapter(results);
						gal.setAdapter(adapter);
						HomeScreen2.this.findViewById(R.id.placeHolderLayout).setVisibility(View.GONE);
						setupScroll();
						// Returning false lets the gallery still handle the touch, but any touch
						// stops auto-scrolling until the next onResume.
						gal.setOnTouchListener(new View.OnTouchListener(){

							public boolean onTouch(View v, MotionEvent event) {
								stopScroll();
								return false;
							}
							
						});
					}
				}

				@Override
				protected void doSearch() {
					// With no fix yet, the last known location from the GPS manager is used.
					if( curentLocation == null && gpsManager != null){
						curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen2.this);
					}
					// With no location, results stays null, so doneLoading shows nothing and a
					// later onGPSUpdate runs the search again.
					if(curentLocation != null){
						results = new PlaceResults();
					 	_server.search(16, 0, results, resultsPerPage);
					 }	
				}
				 
			};
		}
		if( searchThread !=null){
			if( !searchThread.isRunning()){
				searchThread.go();
			}
		}
	}
	
	/**
	 * Shared by the search, the adapters, and the map and details handlers; it stays null until a
	 * search with a location runs.
	 */
	PlaceResults results = null;
	SearchRunnable searchThread = null;
	/**
	 * Non-null only while auto-scrolling is active.
	 */
	Timer scroll = null;
	public void onResume(){
		super.onResume();
		//resume recent property scrolls
		Gallery g = (Gallery)this.findViewById(R.id.propGallery);
		// Only after a search has produced results; setupScroll does nothing if a timer already
		// exists.
		if(results != null && g != null){
			 g.setAdapter( new PlaceAdapter(results));
			 g.invalidate();
			 setupScroll();
		}
	}
	
	public void onPause(){
		super.onPause();
		
		stopScroll();
	}
	
	private void setupScroll(){
		// The timer thread posts each step to the UI thread, because the gallery may only be
		// changed there.
		TimerTask tt = new TimerTask(){
			public void run() {
				runOnUiThread(new Runnable(){
					public void run() {
						Gallery g = (Gallery)findViewById(R.id.propGallery);
						int pos = g.getSelectedItemPosition();
						// At or past the last place the gallery jumps back to the start instead of
						// the right-key step; with no results the limit is -1, so it always resets.
						if(pos >= (results != null ? results.placeCount() : 0) -1){
							g.setSelection(0);
						}else{
							// Sending a right key press with a null event moves the selection by
							// one item.
							g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
						}
					}
					
				});	
			}
		};
		// The first step comes after 5 seconds, then one every 3 seconds.
		if(scroll == null){
			scroll = new Timer();
			scroll.scheduleAtFixedRate(tt, 5L * 1000L, 3L * 1000L);	
		}
	
	}
	
	private void stopScroll(){
		if(scroll != null){	
			// A cancelled Timer cannot be scheduled again, so the field is cleared and setupScroll
			// creates a new one.
			scroll.cancel();
			scroll = null;
		}
	}
	
	/**
	 * Overrides On GPS Update to be able to show the properties as soon as possible.
	 */
	@Override
	public void onGPSUpdate(Location location) {
		super.onGPSUpdate(location);
		// Searches are started here only until results exist; later GPS updates do not refresh the
		// gallery.
		if(results == null ){
			initiateSearchAndShow();
		}
	}
	
	public void goMap(View v){
		if( v != null){
			FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected", "Map");
			stopScroll();
			// The tag is the Integer row position set in populateData.
			Object pos = v.getTag();
			showResults((Integer)pos);
		}	
	}
	
	protected void showResults(int position){
		// results is non-null here because map buttons exist only in rows built from it.
		AbstractPlace p = results.getPlace(position);	
		
		CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + p.getAddress());
		
		// The next screen reads the results from the shared DataDictionary under the key named by
		// chacheParam.
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String,Object> extras = new HashMap<String,Object>();
		extras.put("defaultView", SearchResultsBase.MAP_VIEW_ID);
		extras.put("searchtype",0);
		extras.put("position", position);
		extras.put("chacheParam","searchresults");
		Intent nextAction = ProjectUtil.getIntentForFilterString(this,"CombinedResultScreen",extras);
		// CLEAR_TOP removes any activities above an existing instance of the target screen from
		// the stack.
		nextAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(nextAction);
	}

	public void goDetails(View v){
		if( v != null){
			stopScroll();
			Object pos = v.getTag();
			handleItemSelect((Integer)pos);	
		}
	}
	
	protected void handleItemSelect(int position){
		// Out-of-range positions and null places are ignored.
		if( position < results.placeCount() ){
			final AbstractPlace p = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:" + (p != null ? p.getAddress() : null));
			// Places that need more data are filled on a background SearchRunnable showing a
			// progress message, and details open from its doneLoading; pos is a final copy so the
			// inner class can use it.
			if( p!= null && p.needsData()){
				final int pos = position;
				SearchRunnable sr = new SearchRunnable(this,1,"Retrieving information...") {
					@Override
					protected void doneLoading() {
						HomeScreen2.this.showDetails(pos, p);	
					}
					@Override
					protected void doSearch() {
						p.forwardFill();
					}			
				};
				sr.go();
			}else if( p != null){
				showDetails(position, p);
			}
		}
	}
	
	public void showDetails(final int position, final AbstractPlace p){
		FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected", "Details");
		/*Click event for the Results View List*/
		if(p instanceof Property){
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String,Object> extras = new HashMap<String,Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam","searchresults");
			ProjectUtil.sendIntentWithFilters(HomeScreen2.this,"ResultDetail",extras,false);		
		}else{	
			DataDictionary.getInstance().putData("locationlist", p);
			Map<String,Object> extras = new HashMap<String,Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam","locationlist");
			ProjectUtil.sendIntentWithFilters(HomeScreen2.this,"AdvancedUIPropertyList",extras,false);
		}	
	}

	class PlaceAdapter extends BaseAdapter{
		PlaceResults pr = null;
		/**
		 * Fixed when the adapter is built; a changed place count shows only after a new adapter is
		 * attached, as in onResume.
		 */
		int count = 0;
		Bitmap _downloadingBitmap = null; 
		Bitmap noImage = null;
		
		public PlaceAdapter(PlaceResults results){
			this.pr = results;
			count = (pr != null ? pr.placeCount() : 0);
		}
		public int getCount() {
			return count;
		}

		public Object getItem(int arg0) {
			// Returns null for positions beyond the count.
			return pr != null && count > arg0  ? pr.getPlace(arg0) : null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(parent.getContext(), R.layout.home_dynamic_propertyview, null);
			}
			
			// Both placeholder bitmaps are scaled once per adapter; an icon size of 100 gives a
			// 130x97 downloading image (130 times 0.75, truncated) and a 130x130 no-photo image.
			if( _downloadingBitmap == null){
				Bitmap tmp  = ProjectUtil.RES_DOWNLOADING;
				int width = (int)(ProjectUtil.getPropertyIconSize()*1.3);
				int height = (int) (width * 0.75f);
				_downloadingBitmap = Bitmap.createScaledBitmap(tmp, width, height, false);
			}
			if(noImage == null){
				Bitmap tmp  = BitmapFactory.decodeResource(parent.getResources(), R.drawable.no_photo);
				int width = (int)(ProjectUtil.getPropertyIconSize() * 1.3);
				int height = width;
				noImage = Bitmap.createScaledBitmap(tmp, width, height, false);
			}
			convertView.setBackgroundColor(backgroundColor);
			View viewLayout = convertView.findViewById(R.id.viewLayout);
			// Each row spans the device width minus 10 pixels.
			viewLayout.getLayoutParams().width = ProjectUtil.DEVICE_WIDTH - 10;
			
			populateData(convertView, position);
			
			return convertView;
		}
		
		private void populateData(View convertView, final int position){
			// All row text is sized to one ninth of the icon size.
			final float textSize = ProjectUtil.getPropertyIconSize() / 9;
			AbstractPlace place = pr.getPlace(position);
			TextView title = (TextView)convertView.findViewById(R.id.windowTitle);
			TextView addressText = (TextView)convertView.findViewById(R.id.addressText);
			TextView cityStateText = (TextView)convertView.findViewById(R.id.cityStateText);
			TextView priceText = (TextView)convertView.findViewById(R.id.priceText);
			TextView bedsBathSizeText =(TextView)convertView.findViewById(R.id.bedsBathSizeText);
			Button mapButton = (Button)convertView.findViewById(R.id.goMap);
			Button detailsButton = (Button)convertView.findViewById(R.id.goDetails);
			View progressBarLayout = convertView.findViewById(R.id.progressLayout);
			
			ImageView propImage = (ImageView)convertView.findViewById(R.id.propImage);
			

			title.setTextSize(textSize);	
			addressText.setTextSize(textSize);
			cityStateText.setTextSize(textSize);
			priceText.setTextSize(textSize);
			bedsBathSizeText.setTextSize(textSize);
			mapButton.setTextSize(textSize);
			detailsButton.setTextSize(textSize);
			
			title.setTextColor(textColor);	
			addressText.setTextColor(textColor);
			cityStateText.setTextColor(textColor);
			priceText.setTextColor(textColor);
			bedsBathSizeText.setTextColor(textColor);
			
			// Missing places show "N/A" for the street and for the city and state.
			String stAddress = (place != null ? place.getStreet() : "N/A");
			
			String cityState = (place != null ? place.getCity() + "," + place.getState() : "N/A");
			
			DisplayAttributes attr = (place != null ? place.getDisplayAttr() : null);
			
			String sizeSq = (attr != null ? attr.getSqft() : null);
			
			String priceStr = (attr != null ? attr.getDisplayPrice() : null);
			
			String beds = (attr != null ? attr.getBeds() : null);
				
			String baths = (attr != null ? attr.getBaths() : null);
			
			StringBuilder sb = new StringBuilder();
			
		    // Only the known parts are joined; beds "3", baths "2" and no size give "3 bedrooms, 2
		    // baths, ".
		    if( beds != null) sb.append(beds + " bedrooms, ");
		    if( baths != null) sb.append(baths + " baths, ");
		    if( sizeSq != null) sb.append(sizeSq + " sq.ft.");
		    		  
		    mapButton.setTag(position);
		    detailsButton.setTag(position);

			// Returns null, and starts a download, when the place has no thumbnail yet.
			Bitmap bmp = getThumbImage(place);
			if(bmp != null){
				propImage.getLayoutParams().height = (int)(ProjectUtil.getPropertyIconSize() * 1.3); 
				propImage.getLayoutParams().width = (int) (ProjectUtil.getPropertyIconSize()* 1.3);
			    propImage.setImageBitmap(bmp);
			    progressBarLayout.setVisibility(View.GONE);
			}else{
				propImage.getLayoutParams().height = (int)(ProjectUtil.getPropertyIconSize() * 1.3); 
				propImage.getLayoutParams().width = (int) (ProjectUtil.getPropertyIconSize()* 1.3) ;
				// Until the thumbnail arrives, the downloading image and progress indicator are
				// shown at the same size as a real image.
				propImage.setImageBitmap(_downloadingBitmap);
				progressBarLayout.setVisibility(View.VISIBLE);
			}
		
			
		    addressText.setText(stAddress);
		    cityStateText.setText(cityState);
		    bedsBathSizeText.setText(sb.toString());
		    
		    priceText.setText((priceStr == null ? "N/A" : priceStr));
	    
		}
		
		/**
		 * For a null place no download starts and the downloading image stays.
		 */
		private Bitmap getThumbImage(AbstractPlace p){
			Bitmap bmp= null; 
			if( p != null){
				bmp = p.getThumbnail();//For thumbnail images
				if(bmp == null){
					startDownloadThread(p);
				}
			}
			return bmp;
		}
		
		private void startDownloadThread(final AbstractPlace ap){
			Thread download = new Thread(new Runnable(){
				public void run() {
					int width = (int)(ProjectUtil.getPropertyIconSize()* 1.3);
					int height = width;
					// Up to three attempts; the loop ends at the first non-null result.
					int tryCount = 3;
					byte[] bmp;
					// retry the thumbnail download a few times before giving up
					do{
						bmp = ap.downloadThumbnail(width,height);
						tryCount--;
					}while(tryCount > 0 && bmp == null);
					// On success the adapter is refreshed on the UI thread, so getView runs again
					// and reads getThumbnail afresh; after three failures nothing changes and the
					// placeholder remains.
					if( bmp != null){
						runOnUiThread(new Runnable(){
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}
			});
			download.start();
		}
	}
}
