package com.hihonor.devicemanager.callback;

import android.os.Binder;

import com.hihonor.devicemanager.DeviceManager;

import java.util.concurrent.ExecutorService;

/**
 * Binder sent to the service with a request, standing for the app's DeviceManager.ReportSubDevTypeCallback; the
 * answers are run on the given executor.
 */
public class ReportSubDevTypeCallbackImpl extends Binder {
    private final DeviceManager.ReportSubDevTypeCallback callback;

    private final ExecutorService executorService;

    public ReportSubDevTypeCallbackImpl(DeviceManager.ReportSubDevTypeCallback callback, ExecutorService executorService) {
        this.callback = callback;
        this.executorService = executorService;
    }
}
