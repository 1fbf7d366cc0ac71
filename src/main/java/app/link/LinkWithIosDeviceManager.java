/*
 * Holds, as a lazily created singleton, the connected device, the nearby device and its trace id.
 * Every read takes the read lock and every write takes the write lock obtained from IosLinkHelper.
 * That way this state shares one static lock with any other code using those locks.
 */
package app.link;

import com.hihonor.nearbysdk.NearbyDevice;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.elnedor.utils.ElneDorLog;

/**
 * manage info about become connected device
 */
public class LinkWithIosDeviceManager {
    /**
     * Taken from IosLinkHelper, so both lock views belong to that class's single lock.
     */
    private final ReentrantReadWriteLock.ReadLock readLock = IosLinkHelper.getReadLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = IosLinkHelper.getWriteLock();

    private String traceId;
    private NearbyDevice connectedDevice;
    private NearbyDevice nearbyDevice;

    /**
     * The holder class is initialised on the first getInstance call, which the JVM makes
     * thread-safe without explicit locking.
     */
    private static final class InstanceHolder {
        static final LinkWithIosDeviceManager instance = new LinkWithIosDeviceManager();
    }

    public static LinkWithIosDeviceManager getInstance() {
        return LinkWithIosDeviceManager.InstanceHolder.instance;
    }

    /**
     * get connected device
     * @return NearbyDevice connected device
     */
    public NearbyDevice getConnectedDevice() {
        readLock.lock();
        try {
            ElneDorLog.logInfo("LinkWithIOSDeviceManager", "getConnectedDevice, is empty: "
                + (connectedDevice == null));
            // The reference is returned after the lock is released, so callers such as
            // canAcceptLink see a snapshot that a later write may replace.
            return connectedDevice;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * get nearby device
     * @return NearbyDevice
     */
    public NearbyDevice getNearbyDevice() {
        readLock.lock();
        try {
            ElneDorLog.logInfo("LinkWithIOSDeviceManager", "getNearbyDevice, is empty: "
                + (nearbyDevice == null));
            return nearbyDevice;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * remove connected device
     */
    public void removeConnectedDevice() {
        writeLock.lock();
        try {
            ElneDorLog.logWarn("LinkWithIOSDeviceManager", "removeConnectedDevice");
            // Clearing must go through here, because setConnectedDevice ignores null.
            connectedDevice = null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * set connected device
     * @param connectedDevice NearbyDevice connectedDevice
     */
    public void setConnectedDevice(NearbyDevice connectedDevice) {
        // Null is refused before locking, so a null argument leaves the previous device in place.
        if (connectedDevice == null) {
            ElneDorLog.logWarn("LinkWithIOSDeviceManager", "setConnectedDevice device is null!");
            return;
        }
        writeLock.lock();
        try {
            ElneDorLog.logWarn("LinkWithIOSDeviceManager", "setConnectedDevice: " + connectedDevice);
            this.connectedDevice = connectedDevice;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * set nearby device
     * @param nearbyDevice NearbyDevice nearbyDevice
     * @param traceId String mTraceId
     */
    public void setNearbyDevice(NearbyDevice nearbyDevice, String traceId) {
        // Device and trace id are replaced together under one write lock, and null is accepted for
        // either.
        writeLock.lock();
        try {
            ElneDorLog.logWarn("LinkWithIOSDeviceManager", "setNearbyDevice: " + nearbyDevice);
            this.nearbyDevice = nearbyDevice;
            this.traceId = traceId;
        } finally {
            writeLock.unlock();
        }
    }

    private LinkWithIosDeviceManager() {
    }
}
