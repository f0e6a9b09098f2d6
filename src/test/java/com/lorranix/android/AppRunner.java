/*
 * Base class for the app-level tests. Each test class gets one backend started on a free local
 * port. Before each test, static client state is wiped and the app's base URL is pointed at that
 * backend. Tests then drive screens through helpers such as startApp, next, tap and resultsScreen.
 * Each helper starts or follows an activity, then calls waitForServer so that background backend
 * calls and their UI posts are done before anything is asserted. next consumes started intents one
 * at a time, so helpers must be called in the order the screens were started.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.login.LoginShim;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.results.view.PropertyListAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * Runs the app as a user would: the backend replacement on a free port, a fresh client state for
 * each test, the start screen followed to the home screen, and screen changes followed by
 * resolving the intents each screen starts.
 */
public abstract class AppRunner {
	/**
	 * Shared by all tests of a class; started once in startBackend and stopped in stopBackend.
	 */
	protected static Backend backend;
	protected Application app;
	/**
	 * Set only by results(), so it holds the results screen of the last results() call.
	 */
	protected CombinedResultScreen resultList;

	@BeforeClass
	public static void startBackend() {
		// Port 0 makes the backend bind any free port; the real address is read back through
		// getBaseUrl.
		backend = Backend.start("127.0.0.1", 0);
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void freshClient() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each pair is a class and the name of one of its static fields. Because the fields are
		// static, set(null, null) clears them, and the singletons and caches are rebuilt on first
		// use within the new test. A field that was renamed makes getDeclaredField throw, and that
		// fails every test.
		for (Object[] f : new Object[][] {{SearchProvider.class, "_instance"}, {DBhelper.class, "_default"}, {ServerCache.class, "db"}, {GPSManager.class, "currentLocation"}}) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Session, cookie and server parameters are reset, so no login or cached response from an
		// earlier test carries over.
		DataProvider._jsessionid = "";
		DataProvider.cookie = null;
		DataProvider.SECURE_LOGIN_SESSION_ID = null;
		DataProvider.SERVER_PARAMS = "";
		DataProvider.clientVariables.clear();
		ServerCache.clearURLsCash();
		HomeScreen1.curMenu = null;
		ProjectUtil.isRateDialogueShown = false;
		ProjectUtil.signatureAppId = 0;
		// Stored as a preference, so the app's own start-up reads this backend's URL like any
		// saved setting.
		ProjectUtil.updatePrefStringParam(app, "base_url", backend.getBaseUrl());
	}

	/**
	 * HomeScreen2 with its search done, paused: its gallery's auto-scroll stops, which on a looper
	 * whose clock stands still would fling the gallery without end.
	 */
	protected HomeScreen2 homeScreen2() {
		ActivityController<HomeScreen2> home = Robolectric.buildActivity(HomeScreen2.class).setup();
		waitForServer();
		return home.pause().get();
	}

