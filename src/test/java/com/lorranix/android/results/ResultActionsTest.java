/*
 * Covers what can be done with results: sorting, sharing per channel, saving searches and
 * properties to favorites, contact choices and forms, and the leads the backend stores. share and
 * callFrom press a button, wait for the backend and choose an option by its label. save goes
 * through SaveSearch and returns the message handed on to ErrorAction. logIn registers a fresh
 * account directly at the backend with get, then logs it in from the login screen that FAVORITES
 * opens. prices and choices turn a list or the latest dialog into strings to compare.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.login.AppLogin;
import com.lorranix.android.login.BrandUser;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.search.AdvanceFilterSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.contact.ContactForm;
import com.lorranix.android.search.contact.ContactFormT2;
import com.lorranix.android.util.SendEmail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest extends AppRunner {

	static String get(String action) throws Exception {
		InputStream in = new URL(backend.getBaseUrl() + action).openStream();
		// The \A delimiter matches only at the start of input, so next returns the whole response
		// body; an empty body makes next throw NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static String prices(ListView list) {
		StringBuilder sb = new StringBuilder();
		// The loop ends at the first position whose item is null, so the adapter must return null
		// past its last row rather than throw.
		for (int i = 0; list.getItemAtPosition(i) != null; i++) {
			sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.PriceText)).getText()).append(';');
		}
		return sb.toString();
	}

	static List<String> choices() {
		// Labels are taken in the dialog's own order, so the tests compare them as an ordered
		// list.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			labels.add(items.getItemAtPosition(i).toString());
		}
		return labels;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void callFrom(Activity a, String choice) {
		a.findViewById(R.id.callButton).performClick();
		waitForServer();
		chooseItem(choice);
	}

	/** What the chooser that the activity started last offers to send. */
	static Intent chosen(Activity a) {
		// Expects the activity's last started intent to be a chooser and returns the intent it
		// wraps. getNextStartedActivity also consumes that intent, so a second call sees the
		// following one.
		return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static Intent share(Activity list, String channel) {
		list.findViewById(R.id.shareButton).performClick();
		waitForServer();
		chooseItem(channel);
		return shadowOf(list).getNextStartedActivity();
	}

	/**
	 * Shared across all tests in the class, so every newUser call gets an address no earlier call
	 * used.
	 */
	private static int users;

	/** Logs a new user in through the login FAVORITES opens while logged out; the app starts over. */
	private HomeScreen1 logIn() throws Exception {
		HomeScreen1 home = startApp();
		tap(home, "FAVORITES");
		// The account logs in on the AppLogin started by FAVORITES, and the caller continues on
		// the home restarted after that login.
		return restartedHome(logIn(next(home, AppLogin.class), newUser()));
	}

	/** An account made at the backend beforehand, as another device would; its email. */
	private static String newUser() throws Exception {
		// ++users runs before the concatenation, so the first account is numbered 1 and each call
		// gets the next number.
		String user = "pat" + ++users + "@example.com";
		get("Register.action?firstName=Pat&lastName=Lee&phone=5559870000&password=secret1&email=" + user);
		return user;
	}

	private static AppLogin logIn(AppLogin login, String user) {
		type(login, R.id.email, user);
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		waitForServer();
		// Dismisses the alert the login shows, so the caller can reach the screen that follows.
		pressOk();
		return login;
	}

	/** Saves under the suggested name; the backend's answer. */
	static String save(Activity from) {
		from.findViewById(R.id.saveButton).performClick();
		SaveSearch save = next(from, SaveSearch.class);
		save.findViewById(R.id.SaveButton).performClick();
		waitForServer();
		// The backend's answer comes back as the "message" extra of the ErrorAction started after
		// saving.
		return next(save, ErrorAction.class).getIntent().getStringExtra("message");
	}

	@Test
	public void sortingReordersTheResults() {
		CombinedResultScreen results = searchFromHome(startApp(), "Springfield");
		// Unsorted, prices are ascending, and the range row is placed by its low end, 180,000.
		// Sorted high to low, the range comes first because it is placed by its high end, 420,000,
		// which is above 389,000.
		assertEquals("$59,000;$145,000;$180,000 - $420,000;$214,900;$250,000;$329,000;$389,000;", prices((ListView) results.findViewById(R.id.resultList)));
		results.findViewById(R.id.sortButton).performClick();
		chooseItem("Price (High to Low)");
		CombinedResultScreen sorted = resultsScreen(results);
		assertEquals("$180,000 - $420,000;$389,000;$329,000;$250,000;$214,900;$145,000;$59,000;", prices((ListView) sorted.findViewById(R.id.resultList)));
	}

	@Test
	public void eachShareChannelGetsTheBackendsTextForThatListing() {
		// Telephony must be on for Text Message to be offered. The SMS share is a direct intent
		// carrying sms_body, while the other channels go through a chooser.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		CombinedResultScreen results = searchFromHome(startApp(), "Main Springfield");
		String link = backend.getBaseUrl() + "Listing.action?id=SP1001";
		String text = "Check out 12 Main St, Springfield, IL 62704: 3 bd, 2 ba, $250,000. " + link;
		assertEquals(text, share(results, "Text Message").getStringExtra("sms_body"));
		Intent mail = share(results, "Email").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Take a look at 12 Main St, Springfield", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I found this listing and thought you would like it: 12 Main St"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		Intent facebook = share(results, "Facebook").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("12 Main St, Springfield - 3 bd, 2 ba, $250,000 " + link, facebook.getStringExtra(Intent.EXTRA_TEXT));
		Intent twitter = share(results, "Twitter").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(text, twitter.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void textIsOfferedWhereTheDeviceCallsAndSocialSharingNotForSoldListings() {
		HomeScreen1 home = startApp();
		searchFromHome(home, "Main Springfield").findViewById(R.id.shareButton).performClick();
		waitForServer();
		// Without telephony, Text Message is missing. For sold listings, Facebook and Twitter are
		// dropped while Text Message and Email remain.
		assertEquals("[Email, Facebook, Twitter]", choices().toString());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		tap(home, "ADVANCED_SEARCH");
		AdvanceFilterSearch advanced = next(home, AdvanceFilterSearch.class);
		RadioGroup types = (RadioGroup) advanced.findViewById(R.id.radioDataType);
		// The radio button is found by its label rather than its index, and the wait after the
		// loop lets any backend call from the type change finish before the address is typed.
		for (int i = 0; i < types.getChildCount(); i++) {
			if ("Recently Sold".equals(((RadioButton) types.getChildAt(i)).getText().toString())) {
				types.getChildAt(i).performClick();
			}
		}
		waitForServer();
		type(advanced, R.id.AddrField, "Springfield");
		advanced.findViewById(R.id.search).performClick();
		CombinedResultScreen sold = resultsScreen(advanced);
		sold.findViewById(R.id.shareButton).performClick();
		waitForServer();
		assertEquals("[Text Message, Email]", choices().toString());
	}

	@Test
	public void sortedSavedSearchAndPropertyAreBothListedInFavoritesAndReopen() throws Exception {
		// logIn restarts the app on a fresh account, so its favorites start empty.
		HomeScreen1 home = logIn();
		CombinedResultScreen results = searchFromHome(home, "Main Springfield");
		shadowOf((ListView) results.findViewById(R.id.resultList)).performItemClick(0);
		ResultDetail details = next(results, ResultDetail.class);
		assertEquals("\"12 Main St 3 Beds, 2 Baths Price:$250,000\" was saved to your favorites.", save(details));
		results = searchFromHome(home, "Shelbyville");
		results.findViewById(R.id.sortButton).performClick();
		chooseItem("Price (High to Low)");
		CombinedResultScreen sorted = resultsScreen(results);
		// The sorted order is recorded so the rerun from favorites can be checked to keep the same
		// sort.
		String order = prices((ListView) sorted.findViewById(R.id.resultList));
		assertEquals("Your search \"Address - 9800 County Rd 12\" was saved.", save(sorted));
		tap(home, "FAVORITES");
		SavedSearchList favorites = next(home, SavedSearchList.class);
		ListView rows = (ListView) favorites.findViewById(R.id.SavedListView);
		// A property row shows its title and address, and a search row shows its name. Row 1
		// reruns the sorted search, and row 0 opens the property's details once the backend
		// answers.
		assertEquals("Property: 12 Main St 3 Beds, 2 Baths Price:$250,000\n12 Main St, Springfield, IL 62704", rows.getItemAtPosition(0));
		assertEquals("Search: Address - 9800 County Rd 12", rows.getItemAtPosition(1));
		shadowOf(rows).performItemClick(1);
		CombinedResultScreen rerun = resultsScreen(favorites);
		assertEquals(order, prices((ListView) rerun.findViewById(R.id.resultList)));
		shadowOf(rows).performItemClick(0);
		waitForServer();
		assertEquals("$250,000", ((TextView) next(favorites, ResultDetail.class).findViewById(R.id.price)).getText().toString());
	}

	@Test
	public void savingWithAnEmptyNameShowsTheAlert() throws Exception {
		CombinedResultScreen results = searchFromHome(logIn(), "Main Springfield");
		results.findViewById(R.id.saveButton).performClick();
		SaveSearch save = next(results, SaveSearch.class);
		// A name made only of spaces counts as empty: the alert shows and SaveSearch starts
		// nothing.
		type(save, R.id.EditSearchName, "  ");
		save.findViewById(R.id.SaveButton).performClick();
		assertEquals(app.getString(R.string.no_savename_error), alertMessage());
		assertNull(shadowOf(save).getNextStartedActivity());
	}

	@Test
	public void savesAskForALoginWhileLoggedOutAndNoSavesShowTheAlert() throws Exception {
		CombinedResultScreen results = searchFromHome(startApp(), "Main Springfield");
		results.findViewById(R.id.saveButton).performClick();
		// While logged out, both save buttons lead to AppLogin instead of SaveSearch. A fresh
		// account then has no saves, which FAVORITES reports with an alert instead of a list.
		next(results, AppLogin.class);
		shadowOf((ListView) results.findViewById(R.id.resultList)).performItemClick(0);
		ResultDetail details = next(results, ResultDetail.class);
		details.findViewById(R.id.saveButton).performClick();
		next(details, AppLogin.class);
		HomeScreen1 home = logIn();
		tap(home, "FAVORITES");
		assertEquals(app.getString(R.string.no_saves_error), alertMessage());
	}

	/** The contact form of the first result. */
	private static ContactForm contactForm(CombinedResultScreen results) {
		callFrom(results, "Contact Form");
		return next(results, ContactForm.class);
	}

	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static void send(ContactForm form, String email) {
		type(form, R.id.email, email);
		type(form, R.id.cemail, email);
		form.findViewById(R.id.send).performClick();
		waitForServer();
	}

	/**
	 * Builds the lead element as Leads.action lists it. Only name, phone and email vary; the
	 * message and propId always refer to the first search result.
	 */
	static String lead(String name, String phone, String email) {
		return "<lead name=\"" + name + "\" phone=\"" + phone + "\" email=\"" + email + "\" "
				+ "message=\"I would like more information about 12 Main St, Springfield, IL 62704 (SP1001).\" propId=\"SP1001\"/>";
	}

	@Test
	public void theContactFormsLeadIsStoredOnceThoughALoginFollowsAndAnInvalidEmailIsFlagged() throws Exception {
		CombinedResultScreen results = searchFromHome(startApp(), "Main Springfield");
		ContactForm form = contactForm(results);
		// Logged out, the form starts with empty name and phone. The incomplete email is flagged
		// on its field when send is pressed.
		assertEquals("|", field(form, R.id.name) + "|" + field(form, R.id.phone));
		type(form, R.id.email, "pat@example");
		form.findViewById(R.id.send).performClick();
		assertEquals("E-mail is not valid.", ((EditText) form.findViewById(R.id.email)).getError().toString());
		type(form, R.id.name, "Pat Lee");
		send(form, "pat@example.com");
		results.findViewById(R.id.saveButton).performClick();
		// Logging in after sending must not submit the lead again, so the lead must appear exactly
		// once, which equal indexOf and lastIndexOf confirm.
		logIn(next(results, AppLogin.class), newUser());
		String leads = get("Leads.action"), lead = lead("Pat Lee", "", "pat@example.com");
		assertTrue(leads.contains(lead));
		assertEquals(leads.indexOf(lead), leads.lastIndexOf(lead));
	}

	@Test
	public void aContactFormOpenedWhileSignedInShowsTheUsersDetailsAndItsLeadStoresThem() throws Exception {
		ContactForm form = contactForm(searchFromHome(logIn(), "Main Springfield"));
		// Signed in, the name and phone are filled from the registered account, and the lead
		// stores them with the email typed.
		assertEquals("Pat Lee|5559870000", field(form, R.id.name) + "|" + field(form, R.id.phone));
		send(form, "pat.lee@example.com");
		assertTrue(get("Leads.action").contains(lead("Pat Lee", "5559870000", "pat.lee@example.com")));
	}

	@Test
	public void theAppsTextMessageAndTweetCarryItsLink() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		HomeScreen1 home = startApp();
		// The app's share text ends with the backend's App.action link, both in the text message
		// and in the tweet.
		String text = "Home search app from Barker Realty Group " + backend.getBaseUrl() + "App.action";
		tap(home, "SHARE_APP");
		chooseItem("Text Message");
		assertEquals(text, shadowOf(home).getNextStartedActivity().getStringExtra("sms_body"));
		tap(home, "SHARE_APP");
		chooseItem("Twitter");
		assertEquals(text, chosen(home).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theEmailChoiceOpensTheChooserWithTheBrokersAddress() {
		HomeScreen1 home = startApp();
		CombinedResultScreen results = searchFromHome(home, "Main Springfield");
		callFrom(results, "Email");
		SendEmail email = next(results, SendEmail.class);
		Intent mail = chosen(email);
		// From a listing, Email addresses the listing's broker, and SendEmail finishes once it
		// starts the chooser. From the home CALL menu, the general address is used.
		assertArrayEquals(new String[] {"dana@barker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Inquiry about 12 Main St", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.isFinishing());
		tap(home, "CALL");
		chooseItem("Email");
		assertArrayEquals(new String[] {"info@barker.example"}, chosen(next(home, SendEmail.class)).getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void contactOffersTheCallWhereTheDeviceCallsAndTheFormOfTheBrandLevel() {
		// With telephony on, CALL offers the number as a tel: intent and FEEDBACK opens a chooser
		// to support. After rebranding with an agent code, the contact form is ContactFormT2. That
		// form requires a first and last name and confirms with an alert.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		HomeScreen1 home = startApp();
		tap(home, "CALL");
		chooseItem("Call 5551234567");
		assertEquals("tel:5551234567", shadowOf(home).getNextStartedActivity().getDataString());
		tap(home, "FEEDBACK");
		assertArrayEquals(new String[] {"support@barker.example"}, chosen(home).getStringArrayExtra(Intent.EXTRA_EMAIL));
		tap(home, "REBRAND");
		BrandUser brand = next(home, BrandUser.class);
		type(brand, R.id.textCode, "HALE200");
		brand.findViewById(R.id.submit).performClick();
		waitForServer();
		pressOk();
		HomeScreen1 agentHome = restartedHome(brand);
		tap(agentHome, "CALL");
		chooseItem("Contact Form");
		ContactFormT2 form = next(agentHome, ContactFormT2.class);
		type(form, R.id.name, "Pat");
		type(form, R.id.email, "pat@example.com");
		form.findViewById(R.id.send).performClick();
		assertEquals("Please enter your name as \"FirstName LastName\".", ((EditText) form.findViewById(R.id.name)).getError().toString());
		type(form, R.id.name, "Pat Lee");
		type(form, R.id.phone, "5551112222");
		form.findViewById(R.id.send).performClick();
		waitForServer();
		assertEquals("Message sent.", alertMessage());
	}
}
