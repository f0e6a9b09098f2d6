/*
 * Sends broadcasts to the app and reads back what was stored under REFERRER in the saprefs
 * preferences. Only the install referrer action with a non-empty referrer is stored, and it is
 * stored URL-decoded.
 */
package com.lorranix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String broadcast(String action, String referrer) {
		Intent intent = new Intent(action);
		intent.putExtra("referrer", referrer);
		app.sendBroadcast(intent);
		// Idling the main looper lets the receiver run before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSharedPreferences("saprefs", 0).getString("REFERRER", null);
	}

	@Test
	public void installReferralIsStoredDecoded() {
		assertEquals("utm_source=news&utm_medium=email", broadcast("com.android.vending.INSTALL_REFERRER", "utm_source%3Dnews%26utm_medium%3Demail"));
	}

	@Test
	public void otherActionsAndEmptyReferrersStoreNothing() {
		// The second check relies on the first storing nothing, since both read the same
		// preference within one test.
		assertNull(broadcast("com.example.OTHER", "utm_source%3Dnews"));
		assertNull(broadcast("com.android.vending.INSTALL_REFERRER", ""));
	}
}
