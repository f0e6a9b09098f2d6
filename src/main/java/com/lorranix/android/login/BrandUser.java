/*
 * Reads an agent code from the form and asks the backend for that agent's start response. When the
 * response carries a menu, its branding becomes the app's brand through overrideBrandConfig. On an
 * error the screen shows the response's error message, or else the last recorded error, and stays
 * open so the user can retry. On success it shows the response's message, and OK closes the
 * screen, first starting LoginShim when the "restartapp" extra is set.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

/**
 * Connects the app to an agent: the agent's code is sent to the backend, whose branding for that
 * agent becomes the app's. With "restartapp" the app then starts over with it.
 */
public class BrandUser extends ActivityCommon {
	@Override
	protected void doOnCreate() {
		// When the app was killed, the screen stops here without setting a layout.
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		setContentView(R.layout.brand_user_screen);
	}

	public void onSubmit(View v) {
		final String code = ProjectUtil.textFromEntry((EditText) findViewById(R.id.textCode));
		if (code.length() == 0) {
			// The hint text is reused in lowercase, so the message names the field as the form
			// labels it.
			doAlertDialog("Please enter your " + getString(R.string.agent_code_hint).toLowerCase() + ".", false);
			return;
		}
		new SearchRunnable(this, 1, "Connecting...") {
			Response res;

			@Override
			protected void doSearch() {
				// res is filled in doSearch and read only in doneLoading.
				res = _server.getAgentBrand(code);
			}

			@Override
			protected void doneLoading() {
				if (res == null || res.getMainMenu() == null) {
					doAlertDialog(res != null && res.getError() != null ? res.getError().getErrorMessage() : DataProvider.getLastError(), false);
					return;
				}
				_server.overrideBrandConfig(new BrandingInformation(res.getMainMenu().getBrandingInfo()));
				ProjectUtil.doAlertDialog(res.getMessage(), BrandUser.this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Without the extra, the screen just closes and the overridden brand stays
						// in place.
						if (getIntent().getBooleanExtra("restartapp", false)) {
							ProjectUtil.sendIntentWithFilters(BrandUser.this, "LoginShim", null, true);
						}
						finish();
					}
				});
			}
		}.go();
	}
}
