/*
 * Adapts an AbstractPlace's children to list rows. The place count and whether a footer row is
 * needed are cached by countPlaces and recomputed only in the constructor and in
 * notifyDataSetChanged. So the list's count stays fixed between notifications, even while a
 * background search appends places. Missing thumbnails are downloaded by one loader thread, which
 * posts a notification to the main looper after each success.
 */
package com.lorranix.android.results.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

/**
 * Rows for the places of a location or a result set: thumbnail, street, price and beds/baths (or
 * the unit count of a location). When more places can be fetched, a last row offers the next
 * page. Missing thumbnails are fetched in the background. The rows it counts change on the UI
 * thread only, when it is built or notified, so a page read in the background shows once the
 * screen notifies it.
 */
public class PropertyListAdapter extends BaseAdapter {
	private final AbstractPlace parent;
	private final BrandingInformation brand;
	private Thread thumbLoader;
	private int places;
	private boolean more;

	public PropertyListAdapter(AbstractPlace parent, BrandingInformation brand) {
		this.parent = parent;
		this.brand = brand;
		countPlaces();
	}

	private void countPlaces() {
		places = parent.placeCount();
		more = parent.hasMore();
	}

	@Override
	public void notifyDataSetChanged() {
		countPlaces();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		// Example: 10 places out of 25 gives 11 rows, row 10 being the footer.
		return places + (more ? 1 : 0);
	}

	public Object getItem(int position) {
		return parent.getPlace(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup group) {
		if (position >= places) {
			// The footer is inflated fresh every time; only rows with an AddressText view are
			// reused below, so a recycled footer is never filled as a place.
			return View.inflate(group.getContext(), R.layout.search_list_footer, null);
		}
		View row = convertView != null && convertView.findViewById(R.id.AddressText) != null ? convertView
				: View.inflate(group.getContext(), R.layout.individual_result, null);
		AbstractPlace place = parent.getPlace(position);
		DisplayAttributes attr = place.getDisplayAttr();
		TextView address = (TextView) row.findViewById(R.id.AddressText);
		TextView price = (TextView) row.findViewById(R.id.PriceText);
		TextView details = (TextView) row.findViewById(R.id.BedsBathsText);
		address.setText(place.getStreet() + ", " + place.getCity());
		price.setText(attr != null && attr.getDisplayPrice() != null ? attr.getDisplayPrice() : "");
		// A location shows its unit count instead of rooms.
		details.setText(place instanceof Location ? ((Location) place).getTotalPlaces() + " units"
				: attr.getBeds() + " beds, " + attr.getBaths() + " baths, " + attr.getSqft() + " sq.ft.");
		if (brand != null) {
			address.setTextColor(brand.getTextColor());
			price.setTextColor(brand.getTextColor());
			details.setTextColor(brand.getTextColor());
		}
		Bitmap thumb = place.getThumbnail();
		((ImageView) row.findViewById(R.id.ResultThumbnail)).setImageBitmap(thumb != null ? thumb : ProjectUtil.RES_DOWNLOADING);
		if (thumb == null) {
			// Asks for the loader each time a row lacks a thumbnail; the call returns at once
			// while a loader is still running.
			loadThumbnails();
		}
		return row;
	}

	private synchronized void loadThumbnails() {
		// The synchronized method and the isAlive check keep it to one loader thread at a time.
		if (thumbLoader != null && thumbLoader.isAlive()) {
			return;
		}
		thumbLoader = new Thread() {
			public void run() {
				// placeCount is read on each pass, so places appended while the loader runs are
				// covered too.
				for (int i = 0; i < parent.placeCount(); i++) {
					AbstractPlace place = parent.getPlace(i);
					// Only a successful 120 by 90 download posts a refresh.
					if (place.getThumbnail() == null && place.downloadThumbnail(120, 90) != null) {
						post();
					}
				}
			}
		};
		thumbLoader.start();
	}

	private void post() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Runs on the main thread, and also recounts the places.
				notifyDataSetChanged();
			}
		});
	}
}
