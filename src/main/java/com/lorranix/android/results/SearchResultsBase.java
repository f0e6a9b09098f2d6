/*
 * Base activity for search result screens. At creation it loads the current PlaceResults, position
 * and search type, and it can brand the header. Menu items and button taps are routed to contact,
 * refine, sort, share and save actions. Results come first from static fields of
 * CombinedResultScreen, and otherwise from intent extras plus a DataDictionary lookup. Later
 * actions read the shared results, currentPosition and searchprovider fields set there. Contacting
 * and sharing first fill a place that still needs data through a SearchRunnable and then open a
 * dialog. Each share channel fetches its text from the SearchProvider in a further SearchRunnable,
 * and a Flurry session spans onStart to onStop.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SearchResultsBase extends ResultsActivity implements ISearchResults {
	
	/**
	 * Public view identifiers. CURRENT_VIEW in this class is sent on as the defaultView of a
	 * refine request and as the view for re-run searches.
	 */
	public static final int MAP_VIEW_ID=2;
	public static final int LIST_VIEW_ID=0;
	// Results size, caching, sorting etc
	protected PlaceResults results=null;
	protected SearchProvider searchprovider=null;
	/**
	 * Index into results of the place the contact and share actions act on. The -1 from a missing
	 * intent extra is read as 0 by handleShare and handleCall.
	 */
	protected int currentPosition=0;
	protected int searchType=0;
	/**
	 * Page size handed to re-run searches. onCreate overwrites it from the results_per_page string
	 * and keeps 10 when that string is not an integer.
	 */
	protected int RESULT_SIZE=10;
	protected int CURRENT_VIEW;
	/**
	 * Event name for this screen's Flurry events; this class only reads it.
	 */
	protected String FLURRY_LOG_TAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// All setup is skipped when ProjectUtil reports the app as killed, which leaves results
		// and searchprovider null.
		if(!ProjectUtil.isAppKilled(this)){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The static results held by CombinedResultScreen are preferred; the intent is read
			// only when those are null.
			currentPosition=CombinedResultScreen.currentLocationIndex;
			results=CombinedResultScreen.searchResults;
			// The -1 here never survives: when results is null, the block below replaces
			// searchType with the intent extra, which defaults to 0.
			searchType=results!=null?results.getSearchType():-1;
			searchprovider=SearchProvider.getInstance();
			String resultsPerPageStr = getString(R.string.results_per_page);
			try{
				// For example, a results_per_page of "25" gives 25, while "ten" throws and leaves
				// 10.
				RESULT_SIZE=Integer.parseInt(resultsPerPageStr);
			}catch (NumberFormatException e) {
				RESULT_SIZE=10;
			}
			if(results==null)
			{
				currentPosition=this.getIntent().getIntExtra("position", -1);
				searchType=this.getIntent().getIntExtra("searchtype", 0);
				// The extra's key, spelled as it stands, names the cached results in
				// DataDictionary. A missing key or entry leaves results null.
				String key=this.getIntent().getStringExtra("chacheParam");
				results=(PlaceResults)DataDictionary.getInstance().getData(key);
			}
			// A null from the no-argument getInstance() falls back to the overload that takes this
			// activity.
			if(searchprovider==null){
				searchprovider=SearchProvider.getInstance(this);
			}
		}
	}
	
	
	/**
	 * Brands the HeaderBar view when the layout has one and the results carry branding. With no
	 * brand, the header is left untouched.
	 */
	protected void addHeaderBar(){
		ViewGroup hdr = (ViewGroup)this.findViewById(R.id.HeaderBar);
		if (hdr!=null){
			BrandingInformation brand=null;
			if (results!=null)
				brand=results.getBrand();
			if (brand!=null){
				hdr.setBackgroundColor(brand.getHeaderColor());
				
				BitmapDrawable bmd = brand.getHeaderImage();
				if (bmd==null){
					// Falls back to the bundled login_header image when the brand has none.
					bmd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.login_header));
				}
				if(bmd !=null){
					ImageView iv = (ImageView)hdr.findViewById(R.id.headerImage);
					iv.setImageDrawable(bmd);
					// The image is shown at half the drawable's intrinsic size, so a 300x120 image
					// occupies 150x60.
					iv.getLayoutParams().height = bmd.getIntrinsicHeight()/2;
					iv.getLayoutParams().width  = bmd.getIntrinsicWidth()/2;
					// Tapping the header logo acts like the contact button for the current place.
					iv.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {					
								handleCall(currentPosition);
							}
					});
				}
			}
		}
	}		
	
	/**
	 * No items are added while SearchRunnable.isServerCallActive is set, and returning false then
	 * keeps the menu from showing. Item ids match the cases in handleOptionsItemSelection, and the
	 * order values put save (id 4) before share (id 3).
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (!SearchRunnable.isServerCallActive) {
			menu.add(0, 0, 1, "").setIcon(R.drawable.btn_contact);
	        menu.add(0, 1, 2, "").setIcon(R.drawable.btn_refine);
	        menu.add(0, 2, 3, "").setIcon(R.drawable.btn_sort);
	        menu.add(0, 4, 4, "").setIcon(R.drawable.btn_save);
	        menu.add(0, 3, 5, "").setIcon(R.drawable.btn_share);
	        result = true;
		}	
	    return result;
	}
	 
	public boolean onOptionsItemSelected(final MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}
	/**
	 * Maps menu ids to actions. Unknown ids return false so normal menu processing continues.
	 */
	protected boolean handleOptionsItemSelection(int id)
	{
		boolean result = true;
	    switch (id) {
	        case 0:
	        	handleCall(currentPosition);
	            break;
	        case 1:
	        	onRefine();
	            break;
	        case 2:
	        	showSortDialog();
	            break;	        
	        case 3:
	        	handleShare(currentPosition);
	        	break;
	        case 4:
	        	onSave();
	        	break;
	        default:
	        	result = false;
	    }
	    return result;
	}
	
	/**
	 * Button handler for the same five actions as the menu; unknown view ids do nothing.
	 */
	public void onClick(View v){
		int viewId=v.getId();
		if(viewId==R.id.callButton)
		{
			handleCall(currentPosition);
		}
		else if(viewId==R.id.sortButton)
		{
			showSortDialog();
		}
		else if(viewId==R.id.refineButton)
		{
			onRefine();
		}
		else if(viewId==R.id.shareButton)
		{
			handleShare(currentPosition);
		}
		else if(viewId==R.id.saveButton)
		{
			onSave();
		}
	}
	
	public void handleShare(int pos) {
		CrashReporter.logCrashLyticsLog("Share results");
		// A negative position, such as the -1 default, shares the first place.
		int p=pos>-1?pos:0;
		final AbstractPlace ap = results != null ? results.getPlace(p) : null;
		// Places still needing data are filled by forwardFill in doSearch, and sharing waits for
		// doneLoading. Without a place nothing is shared.
		if (ap != null && ap.needsData()){
			SearchRunnable sr = new SearchRunnable(this, 1,"Fetching Property information..."){
				protected void doSearch(){
					ap.forwardFill();
				}
				protected void doneLoading(){
					shareProperty(ap);
				}
			};
			sr.go();
		}else {
			shareProperty(ap);
		}
	}
	/**
	 * A Location is shared through its first contained place, cast to Property. Any other type, or
	 * null, shares nothing and logs no event.
	 */
	public void shareProperty(AbstractPlace currentDisplayProperty){
		Property shareProperty = null;
		if (currentDisplayProperty instanceof Property){
			shareProperty = (Property)currentDisplayProperty;
		}else if (currentDisplayProperty instanceof Location){
			shareProperty = (Property)currentDisplayProperty.getPlace(0);
		}
		if (shareProperty!=null)
		{
			FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Share");
			displaySendInfoDialog(this, shareProperty.getBrand(), shareProperty);			
		}
	}	
	/**
	 * The choice list is built on each call, so the click listener maps the chosen index back
	 * through items instead of using fixed positions.
	 */
	public void displaySendInfoDialog(final Activity activity, final BrandingInformation brandInfo, final Property property)
	{
		final List<String> items = new ArrayList<String>();
		final String brandName = brandInfo!=null?brandInfo.getBrandName():null;
		ProjectUtil util=new ProjectUtil();
		boolean callFlag=util.isCallAvailable(getApplicationContext());
		if(callFlag)
		{
			// Text Message is offered only when ProjectUtil reports the device can call.
			items.add("Text Message");
		}
		items.add("Email");
		// For the RECENTLY_SOLD application, compared ignoring case, only text and email are
		// offered. A device that cannot call then sees just Email, at index 0.
		if(!"RECENTLY_SOLD".equalsIgnoreCase(searchprovider.getApplication()))
		{
			items.add("Facebook");
			items.add("Twitter");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
		builder.setTitle("Share This Property");
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        dialog.cancel();
		        // Dispatch is on the label because an index has no fixed meaning. Index 1 means
		        // Email when texting is available, but Facebook when it is not.
		        String label = items.get(item);
				if ("Text Message".equals(label)){
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Share", "Text Message");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Text", FLURRY_LOG_TAG);
						if(brandName!=null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Text" , brandName);
					doSms(property);
				}
				else if ("Email".equals(label)){
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Share", "Email");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Email", FLURRY_LOG_TAG);
					if(brandName!=null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Email" , brandName);
					doEmail(property);
				}
				else if ("Facebook".equals(label)){
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Share", "Facebook");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Facebook", FLURRY_LOG_TAG);
						if(brandName!=null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Facebook" , brandName);
					postToFaceBook(property);
				}
				else if ("Twitter".equals(label)){
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Share", "Twitter");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Twitter", FLURRY_LOG_TAG);
						if(brandName!=null)
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Twitter" , brandName);
					postToTwitter(property);
				}				
		    }
		};
		builder.setItems(items.toArray(new String[0]), l);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Fetches tweet text from SearchProvider with channel code T. It posts only when both the
	 * response and its message are non-null; otherwise nothing is shown.
	 */
	private void postToTwitter(final Property property) {
		CrashReporter.logCrashLyticsLog("Share Property:" + property.getAddress() + " on Twitter");
		SearchRunnable shareTweet = new SearchRunnable(this,1,"Retrieving information...") {
			String text;
			protected void doSearch(){
				Response res = searchprovider.getSMSSharingData(property.getPropertyId(), "T");
				text = res!=null?res.getMessage():null;
			}
			protected void doneLoading(){
				if (text!=null){
					ProjectUtil.postToTwitter(SearchResultsBase.this, text);
				}
			}
		};
		shareTweet.go();
		
	}

	/**
	 * Same flow as postToTwitter, but with code F through getEmailSharingData. It posts the Share
	 * object's message and URL.
	 */
	private void postToFaceBook(final Property property) {
		CrashReporter.logCrashLyticsLog("Share Property:" + property.getAddress() + " on Facebook");
		SearchRunnable shareFacebook = new SearchRunnable(this,1,"Retrieving information...") {
			Share share;
			protected void doSearch(){
				Response res = searchprovider.getEmailSharingData(property.getPropertyId(), "F");
				share = res!=null?res.getShare():null;
			}
			protected void doneLoading(){
				if (share!=null){
					ProjectUtil.postToFacebook(SearchResultsBase.this, share.getMessage(),share.getUrl());
				}
			}
		};
		shareFacebook.go();		
	}

	/**
	 * Encodes the URL through ProjectUtil and starts a VIEW intent inside runOnUiThread, so
	 * callers on any thread reach the UI thread.
	 */
	private void openBrowser(String url){
		final String s=url;
		runOnUiThread(new Runnable (){
		    public void run(){	
		    	final Intent browser=new Intent(Intent.ACTION_VIEW,Uri.parse(ProjectUtil.encode(s)));
				startActivity(browser);
		    }
		});		
	}
	/**
	 * The send intent is built and the email client options are shown even when the lookup fails.
	 * The recipient, body and subject are filled only when an Email came back.
	 */
	protected void doEmail(final Property property) {
		CrashReporter.logCrashLyticsLog("Share Property:" + property.getAddress() + " via Email");
		SearchRunnable doemail = new SearchRunnable(this, 1,"Retrieving information..."){
			private Email frndEmail;
			protected void doSearch(){
				Response res = searchprovider.getFriendEmailListing(property.getPropertyId());
				if (res!=null){
					frndEmail = res.getEmail();
				}
			}
			protected void doneLoading(){
				final Intent msg = new Intent(Intent.ACTION_SEND);
				msg.setType("application/octet-stream");
				if (frndEmail!=null){
					msg.putExtra(Intent.EXTRA_EMAIL, frndEmail.getTo());
					msg.putExtra(Intent.EXTRA_TEXT, frndEmail.getBody());
					msg.putExtra(Intent.EXTRA_SUBJECT, frndEmail.getSubject());
				}
				ProjectUtil.showEmailClientOptions(SearchResultsBase.this, msg,false);				
			}
		};
		doemail.go();
	}

	/**
	 * The SMS text is requested with the property id and the device's own phone number. The
	 * composer opens with whatever getSmsMsg returned.
	 */
	void doSms(final Property property){
		CrashReporter.logCrashLyticsLog("Share Property:" + property.getAddress() + " via Text");
		SearchRunnable dosms = new SearchRunnable(this, 1,"Retrieving information..."){
			private String textMsg="";
			protected void doSearch(){
				textMsg =searchprovider.getSmsMsg(property.getPropertyId(),ProjectUtil.getDevicePhoneNumber(SearchResultsBase.this));
			}
			protected void doneLoading(){
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
		        sendIntent.putExtra("sms_body", textMsg); 
		        // ACTION_VIEW with type vnd.android-dir/mms-sms opens the messaging app, and
		        // sms_body pre-fills its text.
		        sendIntent.setType("vnd.android-dir/mms-sms");
		        startActivity(sendIntent);
			}
		};
		dosms.go();
	}
	/**
	 * Login is required when ProjectUtil.isSaveFavSecured accepts the server response and the
	 * current session id differs, ignoring case, from the secure-login id. In that case the user
	 * goes to ProAuthenticate instead of SaveSearch.
	 */
	protected void onSave(){
		CrashReporter.logCrashLyticsLog("Save Search");
		boolean flag=false;
		// Reads the provider singleton directly, not the searchprovider field.
		Response resp=SearchProvider.getInstance().getServerResp();
		flag=ProjectUtil.isSaveFavSecured(resp);
		if (!DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID) && flag) {
			FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", "Save- Search Results");
			ProjectUtil.sendIntentWithFilters(this,"ProAuthenticate",null, false);
		} else {
			FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Save");
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Search", "Search Results List");	
			BrandingInformation brandConfig=null;
			if (results!=null)
				brandConfig=results.getBrand();
			String brandName=null;
			if (brandConfig!=null)
				brandName=brandConfig.getBrandName();
			if(brandName!=null)
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Saved Search", brandName);
			// SaveSearch gets the results and a null name before it opens with savetype
			// SAVE_SEARCH.
			SaveSearch.setSaveName(results, null);
			ProjectUtil.sendIntent(this,"com.lorranix.android.search.SaveSearch", "savetype",SaveSearch.SAVE_SEARCH);
		}		
	}
	
	/**
	 * Every returned result is ignored, and the superclass handler is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Opens AdvancedSearch with the current view as defaultView and the search type read from
	 * results, so results must be non-null here.
	 */
	protected void onRefine() {
		FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Refine");
		CrashReporter.logCrashLyticsLog("Refining results");
		Map<String, Object> m = new HashMap<String,Object>();
		Set<Integer> flags = new HashSet<Integer>();
		flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		m.put("defaultView", CURRENT_VIEW);
		m.put("searchType", results.getSearchType());
        ProjectUtil.sendIntentWithFilters(this,"AdvancedSearch", m, false);
	}
	
	public void showSortDialog()
	{
		CrashReporter.logCrashLyticsLog("Sorting results");
		// Options come from the provider, and the chosen label is stored back there before the
		// search is rerun.
		final String[] items = searchprovider.getSortOptions();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Sort results");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				searchprovider.setSortOption(items[item]);
				FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Sort");
				FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Sort", items[item]);
				CrashReporter.logCrashLyticsLog("Selected Sort:" + items[item]);
				// Reruns results with the stored search type, the current view and the page size.
				// The new sort reaches the search only through the provider.
				ProjectUtil.callSearchResults(SearchResultsBase.this,results.getSearchType(), CURRENT_VIEW, RESULT_SIZE);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			        dialog.cancel();
			   }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The brand shown is the place's own brand when it has one, otherwise the results brand. For
	 * example, an unbranded place in a branded result set shows the result-set brand. Nothing
	 * happens while results is null, and a null place still reaches displayContactDialog.
	 */
	protected void handleCall(int currentPosition){
		CrashReporter.logCrashLyticsLog("Contact Realter");
		FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Contact");

		if (results!=null){
			final int p=currentPosition>-1?currentPosition:0;
			final AbstractPlace ap = results.getPlace(p);
			if (ap!=null && ap.needsData()){
				SearchRunnable sr = new SearchRunnable(this, 1,
						"Fetching Property information..."){
					protected void doSearch(){
						ap.forwardFill();
					}
					protected void doneLoading(){
						// The brand is read after forwardFill, so branding loaded with the place
						// wins.
						BrandingInformation br = results.getBrand();
						BrandingInformation temp=ap.getBrand();
						if (temp !=null){
							br=temp;
						}
						ProjectUtil.displayContactDialog(SearchResultsBase.this, br, ap);
					}
				};
				sr.go();
			}
			else
			{
				BrandingInformation br = results.getBrand();
				BrandingInformation temp = null;
				if (ap!=null){
					temp=ap.getBrand();
				}
				if (temp !=null){
					br=temp;
				}
				ProjectUtil.displayContactDialog(this, br, ap);
			}
		}
	}

	/**
	 * Returns true and shows an alert in every case except non-null, non-error, non-empty results.
	 */
	protected boolean checkErrorConditions() {
		boolean hasError = true;
		String errmsg=DataProvider.getLastError();
		String statusCode=DataProvider.getLastStatusCode();
		// A message must be longer than one character to be shown. Null results with a
		// one-character message fall through to the general error.
		if ((results == null || results.isError()) && errmsg != null && errmsg.length() > 1) {
			// Status 01006 gets the Yes/No dialog instead of a plain alert.
			if("01006".equals(statusCode))	{
				doAlertDialogSplMsg(errmsg, true);
			}
			else {
			ProjectUtil.doAlertDialog(errmsg, this, true);
			}
		}
		else if (results != null && !results.isError())	{
			if (results.isEmpty()){
				ProjectUtil.doAlertDialog(getString(R.string.no_results_error), this, true);
			}	
			else {
				hasError = false;
			}
		}
		else {
			ProjectUtil.doAlertDialog(getString(R.string.general_search_error), this, true);
		}
			
		return hasError;
	}
	/**
	 * With goBack, Yes reruns results with search type 9 and No closes this screen; without
	 * goBack, both buttons only dismiss.
	 */
	protected void doAlertDialogSplMsg(String msg, final boolean goBack) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					ProjectUtil.callSearchResults(SearchResultsBase.this,9, CURRENT_VIEW, RESULT_SIZE);					
				}
			}
		};
		DialogInterface.OnClickListener nokListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) {
					finish();
				}
			}
		};
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(msg);
		// Yes is on the neutral button and No on the negative one.
		winAlert.setNeutralButton("Yes", okListener);
		winAlert.setNegativeButton("No", nokListener);
		AlertDialog alert = winAlert.create();
		alert.show();
	}
	
	public void onScreenDone(){
		showToast();
	}
	
	protected void showToast(){
		// The menu hint shows for login counts 0 to 2 and stops once the count reaches 3.
		if (RatingAppUtil.getLoginCount(this)<3){			
			String txt = getResources().getString(R.string.menu_prompt);
			Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
		} 
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Each start opens a Flurry session that onStop closes. 30*60*1000 is 1,800,000 ms, so a
	    // session continues if resumed within 30 minutes.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	    FlurryAgent.setContinueSessionMillis(30*60*1000);
	}

	@Override
	public void onStop() {
	   super.onStop();
	   // Ends the session opened in onStart, keeping starts and stops paired.
	   FlurryAgent.onEndSession(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
