package com.hihonor.devicemanager.callback;

import android.os.Binder;

/**
 * Binder an update request may carry so that the service can answer it later. It is sent
 * with the request as a binder reference.
 */
public abstract class DeviceUpdateCallback extends Binder {
}
