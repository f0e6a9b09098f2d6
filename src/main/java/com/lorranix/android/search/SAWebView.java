/*
 * Hosts a full-screen WebView that loads the URL from the launching intent, after client variables
 * in it are replaced and session cookies are cleared. A branded header, a progress bar and a
 * blocking spinner follow each page load. A custom client sends tel:, mailto: and sms: links to
 * other apps and keeps http(s) links in the view. It turns links that start with the app's package
 * name into server calls or into closing the screen. The isCanceled flag is set between onPause
 * and onResume, and while it is set the spinner is not shown and those server calls are not
 * started.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SAWebView extends AppActivity{
	public static final String TAG="WebView";
	/**
	 * Passed to FlurryAgent.setContinueSessionMillis in onStart: 1,800,000 ms, which is 30
	 * minutes.
	 */
	private static final int FLURRY_MILLIS=1800000;

	/**
	 * Set in onCreate before any listener or client is attached, so every callback below can use
	 * it without a null check.
	 */
	WebView webView;
	protected BrandingInformation _brandConfig=null;
    protected boolean showArea=false;
    protected boolean showHeader=true;
    protected int viewType;
    protected SearchProvider server=null;

    /**
     * Built in onCreate but only shown by onPageStarted; setCancelable(false) means only code can
     * close it: onPageFinished, or the link handler just before it starts a server call.
     */
    private ProgressDialog pd; 
	/**
	 * True between onPause and onResume. While it is true, onPageStarted does not show pd,
	 * onPageFinished leaves pd alone, and Authenticate or Rebrand links do not start their server
	 * call.
	 */
	private boolean isCanceled =false; 
	ProgressBar progressBar;
	/**
	 * Set only from the "popup" string extra, where parseBoolean gives true just for "true" in any
	 * case. When it is false or the extra is absent, onCreateOptionsMenu adds nothing and returns
	 * false.
	 */
	boolean popupMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         
		// requestFeature has to come before setContentView; called afterwards, Android throws an
		// exception.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sa_webview);
		_brandConfig=SearchProvider.getHomeBrand();
		server= SearchProvider.getInstance();
		viewType=ProjectUtil.getAreaViewDataType();
		// The extras read here ("url", "area", "header", "popup") set this screen's behaviour;
		// "area" defaults to false and "header" defaults to true.
		String url=getIntent().getStringExtra("url");

		url = ProjectUtil.replaceclientVaiables(url);

		showArea=getIntent().getBooleanExtra("area", false);
		showHeader=getIntent().getBooleanExtra("header", true);
		if(showHeader){
			addHeaderBar();
		}
		else{
			findViewById(R.id.HeaderBar).setVisibility(View.GONE);
		}

		String pop=getIntent().getStringExtra("popup");
		Log.i("URL",url);
		Crashlytics.log(url);
		if(pop!=null) popupMenu=Boolean.parseBoolean(pop);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings set=webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDomStorageEnabled(true);
		set.setGeolocationEnabled(true);
		set.setLightTouchEnabled(true);
		set.setUseWideViewPort(true);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		// 100 is a percentage, so the first page starts at 1:1 zoom instead of the WebView's
		// default scale.
		webView.setInitialScale(100);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Stays hidden until loading finishes; the chrome client shows it at progress 100, and
		// onPageFinished shows it again 100 ms after each page.
		webView.setVisibility(View.INVISIBLE);
		setChromeClient(webView);
        pd=new ProgressDialog(this);  
        pd.setIndeterminate(true);
		pd.setMessage("Loading...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        
		webView.setWebViewClient(new SAWebViewClient(this));
		webView.requestFocus(View.FOCUS_DOWN|View.FOCUS_UP);
		//Take focus when touched; the touch itself is not consumed
		webView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// DOWN and UP both fall through to the same check, so focus is requested by
				// whichever of the two arrives while the view is unfocused.
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
		 		
						if (!v.hasFocus()) 
						{
							v.requestFocus();
						}
				}
				return false;
			}
		});

		//remove the session cookie before loading it.
		removeOldSessionCookie();

		webView.requestFocusFromTouch();
		// Loading comes last so that the clients, the spinner and the cookie cleanup are all in
		// place before the first page's callbacks fire.
		webView.loadUrl(url);
	}

	/**
	 * createInstance has to run before sync() can be used. removeSessionCookie drops cookies that
	 * have no expiry, so an earlier server session does not carry into the new page, and sync()
	 * writes that change to storage.
	 */
	private void removeOldSessionCookie(){
		CookieSyncManager cookieSyncMgr=CookieSyncManager.createInstance(webView.getContext());
		CookieManager cookieMgr=CookieManager.getInstance();

		cookieMgr.setAcceptCookie(true);
		cookieMgr.removeSessionCookie();
		cookieSyncMgr.sync();
	}
	/**
	 * Ignores its view parameter and sets up the webView field. It also sets the geolocation
	 * database path to the app's data directory, which the location prompt below needs.
	 */
	protected void setChromeClient(WebView view) {
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// Only progress 100 counts as done. For example, 40 moves the bar to 40, keeps it
				// visible and removes the WebView from layout (GONE); 100 hides the bar and shows
				// the page.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				} 
				else {
					progressBar.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
				}
			}

			// The dialog cannot be cancelled, so one of its two buttons always answers the
			// callback and the page is never left waiting.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				// The user decides whether the page's origin gets the location, for this time only
				new AlertDialog.Builder(SAWebView.this)
				.setMessage(origin + " wants to use your location.")
				.setPositiveButton("Allow", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton("Deny", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				}).setCancelable(false).create().show();
			}

			/*
			 * To display the JSALERT from the webview. 
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Shows the page's alert as a native dialog. Returning true tells the WebView the
				// alert is handled, and result.confirm() on OK lets the page's script continue;
				// the dialog cannot be cancelled, so confirm is always reached.
				new AlertDialog.Builder(SAWebView.this)
				.setTitle("Message")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();
				return true;
			};
		});
		webView.getSettings().setGeolocationDatabasePath("/data/data/" + getApplicationContext().getPackageName());
	}

	/**
	 * Uses the home brand's header colour and image, and falls back to the login_header drawable
	 * when the brand has no image. The image is shown at half its intrinsic size, e.g. 300x80
	 * becomes 150x40. The bar is made visible even when no brand is configured.
	 */
	protected void addHeaderBar(){
		ViewGroup hdr=(ViewGroup)findViewById(R.id.HeaderBar);
		if (hdr!=null)
		{
			BrandingInformation brandConfig=SearchProvider.getHomeBrand();
			if (brandConfig!=null)
			{
				hdr.setBackgroundColor(brandConfig.getHeaderColor());
				BitmapDrawable bmd=brandConfig.getHeaderImage();
				if (bmd==null){
					bmd= new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
				}

				if (bmd!=null)
				{
					ImageView iv=(ImageView)hdr.findViewById(R.id.ImageView01);
					if (iv!=null){
						iv.getLayoutParams().height=bmd.getIntrinsicHeight()/2;
						iv.getLayoutParams().width=bmd.getIntrinsicWidth()/2;
						iv.setImageDrawable(bmd);
					}
				}
			}

			hdr.setVisibility(View.VISIBLE);
		}  
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// This session start pairs with onEndSession in onStop.
		FlurryAgent.onStartSession(this,getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		isCanceled=true;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		isCanceled=false;
	}
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal=false;

		//Check if you can go back to the previous url.. simulate a Back Button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			retVal = true;
		}
		else{
			retVal=super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	class SAWebViewClient extends WebViewClient{
		/**
		 * Used to start the dialer, mail and SMS activities from inside the client.
		 */
		Activity act;
		public SAWebViewClient(Activity act){
			super();
			this.act=act;
		}

		@Override
		public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
			Log.i(TAG,"SSL Error:" + error.toString());
			//Do not load pages whose certificate fails validation
			handler.cancel();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true only when the app has handled the link itself (tel, mailto, sms,
			// Authenticate, Rebrand, exitwebview); false lets the WebView carry on with its own
			// loading.
			boolean retVal=false;

			//handle the dial functionality
			if (url.startsWith("tel:")){
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

				act.startActivity(intent);
				retVal=true;
			}
			//handle the email and sms functionality
			else if(url.startsWith("mailto:") || url.startsWith("sms:")){
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				act.startActivity(intent);
				retVal=true;
			}
			else if(url.startsWith("http:") || url.startsWith("https:")){
				//Load web links in this view
				view.loadUrl(url);
			}
			else if(url.startsWith(getApplicationContext().getPackageName()))
			{ 
				//form the parms from the uri.
				Uri data = Uri.parse(url);
				String parms = null;
				if (data != null) { 
					parms= data.getQuery(); 
				}
				StringBuilder sb=new StringBuilder();
				if (parms != null){ Log.i(TAG,parms); }
				if (url !=null) { Log.i(TAG, url);}

				// Rebuilds the query: each value is re-encoded with Uri.encode and the pairs are
				// joined as key=value&, e.g. {user="a b", action="x"} gives
				// "user=a%20b&action=x&". The pair order follows the map's keySet.
				Map<String, String> queryMap = ProjectUtil.getQueryMap(url);
				Set<String> keys=null;
				if (queryMap!=null)
					keys=queryMap.keySet();

				if (keys!=null && keys.size()>0){
					//loop through the maps and form the params
					for(String key: keys){
						sb.append(key)
						.append("=")
						.append(Uri.encode(queryMap.get(key)))
						.append("&");
					}
				}
				// Drops the trailing '&'; when the map has no keys the result is "".
				final String parmsenc=sb.length() > 0 ? sb.substring(0,sb.length()-1):"";
				// "action" picks the server endpoint. It also stays inside parmsenc, because the
				// loop above copies every key.
				final String actionURL=queryMap !=null ? queryMap.get("action") : "";

				// The checks run in order Authenticate, Rebrand, exitwebview, so a URL containing
				// more than one of these takes the first match. A package-name URL that matches
				// none of them returns false.
				if (url.contains("Authenticate")){
					// doSearch puts the server reply in res, and doneLoading then reads res to
					// pick one of three outcomes: no reply, a reply without an error, or a reply
					// with an error.
					SearchRunnable sr=new SearchRunnable(SAWebView.this,1) {
						Response res=null;

						@Override
						protected void doneLoading() {
							com.lorranix.android.xml.Error er=res!=null?res.getError():null;
							String message = res!=null ? res.getMessage():null;
							// A null reply means the server could not be reached; the alert closes
							// this screen when dismissed.
							if(res == null){
								ProjectUtil.doAlertDialog("Could not connect to server, Please try again later.", SAWebView.this, 
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										SAWebView.this.finish();
									}
								});
							}
							else if(er==null){
								// On success the current _jsessionid becomes the secure login
								// session. The event is logged before the default text is
								// substituted, so it records "" when the server sent no message.
								DataProvider.SECURE_LOGIN_SESSION_ID=DataProvider._jsessionid;
								FlurryLogger.logFlurryEvent("01- Account Login", "Authentication Reponse",message!=null ?  message: "");
								if(message ==null) message="Logged in successfully!";
								ProjectUtil.doAlertDialog(message, SAWebView.this, 
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										MainMenu mm= res!=null ? res.getMainMenu() : null;

										if(mm!=null){
											ProjectUtil.sendIntentWithFilters(SAWebView.this,"LoginShim",null,true);
										}
										else
											ProjectUtil.goHome(SAWebView.this);
									}
								});
								// The stored server response is replaced at once, before the user
								// taps OK. The OK handler then opens "LoginShim" when the reply
								// has a main menu, or goes home otherwise.
								MainMenu mm= res!=null ? res.getMainMenu() : null;
								if(mm!=null){
									ProjectUtil.rePhraceResponse(res);
									server.setServerResp(res);
								}
							}
							else if(er!=null){
								// On an error reply the secure session is cleared, the server's
								// message is shown and the screen closes.
								DataProvider.SECURE_LOGIN_SESSION_ID=null;
								FlurryLogger.logFlurryEvent("01- Account Login", "Authentication Reponse",er!=null ? er.getErrorMessage():"");
								ProjectUtil.doAlertDialog(er.getErrorMessage(), SAWebView.this, 
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										SAWebView.this.finish();
									}
								});
							}
						}

						@Override
						protected void doSearch() {
							res=server.webAuthenticateConform(actionURL, parmsenc);
						}
					};

					// While paused no call is made, yet retVal is still true, so the WebView does
					// not load the link either. Any spinner still showing is dismissed before the
					// call starts.
					if(!isCanceled){
						if(pd.isShowing())
							pd.dismiss();
						sr.go();
					}
					retVal=true;
				}
				else if(url.contains("Rebrand")){
					// Same flow and same server call as Authenticate. The differences are the
					// logged event names and that success leaves SECURE_LOGIN_SESSION_ID
					// unchanged; an error still clears it.
					SearchRunnable sr=new SearchRunnable(SAWebView.this,1) {
						Response res=null;

						@Override
						protected void doneLoading() {
							com.lorranix.android.xml.Error er=res!=null?res.getError():null;
							String message = res!=null ? res.getMessage():null;
							if(res == null){
								ProjectUtil.doAlertDialog("Could not connect to server, Please try again later.", SAWebView.this, 
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										SAWebView.this.finish();
									}
								});
							}
							else if(er==null){
								FlurryLogger.logFlurryEvent("01- Bio Page Branding", "Bio Page Branding Reponse",message!=null ?  message: "");
								if(message ==null) message="Logged in successfully!";
								ProjectUtil.doAlertDialog(message, SAWebView.this, 
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										MainMenu mm= res!=null ? res.getMainMenu() : null;

										if(mm!=null){
											ProjectUtil.sendIntentWithFilters(SAWebView.this,"LoginShim",null,true);
										}
										else
											ProjectUtil.goHome(SAWebView.this);
									}
								});
								MainMenu mm= res!=null ? res.getMainMenu() : null;
								if(mm!=null){
									ProjectUtil.rePhraceResponse(res);
									server.setServerResp(res);
								}
							}
							else if(er!=null){
								DataProvider.SECURE_LOGIN_SESSION_ID=null;
								FlurryLogger.logFlurryEvent("01- Bio Page Branding", "Bio Page Branding Reponse",er!=null ? er.getErrorMessage():"");
								ProjectUtil.doAlertDialog(er.getErrorMessage(), SAWebView.this, 
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										SAWebView.this.finish();
									}
								});
							}
						}

						@Override
						protected void doSearch() {
							res=server.webAuthenticateConform(actionURL, parmsenc);
						}
					};

					if(!isCanceled){
						if(pd.isShowing())
							pd.dismiss();
						sr.go();
					}
					retVal=true;
				}
				else if(url.contains("exitwebview")){
					// Closes this screen without any server call.
					SAWebView.this.finish();
					retVal=true;

				}
			}

			return retVal;

		}

		@Override
		public void onPageStarted(WebView v, String url, Bitmap bmp){
			if (pd!=null && !isCanceled){
				pd.show();
			}
		}

		@Override
		public void onPageFinished(WebView v, String url) {
			Log.i(TAG, "Page finished: " +url);
			if (pd!=null && !isCanceled ){
				if(pd.isShowing())
					pd.dismiss();
			}
			v.clearHistory();
			progressBar.setVisibility(View.GONE);
			// After 100 ms the WebView is made visible. The timer cancels itself so its thread
			// ends, and runOnUiThread is needed because TimerTask runs off the UI thread, where
			// views must not be touched.
			final Timer timer = new Timer();  
			timer.schedule(new TimerTask() {  
				public void run() {  
					timer.cancel();
					SAWebView.this.runOnUiThread(new Runnable() {
						public void run() {
							webView.setVisibility(View.VISIBLE);
						} 
					});
				} 
			}, 100);    
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean superval=false;
		if(popupMenu){
			if(showArea){
				superval=true;
				menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "Area")
				.setIcon(R.drawable.area);
				if(RatingAppUtil.getLoginCount(this)<3){
					String txt=getResources().getString(R.string.area_toast_prompt);
					Toast t=Toast.makeText(this, txt, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			superval=true;
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Home")
			.setIcon(R.drawable.menu_home);
		}
		return superval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal=true;
		switch (item.getItemId()) {
		case Menu.FIRST:
			ProjectUtil.goHome(this);
			break;
		// Stores the area view value derived from viewType, then opens the area dialog with the
		// viewType field as it was set in onCreate.
		case Menu.FIRST + 1:
			int val=ProjectUtil.getAreaView(viewType);
			ProjectUtil.setAreaViewDataType(val);
			ProjectUtil.displayAreaViewDialog(this, viewType, 0);
			break;
		default: retVal=false;
		}
		return retVal;
	}
}
