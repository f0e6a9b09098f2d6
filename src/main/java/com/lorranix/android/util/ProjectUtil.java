/*
 * Static helpers the screens share, with some app-wide state kept in static fields: the screen
 * size and the layout sizes derived from it, placeholder bitmaps, the Area page address and type,
 * and a signature id override. Preferences go to one private file. Screens are started by class
 * name or by an action built from this package's name and a filter, with serializable extras
 * copied in. Alerts, view pickers and the contact chooser are built as dialogs; the rest checks
 * menus, entries and device abilities, and builds share, mail and Area page intents.
 */
package com.lorranix.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the screens: preferences, screen starts by class or filter name, dialogs,
 * sharing intents, entry checks and the device's screen size.
 */
public class ProjectUtil {
	/**
	 * Every preference helper below reads and writes this one private file.
	 */
	private static final String PREFS_FILE_NAME = "saprefs";
	/**
	 * The order matters: a type's index here is its Area page type.
	 */
	private static final String[] DATA_TYPES = {"FOR_SALE", "FOR_RENT", "RECENTLY_SOLD"};

	/**
	 * Screen size in pixels, set by the start; the defaults fit a phone.
	 */
	public static int DEVICE_WIDTH = 480;
	public static int DEVICE_HEIGHT = 800;
	public static boolean isRateDialogueShown = false;
	/**
	 * Placeholders the start decodes: shown while an image downloads, and when a photo is missing.
	 */
	public static Bitmap RES_DOWNLOADING;
	public static Bitmap NO_PHOTO;
	/**
	 * The address the Area page is shown for.
	 */
	public static Address saLocation = new Address();
	/**
	 * Set from the sig_appid preference (developer screen); 0 means the build's own id.
	 */
	public static int signatureAppId = 0;
	/**
	 * Holds 0 to 2 when set from a data type name; the int setter stores any value as given.
	 */
	private static int areaViewDataType = 0;

	public static int getHeaderHeight() {
		// Integer division of the stored screen size; with the defaults, 800 / 8 = 100 for the
		// header, 480 / 4 = 120 for icons and 480 / 30 = 16 for the menu font.
		return DEVICE_HEIGHT / 8;
	}

	public static int getMenuIconSize() {
		return DEVICE_WIDTH / 4;
	}

	public static int getPropertyIconSize() {
		return DEVICE_WIDTH / 4;
	}

	public static int getMenuFontHeight() {
		return DEVICE_WIDTH / 30;
	}

	// ----- preferences

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String readPrefStringParam(Context c, String key) {
		// Missing keys read as null, 0 and false.
		return prefs(c).getString(key, null);
	}

	public static int readPrefIntParam(Context c, String key) {
		return prefs(c).getInt(key, 0);
	}

	public static boolean readPrefBoolParam(Context c, String key) {
		return prefs(c).getBoolean(key, false);
	}

	/**
	 * A null value removes the key.
	 */
	public static void updatePrefStringParam(Context c, String key, String value) {
		// commit writes synchronously on the caller's thread before returning.
		prefs(c).edit().putString(key, value).commit();
	}

	public static void updatePrefIntParam(Context c, String key, int value) {
		prefs(c).edit().putInt(key, value).commit();
	}

	public static void updatePrefBoolParam(Context c, String key, boolean value) {
		prefs(c).edit().putBoolean(key, value).commit();
	}

	public static int getSignatureAppId(Context c) {
		// A positive override wins; otherwise the resource is parsed, and one that isn't a whole
		// number throws NumberFormatException.
		return signatureAppId > 0 ? signatureAppId : Integer.parseInt(c.getString(R.string.signature_app_id));
	}

	public static String getStringRepresentation(List<String> list) {
		// Stored as JSON array text, e.g. ["a","b"], which getCollectionRepresentation reads back.
		return new JSONArray(list).toString();
	}

