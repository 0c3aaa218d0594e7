// Plain stand-in for the Crashlytics crash-report service (Fabric SDK, no longer served): logs each
// reported exception and keeps it in memory for the process.
package com.crashlytics.android;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Crashlytics {
    private static final List<Throwable> reported = new CopyOnWriteArrayList<>();

    private Crashlytics() {}

    public static void logException(Throwable throwable) {
        reported.add(throwable);
        Log.w("Crashlytics", "reported", throwable);
    }

    /** The exceptions reported so far. */
    public static List<Throwable> reportedExceptions() {
        return reported;
    }
}
