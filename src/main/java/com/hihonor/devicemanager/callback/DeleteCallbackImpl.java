package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.DeleteCallback; the
 * answers are run on the given executor.
 */
public class DeleteCallbackImpl extends Binder {
    private final DeviceManager.DeleteCallback callback;

    private final ExecutorService executorService;

    public DeleteCallbackImpl(DeviceManager.DeleteCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
