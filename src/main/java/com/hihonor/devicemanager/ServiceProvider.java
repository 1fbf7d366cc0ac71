package com.hihonor.devicemanager;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;

/**
 * An app's provider of device services: the device manager service asks it for the services
 * (with their default properties) the app publishes on the local device, tells it of property
 * writes, and starts and stops it.
 */
public abstract class ServiceProvider {
    private final Context context;

    protected ServiceProvider(Context context) {
        this.context = context;
    }

    /**
     * The service with its default properties, built on the given one (null when there is none yet).
     */
    public abstract Service getDefaultService(Service service) throws RemoteException;

    /**
     * The default services, built on those the device already has (null or empty when none).
     */
    public abstract List<Service> getDefaultServices(List<Service> services) throws RemoteException;

    /**
     * A property of one of the services was set; returns a result code, 0 for accepted.
     */
    public abstract int onPropertySet(String serviceId, String action, String businessAction, Property property)
            throws RemoteException;

    public abstract void start();

    public abstract void stop();
}
