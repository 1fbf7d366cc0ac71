package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.RefreshCallback; the
 * answers are run on the given executor.
 */
public class DeviceRefreshCallbackImpl extends Binder {
    private final DeviceManager.RefreshCallback callback;

    private final ExecutorService executorService;

    public DeviceRefreshCallbackImpl(DeviceManager.RefreshCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
