/*
 * Shows a login screen, optionally restyled with branding from SearchProvider, and can switch in
 * place to a registration layout when the current server response offers a CREATE action. Entries
 * are checked locally first. A SearchRunnable then sends them to the AUTHENTICATE or CREATE action
 * URL found in the server response held by SearchProvider, and hands the Response to a process
 * method. That method shows an alert and, on success, stores DataProvider._jsessionid as the
 * secure login session id, sets RESULT_OK and finishes. A successful login also replays the cached
 * last server action with the new session id.
 */
package com.lorranix.android.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to handle app login screen activity.
 * Used for user authentication.
 * @see AppActivity
 */
public class AppLogin extends AppActivity{
	
	/**
	 * Home brand read once in onCreate; when null, neither onCreate nor onRegister restyles
	 * anything, though getDrawable still falls back to resource colors.
	 */
	private BrandingInformation brandConfig;
	
	/**
	 * One shared listener, attached to each input whenever validation runs, so touching a field
	 * clears the error shown on it.
	 */
	ClearEditText clearError = new ClearEditText();
	
	/**
	 * Assigned only in onCreate; getAction and both runnables dereference it, so they need
	 * onCreate to have passed the isAppKilled check.
	 */
	protected SearchProvider server = null;
	/**
	 * Filled from the "from" extra only inside the branded branch of onCreate, so without branding
	 * it stays null and onSignup logs no event.
	 */
	String from=null;
	
	Action createAction = null; //registration action
	Action authAction = null; //login auth action
	
	/**
	 * Protected, non-final layout ids, so a subclass can assign other layouts before onCreate and
	 * onRegister inflate them.
	 */
	protected int LOGIN_LAYOUT = R.layout.app_login;
	protected int SIGNUP_LAYOUT = R.layout.app_register;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {               
        super.onCreate(savedInstanceState);
        // When the app is reported killed, nothing below runs, leaving server and brandConfig
        // null.
        if(!ProjectUtil.isAppKilled(this))
        {
	        // Window features must be requested before setContentView, which would otherwise make
	        // Android throw.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        
	        setContentView(LOGIN_LAYOUT);
	        
	        server = SearchProvider.getInstance();
	        brandConfig = SearchProvider.getHomeBrand();
	        if(null == brandConfig)
	        {
	        	//without branding the layout is left as it is
	        }
	        else
	        {
	            // Each button gets its own GradientDrawable, since getDrawable builds a new one
	            // per call.
	            findViewById(R.id.login).setBackgroundDrawable(getDrawable());
	            ((Button)findViewById(R.id.login)).setTextColor(brandConfig.getHeaderTextColor());
	            
		        findViewById(R.id.cancel).setBackgroundDrawable(getDrawable());
		        ((Button)findViewById(R.id.cancel)).setTextColor(brandConfig.getHeaderTextColor());
		        
		        // Fill the width but wrap the height, so the screen sizes like a dialog; this only
		        // happens when branded.
		        Window window =getWindow();  
		  	    window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  
		        
		        from = this.getIntent().getStringExtra("from");
		        String status = this.getIntent().getStringExtra("message");
		        findViewById(R.id.dialogueHeadder).setBackgroundColor(brandConfig.getHeaderColor());
		        ((TextView)findViewById(R.id.textView1)).setTextColor(brandConfig.getHeaderTextColor());
		        ((TextView)findViewById(R.id.registerLink)).setTextColor(brandConfig.getHeaderTextColor());
		        TextView tv = ((TextView)findViewById(R.id.textView2));
		        tv.setTextColor(brandConfig.getHeaderTextColor());
		        tv.setSelected(true);
		        
		        // A missing or empty "message" extra falls back to the header string, so the
		        // hidden-text branch below is reached only if that resource is itself empty.
		        if(null == status || status.length() < 1)
		        	status = getString(R.string.app_login_header_txt);
		        if(null != status && status.length() > 0)
		        {
		        	tv.setText(status);
		        	tv.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	tv.setText("");
		        	tv.setVisibility(View.GONE);
		        }
		        
		        // The register link is hidden when the server response has no CREATE action,
		        // because doRegister would then send nothing.
		        if(!isCreateEnabled())
		        {
		        	findViewById(R.id.registerLink).setVisibility(View.GONE);
		        }
	        }
	        
        }
    }
    
