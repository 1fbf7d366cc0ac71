package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.AccountLogoutCallback; the
 * answers are run on the given executor.
 */
public class AccountLogoutCallbackImpl extends Binder {
    private final DeviceManager.AccountLogoutCallback callback;

    private final ExecutorService executorService;

    public AccountLogoutCallbackImpl(DeviceManager.AccountLogoutCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
