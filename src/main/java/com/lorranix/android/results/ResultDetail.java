/*
 * Shows one property from the result set that SearchResultsBase provides. onCreate picks the place
 * from the intent, fetches the property's details through a SearchRunnable when needsData says so,
 * and only then fills the views in showProperty. The photo, share, call and save actions all work
 * on the property chosen here and ignore any position passed to them.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

/**
 * One property's details: the place "searchpos" of the result set (or its unit "unitpos"). Its
 * photo opens PhotoShow; contact, share and save act on this property.
 */
public class ResultDetail extends SearchResultsBase {
	private Property property;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing() || results == null) {
			return;
		}
		FLURRY_LOG_TAG = "01-Property Details";
		setContentView(R.layout.result_detail);
		// Without "searchpos" the remembered position is used, and -1 becomes 0.
		currentPosition = getIntent().getIntExtra("searchpos", Math.max(currentPosition, 0));
		AbstractPlace place = results.getPlace(currentPosition);
		int unit = getIntent().getIntExtra("unitpos", -1);
		// A location is replaced by one of its units. Example: searchpos 3 on a location with no
		// unitpos gives its unit 0, and unitpos 2 gives unit 2. A property with no unitpos is kept
		// as it is.
		if (place != null && (unit >= 0 || !(place instanceof Property))) {
			place = place.getPlace(Math.max(unit, 0));
		}
		property = (Property) place;
		addHeaderBar();
		if (property.needsData()) {
			new SearchRunnable(this, 1, "Fetching Property information...") {
				@Override
				protected void doSearch() {
					property.forwardFill();
				}

				@Override
				protected void doneLoading() {
					showProperty();
				}
			}.go();
		} else {
			showProperty();
		}
	}

	private void showProperty() {
		DisplayAttributes attr = property.getDisplayAttr();
		// A multi-line address is shown on one line, with each newline turned into a space.
		setText(R.id.address, property.getAddress().replace('\n', ' '));
		setText(R.id.price, attr.getDisplayPrice());
		setText(R.id.beds, attr.getBeds() + " beds");
		setText(R.id.baths, attr.getBaths() + " baths");
		setText(R.id.sqft, attr.getSqft() + " sq.ft.");
		setText(R.id.propertyType, property.getTypeLabel());
		setText(R.id.ResultDescription, property.getDescription());
		setText(R.id.ResultLister, property.getDisclaimer());
		ImageView logo = (ImageView) findViewById(R.id.ResultBRLogo);
		logo.setImageBitmap(property.getDisclaimerLogo());
		logo.setVisibility(property.getDisclaimerLogo() != null ? View.VISIBLE : View.GONE);
		final ImageView photo = (ImageView) findViewById(R.id.PropertyImage);
		// The downloading placeholder stays until the thumbnail fetch ends; if there is still no
		// thumbnail then, the no-photo image replaces it.
		photo.setImageBitmap(property.getThumbnail() != null ? property.getThumbnail() : ProjectUtil.RES_DOWNLOADING);
		if (property.getThumbnail() == null) {
			new SearchRunnable(this, 2) {
				@Override
				protected void doSearch() {
					// Asks for a 4:3 image as wide as the device, for example 480 by 360.
					property.downloadThumbnail(ProjectUtil.DEVICE_WIDTH, ProjectUtil.DEVICE_WIDTH * 3 / 4);
				}

				@Override
				protected void doneLoading() {
					photo.setImageBitmap(property.getThumbnail() != null ? property.getThumbnail() : ProjectUtil.NO_PHOTO);
				}
			}.go();
		}
	}

	/**
	 * Null text is shown as an empty string, so missing fields leave blank views.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text != null ? text : "");
	}

	/**
	 * Opens the photos at the first one.
	 */
	public void onPhoto(View v) {
		FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Photos");
		PhotoShow.setProperty(property);
		Intent photos = new Intent(this, PhotoShow.class);
		photos.putExtra("position", 0);
		startActivity(photos);
	}

	@Override
	public void handleShare(int pos) {
		shareProperty(property);
	}

	@Override
	protected void handleCall(int pos) {
		ProjectUtil.displayContactDialog(this, property.getBrand(), property);
	}

	/**
	 * Saves this property (SaveSearch with save type 0), after a login where saving needs one.
	 */
	@Override
	protected void onSave() {
		// A login screen comes first only when this session isn't the secure login session and the
		// server's response says saving favorites needs one; otherwise the save screen gets this
		// property's id.
		if (!DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)
				&& ProjectUtil.isSaveFavSecured(searchprovider.getServerResp())) {
			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", null, false);
		} else {
			SaveSearch.setSaveName(null, property);
			ProjectUtil.sendIntent(this, "com.lorranix.android.search.SaveSearch", "savetype", SaveSearch.SAVE_PROPERTY, "saveid", property.getPropertyId());
		}
	}
}
