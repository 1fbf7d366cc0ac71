/*
 * Provides static checks that decide whether an incoming iOS link may be accepted, plus the lock
 * that guards LinkWithIosDeviceManager's device state. canAcceptLink rejects a link when a device
 * is already connected or when isAlreadySharing finds another share service active. Share states
 * come from SuperDeviceManager local properties through getShareStatus and getPropertyValueAs.
 * Status 1 or 2 counts as active, and -1 marks a missing or non-Integer status.
 */
package app.link;

import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.devicemanager.Property;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.NearbyDevice;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.elnedor.utils.ElneDorLog;
import app.share.settings.SuperDeviceManager;

/**
 * class for ioslink helper
 */
public class IosLinkHelper {
    // read and write lock must come from the same lock to exclude each other
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Exposed through getReadLock and getWriteLock, so LinkWithIosDeviceManager's instance locks
     * on this single static lock rather than one of its own.
     */
    private static final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

    private static final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    private static final int STATUS_WAITING = 1;
    private static final int STATUS_CONNECTED = 2;

    public static boolean isAlreadySharing() {
        ElneDorLog.logWarn("LinkWithIOSHelper", "checkAlreadySharing start");
        int honorShareStatus = getShareStatus("DccHonorShare");
        int shareWithOthersStatus = getShareStatus("DccHonorShare2other");
        int fileCirculationStatus = getShareStatus("DccFileCirculation");
        ElneDorLog.logWarn("LinkWithIOSHelper", "honorShareStatus: " + honorShareStatus
            + ", shareWithOthersStatus: " + shareWithOthersStatus
            + ", fileCirculationStatus: " + fileCirculationStatus);
        // Honor share or file circulation in status 1 or 2 means busy, whatever the QR code mode.
        boolean currentShareTypeActive = isActiveStatus(honorShareStatus) || isActiveStatus(fileCirculationStatus);
        if (currentShareTypeActive) {
            return true;
        }
        // 当前是在扫码页面, qr code connecting的时候不算作active。
        if (LinkWithIosManager.getInstance().isQrCodeMode() && shareWithOthersStatus == STATUS_CONNECTED) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "now in Qr code page. and status is connecting. no conflict");
            return false;
        }
        // Reached only when the first two are inactive. Example: statuses -1, 2, -1 give false in
        // QR code mode but true otherwise, and status 1 for share-with-others gives true in either
        // mode.
        return isActiveStatus(shareWithOthersStatus);
    }

    /**
     * isSameDevice
     *
     * @param device      device1
     * @param nearbyDevice nearbyDevice
     * @return boolean
     */
    public static boolean isSameDevice(NearbyDevice device, NearbyDevice nearbyDevice) {
        // Devices match only by equal non-empty summaries; a null device or empty summary never
        // matches.
        if (device == null || nearbyDevice == null || TextUtils.isEmpty(device.getSummary())
            || TextUtils.isEmpty(nearbyDevice.getSummary())) {
            return false;
        }
        return nearbyDevice.getSummary().equals(device.getSummary());
    }


    /**
     * canAcceptLink
     *
     * @param receiver receiver
     * @return boolean
     */
    public static boolean canAcceptLink(ILinkReceiver receiver) throws RemoteException {
        // A null receiver or sender device returns false without calling confirmLinkResult; only
        // the connected-device and already-sharing cases reject through the receiver.
        if (receiver == null) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "onBleConnected occur error: illegal param");
            return false;
        }
        NearbyDevice nearbyDevice = receiver.getSenderDevice();
        if (nearbyDevice == null) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "onBleConnected occur error: illegal device");
            return false;
        }

        // isSameDevice is only logged: any existing connected device, the same one included, leads
        // to rejection.
        NearbyDevice connectedDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        boolean isSameDevice = isSameDevice(connectedDevice, nearbyDevice);
        if (connectedDevice != null) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "already connect device, is same device: " + isSameDevice);
            receiver.confirmLinkResult(false);
            return false;
        }

        // Runs only when no device is connected, since that check returns first.
        if (isAlreadySharing()) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "onBleConnected already sharing.");
            receiver.confirmLinkResult(false);
            return false;
        }

        return true;
    }

    /**
     * get class
     *
     * @param property     property
     * @param targetClass Class<T>
     * @return <T>
     */
    public static <T> Optional<T> getPropertyValueAs(Property property, Class<T> targetClass) {
        if (property == null) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "property is null");
            return Optional.empty();
        }
        if (property.getPropertyValue() == null) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "property value is null");
            return Optional.empty();
        }
        // The value's class must equal targetClass exactly, so subclass instances are refused;
        // this is what lets the unchecked cast below hold.
        if (!property.getPropertyValue().getClass().equals(targetClass)) {
            ElneDorLog.logWarn("LinkWithIOSHelper", "property class not instance of " + targetClass.getSimpleName());
            return Optional.empty();
        }

        return Optional.ofNullable(((T) property.getPropertyValue()));
    }

    public static ReentrantReadWriteLock.ReadLock getReadLock() {
        return readLock;
    }

    /**
     * get share status
     *
     * @param udid udid
     * @return int
     */
    public static int getShareStatus(String udid) {
        // Looks up the "status" property of the given id; absent or non-Integer values give -1,
        // which isActiveStatus treats as inactive.
        Property property = SuperDeviceManager.getInstance().getLocalProperty(udid, "status");
        if (property == null || !getPropertyValueAs(property, Integer.class).isPresent()) {
            return -1;
        }
        return getPropertyValueAs(property, Integer.class).get();
    }

    public static ReentrantReadWriteLock.WriteLock getWriteLock() {
        return writeLock;
    }

    /**
     * check active status
     *
     * @param status status
     * @return boolean
     */
    public static boolean isActiveStatus(int status) {
        return status == STATUS_WAITING || status == STATUS_CONNECTED;
    }
}
