/*
 * Runs a backend call off the UI thread and hands its result back: go() counts the call, may show
 * a progress dialog, runs doSearch on a new thread, then on the UI thread dismisses the dialog,
 * uncounts and calls doneLoading. Subclasses keep the result in their own field, written by
 * doSearch and read by doneLoading. A RuntimeException from doSearch is logged and doneLoading
 * still runs, so it must cope with an unset result.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lorranix.android.CrashReporter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A backend call from a screen: doSearch runs on a worker thread, then doneLoading on the UI
 * thread. Mode 1 shows a progress dialog with the message while the call runs; mode 2 runs
 * silently.
 */
public abstract class SearchRunnable {
	/**
	 * True while any call runs; screens hide their menus meanwhile.
	 */
	public static boolean isServerCallActive = false;
	/**
	 * Counts calls across all instances, so the flag stays true until the last overlapping call
	 * ends; e.g. with two running, one finishing leaves 1, still true.
	 */
	private static final AtomicInteger activeCalls = new AtomicInteger();
	/**
	 * Holds only the newest dialog; an earlier one still showing can't be reached through
	 * cancelSplash.
	 */
	private static ProgressDialog splash;

	private final Activity parent;
	private final int mode;
	private final String message;
	private final boolean cancelable;
	/**
	 * Volatile because go sets it on the caller's thread and the UI thread clears it, while
	 * isRunning may read it from any thread.
	 */
	private volatile boolean running = false;

	public SearchRunnable(Activity parent) {
		this(parent, 1);
	}

	public SearchRunnable(Activity parent, int mode) {
		this(parent, mode, "Loading...");
	}

	public SearchRunnable(Activity parent, int mode, String message) {
		this(parent, mode, message, true);
	}

	/**
	 * cancelable false keeps BACK from closing the progress dialog.
	 */
	public SearchRunnable(Activity parent, int mode, String message, boolean cancelable) {
		this.parent = parent;
		this.mode = mode;
		this.message = message;
		this.cancelable = cancelable;
	}

	protected abstract void doSearch();

	protected abstract void doneLoading();

	public boolean isRunning() {
		return running;
	}

	public void go() {
		running = true;
		isServerCallActive = activeCalls.incrementAndGet() > 0;
		// Any mode other than 1 shows no dialog; the dialog is indeterminate and BACK closes it
		// only when cancelable.
		final ProgressDialog progress = mode == 1 ? ProgressDialog.show(parent, "", message, true, cancelable) : null;
		if (progress != null) {
			splash = progress;
		}
		new Thread() {
			public void run() {
				try {
					doSearch();
				} catch (RuntimeException e) {
					CrashReporter.Log("Server call failed: " + CrashReporter.getStackTrace(e));
				}
				parent.runOnUiThread(new Runnable() {
					public void run() {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						running = false;
						isServerCallActive = activeCalls.decrementAndGet() > 0;
						// A finishing screen skips doneLoading so it shows no dialogs on a closing
						// window; the dialog and the count are still cleaned up above.
						if (!parent.isFinishing()) {
							doneLoading();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Closes the progress dialog shown last, if the call allows it.
	 */
	public static void cancelSplash() {
		if (splash != null && splash.isShowing()) {
			splash.cancel();
		}
	}

	/**
	 * Shows a message from the worker; it stays up when the screen closes. With next set, OK
	 * opens that screen (a class name).
	 */
	protected void showErrorDialog(String msg, String next) {
		Intent error = new Intent(parent, ErrorAction.class);
		error.putExtra("message", msg);
		if (next != null) {
			error.putExtra("next", next);
		}
		parent.startActivity(error);
	}
}
