/*
 * Launches the app from its start screen to the home grid, waits until the grid has no visible
 * loading spinner, and draws the whole window into a bitmap saved as a PNG file. It then prints
 * the backend's base URL, the home brand and header colour, the search field's hint and the names
 * on the shown menu page. The backend, the fresh client state and the screen-following helpers all
 * come from AppRunner.
 */
package com.lorranix.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the backend replacement, launches the app's launcher screen
 * under Robolectric, follows it to the home screen, writes a picture of it to target/home.png and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppRunner {
	@Test
	public void launch() throws Exception {
		HomeScreen1 home = startApp();
		ViewFlow grid = (ViewFlow) home.findViewById(R.id.viewflow);
		// Polls at most 200 times with a 50 ms sleep, so it gives up after about 10 seconds.
		// Running the main looper after each sleep lets the UI handle what image loads posted. The
		// picture is taken whether or not loading finished.
		for (int i = 0; i < 200 && loading(grid); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = home.getWindow().getDecorView();
		// ARGB_8888 keeps full colour with alpha. The size comes from the decor view, so the
		// screen must already be laid out, which setup() in startApp does.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/home.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Backend: " + backend.getBaseUrl());
		// Masking with 0xFFFFFF drops the alpha byte before six-digit hex formatting, so
		// 0xFF1F4E79 prints as #1F4E79.
		System.out.println("Screen: " + home.getClass().getSimpleName() + " of " + SearchProvider.getHomeBrand().getBrandName()
				+ String.format(", header #%06X", SearchProvider.getHomeBrand().getHeaderColor() & 0xFFFFFF));
		System.out.println("Search field: " + ((TextView) home.findViewById(R.id.addressField)).getHint());
		System.out.println("Menu page 1 of " + grid.getAdapter().getCount() + ": " + print(grid, new StringBuilder()));
		System.out.println("Picture: target/home.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
	}

	/**
	 * Depth-first search that returns on the first visible progressBarLayout found anywhere under
	 * v.
	 */
	private static boolean loading(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if ((c.getId() == R.id.progressBarLayout && c.getVisibility() == View.VISIBLE) || (c instanceof ViewGroup && loading((ViewGroup) c))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects names from visible views tagged with a MenuItem, comma-separated. It only descends
	 * into groups that are not themselves tagged items.
	 */
	private static StringBuilder print(ViewGroup v, StringBuilder out) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if (c.getTag() instanceof MenuItem && c.getVisibility() == View.VISIBLE) {
				out.append(out.length() > 0 ? ", " : "").append(((MenuItem) c.getTag()).getName());
			} else if (c instanceof ViewGroup) {
				print((ViewGroup) c, out);
			}
		}
		return out;
	}
}
