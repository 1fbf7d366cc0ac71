package sharestate;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the vendor's share-switch state sync (sharestate): one switch's state. A request (1 on,
 * -1 off) makes it busy and asks the owner to apply it; the owner reports the state it reached with
 * setState, which ends the change when it is the requested one, or the timeout ends it. A request
 * made while busy (2 or -2) is kept and made once the current change ends. save() keeps the landed
 * state as the switch's last known one.
 */
public class ShareController {
    private static final String TAG = "ShareStateSync";

    private final int type;
    private final ShareSwitchSync.ShareControllerCallback callback;
    private final long timeoutMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::land;
    private int state = -1;
    private int requested;
    private int pending;
    private boolean busy;
    private int saved = -1;

    ShareController(int type, ShareSwitchSync.ShareControllerCallback callback, long timeoutMs) {
        this.type = type;
        this.callback = callback;
        this.timeoutMs = timeoutMs;
    }

    public synchronized void requestState(int newState) {
        if (busy) {
            pending = newState;
            return;
        }
        requested = newState > 0 ? 1 : -1;
        busy = true;
        handler.postDelayed(timeout, timeoutMs);
        callback.onSwitchChanged(requested == 1);
    }

    public synchronized void setState(int newState) {
        state = newState;
        if (busy && newState == requested) {
            handler.removeCallbacks(timeout);
            land();
        }
    }

    private void land() {
        int next;
        synchronized (this) {
            busy = false;
            next = pending;
            pending = 0;
        }
        callback.onApplied();
        // A request kept while busy flips the side the change landed on.
        if (next != 0) {
            requestState(isOn() ? -1 : 1);
        }
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized boolean isOn() {
        return state == 1 || state == 2;
    }

    public synchronized void save() {
        saved = state;
        Log.i(TAG, "type " + type + " saved as share mode " + callback.toShareMode(saved));
    }
}
