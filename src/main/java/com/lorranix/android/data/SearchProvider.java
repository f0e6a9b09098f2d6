/*
 * Builds each backend call from _baseUrl, an action name, the session and a URL-encoded query,
 * fetches it through ServerCache, and reads the answer as a Response or as a single element. The
 * single instance keeps search state between screens: the data type, the advanced parameters, the
 * sort order and the last search type. These all feed filters(), which both search and
 * saveCurrentSearch append, so a saved search repeats the same filters. loadMainMenu must succeed
 * first, because it sets the branding that the other screens read. Failures never throw to
 * callers; they come back as null or as a failed result, with the reason in getLastError.
 */
package com.lorranix.android.data;

import android.content.Context;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.XmlBinder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's backend calls. One instance holds the start response, the current data type
 * (application), the advanced search parameters and the sort order the searches use.
 */
public class SearchProvider extends DataProvider {
	/**
	 * Created lazily by getInstance(Context) and then shared by all screens.
	 */
	private static SearchProvider _instance;

	private Response _serverResp;
	private String _application = "";
	private String _sortOption;
	private String[] _sortOptions = new String[0];
	/**
	 * Set by every search and sent by saveCurrentSearch; it is 0 before the first search.
	 */
	private int _lastSearchType;
	/**
	 * A LinkedHashMap, so parameters are sent in the order they were first set; setting a name
	 * again replaces its value in place.
	 */
	private final Map<String, String> _advancedParams = new LinkedHashMap<String, String>();

	/**
	 * Null until the start (or getInstance(Context)) creates the provider.
	 */
	public static SearchProvider getInstance() {
		return _instance;
	}

	/**
	 * Synchronized so that two screens starting at once get the same instance; getInstance()
	 * without a context only reads the field.
	 */
	public static synchronized SearchProvider getInstance(Context c) {
		if (_instance == null) {
			_instance = new SearchProvider();
		}
		return _instance;
	}

