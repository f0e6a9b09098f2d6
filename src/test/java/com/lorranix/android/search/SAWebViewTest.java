/*
 * Checks the in-app web view: which page each home item loads, which links the app takes over and
 * which the web view loads, the web sign-in and rebrand forms, and the geolocation prompt. Because
 * the web view loads nothing here, html fetches each page from the backend directly and link pulls
 * URLs out of it. follow hands a URL to the web view's client as a click would, and submit turns a
 * page's form into the app-scheme GET URL the client expects. options and the menu clicks check
 * the page's options menu.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.ListView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.login.LoginShim;
import com.lorranix.android.results.PropertyList;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SAWebViewTest extends AppRunner {
	/**
	 * Prefix of links the app takes over; submit uses it to find a form's app-scheme address in
	 * the page.
	 */
	static final String APP = "com.lorranix.android.barkerrg://";

	/** Taps that web-page item of the home and follows it to the web view. */
	private SAWebView open(String item) {
		// Each call starts the app afresh, taps the named item and takes the web view that the
		// home screen started.
		HomeScreen1 home = startApp();
		menuItem(home, item).performClick();
		return next(home, SAWebView.class);
	}

	/** The page the web view shows (Robolectric's web view loads nothing itself). */
	private static String html(String url) throws Exception {
		// With the \A delimiter the whole stream is one token; an empty page makes next throw, and
		// try-with-resources closes the stream either way.
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** The first link, form action or hidden value of the page that starts so. */
	private static String link(String html, String start) {
		// The prefix is quoted so that dots, slashes and colons in a base URL match literally; the
		// match runs to the next double quote, so only values in double quotes are found.
		Matcher m = Pattern.compile("\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(html);
		// A missing link fails with the whole page in the message.
		assertTrue("no " + start + " in " + html, m.find());
		return m.group(1);
	}

	/** The titles of the page's options menu. */
	private static String options(SAWebView page) {
		Menu menu = new RoboMenu(page);
		// onCreateOptionsMenu is called directly on a new RoboMenu, so the result is exactly the
		// items the page adds.
		page.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles.toString();
	}

	/** Follows a link of the page as the web view would; true when the app took it over. */
	private static boolean follow(SAWebView page, String url) {
		// shouldOverrideUrlLoading returns true when the client handled the URL itself and false
		// when the web view should load it.
		return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
	}

	/** Submits a page's form with method GET, as the web view would. */
	private static void submit(SAWebView page, String form, String... fields) throws Exception {
		// The app link found in the form is the base, and the form's backend link goes in as the
		// encoded action; with the pair "email" and a value, the URL is that link, then ?action=
		// and the encoded backend link, then &email= and the encoded value.
		StringBuilder url = new StringBuilder(link(form, APP)).append("?action=").append(URLEncoder.encode(link(form, backend.getBaseUrl()), "UTF-8"));
		// fields must come as name and value pairs; an odd count reads past the end of the array
		// and throws.
		for (int i = 0; i < fields.length; i += 2) {
			// Names are appended as they are, and only values are encoded.
			url.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		assertTrue(follow(page, url.toString()));
		waitForServer();
	}

	@Test
	public void marketNewsShowsItsPageAndItsMailLinkOpensEmail() throws Exception {
		SAWebView page = open("Market News");
		String url = shadowOf(page.webView).getLastLoadedUrl();
		// The news page loads from the backend with the current session id appended.
		assertEquals(backend.getBaseUrl() + "Page.action?name=news&jsessionid=" + DataProvider._jsessionid, url);
		// The header shows on this page but is gone on the sign-in page.
		assertEquals(View.VISIBLE, page.findViewById(R.id.HeaderBar).getVisibility());
		String html = html(url);
		assertTrue(html.contains("<h1>Market News</h1>"));
		// The mailto link is taken over and opened as a view intent on the same mailto URI.
		assertTrue(follow(page, link(html, "mailto:")));
		Intent email = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, email.getAction());
		assertEquals("mailto:news@barker.example", email.getDataString());

		// A one-slot array lets the anonymous callback record its answer; null means it has not
		// yet been called.
		final Boolean[] allowed = new Boolean[1];
		shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example/", new GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		});
		// The prompt only asks, and the callback runs with allow true once the positive button is
		// pressed.
		assertNull("not before the user answers", allowed[0]);
		assertEquals("http://maps.example/ wants to use your location.", alertMessage());
		pressAlertButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(allowed[0]);
	}

	@Test
	public void theWebLoginFormLogsIn() throws Exception {
		// A user is registered first so that the credentials submitted below match.
		registerUser("Bo", "bo@x.example", "secret1");
		SAWebView page = open("Web Sign In");
		assertEquals(View.GONE, page.findViewById(R.id.HeaderBar).getVisibility());
		// The sign-in form is read from the page the view last loaded and sent with the registered
		// email and password.
		submit(page, html(shadowOf(page.webView).getLastLoadedUrl()), "email", "bo@x.example", "password", "secret1");
		assertEquals("Welcome back, Bo!", alertMessage());
		// After sign-in, the session id in use equals the secure login session id.
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
		pressOk();
		// After OK, the restarted home's My Account page shows the signed-in user.
		HomeScreen1 home = restartedHome(page);
		menuItem(home, "My Account").performClick();
		page = next(home, SAWebView.class);
		assertTrue(html(shadowOf(page.webView).getLastLoadedUrl()).contains("Signed in as Bo (bo@x.example)."));
	}

	@Test
	public void theBrowserItemAndPageLinksDialLoadInPlaceCloseAndGoHome() throws Exception {
		HomeScreen1 start = startApp();
		// About Us does not use the web view; it starts a browser view intent on the about page.
		menuItem(start, "About Us").performClick();
		Intent browser = shadowOf(start).getNextStartedActivity();
		String about = backend.getBaseUrl() + "Page.action?name=about";
		assertEquals(Intent.ACTION_VIEW + " " + about, browser.getAction() + " " + browser.getDataString());
		menuItem(start, "Market News").performClick();
		SAWebView page = next(start, SAWebView.class);
		String html = html(shadowOf(page.webView).getLastLoadedUrl());
		// tel and sms links are taken over: tel starts a dial intent, and sms a view intent on the
		// same URI.
		assertTrue(follow(page, link(html, "tel:")));
		assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
		assertTrue(follow(page, "sms:5551234567"));
		assertEquals("sms:5551234567", shadowOf(page).getNextStartedActivity().getDataString());
		// A backend page is not taken over, so the web view loads it in place.
		assertFalse(follow(page, about));
		assertEquals(about, shadowOf(page.webView).getLastLoadedUrl());
		assertEquals("[Home]", options(page));
		// The Home item starts the home screen but leaves the page open.
		assertTrue(shadowOf(page).clickMenuItem(Menu.FIRST));
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(HomeScreen1.class.getName(), home.getComponent().getClassName());
		assertFalse(page.isFinishing());
		// Only the app-scheme exitwebview link closes the page.
		assertTrue(follow(page, link(html, APP + "exitwebview")));
		assertTrue(page.isFinishing());
	}

	@Test
	public void webFormsShowALoginErrorAndRebrand() throws Exception {
		SAWebView page = open("Web Sign In");
		// Wrong credentials give the incorrect-login alert, and OK then closes the page.
		submit(page, html(shadowOf(page.webView).getLastLoadedUrl()), "email", "nobody@x.example", "password", "wrong12");
		assertEquals("The email or password is incorrect.", alertMessage());
		pressOk();
		assertTrue(page.isFinishing());

		page = open("Web Sign In");
		String rebrand = backend.getBaseUrl() + "Page.action?name=rebrand";
		// The rebrand page is a backend page, so it loads in place.
		assertFalse(follow(page, rebrand));
		// Submitting the rebrand form with an agent code shows the connect alert and changes the
		// home brand's header colour.
		submit(page, html(rebrand), "agentCode", "hale200");
		assertEquals("You are now connected with Marcus Hale.", alertMessage());
		assertEquals(android.graphics.Color.parseColor("#7B1F2E"), DataProvider.getHomeBrand().getHeaderColor());
		pressOk();
		// OK on that alert leads to the login shim.
		next(page, LoginShim.class);
	}

	@Test
	public void theAreaPageOfABuildingOffersAreaAndHome() throws Exception {
		// The position is set before startApp so that Search Near Me has somewhere to search
		// around.
		locateDevice(39.80, -89.65);
		HomeScreen1 home = startApp();
		menuItem(home, "Search Near Me").performClick();
		CombinedResultScreen list = resultsScreen(home);
		((ListView) list.findViewById(R.id.resultList)).performItemClick(null, 2, 2);
		PropertyList units = next(list, PropertyList.class);
		// Menu item 5 of the unit list opens the building's area page.
		assertTrue(shadowOf(units).clickMenuItem(5));
		SAWebView page = next(units, SAWebView.class);
		String url = shadowOf(page.webView).getLastLoadedUrl();
		// The building's address is sent URL-encoded, with spaces as %20, together with type 0.
		assertEquals(backend.getBaseUrl() + "Area.action?street=400%20Lake%20Shore%20Dr&city=Springfield&state=IL&zip=62701&type=0", url);
		assertTrue(html(url).contains("<h1>Springfield, IL</h1>"));
		assertEquals("[Area, Home]", options(page));
		// The item with id Menu.FIRST + 1 starts another web view with the same url extra.
		assertTrue(shadowOf(page).clickMenuItem(Menu.FIRST + 1));
		assertEquals(url, next(page, SAWebView.class).getIntent().getStringExtra("url"));
	}
}
