/*
 * Variant of the contact form on contact_form_2: it requires name, e-mail and phone, has no
 * confirm e-mail box, and after trackLead shows a success or error alert instead of passing to
 * SendEmail, while cancel just closes the screen.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class ContactFormT2 extends ContactForm {

    /**
     * Sets the layout before the inherited onCreate inflates VIEW_ID.
     */
    public ContactFormT2(){
    	VIEW_ID = R.layout.contact_form_2;
    }
    
    
    /**
     * Validates in order and stops at the first failure: name present and accepted by isValidName,
     * e-mail present and valid, phone present and valid. Unlike the base form, an empty phone
     * fails.
     */
    protected boolean validForm(){
    	boolean valid = false;
    	EditText email = (EditText) findViewById(R.id.email);
		EditText name = (EditText)findViewById(R.id.name);
		EditText phone = (EditText) findViewById(R.id.phone);

		email.setOnTouchListener(clear);
		name.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		
		String phoneStr = ProjectUtil.textFromEntry(phone);
		String emailStr = ProjectUtil.textFromEntry(email);
		String nameStr = ProjectUtil.textFromEntry(name);

		if(nameStr == null || nameStr.length() < 1){
    		name.requestFocus();
    		name.setError("Name cannot be empty.");
    	}else if(!ProjectUtil.isValidName(nameStr)){
    		name.requestFocus();
    		name.setError("Please enter your name as \"FirstName LastName\".");
    	}else if(emailStr == null || emailStr.length() < 1){
    		email.requestFocus();
    		email.setError("E-mail cannot be empty.");
    	}else if(!ProjectUtil.isValidEmail(emailStr)){
    		email.requestFocus();
    		email.setError("E-mail is not valid.");
    	}else if(phoneStr == null || phoneStr.length() < 1){
    		phone.requestFocus();
    		phone.setError("Phone number cannot be empty.");
    	}else if(!ProjectUtil.isValidPhone(phoneStr)){
    		phone.requestFocus();
    		phone.setError("Phone number is not valid.");
    	}else{
    		valid = true;
    	}
    	return valid;
    }

	
	/**
	 * Only closes this screen; nothing is forwarded to SendEmail.
	 */
	public void onCancel(View v) {
        finish();
	}
	
	/**
	 * Same prefill as the base form without the confirm e-mail box; the device phone is used only
	 * when it has at least 10 characters.
	 */
	protected void fillData(Email email){
		if(email != null){
			EditText editNotes = (EditText) findViewById(R.id.editNotes);
			EditText name = (EditText) findViewById(R.id.name);
			EditText emailid = (EditText) findViewById(R.id.email);
			EditText phone = (EditText) findViewById(R.id.phone);
			String dPhone = ProjectUtil.getDevicePhoneNumber(this);
            if(dPhone == null || dPhone.length()<10)
                   dPhone = email.getPhone();
			phone.setText(dPhone);
			name.setText(email.getName());		
			editNotes.setText(email.getBody());			
			emailid.setText(ProjectUtil.getDeviceEmail(this));
		}
	}
	
    /**
     * Keeps the Response from trackLead so doneLoading can report it: a message equal to
     * "Successful", ignoring case, shows the success alert, while a null response or any other
     * message shows the retry alert. The typed notes are still copied into the cached Email.
     */
    protected void submitForm(final String firstNameStr, final String phoneStr, final String emailStr, final String notes){
		SearchRunnable sr = 
			new SearchRunnable(this, 1, "Submitting form....") {
				Response response = null;
		    @Override
		    protected void doneLoading() {
		    	if(email != null)
		    		email.setBody(notes);
				if (response!=null && "Successful".equalsIgnoreCase(response.getMessage())) {
					ProjectUtil.doAlertDialog("Message sent.", ContactFormT2.this, true);
				} else {
					ProjectUtil.doAlertDialog("Error in sending, Please try again!", ContactFormT2.this, false);
				}
		    }
		    @Override
			protected void doSearch() {
				response = searchprovider.trackLead(firstNameStr.length()>0?"name="+firstNameStr:"", 
	    	    				phoneStr.length()>0?"phone="+phoneStr:"",
	    	    				emailStr.length()>0?"email="+emailStr:"", 
	    	    				notes.length()>0?"message="+notes:"",
	    	    				propId != null && propId.length()>0?"propId="+propId:""); 
			}		    
		};
		sr.go();    	
    }

}
