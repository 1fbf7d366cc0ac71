/*
 * Provides one listener shared by the process, created on first use; getInstance is synchronized,
 * so concurrent first calls create only one.
 */
package channel;

import android.util.Log;

public class EpollListener extends BaseListener {
    private static volatile EpollListener sInstance = null;

    private EpollListener() {
    }

    /**
     * Return singleton instance
     *
     * @return singleton instance
     */
    public static synchronized EpollListener getInstance() {
        // On a failed start the instance is dropped and null returned, so the next call tries
        // again from scratch.
        if (sInstance == null) {
            sInstance = new EpollListener();
            int result = sInstance.init();
            if (result != 0) {
                Log.e("EpollListener", "getInstance init failed");
                sInstance = null;
            }
        }
        return sInstance;
    }

    private int init() {
        int result;
        synchronized (this) {
            // one listener thread, eight timer threads
            result = startListener(1, 8);
        }
        return result;
    }
}
