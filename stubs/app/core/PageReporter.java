package app.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's page report: nothing is sent anywhere; once init() has been given a
 * context, each page shown is written to the log under "PageReporter", and before that it is dropped.
 */
public final class PageReporter {
    private static volatile Context context;

    private PageReporter() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void reportPage(String activityPathName) {
        if (context == null) {
            Log.w("PageReporter", "not initialised, dropped: page " + activityPathName);
            return;
        }
        Log.i("PageReporter", "page " + activityPathName);
    }
}
