/*
 * Variant of ContactFormT2 on contact_form_3 that keeps its submission, alerts and cancel but only
 * requires a valid e-mail.
 */
package com.lorranix.android.search.contact;

import android.widget.EditText;

import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;

public class ContactFormT3 extends ContactFormT2 {

    /**
     * Overrides the layout chosen by the ContactFormT2 constructor, which runs first.
     */
    public ContactFormT3(){
    	VIEW_ID = R.layout.contact_form_3;
    }
    
    
    /**
     * Name and phone still get the error-clearing listener but are not checked; only a present,
     * well-formed e-mail is required.
     */
    protected boolean validForm(){
    	boolean valid = false;
    	EditText email = (EditText) findViewById(R.id.email);
		EditText name = (EditText)findViewById(R.id.name);
		EditText phone = (EditText) findViewById(R.id.phone);

		email.setOnTouchListener(clear);
		name.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);

		String emailStr = ProjectUtil.textFromEntry(email);

    	if(emailStr == null || emailStr.length() < 1){
    		email.requestFocus();
    		email.setError("E-mail cannot be empty.");
    	}else if(!ProjectUtil.isValidEmail(emailStr)){
    		email.requestFocus();
    		email.setError("E-mail is not valid.");
    	}else{
    		valid = true;
    	}
    	return valid;
    }

}
