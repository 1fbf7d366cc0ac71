/*
 * Provides one lazily created, already started background HandlerThread per process, together with
 * its Looper.
 */
package app.log;

import android.os.HandlerThread;
import android.os.Looper;

public final class TalroRelThread extends HandlerThread {

    private static TalroRelThread instance = null;

    private TalroRelThread() {
        super("TalroRelThread");
    }

    /**
     * Synchronized so that concurrent first calls create and start only one thread.
     */
    public static synchronized TalroRelThread getInstance() {
        if (instance == null) {
            instance = new TalroRelThread();
            instance.start();
        }
        return instance;
    }

    /**
     * getLooper blocks until the started thread has prepared its Looper.
     */
    public static Looper getThreadLooper() {
        return getInstance().getLooper();
    }

}
