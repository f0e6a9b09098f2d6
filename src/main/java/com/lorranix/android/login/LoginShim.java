/*
 * Prepares process-wide state in a fixed order before any backend call: the crash handler, the
 * cache database, the screen size, the placeholder bitmaps, the base URL and the signature id. It
 * then shows the stored login splash and fetches the start response through SearchRunnable;
 * doSearch also refreshes the splash from the new branding. doneLoading either reorganizes the
 * menu and opens Home, or shows the error dialog. In both cases it then finishes this screen.
 */
package com.lorranix.android.login;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeScreen1;
import com.lorranix.android.R;
import com.lorranix.android.data.BrandProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Response;

/**
 * The app's start: shows the splash, reads the developer settings, fetches the start response
 * (branding, menu, login actions) and opens the home screen. When the backend can't be reached,
 * ErrorAction shows why and its OK starts over.
 */
public class LoginShim extends ActivityCommon {
	@Override
	protected void doOnCreate() {
		setContentView(R.layout.splash);
		// Installed only once: on a restart the current handler is already a CrashReporter, and
		// wrapping it again would chain it to itself.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(),
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE), getApplicationContext()));
		}
		// Opened before the first backend call, whose answers this database caches.
		DBhelper.init(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Width is always the shorter side and height the longer, whatever the rotation: 1920×1080
		// in landscape gives width 1080 and height 1920.
		ProjectUtil.DEVICE_WIDTH = Math.min(metrics.widthPixels, metrics.heightPixels);
		ProjectUtil.DEVICE_HEIGHT = Math.max(metrics.widthPixels, metrics.heightPixels);
		ProjectUtil.RES_DOWNLOADING = BitmapFactory.decodeResource(getResources(), R.drawable.downloading_new);
		ProjectUtil.NO_PHOTO = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
		String baseUrl = ProjectUtil.readPrefStringParam(this, "base_url");
		// A non-empty base_url preference overrides the built-in address.
		DataProvider._baseUrl = baseUrl != null && baseUrl.length() > 0 ? baseUrl : getString(R.string.base_url);
		int sigId = ProjectUtil.readPrefIntParam(this, "sig_appid");
		// The preference overrides signatureAppId only when it is positive, so 0 keeps the
		// default.
		if (sigId > 0) {
			ProjectUtil.signatureAppId = sigId;
		}
		setLoginCount(RatingAppUtil.countStart(this));
		((ImageView) findViewById(R.id.SplashView)).setImageBitmap(BrandProvider.getInstance().getLoginSplash(this));
		// The provider must exist before the runnable below, whose doSearch calls it through
		// _server.
		_server = SearchProvider.getInstance(this);
		DataFacade.setDataObj(_server);
		new SearchRunnable(this, 2) {
			Response res;

			@Override
			protected void doSearch() {
				res = _server.loadMainMenu(ProjectUtil.readPrefStringParam(LoginShim.this, "guid"), ProjectUtil.getSignatureAppId(LoginShim.this));
				if (res != null && res.getMainMenu() != null) {
					BrandProvider.getInstance().updateLoginSplash(LoginShim.this);
					if (SearchProvider.getHomeBrand() != null) {
						SearchProvider.getHomeBrand().getHeaderImage();
					}
				}
			}

			@Override
			protected void doneLoading() {
				if (res == null || res.getMainMenu() == null) {
					// The response's own error comes first, then the last recorded error, then a
					// general message when both are empty.
					String msg = res != null && res.getError() != null ? res.getError().getErrorMessage() : DataProvider.getLastError();
					showErrorDialog(msg != null && msg.length() > 0 ? msg : getString(R.string.general_exception_error), LoginShim.class.getName());
				} else {
					ProjectUtil.reOrganizeMenu(res.getMainMenu().getMenu());
					HomeScreen1.curMenu = null;
					startActivity(ProjectUtil.getIntentForFilterString(LoginShim.this, "Home", null));
				}
				// Runs in both branches, so this screen closes whether Home or the error dialog
				// follows.
				finish();
			}
		}.go();
	}
}
