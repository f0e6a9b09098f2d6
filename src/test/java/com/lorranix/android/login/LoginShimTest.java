/*
 * Checks the start screen in two ways: what happens when the backend cannot be reached, and how
 * the splash image the backend offers is downloaded and shown at the next start. The downloaded
 * splash is remembered in preferences by its URL and timestamp. splashPixel starts the screen and
 * keeps the bitmap shown before the backend answers. It then waits, so the download finishes
 * before the next call. Comparing one pixel tells the bundled splash from the downloaded one.
 */
package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginShimTest extends AppRunner {
	/**
	 * Preference keys under which the app keeps the downloaded splash's timestamp and URL; pref
	 * reads them back as strings.
	 */
	private static final String STAMP = "login.PNG-timestamp", URL = "login.PNG-url";

	private String pref(String key) {
		return ProjectUtil.readPrefStringParam(app, key);
	}

	private int splashPixel() {
		LoginShim start = Robolectric.buildActivity(LoginShim.class).setup().get();
		// The bitmap is taken before waitForServer, so it is what this start shows before its own
		// download could replace it.
		Bitmap shown = ((BitmapDrawable) ((ImageView) start.findViewById(R.id.SplashView)).getDrawable()).getBitmap();
		waitForServer();
		return shown.getPixel(10, 10);
	}

	@Test
	public void unreachableBackendShowsTheErrorAndOkStartsOver() {
		// An unreachable base URL makes the start fail and move on to ErrorAction with the
		// connection message.
		ProjectUtil.updatePrefStringParam(app, "base_url", "http://127.0.0.1:1/");
		LoginShim start = Robolectric.buildActivity(LoginShim.class).setup().get();
		waitForServer();
		ErrorAction error = next(start, ErrorAction.class);
		assertEquals("Could not connect to the server. Please try again later.", alertMessage());
		// The working base URL is restored before the button is pressed, so the restarted start
		// screen can reach the backend and continue to the home.
		ProjectUtil.updatePrefStringParam(app, "base_url", backend.getBaseUrl());
		pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(error.isFinishing());
		LoginShim again = next(error, LoginShim.class);
		next(again, HomeScreen1.class);
	}

	@Test
	public void theBackendsSplashIsDownloadedAndShownAtTheNextStart() {
		// The first start shows the bundled splash. The second start shows the one downloaded
		// during the first, whose pixel is the backend's colour.
		assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.splash).getPixel(10, 10), splashPixel());
		assertEquals(0xFF1F4E79, splashPixel());
	}

	@Test
	public void theSplashIsFetchedAgainOnlyWhenNewerOrMoved() {
		startApp();
		String url = pref(URL), stamp = pref(STAMP);
		assertEquals(backend.getBaseUrl() + "Image.action?color=1F4E79&label=splash&width=320&height=480", url);
		// A stored stamp newer than the backend's keeps the stored image, so the next start leaves
		// the stamp as it was set.
		ProjectUtil.updatePrefStringParam(app, STAMP, "2031-01-01T00:00:00");
		startApp();
		assertEquals("2031-01-01T00:00:00", pref(STAMP));
		// A changed URL forces a fetch even when the stamp is newer, and the fetch restores both
		// the backend's URL and its stamp.
		ProjectUtil.updatePrefStringParam(app, URL, "http://old.example/splash.png");
		startApp();
		assertEquals(url, pref(URL));
		assertEquals(stamp, pref(STAMP));
		// An older stamp also triggers a fetch, which brings the backend's stamp back.
		ProjectUtil.updatePrefStringParam(app, STAMP, "2026-11-30T23:59:59");
		startApp();
		assertEquals(stamp, pref(STAMP));
	}
}
