/*
 * Holds the static connection state that every backend call shares, and turns raw responses into
 * that state. SearchProvider extends it and builds its URLs from _baseUrl and _jsessionid.
 * checkServerResponse and setLastError keep _lastError and _lastStatusCode together as a pair, and
 * screens read that pair after a call returns null. Because all fields are static, there is one
 * session and one last error, so the error read after a call belongs to whichever call finished
 * last. The image downloads go straight to a URL over HttpURLConnection and turn any failure into
 * null.
 */
package com.lorranix.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.xml.BrandInfoImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection state shared by every backend call: the base URL, the session, the cookie, the
 * variables web pages may use in their URLs, and the error of the last response.
 */
public class DataProvider {
	/**
	 * Prefix of every action URL. LoginShim sets it before the first call, from the base_url
	 * preference or, when that is empty, from the string resource.
	 */
	public static String _baseUrl;
	/**
	 * Empty until the first response names the session; callers compare it without null checks.
	 */
	public static String _jsessionid = "";
	public static Map<String, String> clientVariables = new HashMap<String, String>();
	public static String cookie;
	public static String SECURE_LOGIN_SESSION_ID;
	/**
	 * Parameters of the menu item that started the current search; sent with it.
	 */
	public static String SERVER_PARAMS = "";
	public static BrandInfoImage splashImage;

	/**
	 * Static, so all subclasses share it; SearchProvider.setServerResp and overrideBrandConfig
	 * both write it, and the last writer wins.
	 */
	protected static BrandingInformation _homeBrand;
	/**
	 * Kept as empty strings and never null, so callers can test length() directly.
	 */
	private static String _lastError = "";
	private static String _lastStatusCode = "";

	/**
	 * Matches only an opening tag. The \b stops "<errors" or "<errorMessage" from matching, and
	 * [^>]* keeps the attribute search below inside that one tag.
	 */
	private static final Pattern ERROR = Pattern.compile("<error\\b[^>]*>");
	private static final Pattern MESSAGE = Pattern.compile("errorMessage=\"([^\"]*)\"");
	private static final Pattern STATUS = Pattern.compile("statusCode=\"([^\"]*)\"");

	public static BrandingInformation getHomeBrand() {
		return _homeBrand;
	}

	public static String getLastError() {
		return _lastError;
	}

	public static String getLastStatusCode() {
		return _lastStatusCode;
	}

	/**
	 * Records the error element of a raw response as the last error and status code; a response
	 * without one clears them.
	 */
	public static void checkServerResponse(StringBuilder resp) {
		String msg = "";
		String status = "";
		// Only the first error element counts, and both attributes are searched for inside its tag
		// text. For <error statusCode="E1" errorMessage="a &amp; b"/> the status is "E1" and the
		// message is "a & b".
		Matcher err = ERROR.matcher(resp);
		if (err.find()) {
			Matcher m = MESSAGE.matcher(err.group());
			msg = m.find() ? unescape(m.group(1)) : "";
			Matcher s = STATUS.matcher(err.group());
			status = s.find() ? s.group(1) : "";
		}
		// Both fields are written on every check, so a response without an error clears one left
		// by an earlier call.
		_lastError = msg;
		_lastStatusCode = status;
	}

	protected static void setLastError(String msg) {
		// A status code from an earlier response would not belong to this message, so it is
		// cleared.
		_lastError = msg != null ? msg : "";
		_lastStatusCode = "";
	}

	private static String unescape(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
		return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/**
	 * The bytes at that URL, or null when they can't be fetched.
	 */
	public static byte[] downloadBitmapBytes(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200, redirects included, gives null without a log entry.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				// Reads in 8 KB chunks until read returns -1, so the whole body ends up held in
				// memory.
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			}
		} catch (Exception e) {
			CrashReporter.Log("Image download failed: " + url + " " + e);
			return null;
		}
	}

	public static Bitmap downloadBitmap(String url) {
		byte[] data = downloadBitmapBytes(url);
		// BitmapFactory returns null for bytes it can't decode, so null means either a failed
		// download or a body that is not an image.
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}
}
