/*
 * Covers AppLogin as reached from home menu items: registering, logging in, and the field checks
 * on both forms, all against the local backend. A successful login or registration shows a welcome
 * alert and sets SECURE_LOGIN_SESSION_ID to the current session id. After OK, a new home shows "My
 * Account" instead of "Sign In". registerUser prepares accounts directly at the backend, so
 * duplicate-email and login cases start with known data.
 */
package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SAWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AppLoginTest extends AppRunner {

	/** Taps that menu item of the home and follows it to the login screen. */
	private AppLogin open(HomeScreen1 home, String item) {
		menuItem(home, item).performClick();
		return next(home, AppLogin.class);
	}

	/** Fills the fields {id, text, ...} and taps the button. */
	private static void fill(Activity a, int button, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		a.findViewById(button).performClick();
		waitForServer();
	}

	/**
	 * Returns the error text set on that field, or null when the field has none.
	 */
	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e != null ? e.toString() : null;
	}

	@Test
	public void registeringLeavesTheUserSignedIn() throws Exception {
		HomeScreen1 home = startApp();
		menuItem(home, "Sign In").performClick();
		// Peeking leaves the intent queued for next(), and the kept copy is used later to return
		// the result to the home.
		Intent asked = shadowOf(home).peekNextStartedActivityForResult().intent;
		AppLogin reg = next(home, AppLogin.class);
		reg.findViewById(R.id.registerLink).performClick();
		fill(reg, R.id.signup, R.id.firstName, "Ann", R.id.lastName, "Lee", R.id.phone, "555-123-4567",
				R.id.email, "ann@x.example", R.id.cemail, "ann@x.example", R.id.password, "secret1", R.id.cpassword, "secret1");
		assertEquals("Welcome, Ann! Your account was created.", alertMessage());
		// A matching session id shows that the backend's session was taken as the signed-in
		// session.
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
		pressOk();
		assertTrue(reg.isFinishing());
		asked.setComponent(null); // as the home sent it, before next() built the screen from it
		// Hands the login screen's result back to the home as onActivityResult would, and the home
		// then starts the signed-in home.
		shadowOf(home).receiveResult(asked, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		HomeScreen1 signedIn = next(home, HomeScreen1.class);
		assertNull(menuItem(signedIn, "Sign In"));
		menuItem(signedIn, "My Account").performClick();
		String account = shadowOf((WebView) next(signedIn, SAWebView.class).findViewById(R.id.webview)).getLastLoadedUrl();
		// The \A delimiter makes next() return the whole page in one token.
		try (Scanner page = new Scanner(new URL(account).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("Signed in as Ann Lee (ann@x.example)."));
		}
	}

	@Test
	public void withoutAHomeBrandTheRegisterLinkOpensTheSignupThatRegisters() {
		HomeScreen1 home = startApp();
		// Removes the home brand, so the register link must still lead to the working signup form.
		SearchProvider.getInstance().overrideBrandConfig(null);
		AppLogin reg = open(home, "Sign In");
		reg.findViewById(R.id.registerLink).performClick();
		fill(reg, R.id.signup, R.id.firstName, "Nia", R.id.lastName, "Moss", R.id.phone, "555-123-4567",
				R.id.email, "nia@x.example", R.id.cemail, "nia@x.example", R.id.password, "secret1", R.id.cpassword, "secret1");
		assertEquals("Welcome, Nia! Your account was created.", alertMessage());
	}

	@Test
	public void aWrongPasswordShowsTheBackendsErrorAndTheRightOneLogsIn() throws Exception {
		registerUser("Wes", "wes@x.example", "secret1");
		HomeScreen1 home = startApp();
		// "Favorites" also leads to the login screen when no user is signed in.
		AppLogin login = open(home, "Favorites");
		fill(login, R.id.login, R.id.email, "wes@x.example", R.id.password, "Secret1");
		assertEquals("The email or password is incorrect.", alertMessage());
		assertNull(DataProvider.SECURE_LOGIN_SESSION_ID);
		assertNull(shadowOf(login).getNextStartedActivity());
		// The email is given in other letter case and is still accepted; only the password's case
		// made the first try fail.
		fill(login, R.id.login, R.id.email, "Wes@X.example", R.id.password, "secret1");
		assertEquals("Welcome back, Wes!", alertMessage());
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
		pressOk();
		HomeScreen1 loggedIn = restartedHome(login);
		assertNotNull(menuItem(loggedIn, "My Account"));
		assertNull(menuItem(loggedIn, "Sign In"));
	}

	@Test
	public void theLoginChecksFlagAnEmptyUserIdAndAShortPassword() {
		AppLogin login = open(startApp(), "Settings");
		fill(login, R.id.login, R.id.email, "", R.id.password, "secret1");
		// Each press shows one error. The values are then adjusted so that the next rule is
		// reached.
		assertEquals("E-mail cannot be empty.", error(login, R.id.email));
		fill(login, R.id.login, R.id.email, "ab", R.id.password, "secret1");
		assertEquals("E-mail is not valid.", error(login, R.id.email));
		fill(login, R.id.login, R.id.email, "ann@x.example", R.id.password, "abcd");
		assertEquals("Password cannot be less than five characters long.", error(login, R.id.password));
		// Field errors are shown inline, and no request reaches the backend, so no alert appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registrationChecksTheFieldsAndRefusesATakenEmail() throws Exception {
		registerUser("Dee", "dup@x.example", "secret1");
		AppLogin reg = open(startApp(), "Sign In");
		reg.findViewById(R.id.registerLink).performClick();
		fill(reg, R.id.signup, R.id.firstName, "A", R.id.lastName, "Lee", R.id.phone, "12345", R.id.email, "dup@x.example",
				R.id.cemail, "Dup@x.example", R.id.password, "secret1", R.id.cpassword, "secret2");
		assertEquals("First name cannot be less then two characters long.", error(reg, R.id.firstName));
		// Only the first name is changed. Each later fill fixes one field, so every check in turn
		// becomes the first one that fails.
		fill(reg, R.id.signup, R.id.firstName, "Al");
		assertEquals("Phone number is not valid.", error(reg, R.id.phone));
		fill(reg, R.id.signup, R.id.phone, "(555) 123-4567");
		assertEquals("Confirm E-mail is not matching.", error(reg, R.id.cemail));
		fill(reg, R.id.signup, R.id.cemail, "dup@x.example");
		assertEquals("Confirm Password is not matching.", error(reg, R.id.cpassword));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		fill(reg, R.id.signup, R.id.cpassword, "secret1");
		// Once all fields pass, the backend refuses the email already registered by registerUser,
		// and the user stays signed out.
		assertEquals("That email is already registered.", alertMessage());
		assertNull(DataProvider.SECURE_LOGIN_SESSION_ID);
	}
}
