/*
 * Wraps one SQLite file with two tables. xmlcache maps a URL to its answer text and an absolute
 * expiry time, and images maps an integer id to raw image bytes. All access goes through one
 * static instance created by init, and every method is synchronized on it, so reads and writes
 * from different threads don't interleave. Expired rows are not deleted, only ignored on read;
 * clearOldSession removes every cached answer at once.
 */
package com.lorranix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import com.lorranix.android.xml.BrandInfoImage;

/**
 * The app's cache database: backend answers kept until they expire, and downloaded images by id.
 * The start opens it (init); until then getDefaultInstace returns null.
 */
public class DBhelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "sacache.db";
	private static final int DB_VERSION = 1;
	private static DBhelper _default;

	private DBhelper(Context c) {
		super(c, DB_NAME, null, DB_VERSION);
	}

	public static synchronized void init(Context c) {
		if (_default == null) {
			// Uses the application context, so the helper kept in a static field does not hold on
			// to the activity that called init.
			_default = new DBhelper(c.getApplicationContext());
		}
	}

	public static DBhelper getDefaultInstace() {
		return _default;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE xmlcache (url TEXT PRIMARY KEY, xml TEXT, expiry INTEGER)");
		db.execSQL("CREATE TABLE images (id INTEGER PRIMARY KEY, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Everything stored here is cache, so an upgrade drops both tables and starts empty.
		db.execSQL("DROP TABLE IF EXISTS xmlcache");
		db.execSQL("DROP TABLE IF EXISTS images");
		onCreate(db);
	}

	public synchronized void insertXMLResponse(String url, StringBuilder xml, long expiry) {
		ContentValues row = new ContentValues();
		row.put("url", url);
		row.put("xml", xml.toString());
		row.put("expiry", expiry);
		// CONFLICT_REPLACE makes a second insert for the same URL overwrite the first.
		getWritableDatabase().insertWithOnConflict("xmlcache", null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The cached answer for that URL, or null when there is none or it has expired.
	 */
	public synchronized StringBuilder getCacheXMLResponse(String url) {
		// expiry is compared with System.currentTimeMillis, so it is an absolute time in
		// milliseconds; a row whose expiry equals now already counts as expired.
		Cursor c = getReadableDatabase().query("xmlcache", new String[] {"xml"}, "url = ? AND expiry > ?",
				new String[] {url, Long.toString(System.currentTimeMillis())}, null, null, null);
		try {
			return c.moveToFirst() ? new StringBuilder(c.getString(0)) : null;
		} finally {
			// Runs on every path, including when getString throws.
			c.close();
		}
	}

	/**
	 * Drops the cached answers, so the next calls fetch fresh ones for the current session.
	 */
	public synchronized void clearOldSession() {
		// Only cached answers are dropped; images are kept.
		getWritableDatabase().delete("xmlcache", null, null);
	}

	public synchronized void insertImage(int id, byte[] data) {
		ContentValues row = new ContentValues();
		row.put("id", id);
		row.put("data", data);
		getWritableDatabase().insertWithOnConflict("images", null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The image stored under that id, or null.
	 */
	public synchronized BrandInfoImage getCachedImage(int id) {
		Cursor c = getReadableDatabase().query("images", new String[] {"data"}, "id = ?", new String[] {Integer.toString(id)}, null, null, null);
		try {
			byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
			// A missing row gives null, and stored bytes are decoded again on every read.
			return data != null ? new BrandInfoImage(BitmapFactory.decodeByteArray(data, 0, data.length)) : null;
		} finally {
			c.close();
		}
	}
}