	public static Collection<String> getCollectionRepresentation(String data) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			// Unreadable data is logged; the items read before the failure are still returned, so
			// fully unreadable data gives an empty list.
			CrashReporter.Log("Unreadable stored list: " + e.getMessage());
		}
		return list;
	}

	// ----- screen starts

	public static String getHomeClass(Context c) {
		// The resource names only the class, which is prefixed with the app package.
		return "com.lorranix.android." + c.getString(R.string.home_template);
	}

	public static String getLoginActionClass(Context c) {
		return c.getString(R.string.app_login_class);
	}

	public static String getWebViewActivityClass() {
		return "com.lorranix.android.search.SAWebView";
	}

	/**
	 * The intent for a screen's filter name ("Home" is the home screen the build names).
	 */
	public static Intent getIntentForFilterString(Context c, String filter, Map<String, Object> extras) {
		Intent intent = new Intent();
		if ("Home".equals(filter)) {
			intent.setClassName(c, getHomeClass(c));
		} else {
			// Any other filter becomes the action "<package>.<filter>", and setPackage keeps the
			// match to this app; e.g. package "com.x" and "ResultDetail" give
			// "com.x.ResultDetail".
			intent.setAction(c.getPackageName() + "." + filter);
			intent.setPackage(c.getPackageName());
		}
		return withExtras(intent, extras);
	}

	/**
	 * Copies extras of any serializable type (numbers, strings, booleans, arrays, xml objects).
	 */
	private static Intent withExtras(Intent intent, Map<String, Object> extras) {
		if (extras != null) {
			for (Map.Entry<String, Object> e : extras.entrySet()) {
				// Values that aren't Serializable are dropped without notice, as are null values.
				if (e.getValue() instanceof Serializable) {
					intent.putExtra(e.getKey(), (Serializable) e.getValue());
				}
			}
		}
		return intent;
	}

	/**
	 * With restart set the screen starts a new task, so the app starts over there.
	 */
	public static void sendIntentWithFilters(Activity a, String filter, Map<String, Object> extras, boolean restart) {
		Intent intent = getIntentForFilterString(a, filter, extras);
		if (restart) {
			// CLEAR_TASK together with NEW_TASK removes the screens already in the task before
			// this one starts.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		a.startActivity(intent);
	}

	/**
	 * Starts a screen by class name with key/value extras, as ActivityCommon.sendIntent does.
	 */
	public static void sendIntent(Activity a, String className, Object... params) {
		Map<String, Object> extras = new HashMap<String, Object>();
		// Params alternate key then value; keys must be Strings, and an odd count fails when the
		// last key has no value.
		for (int i = 0; i < params.length; i += 2) {
			extras.put((String) params[i], params[i + 1]);
		}
		Intent intent = new Intent();
		intent.setClassName(a, className);
		a.startActivity(withExtras(intent, extras));
	}

	/**
	 * Opens a place of a result set: a property's details, or the units of a location.
	 */
	public static void showPlaceDetails(Activity a, PlaceResults results, int position) {
		AbstractPlace place = results.getPlace(position);
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchpos", position);
		// A property is opened with the whole result set stored, so its details screen can step
		// through it by "searchpos"; any other place is stored alone as a list of units. The fixed
		// keys mean each call replaces the previous entry.
		String key = place instanceof Property ? "searchresults" : "locationlist";
		DataDictionary.getInstance().putData(key, place instanceof Property ? results : place);
		extras.put("chacheParam", key);
		sendIntentWithFilters(a, place instanceof Property ? "ResultDetail" : "AdvancedUIPropertyList", extras, false);
	}

	public static void goHome(Activity a) {
		Intent home = getIntentForFilterString(a, "Home", null);
		// CLEAR_TOP closes the screens above an existing home screen instead of stacking a new
		// one; setFlags replaces any flags already set.
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a.startActivity(home);
	}

	/**
	 * A screen opened without the start's data (the process was killed and Android restored the
	 * screen) hands over to the start and closes; true tells the caller to set nothing up.
	 */
	public static boolean isAppKilled(Activity a) {
		SearchProvider server = SearchProvider.getInstance();
		// A missing provider or start response means the start's data is gone.
		if (server != null && server.getServerResp() != null) {
			return false;
		}
		// Restarts through LoginShim in a fresh task, so the restored screens are dropped.
		sendIntentWithFilters(a, "LoginShim", null, true);
		a.finish();
		return true;
	}

	/**
	 * Runs a search of that type and shows its results; defaultView -1 means the saved default
	 * view.
	 */
	public static void callSearchResults(Activity a, int searchType, int defaultView, int resultsPerPage) {
		sendIntent(a, "com.lorranix.android.results.SearchResults", "searchtype", searchType,
				"defaultView", defaultView, "resultsPerPage", resultsPerPage);
	}

	public static void callSearchResults(Activity a, int searchType, int defaultView) {
		// 10 is used when the resource isn't a number.
		int size = 10;
		try {
			size = Integer.parseInt(a.getString(R.string.results_per_page));
		} catch (NumberFormatException e) {
			CrashReporter.Log("results_per_page is not a number");
		}
		callSearchResults(a, searchType, defaultView, size);
	}

	// ----- dialogs

	public static void doAlertDialog(String msg, Activity a, DialogInterface.OnClickListener ok) {
		// Not cancelable, so only OK closes it; a null listener just closes the dialog.
		AlertDialog.Builder winAlert = new AlertDialog.Builder(a).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setMessage(msg);
		winAlert.setNeutralButton("OK", ok);
		winAlert.create().show();
	}

	/**
	 * With goBack set, OK also closes the activity.
	 */
	public static void doAlertDialog(String msg, final Activity a, final boolean goBack) {
		doAlertDialog(msg, a, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closes the dialog before finishing the activity that owns it.
				dialog.cancel();
				if (goBack) {
					a.finish();
				}
			}
		});
	}

	/**
	 * A single-choice list of views, each label with its icon.
	 */
	public static void displayViewTypes(String title, int selected, Activity a, String[] labels, final int[] icons,
			final DialogInterface.OnClickListener listener) {
		// icons must hold an entry for each label, matched by position; each icon is drawn to the
		// left of its text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, android.R.layout.select_dialog_singlechoice, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
				return tv;
			}
		};
		new AlertDialog.Builder(a).setTitle(title).setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes on a choice before the caller's listener runs, so no OK button
				// is needed.
				dialog.dismiss();
				listener.onClick(dialog, which);
			}
		}).show();
	}

	public static void displayContactDialog(Activity a, BrandingInformation b, AbstractPlace p) {
		displayContactDialog(a, b, p, "");
	}

	/**
	 * Offers calling the brand (where the device can call), an email to the agent and the contact
	 * form the brand level calls for (level 3: ContactFormT3, 2: ContactFormT2, else ContactForm).
	 * requestType is sent on to the backend with the email template request.
	 */
	public static void displayContactDialog(final Activity a, final BrandingInformation b, AbstractPlace p, final String requestType) {
		// A place that holds others is represented by its first one; the property id is sent only
		// when that one is a Property.
		AbstractPlace unit = p != null && p.placeCount() > 0 ? p.getPlace(0) : p;
		final String propId = unit instanceof Property ? ((Property) unit).getPropertyId() : null;
		final String phone = b != null ? b.getBrandNumber() : null;
		final List<String> items = new ArrayList<String>();
		// isCallAvailable is an instance method, hence the new instance; the call option appears
		// only with a non-empty number on a device that has telephony.
		if (phone != null && phone.length() > 0 && new ProjectUtil().isCallAvailable(a)) {
			items.add("Call " + phone);
		}
		items.add("Email");
		items.add("Contact Form");
		new AlertDialog.Builder(a).setTitle("Contact").setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The label picks the action because positions shift when the call option is
				// missing; e.g. without it, 0 is Email.
				String label = items.get(which);
				Intent intent = new Intent();
				if (label.startsWith("Call")) {
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
				} else {
					// Null branding counts as level 1; e.g. level 4 opens ContactFormT3 and level
					// 1 the plain ContactForm.
					int level = b != null ? b.getBrandLevel() : 1;
					intent.setClassName(a, "Email".equals(label) ? "com.lorranix.android.util.SendEmail"
							: "com.lorranix.android.search.contact.ContactForm" + (level >= 3 ? "T3" : level == 2 ? "T2" : ""));
					intent.putExtra("requestType", requestType);
					if (b != null && b.getEmail() != null) {
						intent.putExtra("to", b.getEmail());
					}
					if (propId != null) {
						intent.putExtra("propid", propId);
					}
				}
				a.startActivity(intent);
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Shows the Area page of the backend for saLocation.
	 */
	public static void displayAreaViewDialog(Activity a, int viewType, int x) {
		Intent area = new Intent();
		area.setClassName(a, getWebViewActivityClass());
		// Each address part is URL-encoded before it is appended, and type is the Area page type 0
		// to 2.
		area.putExtra("url", DataProvider._baseUrl + "Area.action?street=" + Uri.encode(saLocation.getStreet()) + "&city="
				+ Uri.encode(saLocation.getCity()) + "&state=" + Uri.encode(saLocation.getState()) + "&zip="
				+ Uri.encode(saLocation.getZip()) + "&type=" + viewType);
		area.putExtra("area", true);
		// "popup" goes as the String "true", while "area" is a boolean extra.
		area.putExtra("popup", "true");
		a.startActivity(area);
	}

	public static void clearSALocationParams() {
		// A new Address replaces the shared one; code still holding the old one keeps its values.
		saLocation = new Address();
	}

	public static int getAreaViewDataType() {
		return areaViewDataType;
	}

	public static void setAreaViewDataType(int dataType) {
		areaViewDataType = dataType;
	}

	/**
	 * The Area page type of a data type (FOR_SALE 0, FOR_RENT 1, RECENTLY_SOLD 2).
	 */
	public static void setAreaViewDataType(String dataType) {
		// Case-sensitive lookup: "FOR_RENT" gives 1, while an unknown name gives -1, which
		// getAreaView turns into 0.
		areaViewDataType = getAreaView(java.util.Arrays.asList(DATA_TYPES).indexOf(dataType));
	}

	/**
	 * An unknown type shows the sale page.
	 */
	public static int getAreaView(int viewType) {
		return viewType >= 0 && viewType < DATA_TYPES.length ? viewType : 0;
	}

	// ----- sharing, mail, web

	public static void showEmailClientOptions(Activity a, Intent msg, boolean finish) {
		// With finish set, the caller closes right after the chooser is started; the chooser stays
		// up.
		a.startActivity(Intent.createChooser(msg, "Send mail..."));
		if (finish) {
			a.finish();
		}
	}

	/**
	 * Feedback mail to the support address.
	 */
	public static void sendEmail(Activity a, BrandingInformation b) {
		Intent msg = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type makes the chooser offer email apps.
		msg.setType("message/rfc822");
		msg.putExtra(Intent.EXTRA_EMAIL, new String[] {a.getString(R.string.support_email)});
		msg.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.support_email_subject)
				+ (b != null && b.getBrandName() != null ? " (" + b.getBrandName() + ")" : ""));
		msg.putExtra(Intent.EXTRA_TEXT, a.getString(R.string.app_name) + " " + a.getString(R.string.build));
		showEmailClientOptions(a, msg, false);
	}

	public static void postToFacebook(Activity a, String message, String url) {
		// The link, when given, follows the message after a space.
		share(a, "Share on Facebook", url != null ? message + " " + url : message);
	}

	public static void postToTwitter(Activity a, String message) {
		share(a, "Share on Twitter", message);
	}

	/**
	 * The title only labels the chooser; the user picks which app receives the plain text.
	 */
	private static void share(Activity a, String title, String text) {
		Intent post = new Intent(Intent.ACTION_SEND);
		post.setType("text/plain");
		post.putExtra(Intent.EXTRA_TEXT, text);
		a.startActivity(Intent.createChooser(post, title));
	}

	public static void openInExternalBrowser(Activity a, String url) {
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Encodes the characters a URL can't hold (spaces, quotes...) and keeps its delimiters and
	 * escapes.
	 */
	public static String encode(String url) {
		// Characters in the second argument are left as they are, so delimiters and existing %XX
		// escapes survive; e.g. "a b?x=1" becomes "a%20b?x=1".
		return Uri.encode(url, ":/?&=;%+#,@$");
	}

	/**
	 * The decoded query parameters of a URL in their order, or null when it has no query.
	 */
	public static Map<String, String> getQueryMap(String url) {
		// e.g. "p?a=1&b=c%20d&e" gives {a=1, b="c d", e=""}; a repeated key keeps its last value,
		// and "+" decodes to a space.
		int q = url != null ? url.indexOf('?') : -1;
		if (q < 0) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : url.substring(q + 1).split("&")) {
			int eq = pair.indexOf('=');
			try {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is supported on every Java platform, so this isn't reached in practice.
				throw new IllegalStateException(e);
			}
		}
		return map;
	}

	/**
	 * Puts the session's client variables (such as {jsessionid}) into a URL.
	 */
	public static String replaceclientVaiables(String url) {
		for (Map.Entry<String, String> e : DataProvider.clientVariables.entrySet()) {
			// Each key is replaced literally wherever it occurs in the URL.
			url = url.replace(e.getKey(), e.getValue());
		}
		return url;
	}

	// ----- menu

	/**
	 * Orders a menu and its submenus by the items' sort order.
	 */
	public static void reOrganizeMenu(Menu m) {
		// Sorts the list in place, ascending by sort order, then does the same for each submenu.
		Collections.sort(m.getMenuItems(), new Comparator<MenuItem>() {
			public int compare(MenuItem a, MenuItem b) {
				return a.getSortOrder() - b.getSortOrder();
			}
		});
		for (MenuItem item : m.getMenuItems()) {
			if (item.getMenu() != null) {
				reOrganizeMenu(item.getMenu());
			}
		}
	}

	/**
	 * Readies a new start response (after a login or rebrand): its menu ordered, and the menu shown
	 * so far dropped so the next home screen shows the new one.
	 */
	public static void rePhraceResponse(Response r) {
		if (r.getMainMenu() != null && r.getMainMenu().getMenu() != null) {
			reOrganizeMenu(r.getMainMenu().getMenu());
			// Cleared only when the new response carries a menu, so a response without one keeps
			// the current menu.
			HomeScreen1.curMenu = null;
		}
	}

	/**
	 * Saving favorites needs a login when the menu's FAVORITES item asks for one.
	 */
	public static boolean isSaveFavSecured(Response r) {
		return r != null && r.getMainMenu() != null && isAuthenticated(r.getMainMenu().getMenu(), "FAVORITES");
	}

	private static boolean isAuthenticated(Menu m, String type) {
		// A null menu walks an empty list, which ends the recursion at items without a submenu; a
		// match at any depth counts.
		for (MenuItem item : m != null ? m.getMenuItems() : new ArrayList<MenuItem>()) {
			if ((type.equalsIgnoreCase(item.getMenuType()) && item.isAuthenticate()) || isAuthenticated(item.getMenu(), type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recently sold listings can't be saved.
	 */
	public static boolean isSaveEnabled(String application) {
		// Case-insensitive, and a null application counts as saveable.
		return !"RECENTLY_SOLD".equalsIgnoreCase(application);
	}

	// ----- device and entries

	public boolean isCallAvailable(Context c) {
		return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isVoiceDectationAvailable(Context c) {
		// True when any installed activity handles speech recognition.
		return !c.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/**
	 * The phone number of the device, or null when it can't be read.
	 */
	public static String getDevicePhoneNumber(Context c) {
		try {
			return ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The first email address among the device's accounts, or "".
	 */
	public static String getDeviceEmail(Context c) {
		try {
			for (Account account : AccountManager.get(c).getAccounts()) {
				// Returns the first account, in AccountManager's order, whose name holds an "@".
				if (account.name.contains("@")) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			CrashReporter.Log("Accounts not readable");
		}
		return "";
	}

	public static void hideKayboard(Activity a, EditText e) {
		((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(e.getWindowToken(), 0);
	}

	/**
	 * The trimmed text of an entry; never null.
	 */
	public static String textFromEntry(EditText e) {
		// e.g. "  12345 " gives "12345"; a null entry or text gives "".
		return e != null && e.getText() != null ? e.getText().toString().trim() : "";
	}

	public static boolean isValidEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	}

	/**
	 * "FirstName LastName": two or more words of letters.
	 */
	public static boolean isValidName(String s) {
		// Every word must start with a letter; "Ann Lee", "J. Smith" and "O'Neil Smith-Jones"
		// pass, while "Ann" alone fails.
		return s != null && s.trim().matches("\\p{L}[\\p{L}.'-]*(\\s+\\p{L}[\\p{L}.'-]*)+");
	}

	/**
	 * Ten digits, or eleven starting with 1; spaces, dashes, dots and brackets are allowed.
	 */
	public static boolean isValidPhone(String s) {
		// Only digits, spaces, brackets, "+", "." and "-" are allowed before the digits are
		// counted; e.g. "+1 (555) 123-4567" leaves 15551234567, checked against the prefixed
		// length with its leading 1. Letters, as in "555-CALL", give an empty digit string.
		String digits = s != null && s.matches("[0-9 ()+.-]+") ? s.replaceAll("[^0-9]", "") : "";
		return digits.length() == ActivityCommon.NUMBER_LENGTH
				|| (digits.length() == ActivityCommon.PREFIXED_NUMBER_LENGTH && digits.startsWith("1"));
	}

	public static int adjustAlpha(int color, int alpha) {
		// Keeps the RGB parts and sets the alpha, 0 to 255; e.g. 0xFF336699 with 128 gives
		// 0x80336699.
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
}