    private boolean isCreateEnabled()
    {
    	Action action =    getCreateAction();
    	return null != action;
    }
    
    Action getCreateAction()
    {
    	return getAction("CREATE");
    }
    
    Action getAuthAction()
    {
    	return getAction("AUTHENTICATE");
    }
    
    /**
     * Returns the first action of the given type among the authentication actions
     * of the current server response, or null.
     */
    private Action getAction(String actionType)
    {
    	// A null at any level (response, Authenticate, group list, action list) yields null.
    	// Groups are scanned in list order, so if the first group holds only AUTHENTICATE and the
    	// second holds CREATE, getAction("CREATE") returns the second group's action.
    	Action action = null;
		Response res = server.getServerResp();
		if(null != res)
		{
			Authenticate aut = res.getAuthenticate();
			List<AuthenticationAction> list = null;
			if(null != aut) list = aut.getAuthenticationActionList();
			if(null != list
					)
			{
				for(AuthenticationAction authenticationAction: list)
				{
					List<Action> actionList = authenticationAction.getActionList();
					int count = 0;
					if(null != actionList)
					{
						count = actionList.size();
					}
					if(count > 0)
					{
						for(Action a : actionList)
						{
							if(actionType.equals(a.getType()))
							{
								return a;
							}
						}
					}
				}
			}

		}
		
		return action;
    }
    
    /**
     * Swaps the whole content view inside the same activity, so from here on findViewById resolves
     * against the signup layout; R.id.cancel and the header ids must exist in both layouts. Unlike
     * onCreate, the window is resized whether or not there is branding.
     */
    public void onRegister(View reg) {
    	
    	setContentView(SIGNUP_LAYOUT);
        Window window =getWindow();  
  	    window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
    	
        // without branding the layout is left as it is, as in onCreate
        if(null != brandConfig)
        {
            findViewById(R.id.signup).setBackgroundDrawable(getDrawable());
            ((Button)findViewById(R.id.signup)).setTextColor(brandConfig.getHeaderTextColor());
            
            findViewById(R.id.cancel).setBackgroundDrawable(getDrawable());
            ((Button)findViewById(R.id.cancel)).setTextColor(brandConfig.getHeaderTextColor());
            findViewById(R.id.dialogueHeadder).setBackgroundColor(brandConfig.getHeaderColor());
            ((TextView)findViewById(R.id.textView1)).setTextColor(brandConfig.getHeaderTextColor());
        }
    }
    
    /**
     * The fill is a bottom-to-top gradient of the header color, passed through
     * ProjectUtil.adjustAlpha with 17 at the bottom and 85 at the top. It has a 1px stroke in the
     * highlight color and 5px corners. Color.parseColor throws IllegalArgumentException if the
     * brand's highlighted color string cannot be parsed.
     */
    private Drawable getDrawable()
    {
		BrandingInformation binfo = SearchProvider.getHomeBrand();
		
		int hColor;
		if(null != binfo) hColor = binfo.getHeaderColor();
		else hColor = getResources().getColor(R.color.app_header_background);
		
		int tColor;
    	if(null != binfo)
    	{
    		tColor = Color.parseColor(SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor());
    	}
    	else tColor = getResources().getColor(R.color.app_text_color);
		
		////Gradient Drawable////
		
		GradientDrawable gd = new GradientDrawable(
		        GradientDrawable.Orientation.BOTTOM_TOP,
        			new int[] {ProjectUtil.adjustAlpha(hColor,17),ProjectUtil.adjustAlpha(hColor,85)}); 
		
		gd.setStroke(1, tColor);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(5f);
        return gd;
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen counts as one
		// analytics session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    	// set session timeout term: 1800 seconds
    	// 1800000 -> 30min
    	// 1000*30*60
    	FlurryAgent.setContinueSessionMillis(1000*30*60);
		
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
	    
	}
	
