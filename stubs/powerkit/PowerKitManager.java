package powerkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the power-management SDK: an app applies to keep a resource (such as staying alive) for
 * a time and gives it up again. The power service is always present here, so the listener hears that it
 * connected right after getInstance(); the grants, with their end times, are kept and logged.
 */
public class PowerKitManager {
    private static final String TAG = "PowerKit";
    private static PowerKitManager instance;
    private final Map<String, Long> grants = new ConcurrentHashMap<>();

    public static synchronized PowerKitManager getInstance(Context context, PowerKitListener listener) {
        if (instance == null) {
            instance = new PowerKitManager();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onServiceConnected);
        }
        return instance;
    }

    public boolean applyForResourceUse(String pkgName, int resourceType, long timeoutMs, String reason)
            throws RemoteException {
        grants.put(pkgName + "/" + resourceType, SystemClock.elapsedRealtime() + timeoutMs);
        Log.i(TAG, "apply " + pkgName + " resource " + resourceType + " for " + timeoutMs + " ms: " + reason);
        return true;
    }

    public boolean unapplyForResourceUse(String pkgName, int resourceType, String reason) throws RemoteException {
        boolean held = grants.remove(pkgName + "/" + resourceType) != null;
        Log.i(TAG, "unapply " + pkgName + " resource " + resourceType + ": " + reason);
        return held;
    }
}
