/*
 * Covers the hidden developer screen. Ten touches on the home header bring up a password prompt,
 * and the right password opens DevHackActivity, whose form stores a server URL, a signature id and
 * a user id. The first test saves a second backend's URL and restarts through LoginShim, expecting
 * the restart to fetch from that backend. The second shows that nine touches do nothing, a wrong
 * password opens nothing, a non-numeric id fails the check, and a valid save moves on to
 * LoginShim.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.login.LoginShim;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DevHackActivityTest extends AppRunner {

	/**
	 * Each ACTION_DOWN counts as one touch. Coordinates and times are zero, since only the count
	 * matters here.
	 */
	private static void touchHeader(HomeScreen1 home, int times) {
		for (int i = 0; i < times; i++) {
			home.findViewById(R.id.HeaderBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
	}

	/**
	 * The password prompt's content view is the EditText itself.
	 */
	private static void enterPassword(String password) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
	}

	private DevHackActivity openDeveloperScreen(HomeScreen1 home) {
		touchHeader(home, 10);
		enterPassword(app.getString(R.string.devPassword));
		return next(home, DevHackActivity.class);
	}

	/**
	 * Fills the developer screen's fields and presses Save.
	 */
	private static void save(String url, String sigId, String userId) {
		View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) form.findViewById(R.id.serverURL)).setText(url);
		((EditText) form.findViewById(R.id.sigId)).setText(sigId);
		((EditText) form.findViewById(R.id.loginID)).setText(userId);
		pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void tenTouchesAndThePasswordOpenTheDeveloperScreenAndTheSavedUrlIsFetchedNext() {
		Backend other = Backend.start("127.0.0.1", 0);
		try {
			HomeScreen1 home = startApp();
			DevHackActivity dev = openDeveloperScreen(home);
			// The neutral button acts as Save on the form dialog.
			save(other.getBaseUrl(), "2002", "user7");
			// the next start may be a new process: it has only what was saved
			DataProvider._baseUrl = null;
			ProjectUtil.signatureAppId = 0;
			// Because _baseUrl was cleared, the URL can only come from the saved setting.
			restartedHome(dev);
			String splash = SearchProvider.getInstance().getServerResp().getMainMenu().getBrandingInfo().getSplashImage().getImageURL();
			// The splash image URL starting with the second backend's base shows that the menu was
			// fetched from the saved server.
			assertTrue(splash, splash.startsWith(other.getBaseUrl()));
			assertEquals(2002, ProjectUtil.getSignatureAppId(app));
		} finally {
			other.stop();
		}
	}

	@Test
	public void wrongPasswordOpensNothingAndAFailedCheckSavesWhatPassed() {
		HomeScreen1 home = startApp();
		touchHeader(home, 9);
		// After nine touches no dialog exists yet. The tenth touch below brings up the prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		touchHeader(home, 1);
		enterPassword("guess");
		assertNull(shadowOf(home).getNextStartedActivity());
		DevHackActivity dev = openDeveloperScreen(home);
		String guid = "abcdefghijklmnopqrstuvwxyz";
		// "x1" is not numeric, which leads to the validation failure asserted next.
		save(backend.getBaseUrl(), "x1", guid);
		assertEquals("Validation check failed", alertMessage());
		// Despite the failure, the user id entered is already stored under "guid".
		assertEquals(guid, ProjectUtil.readPrefStringParam(app, "guid"));
		pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(dev.isFinishing());
		// Pressing OK only closes the developer screen; nothing new is started.
		assertNull(shadowOf(dev).getNextStartedActivity());
		dev = openDeveloperScreen(home);
		// With a numeric id the save goes through. The shortened id is stored under "sausernum"
		// and a restart through LoginShim is started.
		save(backend.getBaseUrl(), "2002", guid.substring(1));
		assertEquals(guid.substring(1), ProjectUtil.readPrefStringParam(app, "sausernum"));
		next(dev, LoginShim.class);
	}
}
