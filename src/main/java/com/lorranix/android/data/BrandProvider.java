/*
 * Keeps one shared instance that supplies the login splash bitmap and refreshes it from a
 * server-described image. A caller first hands in a descriptor of image URL and server timestamp
 * through setLoginBitmap, then calls updateLoginSplash. That compares the descriptor against the
 * timestamp and URL last saved in shared preferences, and downloads when either is newer or
 * different. A download writes the bytes to a private file, to the database image cache and to
 * preferences. getLoginSplash reads back from that database cache and falls back to the bundled
 * splash resource. Per-channel descriptors are also collected, keyed by app code and brand name.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;
import com.lorranix.android.db.DBhelper;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BrandProvider {
	private static BrandProvider _thisRef = new BrandProvider();

	private BrandBitmap _loginSplash;
	/**
	 * Keys are the app code followed by the filtered brand name, e.g. app code 5 with brand "My
	 * Brand" gives "5My_Brand".
	 */
	private Map<String, BrandBitmap> _channelSplashes = new HashMap<String, BrandBitmap>();

	/**
	 * These suffixes are appended to a file name to form preference keys, e.g.
	 * "login.PNG-timestamp" and "login.PNG-url".
	 */
	private final static String TIMESUFFIX = "-timestamp";
	private final static String URLSUFFIX = "-url";

	private final static String PREFSNAME = "saprefs";

	private final static String SPLASHFILE = "login.PNG";

	private BrandProvider() {}

	protected static class BrandBitmap {
		private final String _imgUrl;
		private final String _timestamp;

		public BrandBitmap(String url, String time) {
			_imgUrl = url;
			_timestamp = time;
		}

		/**
		 * updateLoginSplash does nothing unless both parts were supplied.
		 */
		public boolean isValid() {
			return _imgUrl != null && _timestamp != null;
		}
	}

	public static BrandProvider getInstance() {
		return _thisRef;
	}

	public Bitmap getLoginSplash(Context c) {
		return getSplashFile(c, SPLASHFILE);
	}

	public void updateLoginSplash(Context c)
	{
		// Nothing is checked or downloaded until setLoginBitmap has stored a descriptor with both
		// URL and timestamp.
		if(_loginSplash != null && _loginSplash.isValid())
		{
			updateSplashFile(c, SPLASHFILE, _loginSplash);
		}
	}

	/**
	 * Each space, slash, backslash and comma becomes an underscore, then one pass collapses
	 * doubled underscores, e.g. "A, B" becomes "A__B" and then "A_B".
	 */
	private String filterFileName(String name) {
		String bname = name;
		bname = bname.replace(' ', '_');
		bname = bname.replace('/', '_');
		bname = bname.replace('\\', '_');
		bname = bname.replace(',', '_');
		bname = bname.replace("__", "_");

		return bname;
	}



	/**
	 * On first run the stored URL is empty and the stored time is a fully cleared calendar, so the
	 * URL check alone forces a download.
	 */
	private void updateSplashFile(Context c, String fname, BrandBitmap bm)
	{

		Calendar servertime = parseTimeStamp(bm._timestamp);
		Calendar localtime = getStoredTimestamp(c, fname);


		String furl = getStoredUrl(c, fname);

		if(servertime.after(localtime) || !bm._imgUrl.equals(furl)) {
			downloadFile(c, fname, fname, bm);
		}

	}

	protected void setLoginBitmap(BrandBitmap lbm)
	{

			_loginSplash = lbm;

	}

	protected void setChannelBitmap(BrandBitmap bm, String brandname, int appcode)
	{
		String key;

		// An empty or null brand name falls back to the configured brand name from SearchProvider.
		if(brandname != null && !brandname.equals(""))
			key = Integer.toString(appcode) + filterFileName(brandname);
		else {
			String bname = SearchProvider.getInstance().getBrandConfig().getBrandName();
			bname = filterFileName(bname);
			key = Integer.toString(appcode) + bname;
		}

		_channelSplashes.put(key, bm);
	}


	private Bitmap getSplashFile(Context c, String fname)
	{
		Bitmap imageBitMap;
		try {
			// Reads the same cache slot that downloadFile writes and publishes it on the shared
			// DataProvider field. A missing entry or an undecodable one falls back to the bundled
			// splash. Any exception yields null instead.
			DataProvider.splashImage = DBhelper.getDefaultInstace().getCachedImage(13);

			if (DataProvider.splashImage != null) {
				imageBitMap = DataProvider.splashImage.getImageBitMap();
				if (imageBitMap == null)
					imageBitMap = BitmapFactory.decodeResource(c.getResources(), R.drawable.splash);
			} else {
				imageBitMap = BitmapFactory.decodeResource(c.getResources(), R.drawable.splash);
			}
		} catch (Exception e) {
			CrashReporter.Log("error opening splash file " + CrashReporter.getStackTrace(e));
			imageBitMap = null;
		}
		return imageBitMap;
		}

	private void downloadFile(Context c, String fname, String prefname, BrandBitmap bm)
	{
		// A null download writes nothing and leaves the preferences unchanged, so the next update
		// tries again.
		byte[] filedata = DataProvider.downloadBitmapBytes(bm._imgUrl);

		if(filedata != null)
		{
			try {

				FileOutputStream fs = c.openFileOutput(fname, Context.MODE_PRIVATE);
				try {
					fs.write(filedata);
				} finally {
					fs.close();
				}
				DBhelper.getDefaultInstace().insertImage(13, filedata);


				// Preferences are written only after the file and cache succeed, so an earlier
				// failure keeps the old timestamp and URL and forces a retry.
				SharedPreferences prefhandle = c.getSharedPreferences(PREFSNAME,Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefhandle.edit();
				ed.putString(prefname + TIMESUFFIX, bm._timestamp);
				ed.putString(prefname + URLSUFFIX, bm._imgUrl);

				ed.commit();
			}
			catch(Exception e)
			{
				CrashReporter.Log("error downloading splash " + CrashReporter.getStackTrace(e));
			}
		}
	}
	private Calendar getStoredTimestamp(Context c, String prefname)
	{
		SharedPreferences prefhandle = c.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		// A missing key yields "", which parseTimeStamp turns into a cleared calendar.
		String splashstamp = prefhandle.getString(prefname+TIMESUFFIX, "");


		return parseTimeStamp(splashstamp);
	}

	private String getStoredUrl(Context c, String prefname)
	{
		SharedPreferences prefhandle = c.getSharedPreferences(PREFSNAME,Context.MODE_PRIVATE);
		return prefhandle.getString(prefname+URLSUFFIX, "");
	}

	/**
	 * Expects a date and a time separated by 'T', with the date split on '-' and the time on ':'.
	 * Null or strings shorter than two characters yield a calendar with all fields cleared.
	 */
	private Calendar parseTimeStamp(String ts)
	{
		Calendar c = Calendar.getInstance();
		// Clearing drops the current time, including milliseconds, so two parses of the same
		// string compare equal.
		c.clear();

		if(ts != null && ts.length() > 1)
		{

			String date = ts.substring(0, ts.indexOf('T'));
			String time = ts.substring(ts.indexOf('T') + 1);

			String[] dparts = date.split("-");
			String[] tparts = time.split(":");


			c.set(Integer.parseInt(dparts[0]),
					Integer.parseInt(dparts[1]),
					Integer.parseInt(dparts[2]),
					Integer.parseInt(tparts[0]),
					Integer.parseInt(tparts[1]),
					Integer.parseInt(tparts[2]));

		}

		return c;

	}

}
