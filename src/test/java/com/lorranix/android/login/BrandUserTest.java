/*
 * Drives the agent-code screen reached from the home menu and checks how it affects the home
 * header's background colour. connect opens the screen, submits a code and waits for the backend.
 * header reads the colour that both tests compare before and after. A known code is expected to
 * change the colour only on the home shown after the app restarts, while an empty or unknown code
 * is expected to leave it unchanged.
 */
package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import com.lorranix.android.AppRunner;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandUserTest extends AppRunner {

	/** Opens "Connect with an Agent" from the home and submits the code. */
	private BrandUser connect(HomeScreen1 home, String code) {
		menuItem(home, "Connect with an Agent").performClick();
		BrandUser screen = next(home, BrandUser.class);
		((EditText) screen.findViewById(R.id.textCode)).setText(code);
		screen.findViewById(R.id.submit).performClick();
		// The submit is answered by the backend, so its answer must arrive before the caller reads
		// the alert.
		waitForServer();
		return screen;
	}

	private static int header(HomeScreen1 home) {
		// The cast assumes the header's background is a plain ColorDrawable; any other drawable
		// type makes it throw ClassCastException.
		return ((ColorDrawable) home.findViewById(R.id.HeaderBar).getBackground()).getColor();
	}

	@Test
	public void aKnownAgentCodeRebrandsTheHeaderColour() {
		HomeScreen1 home = startApp();
		assertEquals(Color.parseColor("#1F4E79"), header(home));
		BrandUser screen = connect(home, "dana100");
		assertEquals("You are now connected with Dana Price.", alertMessage());
		pressOk();
		// The new colour is checked on the home restarted after the agent screen, not on the first
		// home, which keeps its old header.
		HomeScreen1 rebranded = restartedHome(screen);
		assertEquals(Color.parseColor("#2E7D32"), header(rebranded));
	}

	@Test
	public void anUnknownAgentCodeShowsTheError() {
		HomeScreen1 home = startApp();
		// An empty code gets its own message, distinct from the one for a code the backend does
		// not know.
		connect(home, "");
		assertEquals("Please enter your agent code.", alertMessage());
		BrandUser screen = connect(home, "NOBODY1");
		assertEquals("Unknown agent code.", alertMessage());
		pressOk();
		assertNull(shadowOf(screen).getNextStartedActivity());
		// A fresh start still shows the default colour, so the rejected code stored no brand.
		assertEquals(Color.parseColor("#1F4E79"), header(startApp()));
	}
}
