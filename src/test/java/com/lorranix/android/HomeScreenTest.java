/*
 * Checks the home screens built from the backend's menu: the grid pages, submenus, the settings
 * screen, and restoring the home without start-up data. It also covers the start-up prompts.
 * promptAfterStart resets recorded dialogs, starts the app, and reports the title of any alert
 * shown. Repeated starts inside one test simulate later app launches, because preferences persist
 * between them. Only ProjectUtil.isRateDialogueShown is reset by hand to mean a new process.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.login.LoginShim;
import com.lorranix.android.login.SettingsActivity;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppRunner {
	/**
	 * Id of the Settings entry in the home's options menu.
	 */
	private static final int SETTINGS = 2;
	private HomeScreen1 home;

	/**
	 * Same walk as AppLauncher.print, but it returns a list. Tagged views that are hidden are
	 * skipped and are not searched further.
	 */
	static List<String> names(ViewGroup v, List<String> out) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if (c.getTag() instanceof MenuItem && c.getVisibility() == View.VISIBLE) {
				out.add(((MenuItem) c.getTag()).getName());
			} else if (c instanceof ViewGroup) {
				names((ViewGroup) c, out);
			}
		}
		return out;
	}

	private static List<String> page(HomeScreen1 screen, int page) {
		ViewFlow flow = (ViewFlow) screen.findViewById(R.id.viewflow);
		// Turning the flow first makes the chosen page's icons the visible ones the walk collects.
		flow.setSelection(page);
		return names(flow, new ArrayList<String>());
	}

	/**
	 * Starts the app and gives the title of the prompt the home screen shows, if any.
	 */
	private String promptAfterStart() {
		// Clears dialogs from earlier starts, so only a prompt shown by this start is seen.
		ShadowAlertDialog.reset();
		home = startApp();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		return prompt == null ? null : shadowOf(prompt).getTitle().toString();
	}

	private void startsBeforeTheRatingPrompt() {
		// Starts one to four must show no prompt; the rating prompt is expected from the fifth.
		for (int start = 1; start < 5; start++) {
			assertNull(promptAfterStart());
		}
	}

	@Test
	public void appStartsToTheHomeGridOfTheBackendMenu() {
		home = startApp();
		// The header bar takes the backend brand's colour, with full alpha.
		assertEquals(0xFF1F4E79, ((ColorDrawable) home.findViewById(R.id.HeaderBar).getBackground()).getColor());
		assertEquals(Arrays.asList("Search Near Me", "Address Search", "Advanced Search", "Hot Picks", "Map Search", "Zip Code Search",
				"Listing # Search", "Neighborhoods", "Communities"), page(home, 0));
		// the MENU_GROUP item is left out and the Rentals submenu is flattened onto the last page
		assertEquals(Arrays.asList("About Us", "Connect with an Agent", "Share App", "Settings", "Sign In", "Rentals Near Me", "Open Houses"),
				page(home, 2));
		assertEquals(View.VISIBLE, home.findViewById(R.id.viewflowindic).getVisibility());
		HomeScreen2 home2 = homeScreen2();
		// HomeScreen2 puts six items on a page instead of nine, so the same menu needs more pages,
		// and "Open Houses" ends up alone on page 4.
		assertEquals(Arrays.asList("Search Near Me", "Address Search", "Advanced Search", "Hot Picks", "Map Search", "Zip Code Search"),
				page(home2, 0));
		assertEquals(Arrays.asList("Open Houses"), page(home2, 4));
	}

	private static Image icon(String name) {
		return item(SearchProvider.getInstance().getServerResp().getMainMenu().getMenu(), name).getImage();
	}

	@Test
	public void anIconThatFailsToLoadLeavesTheNextPagesLoading() throws Exception {
		LoginShim start = Robolectric.buildActivity(LoginShim.class).setup().get();
		waitForServer();
		// The icon URL is changed by reflection after LoginShim has loaded the menu but before the
		// home is built. The home's icon loading then requests a URL the backend has no answer
		// for.
		Field url = Image.class.getDeclaredField("_imageURL");
		url.setAccessible(true);
		url.set(icon("Search Near Me"), backend.getBaseUrl() + "Missing.action");
		home = next(start, HomeScreen1.class);
		Image next = icon(page(home, 1).get(0));
		// Waits up to 10 seconds for page 1's first icon. If it loads, the failure on page 0 did
		// not stop the loading of later pages.
		for (long end = System.currentTimeMillis() + 10000; next.getImageBitMap(false) == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertNull(icon("Search Near Me").getImageBitMap(false));
		assertNotNull(next.getImageBitMap(false));
	}

	@Test
	public void rentalsOpensItsSubmenu() {
		home = startApp();
		for (MenuItem item : SearchProvider.getInstance().getServerResp().getMainMenu().getMenu().getMenuItems()) {
			if ("Rentals".equals(item.getName())) {
				// onClickAction is called directly with the menu's own item, not through a grid
				// view.
				home.onClickAction(item);
			}
		}
		HomeScreen1 submenu = next(home, HomeScreen1.class);
		assertEquals(Arrays.asList("Rentals Near Me", "Open Houses"), page(submenu, 0));
		// The submenu fits on one page, so the page indicator is hidden.
		assertEquals(View.GONE, submenu.findViewById(R.id.viewflowindic).getVisibility());
	}

	@Test
	public void settingsStoresTheChosenDefaultView() {
		home = startApp();
		shadowOf(home).clickMenuItem(SETTINGS);
		SettingsActivity settings = next(home, SettingsActivity.class);
		ListView views = (ListView) settings.findViewById(R.id.listView);
		assertEquals("Map", views.getItemAtPosition(2));
		shadowOf(views).performItemClick(2);
		// The preference stores the chosen list position, and picking a view also finishes the
		// settings screen.
		assertEquals(2, ProjectUtil.readPrefIntParam(app, "default_view_new"));
		assertTrue(settings.isFinishing());
		shadowOf(home).clickMenuItem(SETTINGS);
		views = (ListView) next(home, SettingsActivity.class).findViewById(R.id.listView);
		// Reopened settings mark the stored position as checked.
		assertEquals(2, views.getCheckedItemPosition());
	}

	@Test
	public void homeOpenedWithoutTheStartsDataHandsOverToTheStart() {
		// Only create() is run, with no start intent, so the home lacks the data LoginShim would
		// pass. It finishes and hands over to LoginShim.
		HomeScreen1 restored = Robolectric.buildActivity(HomeScreen1.class).create().get();
		assertTrue(restored.isFinishing());
		next(restored, LoginShim.class);
	}

	@Test
	public void aStoredCrashReportIsOfferedAndYesSendsItByEmail() {
		ProjectUtil.updatePrefStringParam(app, CrashReporter.CRASH_REPORT, "Device : test\nboom");
		assertEquals("App Failure", promptAfterStart());
		// Yes clears the stored report and sends it through a chooser that wraps an ACTION_SEND
		// mail with the report as text.
		pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertNull(ProjectUtil.readPrefStringParam(app, CrashReporter.CRASH_REPORT));
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Device : test\nboom", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void laterKeepsTheCrashReportNoDropsItAndItComesBeforeTheRatingPrompt() {
		ProjectUtil.updatePrefStringParam(app, CrashReporter.CRASH_REPORT, "boom");
		// Later keeps the report, so it is offered again on each of four starts. On the fifth, No
		// deletes it, and the rating prompt follows on the next start.
		for (int start = 1; start < 5; start++) {
			assertEquals("App Failure", promptAfterStart());
			pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
		}
		assertEquals("App Failure", promptAfterStart());
		pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Rate this app", promptAfterStart());
	}

	@Test
	public void theRatingPromptShowsOnceFromTheFifthStart() {
		startsBeforeTheRatingPrompt();
		assertEquals("Rate this app", promptAfterStart());
		assertNull(promptAfterStart());
	}

	@Test
	public void laterAsksAgainInALaterProcessAndRatingIsRemembered() {
		startsBeforeTheRatingPrompt();
		assertEquals("Rate this app", promptAfterStart());
		pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
		ProjectUtil.isRateDialogueShown = false; // a new process
		assertEquals("Rate this app", promptAfterStart());
		pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		// Rate opens the store page for this package.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
		ProjectUtil.isRateDialogueShown = false;
		// Once rated, even a fresh process shows no prompt.
		assertNull(promptAfterStart());
	}
}
