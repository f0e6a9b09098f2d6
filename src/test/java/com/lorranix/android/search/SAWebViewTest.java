package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.login.LoginShim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SAWebViewTest extends AppRunner {
	static final String APP = "com.lorranix.android.barkerrg://";

	/** Taps that web-page item of the home and follows it to the web view. */
	private SAWebView open(String item) {
		HomeScreen1 home = startApp();
		menuItem(home, item).performClick();
		return next(home, SAWebView.class);
	}

	/** The page the web view shows (Robolectric's web view loads nothing itself). */
	private static String html(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** The first link, form action or hidden value of the page that starts so. */
	private static String link(String html, String start) {
		Matcher m = Pattern.compile("\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(html);
		assertTrue("no " + start + " in " + html, m.find());
		return m.group(1);
	}

	/** Follows a link of the page as the web view would; true when the app took it over. */
	private static boolean follow(SAWebView page, String url) {
		return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
	}

	/** Submits a page's form with method GET, as the web view would. */
	private static void submit(SAWebView page, String form, String... fields) throws Exception {
		StringBuilder url = new StringBuilder(link(form, APP)).append("?action=").append(URLEncoder.encode(link(form, backend.getBaseUrl()), "UTF-8"));
		for (int i = 0; i < fields.length; i += 2) {
			url.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		assertTrue(follow(page, url.toString()));
		waitForServer();
	}

	@Test
	public void marketNewsShowsItsPageAndItsMailLinkOpensEmail() throws Exception {
		SAWebView page = open("Market News");
		String url = shadowOf(page.webView).getLastLoadedUrl();
		assertEquals(backend.getBaseUrl() + "Page.action?name=news&jsessionid=" + DataProvider._jsessionid, url);
		assertEquals(View.VISIBLE, page.findViewById(R.id.HeaderBar).getVisibility());
		String html = html(url);
		assertTrue(html.contains("<h1>Market News</h1>"));
		assertTrue(follow(page, link(html, "mailto:")));
		Intent email = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, email.getAction());
		assertEquals("mailto:news@barker.example", email.getDataString());
	}

	@Test
	public void theWebLoginFormLogsIn() throws Exception {
		html(backend.getBaseUrl() + "Register.action?firstName=Bo&email=bo%40x.example&password=secret1");
		SAWebView page = open("Web Sign In");
		assertEquals(View.GONE, page.findViewById(R.id.HeaderBar).getVisibility());
		submit(page, html(shadowOf(page.webView).getLastLoadedUrl()), "email", "bo@x.example", "password", "secret1");
		assertEquals("Welcome back, Bo!", alertMessage());
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
		pressOk();
		HomeScreen1 home = next(next(page, LoginShim.class), HomeScreen1.class);
		menuItem(home, "My Account").performClick();
		page = next(home, SAWebView.class);
		assertTrue(html(shadowOf(page.webView).getLastLoadedUrl()).contains("Signed in as Bo (bo@x.example)."));
	}

	@Test
	public void pageLinksDialLoadInPlaceCloseAndGoHome() throws Exception {
		SAWebView page = open("Market News");
		String html = html(shadowOf(page.webView).getLastLoadedUrl());
		assertTrue(follow(page, link(html, "tel:")));
		assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
		assertTrue(follow(page, "sms:5551234567"));
		assertEquals("sms:5551234567", shadowOf(page).getNextStartedActivity().getDataString());
		String about = backend.getBaseUrl() + "Page.action?name=about";
		assertFalse(follow(page, about));
		assertEquals(about, shadowOf(page.webView).getLastLoadedUrl());
		assertTrue(shadowOf(page).clickMenuItem(android.view.Menu.FIRST));
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(HomeScreen1.class.getName(), home.getComponent().getClassName());
		assertFalse(page.isFinishing());
		assertTrue(follow(page, link(html, APP + "exitwebview")));
		assertTrue(page.isFinishing());
	}

	@Test
	public void webFormsShowALoginErrorAndRebrand() throws Exception {
		SAWebView page = open("Web Sign In");
		submit(page, html(shadowOf(page.webView).getLastLoadedUrl()), "email", "nobody@x.example", "password", "wrong12");
		assertEquals("The email or password is incorrect.", alertMessage());
		pressOk();
		assertTrue(page.isFinishing());

		page = open("Web Sign In");
		String rebrand = backend.getBaseUrl() + "Page.action?name=rebrand";
		assertFalse(follow(page, rebrand));
		submit(page, html(rebrand), "agentCode", "hale200");
		assertEquals("You are now connected with Marcus Hale.", alertMessage());
		assertEquals(android.graphics.Color.parseColor("#7B1F2E"), DataProvider.getHomeBrand().getHeaderColor());
		pressOk();
		next(page, LoginShim.class);
	}
}
