/*
 * Collects diagnostics for uncaught exceptions from three sources: a static breadcrumb list that
 * the rest of the app fills through Log, device and kernel details, and the exception's stack
 * trace. When an instance is used as the default uncaught exception handler, it assembles these
 * into one report. It saves that report in a preference if crash email is enabled, then hands the
 * exception to the handler it wraps. The static Crashlytics helpers are separate and forward only
 * once Crashlytics is initialized.
 */
package com.lorranix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.LogProvider;
import com.lorranix.android.util.ProjectUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Helper class to allow for reporting back to engineers details of the state of the system
 * prior to the crash occurring.
 */

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final int TRACE_DEPTH = 12;
    /**
     * Synchronized because Log can be called from any thread. This class never removes entries, so
     * they accumulate for the life of the process.
     */
    private static List<String> _crashLog = Collections.synchronizedList(new ArrayList<String>());


    /**
     * Preference key of the boolean that decides whether uncaughtException stores the report.
     */
    public static final String LOG_EMAIL_ENABLED = "CRASHEMAIL_SETTING";
    /**
     * Preference key under which the report text is stored.
     */
    public static final String CRASH_REPORT = "CRASHREPORT";
    

    //UncaughtExceptionHandler that we wrap so we can pass any exceptions up the handler stips
    private final Thread.UncaughtExceptionHandler _oldHandler;
    /**
     * Computed once in the constructor, so the crash path does not read /proc/version again.
     */
    private final java.lang.String _kernelversion;
    private final ConnectivityManager _connection;
    private final LogProvider _logger;
    private static final String TAG = "CrashReporter";

    private Context appcontext;
    
    public CrashReporter(final Thread.UncaughtExceptionHandler oldHandler, final ConnectivityManager connection, Context inAppContext) {
        super();

        _oldHandler = oldHandler;
        _connection = connection;

        _logger = new LogProvider();
        _kernelversion = getFormattedKernelVersion();
        appcontext = inAppContext;
        

    }

    public static void Log(final String status) {
        _crashLog.add(status);
    }


    /**
     * The two Log calls run before getLog, so the stack trace appears both in its own section and
     * as the last numbered crash-log entry. Sections are system info, trace and log, each followed
     * by a blank line.
     */
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder errorReport = new StringBuilder();
        Log("Exception uncaught, no recovery possible");
        Log(getStackTrace(e));
        errorReport.append(getSystemInfo());
        errorReport.append("\n\n");
        errorReport.append(getStackTrace(e));
        errorReport.append("\n\n");
        errorReport.append(getLog());
        errorReport.append("\n\n");
        boolean emailreporting = ProjectUtil.readPrefBoolParam(appcontext, CrashReporter.LOG_EMAIL_ENABLED);
        if (emailreporting) {
            Log.i(TAG, "Persisting crash");
            ProjectUtil.updatePrefStringParam(appcontext, CRASH_REPORT, errorReport.toString());
            Log.i(TAG, "Persisting crash. Done.");
        }
        // Persisting happens before this call because the wrapped handler may end the process.
        // Afterwards the wrapped handler is put back as the default.
        _oldHandler.uncaughtException(t, e);
        //Restore the previous handler
        Thread.setDefaultUncaughtExceptionHandler(_oldHandler);
    }

    /**
     * Synchronized and guarded, so calls made before Crashlytics is initialized are dropped.
     */
    public static synchronized void logCrashLyticsLog(String text) {
        if (Crashlytics.getInstance().isInitialized()) {
            Crashlytics.log(text);
        }
    }

    public static synchronized void logCrashLyticsException(Throwable t) {
        if (Crashlytics.getInstance().isInitialized()) {
            Crashlytics.logException(t);
        }
    }


    private String getSystemInfo() {
        StringBuilder sysinfo = new StringBuilder();
        sysinfo.append("Device :");
        sysinfo.append(android.os.Build.DEVICE);
        sysinfo.append("\n");
        sysinfo.append("Android SDK: ");
        sysinfo.append(android.os.Build.VERSION.SDK);
        sysinfo.append("\n");
        sysinfo.append("Firmware ");
        sysinfo.append(android.os.Build.VERSION.RELEASE);
        sysinfo.append(" ");
        sysinfo.append(android.os.Build.ID);
        sysinfo.append(" (" + android.os.Build.DISPLAY + ")");
        sysinfo.append("\n");
        sysinfo.append("Kernel :");
        sysinfo.append(_kernelversion);
        sysinfo.append("\n");
        sysinfo.append("Connection :");
        sysinfo.append(getConnectionType());
        sysinfo.append("\n");
        sysinfo.append("Carrier :");
        sysinfo.append(android.os.Build.BRAND);
        sysinfo.append("\n");
        sysinfo.append("MANUFACTURER :");
        sysinfo.append(android.os.Build.MANUFACTURER);
        sysinfo.append("\n");
        sysinfo.append("PRODUCT ");
        sysinfo.append(android.os.Build.PRODUCT);
        sysinfo.append("\n");
        sysinfo.append("MODEL ");
        sysinfo.append(android.os.Build.MODEL);
        sysinfo.append("\n");


        return sysinfo.toString();

    }

    /**
     * Returns an empty string when there is no active network, otherwise the type name, a space
     * and the subtype name. Exceptions are recorded in the crash log and swallowed, because this
     * runs while building a crash report.
     */
    private String getConnectionType() {


        StringBuilder rval = new StringBuilder();
        try {
            NetworkInfo ni = _connection.getActiveNetworkInfo();
            if (ni != null) {
                rval.append(ni.getTypeName());
                rval.append(" ");
                rval.append(ni.getSubtypeName());
            }
        } catch (Exception e) {
            //Something unexpected happened. Just catch it when the whole thing goes down
            Log("Caught exception in reporter checking connection type " + getStackTrace(e));
        }
        return rval.toString();
    }

    public static String getStackTrace(final Throwable aThrowable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }


    /**
     * Numbers the entries from zero, one per line; for example, entries A and B give "0: A\n1:
     * B\n".
     */
    private String getLog() {
        StringBuilder flatlog = new StringBuilder();
        for (int i = 0; i < _crashLog.size(); i++) {
            flatlog.append(i).append(": ").append(_crashLog.get(i)).append("\n");
        }
        return flatlog.toString();
    }


    /**
     * Parses the first line of /proc/version. For example, "Linux version 3.4.0 (b@h) (gcc 4.6) #1
     * PREEMPT SMP" gives group1 3.4.0, group2 b@h, group3 #1 and group4 SMP, returned as
     * "3.4.0\nb@h #1\nSMP". A line that does not match, or a read failure, gives "Unavailable".
     */
    private String getFormattedKernelVersion() {
        String procVersionStr;

        String PROC_VERSION_REGEX =
                "\\w+\\s+" + /* ignore: Linux */
                        "\\w+\\s+" + /* ignore: version */
                        "([^\\s]+)\\s+" + /* group 1: kernel version */
                        "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
                        "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                        "([^\\s]+)\\s+" + /* group 3: build tag */
                        "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT */
                        "(.+)"; /* group 4: rest of the info */

        try {
            BufferedReader reader =
                    new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                return "Unavailable";
            } else {
                return (new StringBuilder(m.group(1)).append("\n").append(
                        m.group(2)).append(" ").append(m.group(3)).append("\n")
                        .append(m.group(4))).toString();
            }
        } catch (IOException e) {
            return "Unavailable";
        }
    }


}
