/*
 * Shows a branded contact form through which a user sends a lead to a broker. onCreate styles the
 * screen, reads propid, to and requestType from the launching Intent, and loads an Email template
 * through getBodyText, whose SearchRunnable fetches it and passes it to fillData. onSend runs
 * validForm and, only if it passes, submitForm reports the entries with trackLead, and its
 * doneLoading calls onCancel, which hands the Email with the typed notes to SendEmail. Subclasses
 * swap the layout through VIEW_ID in their constructors and override validation, filling and
 * submission.
 */
package com.lorranix.android.search.contact;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.ActivityCommon;
import com.lorranix.android.AppActivity;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class ContactForm extends AppActivity {
	/**
	 * Email template shared by getBodyText, fillData, submitForm and onCancel; when it is already
	 * set, getBodyText fills the form from it instead of fetching again.
	 */
	protected Email email;
	protected String emailTo;
	protected String requestType;
	protected String propId;
	protected BrandingInformation brandConfig;//used for display
    protected SearchProvider searchprovider;
    /**
     * One touch listener shared by every validated field; it clears that field's error when the
     * field is touched.
     */
    protected ClearEditText clear = new ClearEditText();
    /**
     * Layout inflated in onCreate; subclass constructors overwrite it, which works because
     * construction finishes before onCreate runs.
     */
    protected int VIEW_ID = R.layout.contact_form;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isAppKilled returns true, all setup below is skipped, so the views stay unstyled
        // and the intent values stay unset.
        if(!ProjectUtil.isAppKilled(this)) {
	        // requestWindowFeature has to come before setContentView, otherwise Android throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(VIEW_ID);
	        brandConfig = SearchProvider.getHomeBrand();
			addHeaderBar();

	        Button send = (Button) findViewById(R.id.send);
	        Button cancel = (Button) findViewById(R.id.cancel);
			
			findViewById(R.id.screen).setBackgroundColor(brandConfig.getBackgroundColor());

			// Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
			// branding colors must be in a form such as #RRGGBB.
			send.setBackgroundColor(Color.parseColor(brandConfig.getBrinfoXmlObject().getHighlightedColor()));
			cancel.setBackgroundColor(Color.parseColor(brandConfig.getBrinfoXmlObject().getHighlightedColor()));
			send.setTextColor(Color.parseColor(brandConfig.getBrinfoXmlObject().getHighlightedTextColor()));
			cancel.setTextColor(Color.parseColor(brandConfig.getBrinfoXmlObject().getHighlightedTextColor()));
	        
	        searchprovider = SearchProvider.getInstance();
	        // Falls back to the Context overload when getInstance() returns null.
	        if(searchprovider == null)
	            searchprovider = SearchProvider.getInstance(this);
	        propId = getIntent().getStringExtra("propid");
	        emailTo = getIntent().getStringExtra("to");	        
	        requestType = getIntent().getStringExtra("requestType");
	        // Normalising to an empty string means a missing requestType gives the query
	        // "form=true&" rather than "form=true&null".
	        if(requestType == null ) requestType = "";
	        getBodyText();
        }
    }
    
    
	private void getBodyText(){
		SearchRunnable doemail = new SearchRunnable(this){
			Response res;

			@Override
			protected void doSearch() {
				// A propid longer than two characters is sent to getBrokerEmailListing; a shorter
				// or missing one, such as "12", falls back to getBrokerListing.
				if(propId != null && propId.length() > 2)
					res = searchprovider.getBrokerEmailListing(propId, "form=true&"+requestType);
				else
					res = searchprovider.getBrokerListing("form=true&"+requestType);
				// A null Response leaves email null, and fillData then does nothing.
				if(res != null)
					email = res.getEmail();
			}
			@Override
			protected void doneLoading() {
				fillData(email);
			}
		};
		if(email == null){
			doemail.go();
		}else{
			fillData(email);			
		}
	}

	/**
	 * Prefills the form from the template: the device phone number wins when it has at least 10
	 * characters, so a 7-character "5551234" is replaced by the template phone; both e-mail boxes
	 * get the device address, and the confirm box is skipped when the layout has none.
	 */
	protected void fillData(Email email){
		if(email != null){
			EditText editNotes = (EditText) findViewById(R.id.editNotes);
			EditText name = (EditText) findViewById(R.id.name);
			EditText emailid = (EditText) findViewById(R.id.email);
			EditText cemailid = (EditText)findViewById(R.id.cemail);
			EditText phone = (EditText) findViewById(R.id.phone);
			String dPhone = ProjectUtil.getDevicePhoneNumber(this);
            if(dPhone == null || dPhone.length()<10)
                   dPhone = email.getPhone();
			phone.setText(dPhone);
			name.setText(email.getName());		
			editNotes.setText(email.getBody());			
			emailid.setText(ProjectUtil.getDeviceEmail(this));
			if(cemailid != null )
				cemailid.setText(ProjectUtil.getDeviceEmail(this));    		
		}
	}
	
	/**
	 * Colors the header and shows the brand image, or the bundled login_header when the brand has
	 * none, at half its intrinsic size, so a 400x120 image is laid out at 200x60. Nothing happens
	 * if the layout has no HeaderBar or getHomeBrand returns null.
	 */
	protected void addHeaderBar(){
		ViewGroup hdr=(ViewGroup)findViewById(R.id.HeaderBar);
		if (hdr!=null){
			brandConfig = SearchProvider.getHomeBrand();
			if (brandConfig!=null) {	
				hdr.setBackgroundColor(brandConfig.getHeaderColor());
				//use branded image
				BitmapDrawable bmd=brandConfig.getHeaderImage();
					if (bmd==null) {
			    	bmd=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
		    	}
				if (bmd!=null) {
					ImageView iv=(ImageView)hdr.findViewById(R.id.ImageView01);
					iv.getLayoutParams().height=bmd.getIntrinsicHeight()/2;
					iv.getLayoutParams().width=bmd.getIntrinsicWidth()/2;
					iv.setImageDrawable(bmd);
				}
			}	
		}
	}
	
	/**
	 * Send the email to the broker after validating
	 * @param v
	 */
    public void onSend(View v){
    	// Fields are read only after validForm passes; on failure validForm has already flagged
    	// the offending field.
    	if(validForm()){
	    	final EditText email = (EditText) findViewById(R.id.email);
			EditText firstName = (EditText) findViewById(R.id.name);
			EditText phone = (EditText) findViewById(R.id.phone);
			EditText editNotes = (EditText)findViewById(R.id.editNotes);
			String firstNameStr = ProjectUtil.textFromEntry(firstName);
			String phoneStr = ProjectUtil.textFromEntry(phone);
			String emailStr = ProjectUtil.textFromEntry(email);
			String notes = ProjectUtil.textFromEntry(editNotes);
			submitForm(firstNameStr, phoneStr, emailStr, notes);
    	}
    }
    
    /**
     * Each non-empty entry is sent to trackLead as key=value and each empty one as an empty
     * string, so a blank phone yields "" rather than "phone=". In doneLoading the notes are copied
     * into the cached Email and onCancel moves on to SendEmail.
     */
    protected void submitForm(final String firstNameStr, final String phoneStr, final String emailStr, final String notes){
		SearchRunnable sr = 
			new SearchRunnable(this, 1, "Submitting form....") {	
		    @Override
		    protected void doneLoading() {
		    	if(email != null)
		    		email.setBody(notes);
		    	onCancel(null);
		    }
		    @Override
			protected void doSearch() {
				searchprovider.trackLead(firstNameStr.length()>0?"name="+firstNameStr:"", 
	    	    				phoneStr.length()>0?"phone="+phoneStr:"",
	    	    				emailStr.length()>0?"email="+emailStr:"", 
	    	    				notes.length()>0?"message="+notes:"",
	    	    				propId != null && propId.length()>0?"propId="+propId:""); 
			}		    
		};
		sr.go();    	
    }
    
    /**
     * Checks run in order and stop at the first failure, so each call focuses and flags at most
     * one field: e-mail present, e-mail well formed, confirmation identical under case-sensitive
     * equals, then phone, which may be empty but must pass isValidPhone when given.
     */
    protected boolean validForm(){
    	boolean valid = false;
    	EditText email = (EditText) findViewById(R.id.email);
		EditText cemail = (EditText)findViewById(R.id.cemail);
		EditText phone = (EditText) findViewById(R.id.phone);

		// Attaching the listeners here means an error set below clears when the user next touches
		// that field.
		email.setOnTouchListener(clear);
		cemail.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		
		String phoneStr = ProjectUtil.textFromEntry(phone);
		String emailStr = ProjectUtil.textFromEntry(email);
		String cemailStr = ProjectUtil.textFromEntry(cemail);

    	if(emailStr == null || emailStr.length() < 1){
    		email.requestFocus();
    		email.setError("E-mail cannot be empty.");
    	}else if(!ProjectUtil.isValidEmail(emailStr)){
    		email.requestFocus();
    		email.setError("E-mail is not valid.");
    	}else if(!(emailStr.equals(cemailStr))){
    		cemail.requestFocus();
    		cemail.setError("Confirm E-mail is not matching.");
    	}else if((phoneStr != null) && (phoneStr.length() > 0) && !ProjectUtil.isValidPhone(phoneStr)){
    		phone.requestFocus();
    		phone.setError("Phone number is not valid.");
    	}else{
    		valid = true;
    	}
    	return valid;
    }
    
    /**
     * Go back to previous activity
     * @param v
     */
    public void onCancel(View v) {
        // Starts SendEmail with the recipient, request type, cached Email and, when present,
        // propid; Email travels as an Intent extra, so its type must be Parcelable or
        // Serializable.
        Intent rentInt = new Intent();
        rentInt.setClassName(this, "com.lorranix.android.util.SendEmail");
        rentInt.putExtra("to",emailTo);
        rentInt.putExtra("requestType", requestType);
        rentInt.putExtra("email", email);
        if(propId != null) rentInt.putExtra("propid", propId);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing SendEmail in the task,
        // and finish removes this form either way.
        rentInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(rentInt);
        finish();
    }
  
    //used for flurry session tracking
    @Override
	public void onStart() {
	   super.onStart();
	   // Starts a Flurry session keyed by the flurry_key resource; onStop ends it.
	   FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	   FlurryAgent.setContinueSessionMillis(ActivityCommon.FLURRY_MILLIS);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
    
	/**
	 * Clears the error on any touched TextView, EditText included, and returns false so the touch
	 * still reaches normal focus and cursor handling.
	 */
	class ClearEditText implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof TextView) {
				((TextView)v).setError(null);
				return false;
			}else
				return false;
		}
	}
}
