/*
 * Base for fragment activities. When includeInCrash is true, it writes the screen's simple class
 * name to the Crashlytics log on create, resume and stop. It also keeps a static weak reference to
 * the most recently created instance.
 */
package com.lorranix.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.lang.ref.WeakReference;

public abstract class AppActivity extends FragmentActivity {
	/**
	 * Checked at each logging point, so a subclass can turn logging off in its field initializer
	 * or constructor, both of which run before onCreate.
	 */
	protected boolean includeInCrash=true;
	/**
	 * Weak, so this static field does not keep a finished activity from being garbage-collected.
	 */
	private static WeakReference<FragmentActivity> activity =null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity= new WeakReference<FragmentActivity>(this);
		if(includeInCrash){
			CrashReporter.logCrashLyticsLog("OnCreate Screen:" + getClass().getSimpleName());
		}

	}
	@Override
	public FragmentManager getSupportFragmentManager() {
		// Each activity keeps its own fragments, also while another one is in front.
		return super.getSupportFragmentManager();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(includeInCrash){
			CrashReporter.logCrashLyticsLog("Entering Screen:" + getClass().getSimpleName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	} 


	@Override
	public void onStop() {
		super.onStop();
		if(includeInCrash){
			CrashReporter.logCrashLyticsLog("Exiting Screen:" + getClass().getSimpleName());
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public void onRestart() {
		super.onRestart();	
		
	}
	}