	/**
	 * Finishing without setResult leaves the caller with Android's default RESULT_CANCELED.
	 */
	public void onCancel(View v)
	{
		finish();
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which gets focus and an inline
	 * error. For example, a first name of "A" fails the two-character rule before any other field
	 * is looked at. The order is: first name, last name, optional phone, email, confirm email,
	 * password of at least five characters, confirm password.
	 */
	public void onSignup(View v)
	{
		EditText email = (EditText) findViewById(R.id.email);
		EditText cemail = (EditText) findViewById(R.id.cemail);
		EditText password = (EditText) findViewById(R.id.password);
		EditText cpassword = (EditText) findViewById(R.id.cpassword);
		EditText firstName = (EditText) findViewById(R.id.firstName);
		EditText lastName = (EditText) findViewById(R.id.lastName);
		EditText phone = (EditText) findViewById(R.id.phone);
		
		email.setOnTouchListener(clearError);
		cemail.setOnTouchListener(clearError);
		password.setOnTouchListener(clearError);
		cpassword.setOnTouchListener(clearError);
		firstName.setOnTouchListener(clearError);
		lastName.setOnTouchListener(clearError);
		phone.setOnTouchListener(clearError);
		
		String firstNameStr = ProjectUtil.textFromEntry(firstName);
		String lastNameStr = ProjectUtil.textFromEntry(lastName);
		String phoneStr = ProjectUtil.textFromEntry(phone);
		String emailStr =ProjectUtil.textFromEntry(email);
		String cemailStr = ProjectUtil.textFromEntry(cemail);
		String passwordStr = ProjectUtil.textFromEntry(password);
		String cpasswordStr =ProjectUtil.textFromEntry(cpassword);
		
		if(null == firstNameStr || firstNameStr.length() < 1)
		{
			firstName.requestFocus();
			firstName.setError("First name cannot be empty.");
		}
		else if(firstNameStr.length() < 2 )
		{
			firstName.requestFocus();
			firstName.setError("First name cannot be less then two characters long.");
		}
		else if(null == lastNameStr || lastNameStr.length() < 1)
		{
			lastName.requestFocus();
			lastName.setError("Last name cannot be empty.");
		}
		else if(lastNameStr.length() < 2 )
		{
			lastName.requestFocus();
			lastName.setError("Last name cannot be less then two characters long.");
		}
		else if(!(null == phoneStr || phoneStr.length() <= 0 || ProjectUtil.isValidPhone(phoneStr)))
		{
			phone.requestFocus();
			phone.setError("Phone number is not valid.");
		}
		else if(null == emailStr || emailStr.length() < 1)
		{
			email.requestFocus();
			email.setError("E-mail cannot be empty.");
		}
		else if( !ProjectUtil.isValidEmail(emailStr))
		{
			email.requestFocus();
			email.setError("E-mail is not valid.");
		}
		else if( !emailStr.equals(cemailStr))
		{
			cemail.requestFocus();
			cemail.setError("Confirm E-mail is not matching.");
		}
		
		else if(null == passwordStr || passwordStr.length() < 1)
		{
			password.requestFocus();
			password.setError("Password cannot be empty.");
		}
		else if(passwordStr.length() < 5 )
		{
			password.requestFocus();
			password.setError("Password cannot be less than five characters long.");
		}
		else if( !(passwordStr.equals(cpasswordStr)))
		{
			cpassword.requestFocus();
			cpassword.setError("Confirm Password is not matching.");
		}
		else
		{
			// The event is logged only when the screen was opened with a "from" extra and branding
			// was present.
			if(null != from)
    		{
				FlurryLogger.logFlurryEvent("01- Create User Account", "Where Used", from);
    		}
			doRegister(firstNameStr, lastNameStr, phoneStr, emailStr, passwordStr);
		}
	}
	
	/**
	 * The request is sent in doSearch and the result is read in doneLoading through the runnable's
	 * own res field. If no CREATE action exists, res stays null, and processRegisterResponse
	 * reports that as a connection failure.
	 */
	private void doRegister(final String firstNameStr, final String lastNameStr,
			final String phoneStr, final String emailStr,
			final String passwordStr) {
		
		SearchRunnable sr = new SearchRunnable(this,1,"Registering....")
		{
			 Response res = null;
			@Override
			protected void doneLoading() {
				processRegisterResponse(res);
			}

			@Override
			protected void doSearch() {
				Action createAction = getCreateAction();	
				if(null != createAction)
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("firstName", firstNameStr);
					params.put("lastName", lastNameStr);
					params.put("phone", phoneStr);
					params.put("email", emailStr);
					params.put("password", passwordStr);
					res = server.initiateServerActionWithPassthrough(createAction.getUrl(), createAction.getParameters(),params);
					
				}
			}
			
		};
		// Nothing is sent until go is called.
		sr.go();
	}

