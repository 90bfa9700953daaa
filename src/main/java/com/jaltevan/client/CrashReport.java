package com.jaltevan.client;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash log for Jaltevan: uncaught exceptions go to UserData/crash.log under the external files
 * folder, and a foreground marker (UserData/en_frente.cfg) tells at the next start that the last
 * run ended in the foreground without a clean exit (a native crash or a kill leaves no stack).
 */
final class CrashReport {

    private static final String TAG = "jaltevan";

    // The foreground marker under UserData/; Integrity's kick removes it by this name too.
    private static final String MARKER = "en_frente.cfg";

    // The handler is installed once per process.
    private static boolean installed;

    // UserData/ of the last Activity handed to start().
    private static volatile File userData;

    private CrashReport() {
    }

    // Installs the handler once; every call checks the marker the last run left.
    static synchronized void start(Activity activity) {
        File dir = UserData(activity);
        if (dir == null)
            return;
        userData = dir;
        File marker = new File(dir, MARKER);
        if (marker.exists()) {
            Append("the last run ended in the foreground without a clean exit");
            if (!marker.delete())
                Log.w(TAG, "crash report: could not delete " + marker);
        }
        if (installed)
            return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Logged first, then handed on, so the system still ends the process.
                try {
                    StringWriter stack = new StringWriter();
                    e.printStackTrace(new PrintWriter(stack));
                    Append("uncaught exception in thread \"" + t.getName() + "\"\n" + stack);
                } catch (Throwable ignored) {
                }
                if (previous != null)
                    previous.uncaughtException(t, e);
            }
        });
    }

    // The marker is there while the activity is in the foreground.
    static void setForeground(Activity activity, boolean foreground) {
        File dir = UserData(activity);
        if (dir == null)
            return;
        File marker = new File(dir, MARKER);
        if (!foreground) {
            marker.delete();
            return;
        }
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(marker)) {
            out.write('1');
        } catch (Exception e) {
            Log.w(TAG, "crash report: marker " + e);
        }
    }

    // A clean end: the next start must not take it for a crash.
    static void cleanExit() {
        File dir = userData;
        if (dir != null)
            new File(dir, MARKER).delete();
    }

    // <external files>/UserData, or null without external files.
    private static File UserData(Activity activity) {
        File root = activity.getExternalFilesDir(null);
        return root == null ? null : new File(root, "UserData");
    }

    private static synchronized void Append(String text) {
        File dir = userData;
        if (dir == null)
            return;
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "crash.log"), true)) {
            out.write(("[" + time + "] " + text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "crash report: " + e);
        }
        Log.e(TAG, "crash report: " + text);
    }
}
