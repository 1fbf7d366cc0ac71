/*
 * Provides a Handler that passes each message to a callback held only weakly, so pending messages
 * do not keep the callback alive. Once the callback has been garbage collected, messages are still
 * taken off the queue but do nothing. quit clears the queue and stops a looper that is not the
 * main looper.
 */
package com.hihonor.android.elnedor.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private WeakReference<MessageCallback> callbackRef;

    /**
     * Binds to the calling thread's looper, so it must be built on a thread that has one.
     */
    public WeakHandler(MessageCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    public WeakHandler(MessageCallback callback, Looper looper) {
        super(looper);
        this.callbackRef = new WeakReference<>(callback);
    }

    public void quit() {
        // A null token removes every pending message and posted Runnable, not just those with a
        // given token.
        removeCallbacksAndMessages(null);
        Looper looper = getLooper();
        // The main looper must never be quit.
        if (looper != null && looper != Looper.getMainLooper()) {
            // quitSafely lets messages already due run before the thread's loop ends.
            looper.quitSafely();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onMessage(msg);
        }
        super.handleMessage(msg);
    }

    public interface MessageCallback {
        void onMessage(Message message);
    }
}
