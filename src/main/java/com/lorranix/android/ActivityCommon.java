/*
 * Shared base activity. onCreate hides the title bar, gets the SearchProvider singleton and
 * registers it with DataFacade before running the subclass hook doOnCreate, so the hook can rely
 * on _server. Any exception the hook throws is logged and shown in an error dialog that closes the
 * activity. onStart and onStop open and close a Flurry session, and onRestart reapplies a saved
 * brand. Process-wide state lives in static fields that every instance shares: the landscape flag,
 * the user id and the login count. Helpers build alert dialogs and start activities from key/value
 * extras.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

public abstract class ActivityCommon extends Activity {

    /**
     * Static, so one value is shared by all activities. Only onConfigurationChanged writes it, and
     * it stays false until the first configuration change arrives.
     */
    protected static boolean _landscapeMode = false;

    public static final int ITEM_WIDTH = 420;
    public static final int LIST_FONT_PADDING = 11;

    public static final int USER_LOGIN_MODE = 0;
    public static final int USER_REGISTRATION_MODE = 1;
    public static final String USER_MODE = "USER_MODE";
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, handed to Flurry in onStart as the session continuation
     * window.
     */
    public static final int FLURRY_MILLIS = 1000 * 60 * 30; // 30 mins
    public static final int TAB_PADDING = 7;
    public static final int LIST_ITEM_HEIGHT = 55;
    public static final int LIST_FONT_SIZE = 20;
    protected SearchProvider _server;
    protected BrandingInformation _brandConfig;
    /**
     * Brand restored in onRestart. When non-null it is pushed into _server and copied to
     * _brandConfig; when null, _brandConfig is cleared.
     */
    protected BrandingInformation _savedBrand;
    protected boolean _showCallButton = false;
    protected View _headerBar;

    public final static int RANDOM_ID_1 = 23498;
    public final static int RANDOM_ID_2 = 92873;
    public final static int RANDOM_ID_3 = 43509;

    protected void configureBrand(BrandingInformation bd){

    }
	public static void setUserId(String userid) {
		ActivityCommon.userId = userid;
	}
	
    /**
     * Static, so the id set through setUserId is seen by every activity in the process. It is null
     * until set.
     */
    private static String userId = null;
    public static String getAppUserId() {
		return ActivityCommon.userId;
	}
    public static final int NUMBER_LENGTH = 10;
    public static final int PREFIXED_NUMBER_LENGTH = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this runs ahead of
        // doOnCreate, where subclasses build their views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The server is fetched and registered with DataFacade before the hook runs, so subclass
        // initialization can use both.
        _server = SearchProvider.getInstance();
        DataFacade.setDataObj(_server);
        CrashReporter.Log(getClass().getName());
        // A failure in subclass setup is logged to logcat and the crash log, then reported in a
        // dialog with goBack true. Pressing OK then finishes the activity instead of leaving it
        // half built.
        try {
            doOnCreate();
        } catch (Exception e) {
            Log.e("ActivityCommon", e.getLocalizedMessage(), e);
            CrashReporter.Log(CrashReporter.getStackTrace(e));
            doAlertDialog(getString(R.string.general_exception_error), true);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CrashReporter.Log("LOW MEMORY CALLED");
    }

    /**
     * Descendants of this class can override this method if needed.
     * It's called by the framework in the onCreate method of ActivityCommon.
     * <p/>
     * This gives client activities the opportunity to call
     * super.onCreate and perform their initialization bits then
     * carry on as usual
     */
    protected void doOnCreate() {
        //Descendants of this class override this method.
    }


    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
        // Fallback that uses the context-taking factory if no server was obtained in onCreate.
        if (_server == null)
            _server = SearchProvider.getInstance(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void doRestart() {
        super.onRestart();
    }

    public void onRestart() {
        super.onRestart();
        CrashReporter.Log("onRestart in " + getClass().getName());
        // With no saved brand the current brand is dropped. Otherwise an existing server receives
        // the saved brand, or a missing server is fetched and re-registered with DataFacade. In
        // both of those cases the saved brand becomes _brandConfig.
        if (_savedBrand == null) {
            _brandConfig = null;
        } else {
            if (_server != null) {
                _server.overrideBrandConfig(_savedBrand);
            } else {
                _server = SearchProvider.getInstance();
                DataFacade.setDataObj(_server);
            }
            _brandConfig = _savedBrand;
        }

    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back cancels any pending splash. The event is still passed on below, so normal
                // back handling runs. Both the down and the up event of one press reach this
                // method.
                SearchRunnable.cancelSplash();
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including portrait and undefined, clears the flag.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _landscapeMode = true;
        } else {
            _landscapeMode = false;
        }
        //Pass this along to any who care about landscape vs. portrait...
        onOrientationChanged();
    }

    protected void onOrientationChanged() {
        //Descendants of this class override this method.
    }

    /**
     * Instance setter over a static field, so the count is shared by all activities.
     */
    public void setLoginCount(int lc) {
        _loginCount = lc;
    }

    public static int getLoginCount() {
        return _loginCount;
    }

    private static int _loginCount = 0;

    public void addHeaderBar(boolean useCallButton) {
    }

    /**
     * A simple alert dialogue that can close the current activity
     * after showing a given message.
     *
     * @param title  The dialog title
     * @param msg    The message to display to the user
     * @param goBack True if the activity should close, False otherwise
     */
    protected void doAlertDialog(final String title, final String msg, final boolean goBack) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                // When goBack is set, the activity is finished first. If the message is non-null
                // and the last status code, trimmed, equals 01006, it also opens SearchResults
                // with searchtype 9.
                if (goBack) {
                    ActivityCommon.this.finish();
                    String errCode = DataProvider.getLastStatusCode().trim();
                    if (msg != null && "01006".equals(errCode)) {
                        sendIntent("com.lorranix.android.results.SearchResults",
                                "searchtype", 9);
                    }
                }
            }
        };
        doAlertDialog(title, msg, okListener);
    }

    protected void doAlertDialog(final String title, final String msg, final DialogInterface.OnClickListener okListener) {
        // Not cancelable, so back or an outside tap cannot dismiss it; only the single neutral OK
        // button, which runs okListener, closes it.
        AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
        winAlert.setIcon(R.drawable.icon);
        winAlert.setTitle(title);
        winAlert.setMessage(msg);
        winAlert.setNeutralButton("OK", okListener);
        Dialog dialog = winAlert.create();
        dialog.show();
    }

    protected void doAlertDialog(final String msg, final boolean goBack) {
        // Uses the shared error title string.
        doAlertDialog(getString(R.string.error_title), msg, goBack);
    }

    /**
     * Two-button variant under the error title. Yes finishes the activity and opens search results
     * with 9 and -1; No only finishes. With goBack false, both buttons just close the dialog.
     */
    protected void doAlertDialogSplMsg(final String msg, final boolean goBack) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                if (goBack) {
                    ActivityCommon.this.finish();
                    ProjectUtil.callSearchResults(ActivityCommon.this, 9, -1);
                }
            }
        };

        DialogInterface.OnClickListener nokListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                if (goBack) {
                    ActivityCommon.this.finish();
                }
            }
        };

        AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
        winAlert.setIcon(R.drawable.icon);
        winAlert.setTitle(getString(R.string.error_title));
        winAlert.setMessage(msg);
        winAlert.setNeutralButton("Yes", okListener);
        winAlert.setNegativeButton("No", nokListener);
        Dialog dialog = winAlert.create();
        dialog.show();
    }

    protected void setAppBackground(View layoutView) {
    }


    /**
     * Builds an explicit intent for the named class and reads params as key, value pairs. A String
     * key followed by an Integer, String, Boolean, Float or String[] value becomes an extra of
     * that type; pairs with a non-String key or any other value type are skipped. For example,
     * sendIntent(name, "searchtype", 9) adds the int extra searchtype = 9. The loop reads params[i
     * + 1] whenever params[i] is a String, so a trailing unpaired String key throws
     * ArrayIndexOutOfBoundsException.
     */
    public void sendIntent(String intentClassName, Object... params) {
        Intent nextAction = new Intent();
        nextAction.setClassName(ActivityCommon.this, intentClassName);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i] instanceof String) {
                String key = (String) params[i];
                if (params[i + 1] instanceof Integer) {
                    Integer in = (Integer) params[i + 1];
                    nextAction.putExtra(key, in.intValue());
                }
                if (params[i + 1] instanceof String) {
                    String s = (String) params[i + 1];
                    nextAction.putExtra(key, s);
                }
                if (params[i + 1] instanceof Boolean) {
                    Boolean b = (Boolean) params[i + 1];
                    nextAction.putExtra(key, b.booleanValue());
                }
                if (params[i + 1] instanceof Float) {
                    Float f = (Float) params[i + 1];
                    nextAction.putExtra(key, f.floatValue());
                }
                if (params[i + 1] instanceof String[]) {
                    String[] s = (String[]) params[i + 1];
                    nextAction.putExtra(key, s);
                }
            }
        }
        startActivity(nextAction);
    }


    public void terminateApp() {
        super.onDestroy();
        finish();
    }
}
