/*
 * Provides one process-wide background HandlerThread, created and started on first use under a
 * class lock, whose Looper runs the iOS link profile work; obtainLooper waits until that looper is
 * ready.
 */
package app.link;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * IOS连接线程
 */

public class IosLinkThread extends HandlerThread {
    private static IosLinkThread mLinkThread;

    private IosLinkThread() {
        super("LinkWithIOSThread");
    }

    /**
     * 获得IosLinkThread对象
     *
     * @return IosLinkThread
     */
    public static synchronized IosLinkThread getOrCreate() {
        if (mLinkThread == null) {
            mLinkThread = new IosLinkThread();
            mLinkThread.start();
        }
        return mLinkThread;
    }

    /**
     * 获取线程的Looper
     *
     * @return 线程Looper
     */
    public static Looper obtainLooper() {
        return getOrCreate().getLooper();
    }
}
