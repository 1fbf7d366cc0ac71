package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.AccountCallback; the
 * answers are run on the given executor.
 */
public class AccountCallbackImpl extends Binder {
    private final DeviceManager.AccountCallback callback;

    private final ExecutorService executorService;

    public AccountCallbackImpl(DeviceManager.AccountCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
