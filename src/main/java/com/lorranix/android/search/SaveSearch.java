/*
 * Lets the user name and save either the current search or one property, chosen by the "savetype"
 * extra. setSaveName is called before launch and fills a static suggested name from a result list
 * or a property, which onCreate puts into the entry field. The Save button or the first Enter key
 * runs doSave, which calls the server on a SearchRunnable and finishes the activity when that is
 * done. Coming back to this screen through onRestart closes it.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class SaveSearch extends ActivityCommon implements View.OnClickListener{
	private static final String PROPERTY_INITIAL = "Name The Property";
	private static final String SEARCH_INITIAL = "Name Your Search";
	/**
	 * Both flags are static and set to true after every save attempt, whether or not the save
	 * succeeded.
	 */
	public static boolean savePropFlag=true;
	public static boolean saveSearchFlag=true;
	
	/**
	 * Static, so it keeps the last value from setSaveName across instances; onCreate only reads
	 * it.
	 */
	private static String _suggestedName;
	public static final int SAVE_PROPERTY =0;
	public static final int SAVE_SEARCH = 1;
	private static int _saveType;
	private static String _propertyId;
	/**
	 * Guards only the Enter key; the Save button can still call doSave again.
	 */
	private boolean _notSavedYet = true;

	private EditText _saveName;
	private Button _saveButton;
	private TextView _savePrompt;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and views are set up only when isAppKilled is false; otherwise the fields
		// stay null.
		if(!ProjectUtil.isAppKilled(this)){
			setContentView(R.layout.save_search);
			addHeaderBar();
			Intent intent= getIntent();
			// A missing "savetype" extra means saving the current search; "saveid" is used only
			// for SAVE_PROPERTY.
			_saveType = intent.getIntExtra("savetype", SAVE_SEARCH);
			_propertyId = intent.getStringExtra("saveid");
			
			_saveName = (EditText)findViewById(R.id.EditSearchName);
			_savePrompt = (TextView)findViewById(R.id.TextView01);
			_saveButton=(Button)findViewById(R.id.SaveButton);
			_saveButton.setOnClickListener(this);
			setTexts();
		}
	}
	
	/**
	 * Brand colour and image, falling back to login_header, with the image shown at half its
	 * intrinsic size, e.g. 200x60 becomes 100x30.
	 */
	protected void addHeaderBar(){
		ViewGroup hdr=(ViewGroup)findViewById(R.id.HeaderBar);
		if (hdr!=null)
		{
			_brandConfig=SearchProvider.getHomeBrand();
			if (_brandConfig!=null)
			{
			hdr.setBackgroundColor(_brandConfig.getHeaderColor());
			BitmapDrawable bmd=_brandConfig.getHeaderImage();
			if (bmd==null){
				bmd= new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
			}

			if (bmd!=null)
			{
				ImageView iv=(ImageView)hdr.findViewById(R.id.ImageView01);
				iv.getLayoutParams().height=bmd.getIntrinsicHeight()/2;
				iv.getLayoutParams().width=bmd.getIntrinsicWidth()/2;
				iv.setImageDrawable(bmd);
			}
			}
		}  
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean retVal=false;

		//The first Enter key press saves
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && _notSavedYet) {
			doSave();
			_notSavedYet=false;
			retVal = true;
		}
		else{
			retVal=super.dispatchKeyEvent(event);
		}
		return retVal;
	}
	
	
	private void setTexts(){
		if (_saveType==SAVE_PROPERTY)
		{
			_saveButton.setText("Save Your Property");
			_savePrompt.setText(PROPERTY_INITIAL);
		}
		else
		{
			_saveButton.setText("Save Your Search");
			_savePrompt.setText(SEARCH_INITIAL);
		}
		_saveName.setText(_suggestedName);
	}
	
	@Override 
	public void onRestart(){
		super.onRestart();
		finish();
	}
	
	private void doSave(){
		String txt = ProjectUtil.textFromEntry(_saveName);
		// A null or empty name shows an alert and never reaches the server.
		if ( txt == null || txt.equals("")) 
		{
			doAlertDialog(getString(R.string.no_savename_error),false);
		}
		else
		{
			final Activity act=this;
			// doSearch picks the server call from _saveType. An empty or null result is replaced
			// by DataProvider.getLastError(), and showErrorDialog is called with the result every
			// time. doneLoading then closes this screen.
			SearchRunnable savethread= new SearchRunnable(this) {
				
				@Override
				protected void doSearch() {
					String result=null;
					if (_saveType==SAVE_SEARCH)
					{
						result= _server.saveCurrentSearch(txt);
						saveSearchFlag=true;
					}
					else{
						result= _server.saveProperty(_propertyId, txt);
						savePropFlag=true;
					}
					if (result==null || result.length() <1){
						result=DataProvider.getLastError();
					}
					showErrorDialog(result, null);
				}
				
				@Override
				protected void doneLoading() {
					act.finish();
				}
			};
			savethread.go();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(_saveButton))
		{doSave();}
	}
	
	/**
	 * A property gives street + basic display + " Price:" + price, e.g. "12 Oak St 3bd 2ba
	 * Price:250000". A basic display containing "null" becomes a single space. A list overrides
	 * this with a prefix from its search type plus the first place's street, or its zip for type
	 * 5, so the list needs at least one place.
	 */
	public static void setSaveName(PlaceResults list, AbstractPlace prop){
		_suggestedName="";
		if (prop!=null)
		{
			String bedsBath = "";
			if(prop instanceof Property){
				bedsBath += " " + ((Property)prop).getBasicDisplay();
				if(bedsBath.contains("null"))
					bedsBath = " ";
			}
			DisplayAttributes da=prop!=null ? prop.getDisplayAttr() : null;
			String price=da!=null ? da.getDisplayPrice() : null;
			_suggestedName=prop.getStreet()+ bedsBath + (price!=null ? " Price:"+ price : "");
		}
		if (list!=null)
		{
			String first=list.getPlace(0).getStreet();
			switch(list.getSearchType()){
			case 0:
				_suggestedName="GPS - " + first;
				break;
			case 1:
			case 8:
				_suggestedName="Map - " + first;
				break;
			case 2:
				_suggestedName="Address - " + first;
				break;
			case 3:
				_suggestedName="Neighborhood Search - " + first;
				break;
			case 4:
				_suggestedName="Hot Pick - " + first;
				break;
			case 5:
				_suggestedName="Zipcode - "+list.getPlace(0).getZip();
				break;
			case 6:
				_suggestedName="MLS Number for "+ first;
				break;
			default:
				_suggestedName=first;
			}
		}
	}
}
