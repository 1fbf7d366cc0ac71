package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.VerifyCallback; the
 * answers are run on the given executor.
 */
public class VerifyCallbackImpl extends Binder {
    private final DeviceManager.VerifyCallback callback;

    private final ExecutorService executorService;

    public VerifyCallbackImpl(DeviceManager.VerifyCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
