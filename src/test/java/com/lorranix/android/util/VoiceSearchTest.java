/*
 * Runs a spoken address through the home screen's mic. speak registers a speech recognizer, taps
 * the mic, answers the recognizer with the phrase and waits for the address lookup. searchField
 * then passes the voice screen's result back to the home screen and reads the search field. A
 * local backend on port 80 is started once before the class's tests and stopped after them all.
 */
package com.lorranix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest extends AppRunner {
	/** The geocoding replacement where the hosts file sends maps.google.com. */
	private static Backend maps;
	private HomeScreen1 home;
	private VoiceRecognitionActivity voice;
	private Intent voiceStart;

	@BeforeClass
	public static void startMaps() throws InterruptedException {
		// Port 80 may still be held, so start is retried once a second; after 62 failed tries,
		// when i is past 60, the last IllegalStateException is thrown.
		for (int i = 0; maps == null; i++) {
			try {
				maps = Backend.start("127.0.0.1", 80);
			} catch (IllegalStateException busy) {
				if (i > 60) {
					throw busy;
				}
				Thread.sleep(1000);
			}
		}
	}

	@AfterClass
	public static void stopMaps() {
		maps.stop();
	}

	/** With a speech recognizer on the device, taps the mic and answers the recognizer with the phrase. */
	private void speak(String phrase) {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "speech.Recognizer";
		// The recognizer is registered before startApp, so the home screen built afterwards shows
		// the mic, as the visibility check confirms.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		home = startApp();
		View mic = home.findViewById(R.id.voiceReco);
		assertEquals(View.VISIBLE, mic.getVisibility());
		mic.performClick();
		// peek leaves the started intent queued, so next can still take the voice screen; the
		// intent is kept so the result can be routed back later.
		voiceStart = shadowOf(home).peekNextStartedActivityForResult().intent;
		voice = next(home, VoiceRecognitionActivity.class);
		Intent ask = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		// The voice screen's own recognizer request is answered with a one-item results list
		// holding the phrase.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrase)));
		shadowOf(voice).receiveResult(ask, Activity.RESULT_OK, heard);
		waitForServer();
	}

	/** Hands the voice screen's result back to the home screen; the search field's text. */
	private String searchField() {
		// Idling lets the voice screen finish, and its result code and intent are then delivered
		// to the home screen against the intent that started it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(voice.isFinishing());
		shadowOf(home).receiveResult(voiceStart, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
		return ((TextView) home.findViewById(R.id.addressField)).getText().toString();
	}

	@Test
	public void spokenAddressWithoutCommasFillsTheSearchField() {
		speak("12 Main Street Springfield IL 62704");
		// A spoken address with no commas is offered as a single choice in a list dialog, and
		// picking it fills the field.
		ListView offered = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(1, offered.getAdapter().getCount());
		offered.performItemClick(null, 0, 0);
		assertEquals("12 Main Street, Springfield, IL 62704", searchField());
		// Accented letters must come through the lookup unchanged.
		speak("9 Crème Brûlée Lane Springfield IL 62704");
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
		assertEquals("9 Crème Brûlée Lane, Springfield, IL 62704", searchField());
	}

	@Test
	public void unrecognizedSpeechSaysSoAndLeavesTheFieldEmpty() {
		speak("mumble");
		assertEquals("Address not recognized, Please try again!", alertMessage());
		// Dismissing the not-recognized alert leaves the search field empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("", searchField());
	}
}
