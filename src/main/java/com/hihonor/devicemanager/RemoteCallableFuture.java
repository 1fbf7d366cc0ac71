/*
 * Implements a one-shot Future whose result arrives over binder. The other side calls innerSet,
 * which stores the ParcelableObject and opens a latch; get blocks until that happens and then
 * unwraps the result with getObj, or returns null for a null result. Cancellation is not
 * supported, so cancel and isCancelled both return false.
 */
package com.hihonor.devicemanager;

import com.hihonor.devicemanager.parcelabledata.ParcelableObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteCallableFuture<T> extends IRemoteCallableFuture.Stub implements Future<T> {
    private ParcelableObject data;

    /**
     * Count 1, so the first innerSet releases every waiting get and lets every later get return at
     * once.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return countDownLatch.getCount() == 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() throws InterruptedException {
        countDownLatch.await();
        ParcelableObject data = innerGet();
        return data == null ? null : (T) data.getObj();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!countDownLatch.await(timeout, unit)) {
            throw new TimeoutException("Timed out waiting for result");
        }
        ParcelableObject data = innerGet();
        return data == null ? null : (T) data.getObj();
    }

    @Override
    public ParcelableObject innerGet() {
        return data;
    }

    @Override
    public void innerSet(ParcelableObject data) {
        // Data is stored before the count drops, so a get woken by the latch sees this value; a
        // later innerSet replaces data, but the latch stays at zero.
        this.data = data;
        countDownLatch.countDown();
    }
}
