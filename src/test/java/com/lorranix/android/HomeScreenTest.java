package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppRunner {

	static List<String> names(ViewGroup v, List<String> out) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if (c.getTag() instanceof MenuItem && c.getVisibility() == View.VISIBLE) {
				out.add(((MenuItem) c.getTag()).getName());
			} else if (c instanceof ViewGroup) {
				names((ViewGroup) c, out);
			}
		}
		return out;
	}

	@Test
	public void appStartsToTheHomeGridOfTheBackendMenu() {
		HomeScreen1 home = startApp();
		ViewFlow flow = (ViewFlow) home.findViewById(R.id.viewflow);
		List<String> first = names(flow, new ArrayList<String>());
		System.out.println(first + " pages " + flow.getAdapter().getCount());
		assertTrue(first.contains("Search Near Me"));
		assertEquals(9, first.size());
	}
}
