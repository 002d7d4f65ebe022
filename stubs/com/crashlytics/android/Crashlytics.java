// Stand-in for the Crashlytics crash-reporting kit, which no registry serves here:
// it writes each report to android.util.Log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
