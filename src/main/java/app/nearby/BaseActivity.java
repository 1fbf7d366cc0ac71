package app.nearby;

import android.util.Log;

/**
 * Where the session API tells that the set of session servers changed; nothing in the app listens
 * yet, so the change is counted and logged.
 */
public class BaseActivity {
    private static int sessionChanges = 0;

    public static synchronized void notifySessionChange() {
        sessionChanges++;
        Log.i("BaseActivity", "session servers changed, " + sessionChanges + " times");
    }
}