	/**
	 * Lets every running backend call finish and the UI thread handle what they posted.
	 */
	public static void waitForServer() {
		// A 20-second deadline. The loop body always runs at least once, even when no call is
		// active.
		long end = System.currentTimeMillis() + 20000;
		do {
			// Idling before and after the sleep runs both what was already queued and what worker
			// threads posted while this thread slept.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (SearchRunnable.isServerCallActive && System.currentTimeMillis() < end);
	}

	/**
	 * Taps the paging row of a list and, once the worker has read into its places and before the
	 * UI thread shows them, lays the list out once, as a redraw during the load would, which shows
	 * the rows that were there; then lets the load finish.
	 */
	public static void loadNextPageWhileLaidOut(ListView list) throws Exception {
		// The adapter keeps its place collection in a private field, read here by reflection so
		// its count can be watched.
		Field parent = PropertyListAdapter.class.getDeclaredField("parent");
		parent.setAccessible(true);
		AbstractPlace places = (AbstractPlace) parent.get(list.getAdapter());
		int loaded = places.placeCount();
		// Position loaded is one past the last place, which is the paging row. For example, with
		// 10 places it clicks row 10.
		shadowOf(list).performItemClick(loaded);
		// Busy-waits up to 20 seconds until the worker has added places. The looper is not idled
		// here, so the UI thread has not yet shown them.
		for (long end = System.currentTimeMillis() + 20000; places.placeCount() == loaded && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// Growing the bottom by one pixel changes the size, which forces a real layout pass
		// instead of a no-op.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		// The adapter still reports the old rows plus the paging row, for example 11 with 10
		// places. This shows the layout did not pick up the half-loaded data.
		assertEquals("the rows that were there", loaded + 1, list.getAdapter().getCount());
		waitForServer();
	}

	/**
	 * The screen the activity started last, checked to resolve to the expected class, and opened.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so repeated calls
		// walk through the started screens in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
		// Resolving through the package manager shows that the manifest declares a screen for the
		// intent, not merely that one was asked for.
		ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("not resolvable: " + intent, info);
		assertEquals(expected.getName(), info.activityInfo.name);
		// The screen is built with the same intent, so its extras reach the new activity as they
		// would on a device.
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		waitForServer();
		return activity;
	}

	/**
	 * Starts the app and follows it to the home screen.
	 */
	protected HomeScreen1 startApp() {
		LoginShim start = Robolectric.buildActivity(LoginShim.class).setup().get();
		waitForServer();
		return next(start, HomeScreen1.class);
	}

	/**
	 * Puts the device at a known place with GPS on.
	 */
	protected void locateDevice(double lat, double lon) {
		// Both location permissions are granted and GPS is enabled, so code that checks either
		// gets a usable location.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		// The fix is stamped with the current time, so a check on its age sees it as fresh.
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * The message of the alert shown last.
	 */
	public static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Presses a button (DialogInterface.BUTTON_*) of the alert shown last and lets the UI thread run.
	 */
	public static void pressAlertButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", dialog);
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The icon of that menu item on the home grid (turning its pages), or null when it isn't shown.
	 */
	public static View menuItem(HomeScreen1 home, String name) {
		ViewFlow flow = (ViewFlow) home.findViewById(R.id.viewflow);
		// setSelection turns the ViewFlow to each page in turn. getTouchables then gathers that
		// page's clickable views, and the first whose tag has a matching name is returned.
		for (int page = 0; page < flow.getAdapter().getCount(); page++) {
			flow.setSelection(page);
			for (View v : flow.getSelectedView().getTouchables()) {
				if (v.getTag() instanceof MenuItem && name.equals(((MenuItem) v.getTag()).getName())) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Presses OK on the alert shown last.
	 */
	public static void pressOk() {
		// The neutral button is the one the app's alerts use for OK.
		pressAlertButton(AlertDialog.BUTTON_NEUTRAL);
		waitForServer();
	}

	/**
	 * An account made at the backend beforehand, as another device would.
	 */
	public static void registerUser(String first, String email, String password) throws Exception {
		// openStream sends a GET and waits for the response, so the account exists once this
		// returns. The body is not read.
		new java.net.URL(backend.getBaseUrl() + "Register.action?firstName=" + first + "&email=" + email + "&password=" + password).openStream().close();
	}

	/**
	 * Taps the home menu item of that name or menu type (in the backend's menu or one of its
	 * submenus), as its icon's click does.
	 */
	protected static void tap(HomeScreen1 home, String name) {
		// A throwaway view carries the MenuItem as its tag because handleAction reads the item
		// from the tag of the view it is given.
		View icon = new View(home);
		icon.setTag(item(SearchProvider.getInstance().getServerResp().getMainMenu().getMenu(), name));
		home.handleAction(icon);
		waitForServer();
	}

	/**
	 * The item of that name or menu type in the menu or one of its submenus.
	 */
	protected static MenuItem item(Menu menu, String name) {
		for (MenuItem i : menu.getMenuItems()) {
			// A match on either the name or the menu type wins. Otherwise the search goes
			// depth-first into the item's submenu, so the first match in menu order is returned.
			MenuItem found = name.equals(i.getName()) || name.equals(i.getMenuType()) ? i : i.getMenu() != null ? item(i.getMenu(), name) : null;
			if (found != null) {
				return found;
			}
		}
		// Reached only when neither this menu nor any submenu matches.
		throw new AssertionError("no menu item " + name);
	}

	/**
	 * The results list the search a screen started led to (kept in resultList); the ids of its places.
	 */
	protected List<String> results(Activity from) {
		resultList = resultsScreen(from);
		ListAdapter rows = ((ListView) resultList.findViewById(R.id.resultList)).getAdapter();
		List<String> ids = new ArrayList<String>();
		// A list without an adapter yields an empty list. Null rows are skipped, and any row that
		// is not a Property is taken to be a model Location.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Object p = rows.getItem(i);
			if (p != null) {
				ids.add(p instanceof Property ? ((Property) p).getPropertyId() : ((com.lorranix.android.model.Location) p).getLocationId());
			}
		}
		return ids;
	}

	/**
	 * Types an address in the home screen's search field, presses search and follows it to the
	 * results list.
	 */
	protected static CombinedResultScreen searchFromHome(HomeScreen1 home, String address) {
		((EditText) home.findViewById(R.id.addressField)).setText(address);
		home.findViewById(R.id.search).performClick();
		return resultsScreen(home);
	}

	/**
	 * Follows the search a screen started to the results list.
	 */
	public static CombinedResultScreen resultsScreen(Activity from) {
		// A search goes first to SearchResults and from there to CombinedResultScreen, and each
		// hop is checked.
		return next(next(from, SearchResults.class), CombinedResultScreen.class);
	}

	/**
	 * Follows a start over (through LoginShim) to the new home screen.
	 */
	public static HomeScreen1 restartedHome(Activity from) {
		// A start over passes through LoginShim again, which then starts a new HomeScreen1.
		return next(next(from, LoginShim.class), HomeScreen1.class);
	}

	/**
	 * Picks the item of that label in the list dialog shown last.
	 */
	protected static void chooseItem(String label) {
		// Matches on each row's toString and clicks only the first match. With no match the test
		// fails.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				waitForServer();
				return;
			}
		}
		fail("no choice " + label);
	}
}
