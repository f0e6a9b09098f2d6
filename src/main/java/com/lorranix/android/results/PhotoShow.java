/*
 * Shows one property's photos in a swipeable Gallery under a header with the address, a
 * price/beds/baths line, disclaimer text and logo, on the property's brand background color. The
 * property is handed in through the static setProperty before the activity starts, and onCreate
 * copies it into curentProperty. For any position not yet in the images map, the adapter shows a
 * scaled "downloading" bitmap and queues the position. One background worker at a time pops
 * positions, downloads a sized image, stores it and asks the UI thread to refresh the adapter.
 * onPause interrupts that worker.
 */
package com.lorranix.android.results;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class PhotoShow extends AppActivity {
	/**
	 * Static handoff slot shared by every instance; it keeps the last property set until
	 * setProperty replaces it.
	 */
	private static Property tempProperty;
	protected Property curentProperty;
	protected Map<Integer, Bitmap> images = null;
	protected Bitmap _downloadingBitmap = null;

	private Thread largeImageDownloadThread = null;
	private Stack<Integer> imageDownloadRequest = new Stack<Integer>();

	private int possition;
	private PhotoShowGalleryAdapter ga = null;

	public static void setProperty(Property prop) {
		tempProperty = prop;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens the analytics session that onStop closes with onEndSession.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// set Flurry Session Continue millis to 30 minutes: 30 * 60 * 1000 =
		// 1800000
		FlurryAgent.setContinueSessionMillis((long) 30 * 60 * 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the worker's loop so it stores no more images. Positions left on the stack stay
		// there and are served by the next worker that getView starts.
		interruptImgDownloadThread();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the app was killed nothing is set up, so images stays null and no layout is set.
		if (!ProjectUtil.isAppKilled(this)) {
			// Synchronized because the worker thread writes bitmaps while the UI thread reads them
			// in getView.
			images = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
			// On a new instance this field is null, so the value from setProperty is used; from
			// here on curentProperty must be non-null.
			if (curentProperty == null) {
				curentProperty = tempProperty;
			}
			setContentView(R.layout.photo_show);

			BrandingInformation brinfo = curentProperty.getBrand();
			// The "position" extra picks the photo shown first and defaults to 0.
			possition = getIntent().getIntExtra("position", 0);

			int bgColor = 0;
			if (brinfo != null) {
				bgColor = brinfo.getBackgroundColor();
			} else {
				bgColor = getResources().getColor(R.color.app_background);
			}
			View screen = findViewById(R.id.screen);
			screen.setBackgroundColor(bgColor);
			TextView tv = (TextView) findViewById(R.id.address);
			// set price beds baths
			TextView priceBedsBaths = (TextView) findViewById(R.id.priceBedsBaths);
			String price = curentProperty != null ? curentProperty.getPrice()
					: null;
			DisplayAttributes displayAttr = curentProperty != null ? curentProperty
					.getDisplayAttr() : null;
			// Example: price "250,000", beds "3", baths "2" gives "Price:250,000\t3 Bed, 2 Bath".
			// With only beds it gives "3 Bed, ", and with nothing at all the line is hidden.
			StringBuilder builder = new StringBuilder();
			builder.append(price != null ? "Price:" + price : "");
			if (builder.length() > 0) {
				builder.append("\t");
			}
			if (displayAttr != null) {
				String beds = displayAttr.getBeds();
				String baths = displayAttr.getBaths();
				builder.append(beds != null ? beds + " Bed" + ", " : "");
				builder.append(baths != null ? baths + " Bath" : "");
			}
			if (builder.length() > 0) {
				priceBedsBaths.setText(builder.toString());
				priceBedsBaths.setVisibility(View.VISIBLE);
			} else {
				priceBedsBaths.setVisibility(View.GONE);
			}
			TextView lister = (TextView) findViewById(R.id.lister);
			ImageView brLogo = (ImageView) findViewById(R.id.brLogo);

			String address = curentProperty.getAddress();
			// Addresses of zero or one character show as empty, and newlines become spaces so the
			// address stays on one line.
			if (address != null && address.length() > 1) {
				tv.setText(address.replace('\n', ' '));
			} else {
				tv.setText("");
			}

			Bitmap bmp = curentProperty.getDisclaimerLogo();
			String text = curentProperty.getDisclaimer();
			if (text != null) {
				lister.setText(text);
			} else {
				lister.setText("");
			}

			if (bmp != null) {
				brLogo.setImageBitmap(bmp);
				brLogo.setVisibility(View.VISIBLE);
			} else {
				brLogo.setVisibility(View.GONE);
			}

			Gallery gallery = (Gallery) findViewById(R.id.photos);
			ga = new PhotoShowGalleryAdapter();
			gallery.setAdapter(ga);
			gallery.setSelection(possition);
		}
	}

	/**
	 * Requests go on a stack, so the most recently shown position is fetched first. A new worker
	 * starts when none is running or the running one was interrupted; otherwise the running one
	 * picks the request up.
	 */
	private synchronized void downloadCurrentImage(int pos) {
		// Starts a new worker when there is none, when the last one has finished, or when it was
		// interrupted but is still alive.
		if (largeImageDownloadThread == null
				|| !largeImageDownloadThread.isAlive()
				|| largeImageDownloadThread.isInterrupted()) {
			// Pushing before the start lets the new worker find the request on its first check.
			imageDownloadRequest.push(pos);
			downloadInNewThread();
		} else {
			imageDownloadRequest.push(pos);
		}
	}

	public synchronized void interruptImgDownloadThread() {
		if (largeImageDownloadThread != null
				&& largeImageDownloadThread.isAlive())
			largeImageDownloadThread.interrupt();
	}

	/**
	 * Synchronized on the activity, the same lock as downloadCurrentImage and the worker's exit
	 * block, so replacing largeImageDownloadThread never overlaps those checks.
	 */
	private synchronized void downloadInNewThread() {
		largeImageDownloadThread = new Thread() {
			public void run() {				
				int curPos;

				while (imageDownloadRequest.size() > 0 && !isInterrupted()) {

					curPos = imageDownloadRequest.pop();

					// Skips positions that are already cached, so a position pushed twice by
					// repeated getView calls is downloaded once.
					if (images.get(curPos) == null && curentProperty != null) {
						String baseURL = curentProperty.getImageUrl(curPos);
						if (baseURL != null) {
							StringBuilder url = new StringBuilder(baseURL);
							// The requested height comes from the device width and the width from
							// the device height. Example: width 480 and height 800 give height=360
							// and width=720.
							url.append("&height=").append(
									(int) (ProjectUtil.DEVICE_WIDTH * 0.75));
							url.append("&width=").append(
									(int) (ProjectUtil.DEVICE_HEIGHT * 0.9));
							url.append("&quality=").append("0.6");

							Bitmap downloaded = DataProvider
									.downloadBitmap(url.toString());
							// A failed download becomes NO_PHOTO scaled to the request box. If
							// NO_PHOTO is also null, a null is stored, so get still returns null
							// and getView queues the position again.
							if (downloaded == null
									&& ProjectUtil.NO_PHOTO != null)
								// scale NO_PHOTO to the right size in order to
								// avoid a gigantic photo
								downloaded = Bitmap
										.createScaledBitmap(
												ProjectUtil.NO_PHOTO,
												(int) (ProjectUtil.DEVICE_HEIGHT * 0.9),
												(int) (ProjectUtil.DEVICE_WIDTH * 0.9),
												false);
							// An interrupted worker drops its result, so nothing is stored after
							// onPause.
							if (!isInterrupted()) {
								images.put(curPos, downloaded);
								// The adapter may only be changed on the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										ga.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
				// A request pushed after the loop's last check is served by a new worker; a request
				// pushed after this block finds no worker and starts one.
				synchronized (PhotoShow.this) {
					// Only the worker still recorded as current clears the field, so an older
					// worker can't erase a newer worker's reference.
					if (largeImageDownloadThread == this) {
						largeImageDownloadThread = null;
						if (imageDownloadRequest.size() > 0 && !isInterrupted()) {
							downloadInNewThread();
						}
					}
				}
			}
		};
		largeImageDownloadThread.start();
	}

	class PhotoShowGalleryAdapter extends BaseAdapter {
		/*
		 * Returns at least 1 so a placeholder is shown when there are no
		 * images
		 */
		@Override
		public int getCount() {
			int count = curentProperty != null ? curentProperty.getImageCount()
					: 0;
			return count > 0 ? count : 1;
		}

		@Override
		public Object getItem(int possition) {
			return null;
		}

		@Override
		public long getItemId(int possition) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = View.inflate(parent.getContext(),
						R.layout.photo_downloading_layout, null);
			}
			// Scaled once and cached in the field, then shared by every empty position. Example:
			// height 800 and width 480 give 640 by 360.
			if (_downloadingBitmap == null) {
				Bitmap tmp = ProjectUtil.RES_DOWNLOADING;
				_downloadingBitmap = Bitmap.createScaledBitmap(tmp,
						(int) (ProjectUtil.DEVICE_HEIGHT * 0.8),
						(int) (ProjectUtil.DEVICE_WIDTH * 0.75), false);
			}
			View progressbar = view.findViewById(R.id.progressBarLayout);
			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			TextView count = (TextView) view.findViewById(R.id.imageCount);
			// Example: the third item of twelve reads "3 of 12".
			count.setText((pos + 1) + " of " + getCount());

			Bitmap bmp = images.get(pos);
			if (bmp != null) {
				thumb.setImageBitmap(bmp);
				progressbar.setVisibility(View.GONE);
			} else {
				thumb.setImageBitmap(_downloadingBitmap);
				progressbar.setVisibility(View.VISIBLE);
				// Queues the missing position; the worker's notifyDataSetChanged then brings
				// getView back here to show the bitmap.
				downloadCurrentImage(pos);
			}
			return view;
		}
	}
}