	/**
	 * Encodes key/value pairs as a query string; pairs with a null value are left out.
	 */
	private static String query(Object... kv) {
		StringBuilder sb = new StringBuilder();
		try {
			// Arguments come in key, value pairs, and an odd count throws
			// ArrayIndexOutOfBoundsException. Only values are encoded, so keys must already be
			// URL-safe: query("q", "a b", "x", null) gives "q=a+b".
			for (int i = 0; i < kv.length; i += 2) {
				if (kv[i + 1] != null) {
					sb.append(sb.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1].toString(), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Adds the session to an action URL, as ";jsessionid=ID" before the query.
	 */
	private static String withSession(String url) {
		// With session ABC, "Search.action" becomes "Search.action;jsessionid=ABC"; while
		// _jsessionid is empty the URL is unchanged.
		return _jsessionid != null && _jsessionid.length() > 0 ? url + ";jsessionid=" + _jsessionid : url;
	}

	private Document fetchUrl(String url) {
		try {
			return ServerCache.getServerResponse(new URL(url));
		} catch (Exception e) {
			// The connection failure is logged with its URL, and the user sees a generic message
			// instead.
			CrashReporter.Log("Server call failed: " + url + " " + e);
			setLastError("Could not connect to the server. Please try again later.");
			return null;
		}
	}

	private Document fetch(String action, String query) {
		// The session goes before the "?" because it is a path parameter, not a query parameter.
		String url = withSession(_baseUrl + action) + "?" + query;
		// Only searches are recorded, under the key lastServerAction, and the full URL is kept,
		// including the session and the filters.
		if ("Search.action".equals(action)) {
			ServerCache.cacheServerURL("lastServerAction", url); // a login replays the last search
		}
		return fetchUrl(url);
	}

	private Response call(String action, String query) {
		return Response.read(fetch(action, query));
	}

	/**
	 * The element of that name in the answer to an action, or null when the call failed or
	 * answered with an error (see getLastError).
	 */
	public Element getElement(String action, String query, String tag) {
		Document doc = fetch(action, query);
		// A document that arrived while an error is recorded still counts as a failure; otherwise
		// XmlBinder.child looks for the tag under the root element.
		return doc != null && getLastError().length() == 0 ? XmlBinder.child(doc.getDocumentElement(), tag) : null;
	}

	/**
	 * Fetches the start response (branding, menu, login actions) and keeps it when it has a menu.
	 */
	public Response loadMainMenu(String guid, int sigId) {
		Response res = call("MainMenu.action", query("sigId", sigId, "guid", guid));
		// A response without a menu, such as an error answer, leaves the previous start response
		// and branding in place. It is still returned so the caller can show its error.
		if (res != null && res.getMainMenu() != null) {
			setServerResp(res);
		}
		return res;
	}

	public Response getServerResp() {
		return _serverResp;
	}

	/**
	 * Keeps a start response; its branding becomes the app's brand and its splash the login splash.
	 */
	public void setServerResp(Response r) {
		_serverResp = r;
		// A null response clears _serverResp but keeps the current brand and splash.
		MainMenu mm = r != null ? r.getMainMenu() : null;
		if (mm != null && mm.getBrandingInfo() != null) {
			_homeBrand = new BrandingInformation(mm.getBrandingInfo());
			BrandInfoImage splash = mm.getBrandingInfo().getSplashImage();
			if (splash != null) {
				BrandProvider.getInstance().setLoginBitmap(new BrandProvider.BrandBitmap(splash.getImageURL(), splash.getTimestamp()));
			}
		}
	}

	public BrandingInformation getBrandConfig() {
		return _homeBrand;
	}

	public void overrideBrandConfig(BrandingInformation b) {
		// Replaces the brand that every place and screen falls back to, without touching the start
		// response.
		_homeBrand = b;
	}

	public String getApplication() {
		return _application;
	}

	public void setApplication(String app) {
		// Never null, so filters() always sends an application parameter, even an empty one.
		_application = app != null ? app : "";
	}

	public String getAdvancedSearchParams(String name) {
		return _advancedParams.get(name);
	}

	public void setAdvancedSearchParams(String name, String value) {
		_advancedParams.put(name, value);
	}

	public void clearAdvancedSearchParams() {
		_advancedParams.clear();
	}

	/**
	 * Forgets the sort order chosen for the last results.
	 */
	public void resetRefineParameters() {
		_sortOption = null;
	}

	public String[] getSortOptions() {
		return _sortOptions;
	}

	public void setSortOption(String option) {
		_sortOption = option;
	}

	/**
	 * The current filters as a query string: the advanced parameters, then the parameters of the
	 * menu item that started the search.
	 */
	private String filters() {
		// With application "X" and no sort chosen, the string starts "application=X", because
		// query leaves out the null sort.
		StringBuilder sb = new StringBuilder(query("application", _application, "sort", _sortOption));
		for (Map.Entry<String, String> e : _advancedParams.entrySet()) {
			sb.append('&').append(query(e.getKey(), e.getValue()));
		}
		if (SERVER_PARAMS != null && SERVER_PARAMS.length() > 0) {
			// SERVER_PARAMS is appended as it is, so it must already be an encoded query string.
			sb.append('&').append(SERVER_PARAMS);
		}
		return sb.toString();
	}

	/**
	 * Runs a search and appends that page to results (which is marked failed on an error).
	 */
	public void search(int searchType, int page, PlaceResults results, int resultsPerPage) {
		_lastSearchType = searchType;
		Element e = getElement("Search.action", query("searchType", searchType, "page", page, "pageSize", resultsPerPage) + "&" + filters(), "results");
		// read runs even when e is null, which is how results gets marked as failed.
		results.read(e, searchType);
		// Sort options change only after a successful page, so a failed page keeps those of the
		// last success.
		if (e != null) {
			_sortOptions = results.getSortOptions();
		}
	}

	/**
	 * One page of the units of a location: those that matched the last search, where it stands at searchPos.
	 */
	public Property[] getLocationView(Location loc, int searchPos, int page) {
		List<Property> units = new ArrayList<Property>();
		Element e = getElement("LocationView.action", query("id", loc.getLocationId(), "searchPos", searchPos, "page", page, "pageSize", 10), "location");
		// Only direct children named property are bound; text nodes and other nodes are skipped. A
		// failed call gives an empty array, never null, and pages hold at most 10 units.
		for (Node n = e != null ? e.getFirstChild() : null; n != null; n = n.getNextSibling()) {
			if ("property".equals(n.getNodeName())) {
				units.add(XmlBinder.bind(Property.class, (Element) n));
			}
		}
		return units.toArray(new Property[units.size()]);
	}

	public Response getSMSSharingData(String propertyId, String type) {
		return call("Share.action", query("id", propertyId, "type", type));
	}

	public Response getEmailSharingData(String propertyId, String type) {
		return call("Share.action", query("id", propertyId, "type", type));
	}

	public Response getFriendEmailListing(String propertyId) {
		return call("Share.action", query("id", propertyId, "type", "E"));
	}

	public String getSmsMsg(String propertyId, String devicePhone) {
		Response res = call("Share.action", query("id", propertyId, "type", "T", "phone", devicePhone));
		// Returns "" rather than null when the call fails or the answer has no message.
		return res != null && res.getMessage() != null ? res.getMessage() : "";
	}

	public Response getAppSharingData(String guid, String shareType) {
		return call("ShareApp.action", query("type", shareType, "guid", guid));
	}

	public String saveCurrentSearch(String name) {
		// Uses the search type of the last search and the current filters, so it must follow the
		// search it saves.
		Response res = call("SaveSearch.action", query("name", name, "searchType", _lastSearchType) + "&" + filters());
		return res != null ? res.getMessage() : null;
	}

	public String saveProperty(String propertyId, String name) {
		Response res = call("SaveProperty.action", query("id", propertyId, "name", name));
		return res != null ? res.getMessage() : null;
	}

	public Response getSavedSearchListNew() {
		return call("SavedList.action", "");
	}

	public Response getBrokerEmailListing(String propertyId, String query) {
		return call("BrokerEmail.action", query("id", propertyId) + "&" + query);
	}

	public Response getBrokerListing(String query) {
		return call("BrokerEmail.action", query);
	}

	/**
	 * Each argument is "key=value" or empty.
	 */
	public Response trackLead(String name, String phone, String email, String message, String propId) {
		StringBuilder sb = new StringBuilder();
		// Each argument must be non-null. The key is everything before the first '=' and the value
		// everything after it, so "phone=1=2" sends phone=1%3D2. An empty argument or "=x" is
		// skipped, because eq must be above 0.
		for (String pair : new String[] {name, phone, email, message, propId}) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				sb.append(sb.length() > 0 ? "&" : "").append(query(pair.substring(0, eq), pair.substring(eq + 1)));
			}
		}
		return call("TrackLead.action", sb.toString());
	}

	/**
	 * Calls a login or registration action the start response named, with the form's fields.
	 */
	public Response initiateServerActionWithPassthrough(String url, String parameters, Map<String, String> passthrough) {
		StringBuilder sb = new StringBuilder(parameters != null ? parameters : "");
		// passthrough must not be null. Its values are encoded here, while parameters is taken as
		// already encoded.
		for (Map.Entry<String, String> e : passthrough.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(query(e.getKey(), e.getValue()));
		}
		// url is a full URL taken from the start response, so _baseUrl is not added and the call
		// is not recorded as a last search.
		return Response.read(fetchUrl(withSession(url) + "?" + sb));
	}

	/**
	 * Repeats a server action, for example after a login gave the session new rights.
	 */
	public void reExecute(String url) {
		// The URL is fetched as given, without adding the session, and the answer is dropped.
		fetchUrl(url);
	}

	/**
	 * Posts a web page's form (already encoded) to the action it names.
	 */
	public Response webAuthenticateConform(String actionUrl, String params) {
		return Response.read(fetchUrl(withSession(actionUrl) + "?" + params));
	}

	public RefineSettings getAdvancedSettingsWithoutParams() {
		// Asks only for the options of the current data type.
		Response res = call("RefineSettings.action", query("application", _application));
		return res != null ? res.getRefineSettings() : null;
	}

	public Response reterivingOfficeAgentSearchScreen(String guid, int sigId) {
		return call("OfficeAgentRefine.action", query("guid", guid, "sigId", sigId));
	}

	public Response searchOfficeAgents(int mode, String text) {
		return call("OfficeAgentSearch.action", query("mode", mode, "query", text));
	}

	public Response standardizeAddress(String rawAddress) {
		return call("Standardize.action", query("address", rawAddress));
	}

	public Response getBrokers(Address address) {
		return call("Brokers.action", query("city", address.getCity(), "state", address.getState()));
	}

	public Response getMortgage(Address address) {
		return call("Mortgage.action", query("street", address.getStreet(), "city", address.getCity(), "state", address.getState(), "zip", address.getZip()));
	}

	public Response getAgentBrand(String agentCode) {
		return call("BrandUser.action", query("agentCode", agentCode));
	}
}
