/*
 * Checks CrashReporter as the default uncaught-exception handler. Each test switches reporting on
 * or off, logs one breadcrumb, and hands a crash to a reporter that wraps a recording handler. The
 * first test expects a stored report starting with device details, the stack trace and the
 * numbered breadcrumb. The second expects nothing stored when reporting is off. In both cases the
 * same throwable must reach the wrapped handler.
 */
package com.lorranix.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lorranix.android.util.ProjectUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is built, so restoreHandler can put back whatever handler
	 * was installed before.
	 */
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	private Throwable passedOn;

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	/**
	 * The wrapped handler only records what it receives, so the tests can check that the crash was
	 * passed on without anything being killed.
	 */
	private Throwable crash(boolean reportingOn) {
		ProjectUtil.updatePrefBoolParam(app, CrashReporter.LOG_EMAIL_ENABLED, reportingOn);
		CrashReporter reporter = new CrashReporter(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				passedOn = e;
			}
		}, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE), app);
		// Logged before the crash so that the breadcrumb is present when the report is written.
		CrashReporter.Log("Opened the results list");
		Throwable boom = new IllegalStateException("boom");
		reporter.uncaughtException(Thread.currentThread(), boom);
		return boom;
	}

	@Test
	public void crashIsStoredWithDeviceTraceAndBreadcrumbsThenPassedOn() {
		Throwable boom = crash(true);
		String report = ProjectUtil.readPrefStringParam(app, CrashReporter.CRASH_REPORT);
		assertTrue(report, report.startsWith("Device :"));
		assertTrue(report, report.contains("MODEL "));
		assertTrue(report, report.contains("java.lang.IllegalStateException: boom\n\tat "));
		// (?s) lets the dots cross line breaks. The breadcrumb must sit on its own line as digits,
		// a colon and the text.
		assertTrue(report, report.matches("(?s).*\\n\\d+: Opened the results list\\n.*"));
		assertSame(boom, passedOn);
	}

	@Test
	public void nothingIsStoredWhenReportingIsOff() {
		Throwable boom = crash(false);
		assertNull(ProjectUtil.readPrefStringParam(app, CrashReporter.CRASH_REPORT));
		assertSame(boom, passedOn);
	}
}
