/*
 * Holds one brand's resolved look: colors parsed from strings, phone number, name, display name,
 * email, and header and splash images. It is filled either from a BrandingInfo XML object passed
 * to the constructor or through the setters. The header image comes from the XML object when one
 * was given. Otherwise it comes from bytes kept from an earlier download, or it is downloaded once
 * from the stored URL. colorizeTextControl rebuilds a selected/enabled color list from the current
 * colors and applies it with the background color.
 */
package com.lorranix.android.data;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;

public class BrandingInformation {
	private int brandLevel;
	private BrandingInfo brinfo;
	private int backgroundColor;
	private int textColor;
	private int highlightedTextColor;
	private ColorStateList colorStates;
	private int headerColor;
	private int headerTextColor;
	private String whisperNumber;
	private String brandName;
	private byte[] headerImage; // downloaded header bytes, kept so the url isn't fetched again
	/**
	 * Stays white until a non-null color string is set.
	 */
	private int splashBackgroundColor = Color.WHITE;
	private String headerImageUrl=null;
	private String email;
	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private byte[] splashImage;
	private String splashImageUrl=null;

	public int getBrandLevel()
	{
		return brandLevel;
	}

	public void setSplashBackgroundColor(String c){
		if (c!=null)
			splashBackgroundColor=Color.parseColor(c);
	}
	public int getSplashBackgroundColor(){
		return splashBackgroundColor;
	}
	public void setBrandLevel(int brandLevel)
	{
		this.brandLevel = brandLevel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public BrandingInfo getBrinfoXmlObject(){
		return brinfo;
	}

	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on an
	 * unparseable string, so each of these setters needs a valid color.
	 */
	public void setColor(String c) {
		backgroundColor = Color.parseColor(c);
	}

	public void setTextColor(String c) {
		textColor = Color.parseColor(c);
	}

	public int getTextColor(){
		return textColor;
	}
	public int getHeaderTextColor(){return headerTextColor;}

	public void setHighlightedText(String c) {
		highlightedTextColor = Color.parseColor(c);
	}

	public int getHighlightedTextColor(){
		return highlightedTextColor;
	}

	public void setHighlightedColor(String c) {
	}

	public void setHeaderColor(String c) {
		headerColor = Color.parseColor(c);
	}

	public void setHeaderTextColor(String c) {
		headerTextColor = Color.parseColor(c);
	}

	public void setBrandPhone(String num) {
		whisperNumber = num;
	}

	public void setBrandName(String name) {
		brandName = name;
	}
	/**
	 * With a null argument every color stays 0, the splash color stays white, and getHeaderImage
	 * relies only on what setImageUrl stored.
	 */
	public BrandingInformation(BrandingInfo brinfo) {
		if (brinfo!=null) {

			this.brinfo = brinfo;
			this.setColor(brinfo.getColor());
			this.setTextColor(brinfo.getTextColor());
			// The highlighted text color is taken from the header text color.
			this.setHighlightedText(brinfo.getHeaderTextColor());

			this.setHeaderColor(brinfo.getHeaderColor());
			this.setHeaderTextColor(brinfo.getHeaderTextColor());
			this.setBrandPhone(brinfo.getPhone());
			this.setBrandName(brinfo.getName());
			this.setSplashBackgroundColor(brinfo.getSplashBackgroundColor());
			this.setDisplayName(brinfo.getDisplayName());
			// The master image is preferred and the plain image is the fallback. Its URL becomes
			// the header URL.
			BrandInfoImage brimage = brinfo.getMasterImage();
			if (brimage == null)
				brimage = brinfo.getImage();
			headerImageUrl = brimage.getImageURL();
			this.setBrandLevel(brinfo.getBrandLevel());
		}
	}

	public void colorizeTextControl(TextView txt) {
		// Rebuilt on each call so color setters called after construction take effect.
		buildColorStates();
		txt.setBackgroundColor(backgroundColor);
		txt.setTextColor(colorStates);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getHeaderColor() {
		return headerColor;
	}

	public String getBrandNumber() {
		return whisperNumber;
	}

	public String getBrandName() {
		return brandName;
	}
	
	public BitmapDrawable getHeaderImage() {
		Bitmap bm=null;
		BitmapDrawable drawable=null;
		// The XML image wins whenever an XML object was given, even if bytes or a URL were set
		// later.
		if (brinfo!=null) {
			BrandInfoImage brImage = brinfo.getMasterImage();
			if (brImage == null)
				brImage = brinfo.getImage();
			bm = brImage.getImageBitMap();
		}else if (headerImage!=null){
			bm=BitmapFactory.decodeByteArray(headerImage,0,headerImage.length);
		}else if (headerImageUrl!=null){
			// The bytes are kept so later calls decode them without fetching again. A failed
			// download leaves null, so the next call retries.
			headerImage= DataProvider.downloadBitmapBytes(headerImageUrl);
			if (headerImage!=null){
				bm=BitmapFactory.decodeByteArray(headerImage,0,headerImage.length);
			}
		}

		if (bm != null) {
			drawable = new BitmapDrawable(bm);
			drawable.setGravity(Gravity.CENTER);
		}
		return drawable;
	}

	private void buildColorStates() {// builds the text color states that colorizeTextControl sets, from the current colors

		// ColorStateList uses the first matching row, so a selected view gets the highlighted
		// color before the enabled row is checked.
		int states[][] = { { android.R.attr.state_selected },
				{ android.R.attr.state_enabled }, };
		int color[] = { highlightedTextColor, textColor };
		colorStates = new ColorStateList(states, color);
	}

	public void setImageUrl(String url) {
		if (url!=null){
			// Requests twice 65% of the header height and twice 60% of the device width. E.g. a
			// header height of 100 and a device width of 720 give "&height=130&width=864". The
			// download runs at once on the calling thread.
			this.headerImageUrl = url+"&height=" + ((int) (ProjectUtil.getHeaderHeight() * 0.65f)*2)+"&width="+((int)(ProjectUtil.DEVICE_WIDTH * 0.6f)*2);
			headerImage= DataProvider.downloadBitmapBytes(headerImageUrl);
		}
	}

	public void setSplashImage(String url){
		if (url!=null){
			this.splashImageUrl=url;
			// Downloads immediately on the calling thread. A null URL leaves the earlier URL and
			// bytes in place.
			splashImage=DataProvider.downloadBitmapBytes(url);
		}
	}
}