	/**
	 * The user id needs at least three characters and the password at least five; only the first
	 * failing field is marked.
	 */
	public void onLogin(View v)
	{
		EditText email = (EditText) findViewById(R.id.email);
		EditText password = (EditText) findViewById(R.id.password);
		
		password.setOnTouchListener(clearError);
		email.setOnTouchListener(clearError);
		
		String emailText = ProjectUtil.textFromEntry(email);
		String passwordText =ProjectUtil.textFromEntry(password);
		
		if(null == emailText || emailText.length() < 1)
		{
			email.requestFocus();
			email.setError(getString(R.string.app_login_user_id_label)+" cannot be empty.");
		}
		else if(emailText.length() < 3 )
		{
			email.requestFocus();
			email.setError(getString(R.string.app_login_user_id_label)+" is not valid.");
		}
		else if(null == passwordText || passwordText.length() < 1)
		{
			password.requestFocus();
			password.setError("Password cannot be empty.");
		}
		else if(passwordText.length() < 5 )
		{
			password.requestFocus();
			password.setError("Password cannot be less than five characters long.");
		}
		else
		{
			doLogin(emailText,passwordText);
		}
	}
	
	/**
	 * Sends the AUTHENTICATE request. When the response has no error, it replays the cached
	 * "lastServerAction" URL, with its <SESSIONID> placeholder replaced by "jsessionid=" plus the
	 * current id. For example, "a/<SESSIONID>" becomes "a/jsessionid=" followed by that id.
	 */
	private void doLogin(final String emailText,
			final String passwordText) {
		
		SearchRunnable sr = new SearchRunnable(this,1,"Authenticating....")
		{
			 Response res = null;
			@Override
			protected void doneLoading() {
				processLoginResponse(res);
			}

			@Override
			protected void doSearch() {
				Action authAction = getAuthAction();	
				if(null != authAction)
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("email", emailText);
					params.put("password", passwordText);
					res = server.initiateServerActionWithPassthrough(authAction.getUrl(), authAction.getParameters(),params);
					
					// Fully qualified so it does not clash with java.lang.Error.
					com.lorranix.android.xml.Error e = null;
					if(null != res) e = res.getError();
					
					if( null != res && null == e)
					{
						// replay the last server action with the new session id
						String  url = ServerCache.getCachedURL("lastServerAction");
						if(null != url) 
							server.reExecute(url.replace("<SESSIONID>", "jsessionid="+DataProvider._jsessionid));
						
						// The cache entry is cleared after a successful login even when no URL was
						// cached, so a later login does not replay it again.
						ServerCache.cacheServerURL("lastServerAction", null);
					}
				}
			}
			
		};
		sr.go();
	}
	
	/**
	 * Three outcomes. A null response shows a connection alert. A response without an error stores
	 * the session id, logs the message and shows it, or a default text; tapping the alert sets
	 * RESULT_OK and finishes. A response with an error clears the secure session id and shows the
	 * server's error message.
	 */
	protected void processRegisterResponse(Response res) {
		MainMenu mm = null;
		com.lorranix.android.xml.Error er = null;
		if(null != res)
		{
			er = res.getError();
		}
		String message = null;
		if(null != res) message = res.getMessage();
		
		if(null == res)
		{
			ProjectUtil.doAlertDialog("Could not connect to server, Please try again later.", this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();			
				}
	        });
		}
		else if( null == er)
		{
			DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid; 
			FlurryLogger.logFlurryEvent("01- Create User Account", "Authentication Reponse", null != message? message : "");
			if(null == message) message = "Registred successfully!" ;
			
			ProjectUtil.doAlertDialog(message, this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();			
					Intent intent = new Intent();
			        setResult(Activity.RESULT_OK, intent);
			        AppLogin.this.finish();
				}
	        });
			
			// Done right after the dialog is shown, not on tap. Only a response carrying a main
			// menu replaces SearchProvider's current response, after ProjectUtil.rePhraceResponse
			// processes it.
			if(null != res) mm = res.getMainMenu();
			if(null != mm)
			{
				ProjectUtil.rePhraceResponse(res);
				server.setServerResp(res);
			}
		}
		else if( null != er)
		{
			DataProvider.SECURE_LOGIN_SESSION_ID = null;
			FlurryLogger.logFlurryEvent("01- Create User Account", "Authentication Reponse", er.getErrorMessage());
			ProjectUtil.doAlertDialog(er.getErrorMessage(), this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
				}
	        });
			
		}
	}
	
	/**
	 * res is final because the click listener reads its main menu after the alert is tapped.
	 * Unlike registration, the response is never stored in SearchProvider.
	 */
	protected void processLoginResponse(final Response res) {
		
		com.lorranix.android.xml.Error er = null;
		if(null != res)
		{
			er = res.getError();
		}
		String message = null;
		if(null != res) message = res.getMessage();
		
		if(null == res)
		{
			ProjectUtil.doAlertDialog("Could not connect to server, Please try again later.", this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();			
				}
	        });
		}
		else if( null == er)
		{
			DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid; 
			FlurryLogger.logFlurryEvent("01- Login to User Account", "Authentication Reponse", null != message? message : "");
			if(null == message) message = "Logged in successfully!";
				
			ProjectUtil.doAlertDialog(message, this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
					Intent intent = new Intent(); 
			        setResult(Activity.RESULT_OK, intent);
			        MainMenu mm = null;
			        if(null != res) mm = res.getMainMenu();
					if(null != mm)
					{
						// A main menu in the response triggers the "LoginShim" intent before the
						// activity finishes.
						ProjectUtil.sendIntentWithFilters(AppLogin.this, "LoginShim", null, true);
					}
					AppLogin.this.finish();
				}
	        });
			
			
		}
		else if( null != er)
		{
			// A failed login clears any secure session id kept from an earlier success.
			DataProvider.SECURE_LOGIN_SESSION_ID = null;
			FlurryLogger.logFlurryEvent("01- Login to User Account", "Authentication Reponse", er.getErrorMessage());
			ProjectUtil.doAlertDialog(er.getErrorMessage(), this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
				}
	        });

		}
	}

	/**
	 * Works for any TextView, including EditText. Returning false leaves the touch unconsumed, so
	 * the field still takes focus and shows its cursor.
	 */
	class ClearEditText implements View.OnTouchListener
	{
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        if (v instanceof TextView) 
	        {
	            ((TextView)v).setError(null);
	        }
	        return false;
	    }
	}

}
