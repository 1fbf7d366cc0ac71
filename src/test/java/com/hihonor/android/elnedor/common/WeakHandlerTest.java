/*
 * Checks quit() on WeakHandler. On the main looper it only drops queued messages, so the handler
 * stays usable. On a worker looper it ends the looper, and so the thread.
 */
package com.hihonor.android.elnedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeakHandlerTest {
    private final List<Integer> seen = new ArrayList<>();

    /**
     * Records each delivered message's what value, in order of delivery.
     */
    private final WeakHandler.MessageCallback callback = msg -> seen.add(msg.what);

    @Test
    public void quitOnTheMainLooperDropsPendingWorkButKeepsTheLooperRunning() {
        Host.system();
        WeakHandler handler = new WeakHandler(callback, Looper.getMainLooper());
        handler.sendEmptyMessageDelayed(1, 100L);
        handler.quit();
        // 200 ms is past the 100 ms delay, so message 1 would have arrived had quit() not removed
        // it.
        Host.run(200);
        assertTrue(seen.isEmpty());

        handler.sendEmptyMessage(2);
        Host.run(10);
        assertEquals(Collections.singletonList(2), seen);
    }

    @Test
    public void quitStopsAWorkerLooper() throws InterruptedException {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        new WeakHandler(callback, thread.getLooper()).quit();
        // join waits at most two seconds, so a looper left running fails the test instead of
        // hanging it.
        thread.join(2000L);
        assertFalse(thread.isAlive());
    }
}
