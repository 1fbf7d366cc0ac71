package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.ProxyOperationCallback; the
 * answers are run on the given executor.
 */
public class ProxyOperationCallbackImpl extends Binder {
    private final DeviceManager.ProxyOperationCallback callback;

    private final ExecutorService executorService;

    public ProxyOperationCallbackImpl(DeviceManager.ProxyOperationCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
