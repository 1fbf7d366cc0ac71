/*
 * Wraps the device-manager service for the sharing features. It keeps a connection to
 * DeviceManager, writes the local device's share profile properties (status, connected-device list
 * and physical connect type), and tracks which remote phones, foldables, PCs and pads are online
 * and eligible for file circulation. Public profile-update methods only queue Message codes 1 to 5
 * on a single ProfileHandler thread; when the service is not usable, the handler reconnects
 * through connectDeviceManager and does the write from the ready callback. The DeviceObserver and
 * tryUploadOnlineDevices filter remote devices into onlineDevices and report them to
 * DeviceListener instances, skipping devices already found by the Nearby scan, which are matched
 * by Bluetooth MAC in nearbyDevices. When superDeviceSupported is false, the constructor leaves
 * deviceManager and profileHandler null, and the null checks turn the guarded methods into logged
 * no-ops.
 */
package app.share.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.filetrans.DataMasker;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ThreadPoolUtil;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.DeviceManager;
import com.hihonor.devicemanager.OnlineType;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.observer.DeviceObserver;
import com.hihonor.nearbysdk.NearbyDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SuperDeviceManager {
    private static final String TAG = "SuperDeviceManager";
    /**
     * Read once at class load. When it is false, the constructor creates neither the handler
     * thread nor the DeviceManager, and the public update methods return after logging.
     */
    public static final boolean superDeviceSupported = ShareUtils.isSuperDeviceCapable();
    private static final Object instanceLock = new Object();
    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to threads that skip the synchronized block.
     */
    private static volatile SuperDeviceManager instance = null;
    /**
     * This stays null when super devices are unsupported, which is why many methods test it before
     * any call.
     */
    private DeviceManager deviceManager;

    /**
     * Bound to the looper of the HandlerThread started in the constructor, so queued profile
     * writes run one at a time in the order they were sent.
     */
    private ProfileHandler profileHandler;

    /**
     * Keyed by the value that updateRemoteDeviceUdid matched against a remote device's btMac
     * property, with the UDID of that device as the value. applyProfileStatus and getCachedUdid
     * read it. It is a plain HashMap.
     */
    private HashMap<String, String> udidMap = new HashMap<>();

    /**
     * Overwritten from udidMap on every applyProfileStatus call, so it becomes null when no
     * mapping exists; it is reset to the empty string when a status of 0 is applied.
     */
    private String remoteUdid = "";

    /**
     * Refreshed from the local device on each applyProfileStatus call. It is the UDID written into
     * the connected-device list of the DccHonorShare service by updateDeviceIdValue.
     */
    private String localUdid = "";

    /**
     * Set by the connect callback in connectDeviceManager and cleared by onDisconnect and by
     * disconnect(). disconnect() does nothing while this is false.
     */
    private volatile boolean connected = false;

    /**
     * Set true by every service-ready callback and polled by awaitProfileReady. It is cleared
     * whenever the connection drops or disconnect() runs.
     */
    private volatile boolean profileReady = false;

    /**
     * Holds the remote devices that passed the online filters, keyed by node id. The observer
     * callbacks and tryUploadOnlineDevices write it; the lookups read it. The concurrent map lets
     * those scans iterate while entries are added or removed.
     */
    private final ConcurrentHashMap<String, NearByDeviceEx> onlineDevices = new ConcurrentHashMap<>();

    /**
     * Guarded by this object's monitor through the synchronized add, remove and snapshot methods;
     * callbacks are invoked on a copy.
     */
    private final HashSet<DeviceListener> listeners = new HashSet<>();

    /**
     * Updated through setBleOn and setBtOn. tryUploadOnlineDevices returns early unless at least
     * one of the two is true.
     */
    private boolean bleOn = false, btOn = false;

    /**
     * Keyed by NearbyDevice.getSummary(). isDeviceFoundByNearby scans the values for a Bluetooth
     * MAC that matches a candidate device.
     */
    public ConcurrentHashMap<String, NearbyDevice> nearbyDevices = new ConcurrentHashMap<>();

    /**
     * Installed by registerProfileObserver. Only the online and offline callbacks change state;
     * the registered, unregistered and updated callbacks only log.
     */
    private DeviceObserver deviceObserver = new DeviceObserver() {
        // Reports a remote device as added only when every filter below passes. The same chain of
        // checks is repeated in tryUploadOnlineDevices, so the two must be kept in step when a
        // rule changes.
        @Override
        public void onDeviceOnline(String nodeId, String cloudId) {
            if (deviceManager == null) {
                ElneDorLog.logError(TAG, "[MagicRingTag] onDeviceOnline: mDeviceManager is null, nodeId:" + CommTransUtils.maskNodeId(nodeId));
                return;
            }

            try {
                Device dev = deviceManager.getDevice(nodeId);
                if (dev == null) {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] onDeviceOnline: device is null, nodeId:" + CommTransUtils.maskNodeId(nodeId));
                    return;
                }

                // Left empty when the device reports no product type, and isSupportedDeviceType
                // rejects an empty string.
                String devType = "";
                if (dev.getDeviceProductType() != null) {
                    devType = dev.getDeviceProductType().toString();
                }
                if (!isSupportedDeviceType(devType)) {
                    return;
                }

                String devName = dev.getDeviceName();
                Property versionProp = null;

                // Both the file-circulation switch and the wake-up service btMac must exist. The
                // MAC is what isDeviceFoundByNearby and isDeviceOnlineByBtMac later compare
                // against.
                Property switchProp = dev.getProperty("DccFileCirculation", "switch");
                Property btMacProp = dev.getProperty("wakeupService", "btMac");
                if (switchProp == null || btMacProp == null || TextUtils.isEmpty((String) btMacProp.getPropertyValue())) {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] onDeviceOnline: DeviceName:" + CommTransUtils.maskName(devName) + ", DeviceType:"
                            + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid()) + ", cannot get switchProp or btMacProp.");
                    return;
                }
                logPropertyInfo(switchProp, "onDeviceOnline-switchProp");

                boolean isFileCirculationSwitchOn = false;
                // A switch value of 2 counts as on, the same rule isServiceSwitchOn uses. Any
                // other integer, or a value that is not an Integer, leaves the switch off and the
                // device is dropped.
                if (switchProp.getPropertyValue() instanceof Integer) {
                    isFileCirculationSwitchOn = (Integer) switchProp.getPropertyValue() == 2;
                } else {
                    ElneDorLog.logWarn(TAG, "switchProp not integer type");
                }
                ElneDorLog.logInfo(TAG, "[MagicRingTag] ***** [onDeviceOnline] *****: DevName:" + CommTransUtils.maskName(devName)
                        + ", DevType:" + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid())
                        + ", isFileCirculationSwitchOn: " + isFileCirculationSwitchOn);
                if (!isFileCirculationSwitchOn) {
                    return;
                }

                // A device with no online type, or one that is reachable over either MQTT type, is
                // skipped. Only devices online through some other channel qualify.
                List<OnlineType> onlineTypes = dev.getOnlineType();
                if (onlineTypes == null || onlineTypes.isEmpty()
                        || onlineTypes.contains(OnlineType.MQTT_ONLINE) || onlineTypes.contains(OnlineType.MQTT_THIRD_ONLINE)) {
                    ElneDorLog.logWarn(TAG, "DevName:" + CommTransUtils.maskName(devName) + " mqtt online");
                    return;
                }

                versionProp = dev.getProperty("DccFileCirculation", "version");
                // "1.00" is both the default and the rejected old version. A missing property, a
                // value that is not a String, and an empty string all end up equal to it, so the
                // device is dropped. For example, "1.10" passes while "" becomes "1.00" and
                // returns.
                String versionValue = "1.00";
                if (versionProp == null) {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] onDeviceOnline: DeviceName:" + CommTransUtils.maskName(devName)
                            + ", DeviceType:" + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid()) + ", cannot get versionProp.");
                } else {
                    Object value = versionProp.getPropertyValue();
                    if (value instanceof String) {
                        versionValue = !TextUtils.isEmpty((String) value) ? (String) value : "1.00";
                    } else {
                        ElneDorLog.logWarn(TAG, "[MagicRingTag] onDeviceOnline: Version property value is not a String.");
                    }
                }
                if (versionValue.equals("1.00")) {
                    ElneDorLog.logInfo(TAG, "[MagicRingTag] onDeviceOnline: versionValue is old version");
                    return;
                }

                // The UDID is passed for both identifier arguments. The MAC and version are set
                // afterwards because isDeviceFoundByNearby and the online lookups read them.
                NearByDeviceEx radarDevice = new NearByDeviceEx(dev, devName, dev.getUdid(), dev.getUdid());
                radarDevice.setBtMac((String) btMacProp.getPropertyValue());
                radarDevice.setVersion(versionValue);

                // A device the Nearby scan already found with the same MAC is left to that path
                // and is neither reported nor cached here.
                if (isDeviceFoundByNearby(radarDevice)) {
                    ElneDorLog.logInfo(TAG, "[MagicRingTag] onDeviceOnline: " + CommTransUtils.maskName(dev.getDeviceName()) + " isDeviceFoundByNearby.");
                    return;
                }
                // Listeners are told before the device enters onlineDevices. A listener that calls
                // isMagicRingDeviceOnline inside onDeviceAdded therefore does not find this new
                // entry yet.
                for (DeviceListener listener : snapshotListeners()) {
                    listener.onDeviceAdded(radarDevice);
                }
                // Cached under the node id given by the callback, the same key that
                // onDeviceOffline and findCachedDevice look up.
                onlineDevices.put(nodeId, radarDevice);
            } catch (DeviceException e) {
                ElneDorLog.logError(TAG, "[MagicRingTag] onDeviceOnline: catch DeviceException, nodeId:" + CommTransUtils.maskNodeId(nodeId));
            }
        }

        // Removes the node from onlineDevices and reports it to listeners. When the manager no
        // longer knows the node, the cached object is reported instead, and a node that is neither
        // known nor cached is only logged.
        @Override
        public void onDeviceOffline(String nodeId, String cloudId) {
            if (deviceManager == null) {
                ElneDorLog.logError(TAG, "[MagicRingTag] onDeviceOffline: mDeviceManager is null, nodeId:" + CommTransUtils.maskNodeId(nodeId));
                return;
            }

            try {
                if (TextUtils.isEmpty(nodeId)) {
                    ElneDorLog.logError(TAG, "[MagicRingTag] onDeviceOffline: nodeId is null.");
                    return;
                }
                Device device = deviceManager.getDevice(nodeId);
                if (device == null) {
                    // The manager returned no device, so the cached NearByDeviceEx is the only
                    // record left to report as removed.
                    Optional<NearByDeviceEx> cacheDevice = findCachedDevice(nodeId);
                    if (!cacheDevice.isPresent()) {
                        ElneDorLog.logWarn(TAG, "[MagicRingTag] ***** [onDeviceOffline] *****: "
                                + "Device is null, NodeID:" + CommTransUtils.maskNodeId(nodeId) + ", can not get in local.");
                        return;
                    }
                    ElneDorLog.logInfo(TAG, "[MagicRingTag] ***** [onDeviceOffline] *****: "
                            + "Device is null, NodeID:" + CommTransUtils.maskNodeId(nodeId));
                    for (DeviceListener listener : snapshotListeners()) {
                        listener.onDeviceRemoved(cacheDevice.get());
                    }
                    onlineDevices.remove(nodeId);
                    return;
                }
                ElneDorLog.logInfo(TAG, "[MagicRingTag] ***** [onDeviceOffline] *****: DevName:" + CommTransUtils.maskName(device.getDeviceName())
                        + ", DevType:" + device.getDeviceProductType() + ", UDID:" + CommTransUtils.maskNodeId(device.getUdid()));
                // A new object is built here rather than taking the cached one, so listeners
                // receive a different instance from the one they got in onDeviceAdded.
                NearByDeviceEx radarDevice = new NearByDeviceEx(device, device.getDeviceName(), device.getUdid(), device.getUdid());
                for (DeviceListener listener : snapshotListeners()) {
                    listener.onDeviceRemoved(radarDevice);
                }
                // Removing a key that is not present leaves the map unchanged, so devices that
                // were filtered out on arrival are harmless here.
                onlineDevices.remove(nodeId);
            } catch (DeviceException e) {
                ElneDorLog.logError(TAG, "onDeviceOffline: catch DeviceException, nodeId:" + CommTransUtils.maskNodeId(nodeId));
            }
        }

        @Override
        public void onDeviceRegistered(String cloudId, String udid) {
            ElneDorLog.detailLog(TAG, "onDeviceRegistered: cloudId:" + CommTransUtils.maskNodeId(cloudId)
                    + ", registerId:" + CommTransUtils.maskNodeId(udid));
        }

        @Override
        public void onDeviceUnregistered(String nodeId, String cloudId) {
            ElneDorLog.detailLog(TAG, "onDeviceUnregistered: nodeId:" + CommTransUtils.maskNodeId(nodeId)
                    + ", cloudId:" + CommTransUtils.maskNodeId(cloudId));
        }

        @Override
        public void onDeviceUpdated(String nodeId, String cloudId) {
            ElneDorLog.detailLog(TAG, "onDeviceUpdated: nodeId:" + CommTransUtils.maskNodeId(nodeId)
                    + ", cloudId:" + CommTransUtils.maskNodeId(cloudId));
        }
    };
    private boolean observerRegistered = false;

    /**
     * Private so that getInstance is the only way to create the object. It starts the profile
     * thread, creates the DeviceManager with the application context and begins connecting;
     * onDeviceManagerReady only marks profileReady.
     */
    private SuperDeviceManager() {
        if (!superDeviceSupported) {
            ElneDorLog.logWarn(TAG, "SuperDeviceManager: not support super devices, return");
            return;
        }

        HandlerThread handlerThread = new HandlerThread("HonorShareDeviceProfileThread");
        handlerThread.start();
        profileHandler = new ProfileHandler(handlerThread.getLooper());
        deviceManager = new DeviceManager(ElneDorApplication.getContext());
        // Connecting is asynchronous. Until the ready callback fires, profileReady stays false,
        // and handler paths that find the service unusable start their own reconnect.
        connectDeviceManager(this::onDeviceManagerReady);
    }

    /**
     * Rewrites the DccHonorShare2other connectedDeviceList as a single "udid;status:N;role:R"
     * entry, and a status of 0 writes the empty string. When the role argument is empty and a list
     * already exists, the third ";" segment of the old value is kept as the role part. For
     * example, old "X;status:1;role:sink" with udid "Y", status 2 and role "" gives
     * "Y;status:2;role:sink".
     */
    private void updateShare2otherDeviceIdValue(String udid, int newIsConnect, String newConnectedDeviceRole) {
        try {
            Device selfDevice = deviceManager.getLocalDevice();
            if (selfDevice == null) {
                ElneDorLog.logError(TAG, "updateShare2otherDeviceIdValue: localDevice is null, return");
                return;
            }
            Property propertyConnectedDeviceList = selfDevice.getProperty("DccHonorShare2other", "connectedDeviceList");
            if (propertyConnectedDeviceList == null) {
                ElneDorLog.logError(TAG, "updateShare2otherDeviceIdValue: connected device list value is null, return");
                return;
            }

            Object connectedDeviceListObject = propertyConnectedDeviceList.getPropertyValue();
            if (connectedDeviceListObject instanceof String) {
                String connectedDeviceList = (String) connectedDeviceListObject;
                String listResult = "";
                if (newIsConnect != 0) {
                    // With no previous list, the role is written even when it is empty, which
                    // gives "role:" with nothing after it.
                    if (TextUtils.isEmpty(connectedDeviceList)) {
                        listResult = new StringBuffer().append(udid).append(";").append("status").append(":")
                                .append(newIsConnect).append(";").append("role").append(":")
                                .append(newConnectedDeviceRole).toString();
                    } else {
                        String[] statusList = connectedDeviceList.split(";");
                        if (!newConnectedDeviceRole.equals("")) {
                            listResult = new StringBuffer().append(udid).append(";").append("status").append(":")
                                    .append(newIsConnect).append(";").append("role").append(":")
                                    .append(newConnectedDeviceRole).toString();
                        } else {
                            listResult = new StringBuffer().append(udid).append(";").append("status").append(":")
                                    .append(newIsConnect).append(";").append(statusList[2]).toString();
                        }
                    }
                }
                ElneDorLog.logInfo(TAG, "updateShare2otherDeviceIdValue update connect list udid = " + maskUdid(udid) + ", status = " + newIsConnect + ", role = " + newConnectedDeviceRole);

                // The new value is set on the fetched Property and then pushed back with
                // setProperty under the same service id.
                propertyConnectedDeviceList.setPropertyValue(listResult);
                selfDevice.setProperty("DccHonorShare2other", propertyConnectedDeviceList);
            } else {
                ElneDorLog.logError(TAG, " updateShare2otherDeviceIdValue failed : connectedDeviceList is illegal!");
            }
        } catch (DeviceException exception) {
            ElneDorLog.logError(TAG, " updateShare2otherDeviceIdValue exception!");
        }
    }

    /**
     * Overwrites physicalConnectType with controlStatus, but only when the stored value is an
     * Integer. The old value is logged only and is not combined with the new one.
     */
    private void updateShare2otherPhysicalConnectTypeValue(int controlStatus) {
        try {
            ElneDorLog.logInfo(TAG, "updateShare2otherPhysicalConnectTypeValue update newPhysicalConnectType = " + controlStatus);
            Device localDevice = deviceManager.getLocalDevice();
            if (localDevice == null) {
                ElneDorLog.logError(TAG, "updateShare2otherPhysicalConnectTypeValue: localDevice is null, return");
                return;
            }
            Property propertyPhysicalConnectType = localDevice.getProperty("DccHonorShare2other", "physicalConnectType");
            if (propertyPhysicalConnectType == null) {
                ElneDorLog.logError(TAG, "updateShare2otherPhysicalConnectTypeValue: physicalConnectType is null, return");
                return;
            }
            Object physicalConnectTypeObject = propertyPhysicalConnectType.getPropertyValue();
            ElneDorLog.logInfo(TAG, "updateShare2otherPhysicalConnectTypeValue- get old value: " + physicalConnectTypeObject);
            if (physicalConnectTypeObject instanceof Integer) {
                ElneDorLog.logInfo(TAG, "updateShare2otherPhysicalConnectTypeValue, old value: " + (Integer) physicalConnectTypeObject);
                propertyPhysicalConnectType.setPropertyValue(controlStatus);
                localDevice.setProperty("DccHonorShare2other", propertyPhysicalConnectType);
            } else {
                ElneDorLog.logError(TAG, " updateShare2otherPhysicalConnectTypeValue failed : physicalConnectType is illegal!");
            }
        } catch (DeviceException exception) {
            ElneDorLog.logError(TAG, " updateShare2otherPhysicalConnectTypeValue exception!");
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "updateShare2otherPhysicalConnectTypeValue, unexpected error: " + e.getMessage());
        }
    }

    /**
     * Builds a log-safe form that keeps the first four and the last two characters around "***".
     * For example, "ABCDEFGH" becomes "ABCD***GH". A null or empty value, or one shorter than six
     * characters, is returned unchanged.
     */
    private String maskUdid(String udid) {
        if (TextUtils.isEmpty(udid) || udid.length() < 6) {
            return udid;
        }
        StringBuffer mUdidMask = new StringBuffer();
        mUdidMask.append(udid.substring(0, 4)).append("***")
                .append(udid.substring(udid.length() - 2, udid.length()));
        return mUdidMask.toString();
    }

    /**
     * Creates the singleton lazily with double-checked locking. The first call runs the
     * constructor, which starts the profile thread and the service connection.
     */
    public static SuperDeviceManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SuperDeviceManager();
                }
            }
        }

        return instance;
    }

    /**
     * Gives the same result as onlineDevices.get(nodeId) wrapped in an Optional, found here by
     * scanning the keys. An empty nodeId returns empty without scanning.
     */
    private Optional<NearByDeviceEx> findCachedDevice(String nodeId) {
        if (TextUtils.isEmpty(nodeId)) {
            return Optional.empty();
        }
        for (String existDevId : onlineDevices.keySet()) {
            if (TextUtils.isEmpty(existDevId) || !nodeId.equals(existDevId)) {
                continue;
            }
            NearByDeviceEx cacheDevice = onlineDevices.get(existDevId);
            if (cacheDevice != null) {
                return Optional.of(cacheDevice);
            }
            // The key matched but its value was removed concurrently. Keys are unique, so no later
            // key can match and the scan stops.
            break;
        }
        return Optional.empty();
    }

    /**
     * Writes the DccHonorShare status only when it differs from the stored Integer.
     * updateServiceStatusProperty adds the property to the list only in that case, so an empty
     * list means there is nothing to write. Synchronized with the other profile writers on this
     * instance.
     */
    private synchronized void updateCollaborationStatus(int status) {
        try {
            Device selfDevice = deviceManager.getLocalDevice();
            if (selfDevice == null) {
                ElneDorLog.logError(TAG, "updatePcCollaborationProfileStatus: localDevice is null, return");
                return;
            }
            List<Property> collaborationList = new ArrayList<>();
            Property propertyStatus = selfDevice.getProperty("DccHonorShare", "status");
            updateServiceStatusProperty(propertyStatus, status, collaborationList);
            if (collaborationList.isEmpty()) {
                ElneDorLog.logInfo(TAG, "there is no property change, no need to update profile");
                return;
            }
            selfDevice.setProperties("DccHonorShare", collaborationList);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "handleCollaborationStatusUpdate, occurs exception: " + e.getMessage());
        }
    }

    /**
     * Runs on the profile thread for message 4 and has three outcomes. It writes at once when the
     * service is connected and usable. For source "appStart" it blocks this thread up to about 1.5
     * s in awaitProfileReady and writes if the profile became ready. Otherwise it reconnects and
     * writes from the ready callback.
     */
    private void handleRemoveBusinessProperty(Bundle bundle) {
        String serviceId = bundle.getString("businessId");
        String source = bundle.getString("reason");
        if (TextUtils.isEmpty(serviceId)) {
            ElneDorLog.logError(TAG, "handleRemoveBusinessProperty: param is null.");
            return;
        }
        try {
            if (deviceManager.hasConnected() && deviceManager.checkServiceUsable()) {
                removeServiceProperty(serviceId);
            } else if ("appStart".equals(source) && awaitProfileReady()) {
                removeServiceProperty(serviceId);
            } else {
                ElneDorLog.logInfo(TAG, "handleRemoveBusinessProperty: deviceManager disconnect or unusable.");
                // The callback removes the properties and then sets profileReady.
                connectDeviceManager(() -> removeBusinessPropertyWhenReady(serviceId));
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "handleRemoveBusinessProperty: DeviceException error!");
        }
    }

    /**
     * Writes the DccHonorShare2other status and, when needClearDeviceList is true, empties that
     * service's connectedDeviceList. The list is cleared only after a status change: when the
     * stored status already equals status, the method returns before reaching that step.
     */
    private synchronized void handleShare2otherCollaborationStatusUpdate(int status, boolean needClearDeviceList) {
        try {
            Device selfDevice = deviceManager.getLocalDevice();
            if (selfDevice == null) {
                ElneDorLog.logError(TAG, "handleShare2otherCollaborationStatusUpdate: localDevice is null, return");
                return;
            }
            List<Property> collaborationList = new ArrayList<>();
            Property propertyStatus = selfDevice.getProperty("DccHonorShare2other", "status");
            // A status of -1 is rejected inside updateServiceStatusProperty and leaves the list
            // empty, so nothing is written.
            updateServiceStatusProperty(propertyStatus, status, collaborationList);
            if (collaborationList.isEmpty()) {
                ElneDorLog.logInfo(TAG, "handleShare2otherCollaborationStatusUpdate there is no property change, no need to update profile");
                return;
            }
            selfDevice.setProperties("DccHonorShare2other", collaborationList);

            if (needClearDeviceList) {
                Property propertyConnectedDeviceList = selfDevice.getProperty("DccHonorShare2other", "connectedDeviceList");
                if (propertyConnectedDeviceList == null) {
                    ElneDorLog.logError(TAG, "handleShare2otherCollaborationStatusUpdate: connected device list is null, return");
                    return;
                }
                propertyConnectedDeviceList.setPropertyValue("");
                selfDevice.setProperty("DccHonorShare2other", propertyConnectedDeviceList);
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "handleShare2otherCollaborationStatusUpdate, occurs exception: " + e.getMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "handleShare2otherCollaborationStatusUpdate, unexpected error: " + e.getMessage());
        }
    }

    /**
     * Handles message 3. When the service is usable, applyProfileStatus runs directly on the
     * profile thread; otherwise the connection is rebuilt and the ready callback hands the same
     * values to the thread pool.
     */
    private void handleUpdateProfileConnectList(ProfileUpdateInfo mInfo) {
        try {
            if (deviceManager.hasConnected() && deviceManager.checkServiceUsable()) {
                applyProfileStatus(mInfo.status, mInfo.remoteId, mInfo.role, mInfo.protocol, mInfo.connectType);
            } else {
                ElneDorLog.logInfo(TAG, "handleUpdateProfileConnectList: deviceManager disconnect or unusable.");
                connectDeviceManager(() -> handleUpdateProfileConnectListReady(mInfo));
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "handleUpdateProfileStatus: DeviceException error!");
        }
    }

    /**
     * Only these four product type strings count, so any other type or an empty one is ignored by
     * both online filters.
     */
    private boolean isSupportedDeviceType(String deviceType) {
        return !TextUtils.isEmpty(deviceType)
                && ("Phone".equals(deviceType) || "FoldPhone".equals(deviceType)
                || "PC".equals(deviceType) || "Pad".equals(deviceType));
    }

    private void removeBusinessPropertyWhenReady(String serviceId) {
        ElneDorLog.logInfo(TAG, "handleRemoveBusinessProperty: deviceManager ServiceReady.");
        removeServiceProperty(serviceId);
        profileReady = true;
    }

    /**
     * The write is handed to the thread pool rather than run inside the ready callback, and
     * profileReady is set at once without waiting for the write to finish.
     */
    private void handleUpdateProfileConnectListReady(ProfileUpdateInfo mInfo) {
        ElneDorLog.logInfo(TAG, "handleUpdateProfileConnectList: deviceManager ServiceReady.");
        ThreadPoolUtil.getInstance().execute(() -> applyProfileStatus(mInfo.status, mInfo.remoteId, mInfo.role,
                mInfo.protocol, mInfo.connectType));
        profileReady = true;
    }

    private void onDeviceManagerReady() {
        ElneDorLog.logInfo(TAG, "connectDeviceManager: deviceManager ServiceReady.");
        profileReady = true;
    }

    /**
     * Logs at warn level even when the property exists, so the switch value appears in
     * warn-filtered logs.
     */
    private static void logPropertyInfo(Property property, String methodName) {
        if (property == null) {
            ElneDorLog.logWarn(TAG, methodName + " logPropertyInfo failed: null prop");
            return;
        }
        ElneDorLog.logWarn(TAG, methodName + ", logPropertyInfo: " + property.getPropertyValue());
    }

    // List format: "udid1;udid2;status:s1,s2;role:source,source". type 0 adds or updates, type 1 removes.
    private String updateDevListStr(String originStr, String remoteUDID, int status, int type) {
        // Any input this method cannot parse is returned unchanged: a missing ";status:" or
        // ";role:" marker, an empty part, or a UDID count that differs from the status count. An
        // empty remoteUDID also returns the input unchanged.
        if (TextUtils.isEmpty(remoteUDID)) {
            ElneDorLog.logWarn(TAG, "updateDevListStr: remoteUdId is null.");
            return originStr;
        }
        ElneDorLog.logInfo(TAG, "updateDevListStr: remoteUdId: " + DataMasker.maskMiddle(remoteUDID) + ", status: " + status + ", flag: " + type);
        // Null and empty input both count as an empty list. For example, adding "C" with status 2
        // gives "C;status:2;role:source", while a removal gives "".
        if (TextUtils.isEmpty(originStr)) {
            ElneDorLog.logInfo(TAG, "updateDevListStr: originalStr is empty" + (type == 0 ? ", add info." : "."));
            return (type == 0) ? (remoteUDID + ";status:" + status + ";role:source") : "";
        }

        // For example, "A;B;status:1,0;role:source,source" splits first into "A;B" and
        // "1,0;role:source,source", and then the second part into "1,0" and "source,source".
        String[] splitByStatus = originStr.split(";status:");
        if (splitByStatus.length <= 1) {
            ElneDorLog.logWarn(TAG, "updateDevListStr: originalStr not contain status.");
            return originStr;
        }

        String[] splitByRole = splitByStatus[1].split(";role:");
        if (splitByRole.length <= 1) {
            ElneDorLog.logWarn(TAG, "updateDevListStr: originalStr not contain role.");
            return originStr;
        }

        String devInfoStr = splitByStatus[0];
        String statusInfoStr = splitByRole[0];
        String roleInfoStr = splitByRole[1];
        if (TextUtils.isEmpty(devInfoStr) || TextUtils.isEmpty(statusInfoStr) || TextUtils.isEmpty(roleInfoStr)) {
            ElneDorLog.logWarn(TAG, "updateDevListStr: some info is null.");
            return originStr;
        }
        ArrayList<String> devInoList = new ArrayList<>(Arrays.asList(devInfoStr.split(";")));
        // An unknown UDID is appended with its status and the role "source". For example, adding C
        // with status 2 to the list above gives "A;B;C;status:1,0,2;role:source,source,source".
        // Removing an unknown UDID returns the input.
        if (!devInoList.contains(remoteUDID)) {
            ElneDorLog.logInfo(TAG, "updateDevListStr: originalStr not contain remoteUdId info" + (type == 0 ? ", add info." : "."));
            return (type == 0) ? (devInfoStr + ";" + remoteUDID + ";status:" + statusInfoStr + "," + status
                    + ";role:" + roleInfoStr + ",source") : originStr;
        }

        // Removing the only UDID returns "" directly; buildDevListStr would otherwise produce
        // "status:role:" with no entries in it.
        if (type == 1 && devInoList.size() == 1) {
            ElneDorLog.logInfo(TAG, "updateDevListStr: delete only devInfo.");
            return "";
        }

        ArrayList<String> statusInfoList = new ArrayList<>(Arrays.asList(statusInfoStr.split(",")));
        // The two lists line up by index, which is what lets buildDevListStr edit one device's
        // status by position.
        if (devInoList.size() != statusInfoList.size()) {
            ElneDorLog.logWarn(TAG, "updateDevListStr: devInoList size is not equal statusInfoList.");
            return originStr;
        } else {
            return buildDevListStr(devInoList, statusInfoList, remoteUDID, status, type);
        }
    }

    /**
     * Edits the entry at remoteUDID's position and rebuilds the whole string. The caller
     * guarantees that remoteUDID is present and that both lists are the same length. Roles are not
     * carried over: every remaining entry is written as "source". For example, updating B to 2 in
     * "A;B;status:1,0;role:source,source" gives "A;B;status:1,2;role:source,source", and removing
     * A gives "B;status:0;role:source".
     */
    private String buildDevListStr(ArrayList<String> devInoList, ArrayList<String> statusInfoList,
                                              String remoteUDID, int status, int type) {
        int devIndex = devInoList.indexOf(remoteUDID);
        if (type == 0) {
            statusInfoList.set(devIndex, String.valueOf(status));
        } else {
            devInoList.remove(devIndex);
            statusInfoList.remove(devIndex);
        }

        StringBuilder newDevInfoStrSb = new StringBuilder();
        // printStr mirrors the result with each UDID masked and is used only for the log line.
        StringBuilder printStr = new StringBuilder();
        for (int i = 0; i < devInoList.size(); i++) {
            newDevInfoStrSb.append(devInoList.get(i));
            newDevInfoStrSb.append(";");
            printStr.append(DataMasker.maskMiddle(devInoList.get(i)));
            printStr.append(";");
        }

        newDevInfoStrSb.append("status");
        newDevInfoStrSb.append(":");
        printStr.append("status");
        printStr.append(":");
        for (int i = 0; i < statusInfoList.size(); i++) {
            newDevInfoStrSb.append(statusInfoList.get(i));
            // The last status is followed by ";" instead of "," so that "role:" comes right after
            // it.
            newDevInfoStrSb.append(
                    i == statusInfoList.size() - 1 ? ";" : ",");

            printStr.append(statusInfoList.get(i));
            printStr.append(i == statusInfoList.size() - 1 ? ";" : ",");
        }

        newDevInfoStrSb.append("role");
        newDevInfoStrSb.append(":");
        printStr.append("role");
        printStr.append(":");
        // The number of roles follows the number of statuses, one "source" for each remaining
        // device.
        for (int i = 0; i < statusInfoList.size(); i++) {
            newDevInfoStrSb.append("source");
            newDevInfoStrSb.append(i == statusInfoList.size() - 1 ? "" : ",");

            printStr.append("source");
            printStr.append(i == statusInfoList.size() - 1 ? "" : ",");
        }

        ElneDorLog.logInfo(TAG, "updateDevListStr: [" + printStr + "]");
        return newDevInfoStrSb.toString();
    }

    /**
     * Polls profileReady every 50 ms and gives up after 30 polls, about 1.5 s, blocking the
     * calling thread meanwhile. It returns true at once when the profile is already ready.
     */
    private boolean awaitProfileReady() {
        if (profileReady) {
            return true;
        }
        boolean result = false;
        int count = 0;
        while (!result) {
            try {
                Thread.sleep(50);
                result = profileReady;
                count++;
                if (count >= 30) {
                    break;
                }
            } catch (InterruptedException e) {
                ElneDorLog.logError(TAG, "InterruptedException");
            }
        }
        ElneDorLog.logInfo(TAG, "awaitProfileIsReady, count = " + count);
        return result;
    }

    /**
     * Rewrites the DccHonorShare connectedDeviceList as one "udid;status:N;role:R" entry. A status
     * of 0 writes "unknow;status:0;role:sink".
     */
    private void updateDeviceIdValue(String udid, int newIsConnect, String newConnectedDeviceRole) {
        try {
            Device mDevice = deviceManager.getLocalDevice();
            if (mDevice == null) {
                ElneDorLog.logError(TAG, "updatePcCollaborationProfileStatus: localDevice is null, return");
                return;
            }
            Property mProp = mDevice.getProperty("DccHonorShare", "connectedDeviceList");
            if (mProp == null) {
                ElneDorLog.logError(TAG, "updateDeviceIdValue: connected device list value is null, return");
                return;
            }

            Object connect = mProp.getPropertyValue();
            if (connect instanceof String) {
                // The same literal is both the text written for status 0 and the fallback whose
                // role segment is reused when the stored list is empty.
                String tmpConnect = "unknow;status:0;role:sink";
                String mString = "unknow;status:0;role:sink";
                if (newIsConnect != 0) {
                    if (!TextUtils.isEmpty((String) connect)) {
                        tmpConnect = (String) connect;
                    }
                    String[] connectList = tmpConnect.split(";");
                    if (newConnectedDeviceRole.equals("")) {
                        // An empty role keeps the third ";" segment of the current value, or of
                        // the default when the value is empty. For example, a stored "" with udid
                        // "L", status 1 and role "" gives "L;status:1;role:sink".
                        mString = connectList[2];
                    } else {
                        mString = "role:" + newConnectedDeviceRole;
                    }
                    mString = new StringBuffer().append(udid).append(";").append("status").append(":")
                            .append(newIsConnect).append(";").append(mString).toString();
                }
                ElneDorLog.logInfo(TAG, "updateDeviceIdValue update connect list udid = " + maskUdid(udid) + ", status = " + newIsConnect + ", role = " + newConnectedDeviceRole);
                mProp.setPropertyValue(mString);
                mDevice.setProperty("DccHonorShare", mProp);
            } else {
                ElneDorLog.logError(TAG, " updateConnectedDeviceList failed : connectedDeviceList is illegal!");
            }
        } catch (DeviceException exception) {
            ElneDorLog.logError(TAG, " updateConnectedDeviceList exception!");
        }
    }

    /**
     * Drops any existing connection first through disconnect(), which also clears profileReady and
     * observerRegistered, and then connects again. readyCallback runs once the service is ready,
     * and each caller puts its pending write there.
     */
    private void connectDeviceManager(DeviceManager.ServiceReadyCallback readyCallback) {
        if (deviceManager.hasConnected()) {
            ElneDorLog.logInfo(TAG, "disconnect deviceManger before reconnect, disconnect result: " + disconnect());
        }
        boolean isConnect = deviceManager.connect(new DeviceManager.ServiceConnectCallback() {
            @Override
            public void onConnect() {
                ElneDorLog.detailLog(TAG, "deviceManager connect success");
                // Only the connected flag is set here; profileReady waits for the separate ready
                // callback.
                connected = true;
            }

            @Override
            public void onDisconnect() {
                ElneDorLog.logInfo(TAG, "deviceManager disconnect");
                // Clearing observerRegistered lets registerProfileObserver install the observer
                // again after a reconnect.
                connected = false;
                profileReady =false;
                observerRegistered = false;
            }
        }, readyCallback);
        ElneDorLog.logInfo(TAG, "deviceManager connect result: " + isConnect);
    }

    /**
     * Adds propertyStatus, already set to newStatus, to propertyList only when the stored value is
     * an Integer that differs from newStatus. Status -1, null arguments and a value that is not an
     * Integer add nothing. It returns true for both changed and unchanged integers, so callers
     * test the list rather than the result. For example, stored 1 with new 2 adds the property,
     * while stored 2 with new 2 adds nothing.
     */
    private static boolean updateServiceStatusProperty(Property propertyStatus, int newStatus, List<Property> propertyList) {
        boolean result;
        if (newStatus == -1 || propertyStatus == null || propertyList == null) {
            result = false;
            ElneDorLog.logError(TAG, "updateServiceStatusProperty:status error, or params null, updateStatus failed!");
            return result;
        }

        Object statusObject = propertyStatus.getPropertyValue();
        ElneDorLog.logInfo(TAG, "updateServiceStatusProperty start, new status: " + newStatus + ", now get old status: " + statusObject);
        if (statusObject instanceof Integer) {
            int oldStatus = (Integer) statusObject;
            if (oldStatus == newStatus) {
                result = true;
                ElneDorLog.logInfo(TAG, "updateServiceStatusProperty: newStatus equals oldStatus, no need to update");
                return result;
            } else {
                result = true;
                ElneDorLog.logInfo(TAG, "updateServiceStatusProperty: updateStatus success, new status: " + newStatus + " oldStatus: " + oldStatus);
                propertyStatus.setPropertyValue(newStatus);
                propertyList.add(propertyStatus);
                return result;
            }
        }
        ElneDorLog.logInfo(TAG, "updateServiceStatusProperty: statusObject is not Integer!");
        result = false;
        return result;
    }

    /**
     * Returns null when the UDID is empty, when the manager is absent, or when the lookup throws.
     */
    public Device getDeviceByUdid(String udid) {
        if (TextUtils.isEmpty(udid)) {
            ElneDorLog.logError(TAG, "getDeviceByUdId: invalid udId, return!");
            return null;
        }
        if (deviceManager == null) {
            ElneDorLog.logError(TAG, "getDeviceByUdId: mDeviceManager is null.");
            return null;
        }
        try {
            return deviceManager.getDeviceByUdid(udid);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getDeviceByUdId: getDevice error!");
            return null;
        }
    }

    /**
     * Reads the udidMap filled by updateRemoteDeviceUdid and returns null when no lookup ever
     * matched that address.
     */
    public String getCachedUdid(String remoteAddress) {
        return udidMap.get(remoteAddress);
    }

    /**
     * Queues message 3 carrying all five values. The handler later passes them to
     * applyProfileStatus, where the protocols "MTA" and "IOS" select the DccHonorShare2other
     * service.
     */
    public void updateShare2otherProfileStatus(String protocol, int status, String remoteId, String role, int connectType) {
        if (!superDeviceSupported) {
            ElneDorLog.logWarn(TAG, "updateShare2otherProfileStatus: not support super devices, return");
            return;
        }
        if (deviceManager == null) {
            ElneDorLog.logWarn(TAG, "updateShare2otherProfileStatus: mDeviceManager not init, return");
            return;
        }
        ElneDorLog.logInfo(TAG, "updateShare2otherProfileStatus: status: " + status);
        if (profileHandler != null) {
            Message message = profileHandler.obtainMessage();
            message.what = 3;
            message.obj = new ProfileUpdateInfo(status, remoteId, role, protocol, connectType);
            profileHandler.sendMessage(message);
        } else {
            ElneDorLog.logError(TAG, "updateShare2otherProfileStatus: profileHandler is null, return.");
        }
    }

    /**
     * Returns null unless the manager reports a connection, so callers get null while a reconnect
     * is in progress.
     */
    public Device getLocalDevice() {
        try {
            if (deviceManager != null && deviceManager.hasConnected()) {
                return deviceManager.getLocalDevice();
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getLocalDevice: DeviceException error.");
        }
        ElneDorLog.logWarn(TAG, "getLocalDevice: return null.");
        return null;
    }

    /**
     * Returns an empty string rather than null when the local device is unavailable; the catch
     * covers getUdid throwing DeviceException.
     */
    public String getLocalDeviceUdid() {
        try {
            Device local = getLocalDevice();
            if (local != null) {
                return local.getUdid();
            }
        } catch (DeviceException e) {
            ElneDorLog.logWarn(TAG, "getLocalDeviceUDID: return null.");
        }
        return "";
    }

    public NearbyDevice getNearbyDeviceBySummary(String summary) {
        if (TextUtils.isEmpty(summary)) {
            ElneDorLog.logError(TAG, "getNearbyDeviceBySummary, param is null.");
            return null;
        }
        return nearbyDevices.get(summary);
    }

    /**
     * Returns an empty string rather than null on every failure path.
     */
    public String getNodeId(String udId) {
        try {
            if (deviceManager == null) {
                ElneDorLog.logWarn(TAG, "getNodeId, mDeviceManager is null");
                return "";
            }
            Device device = deviceManager.getDeviceByUdid(udId);
            if (device == null) {
                ElneDorLog.logWarn(TAG, "getNodeId, device is null");
                return "";
            }
            return device.getNodeId();
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getNodeId DeviceException!");
            return "";
        }
    }

    /**
     * Turns off the manager's main-thread check for the length of the read and turns it back on in
     * finally, which covers early returns and exceptions alike.
     */
    public Property getLocalProperty(String serviceId, String propertyId) {
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(propertyId)) {
            ElneDorLog.logWarn(TAG, "getProperty failed: illegal argument");
            return null;
        }
        if (deviceManager == null) {
            ElneDorLog.logWarn(TAG, "getProperty failed: deviceManager is null");
            return null;
        }

        try {
            deviceManager.setMainThreadCheckStatus(false);
            Device localDevice = getLocalDevice();
            if (localDevice == null) {
                ElneDorLog.logWarn(TAG, "getProperty failed: local device is null");
                return null;
            }
            return localDevice.getProperty(serviceId, propertyId);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getProperty error, DeviceException" + e.getMessage());
            return null;
        } finally {
            deviceManager.setMainThreadCheckStatus(true);
        }
    }

    /**
     * Returns an empty string for empty input, a missing manager, an unknown node or a
     * DeviceException.
     */
    public String getUdidByNodeId(String nodeId) {
        String ret = "";
        if (TextUtils.isEmpty(nodeId)) {
            ElneDorLog.logError(TAG, "getUdidByNodeId: nodeId is null.");
            return ret;
        }
        if (deviceManager == null) {
            ElneDorLog.logError(TAG, "getUdidByNodeId: mDeviceManager is null.");
            return ret;
        }

        try {
            Device device = deviceManager.getDevice(nodeId);
            if (device == null) {
                ElneDorLog.logError(TAG, "getUdidByNodeId: device is null, nodeId:" + DataMasker.maskMiddle(nodeId));
                return ret;
            }
            ret = device.getUdid();
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getUdidByNodeId: catch DeviceException.");
        }
        return ret;
    }

    public boolean isObserverRegistered() {
        return observerRegistered;
    }

    /**
     * Searches onlineDevices for a cached device whose stored MAC equals btMac. Devices without a
     * MAC are skipped and the first match wins.
     */
    public boolean isDeviceOnlineByBtMac(int devType, String btMac) {
        if (TextUtils.isEmpty(btMac)) {
            return false;
        }
        for (String existDevId : onlineDevices.keySet()) {
            NearByDeviceEx onlineDevice = onlineDevices.get(existDevId);
            if (onlineDevice == null) {
                continue;
            }

            String btMacInNearbySDK = onlineDevice.getBtMac();
            if (TextUtils.isEmpty(btMacInNearbySDK)) {
                continue;
            }
            if (devType == 3) {
                // device type 3 also matches the MAC with its colon-separated parts reversed
                String colonReverseBtMac = CommTransUtils.reverseColonParts(btMac);
                if ((!TextUtils.isEmpty(colonReverseBtMac) && colonReverseBtMac.equals(btMacInNearbySDK)) || btMac.equals(btMacInNearbySDK)) {
                    return true;
                }
            } else {
                if (btMac.equals(btMacInNearbySDK)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false at once for a null device, a device type of -1, a missing MAC or an empty
     * Nearby cache. Otherwise it is true as soon as any Nearby device's Bluetooth MAC matches.
     */
    public boolean isDeviceFoundByNearby(NearByDeviceEx radarDevice) {
        if (radarDevice == null || radarDevice.getDeviceType() == -1
                || TextUtils.isEmpty(radarDevice.getBtMac()) || nearbyDevices.isEmpty()) {
            return false;
        }

        for (String other : nearbyDevices.keySet()) {
            NearbyDevice nearbyDevice = nearbyDevices.get(other);
            if (nearbyDevice == null) {
                continue;
            }

            String btMacInNearbySDK = nearbyDevice.getBluetoothMac();
            if (TextUtils.isEmpty(btMacInNearbySDK)) {
                continue;
            }
            if (radarDevice.getDeviceType() == 3) {
                // device type 3 also matches the MAC with its colon-separated parts reversed
                String colonReverseBtMac = CommTransUtils.reverseColonParts(radarDevice.getBtMac());
                if ((!TextUtils.isEmpty(colonReverseBtMac) && colonReverseBtMac.equals(btMacInNearbySDK)) || radarDevice.getBtMac().equals(btMacInNearbySDK)) {
                    return true;
                }
            } else {
                if (radarDevice.getBtMac().equals(btMacInNearbySDK)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A service is idle when its status property is the Integer 0. A missing manager, service id,
     * device, property or value all count as idle, and a DeviceException also leaves the result
     * idle. A value that is not an Integer counts as busy.
     */
    public synchronized boolean isLocalDeviceIdle(String serviceID) {
        boolean isIdle = true;
        if (deviceManager == null || serviceID == null) {
            ElneDorLog.logError(TAG, "device manager null:" + (deviceManager == null) + ", serviceName null:" + (serviceID == null));
            return isIdle;
        }

        try {
            Device localDevice = deviceManager.getLocalDevice();
            if (localDevice == null) {
                ElneDorLog.logWarn(TAG, "isLocalDeviceIdle mDeviceManager.getLocalDevice is null");
                return isIdle;
            }
            Property mProp = localDevice.getProperty(serviceID, "status");
            if (mProp == null) {
                ElneDorLog.logWarn(TAG, "getProperty return null, use true default!");
                return isIdle;
            }
            Object status = mProp.getPropertyValue();
            if (status == null) {
                ElneDorLog.logError(TAG, "getPropertyValue is null!");
                return isIdle;
            }

            if (status instanceof Integer) {
                int continuityStatus = (Integer) status;

                ElneDorLog.logInfo(TAG, "continuityStatus = " + continuityStatus);
                isIdle = (continuityStatus == 0);
            } else {
                isIdle = false;
                ElneDorLog.logError(TAG, "getPropertyValue is illegal!");
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getProperty error!");
        }

        return isIdle;
    }

    /**
     * Returns true only when the local switch property is the Integer 2. Every missing piece, a
     * value that is not an Integer, and an exception all give false.
     */
    public synchronized boolean isServiceSwitchOn(String serviceId) {
        boolean flag = true;
        if (deviceManager == null || serviceId == null) {
            ElneDorLog.logError(TAG, "device manager null:" + (deviceManager == null) + ", serviceName null:" + (serviceId == null));
            return false;
        }

        try {
            Device dev = deviceManager.getLocalDevice();
            if (dev == null) {
                ElneDorLog.logWarn(TAG, "isServiceSwitchOn: local device is null");
                return false;
            }
            Property mProp = dev.getProperty(serviceId, "switch");
            if (mProp == null) {
                ElneDorLog.logWarn(TAG, "getProperty return null, use true default!");
                return false;
            }
            Object status = mProp.getPropertyValue();
            if (status == null) {
                ElneDorLog.logError(TAG, "getPropertyValue is null!");
                return false;
            }

            if (status instanceof Integer) {
                flag = ((Integer) status == 2);
            } else {
                flag = false;
                ElneDorLog.logError(TAG, "getPropertyValue is illegal!");
            }
        } catch (DeviceException e) {
            flag = false;
            ElneDorLog.logError(TAG, "getProperty error!");
        }

        return flag;
    }

    /**
     * Compares getAddress() of the candidate with each cached online device. An empty address on
     * either side never matches.
     */
    public boolean isMagicRingDeviceOnline(NearByDeviceEx radarDevice) {
        if (radarDevice == null || TextUtils.isEmpty(radarDevice.getAddress())) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] isMagicRingDeviceOnline: param is null.");
            return false;
        }
        for (NearByDeviceEx device : onlineDevices.values()) {
            if (device == null || TextUtils.isEmpty(device.getAddress())) {
                continue;
            }
            if (radarDevice.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        ElneDorLog.detailLog(TAG, "[MagicRingTag] isMagicRingDeviceOnline: " + CommTransUtils.maskName(radarDevice.getBtName()) + " "
                + CommTransUtils.maskNodeId(radarDevice.getAddress()) + " is offline.");
        return false;
    }

    /**
     * Resolves the UDID to a node id and then reads the remote device's switch, which is on only
     * for the Integer 2. The device is fetched twice, once for the null check and once for the
     * property.
     */
    public synchronized boolean isDeviceSwitchOn(String udid, String serviceId) {
        if (deviceManager == null) {
            ElneDorLog.logError(TAG, "device manager is null, return!");
            return false;
        }

        try {
            String nodeId = getNodeId(udid);
            if (nodeId == null) {
                return false;
            }
            if (deviceManager.getDevice(nodeId) == null) {
                return false;
            }
            Property mProp = deviceManager.getDevice(nodeId).getProperty(serviceId, "switch");
            if (mProp == null) {
                ElneDorLog.logWarn(TAG, "getProperty return null, use true default!");
                return false;
            }
            Object status = mProp.getPropertyValue();
            if (status == null) {
                ElneDorLog.logError(TAG, "getPropertyValue is null!");
                return false;
            }

            if (status instanceof Integer) {
                return ((Integer) status) == 2;
            } else {
                ElneDorLog.logError(TAG, "getPropertyValue is illegal!");
                return false;
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getProperty error!");
        }

        return false;
    }

    /**
     * Parses the string form of the remote version property as a double and accepts 1.0 or higher.
     * For example, "1.05" passes and "0.9" fails, while a value that is not a number fails through
     * NumberFormatException.
     */
    public boolean isSinkVersionSupported(String udid, String serviceId) {
        boolean result = false;
        if (deviceManager == null) {
            ElneDorLog.logError(TAG, "device manager is null, return!");
            return false;
        }

        String nodeId = getNodeId(udid);
        if (nodeId == null) {
            return false;
        }

        try {
            Device devices = deviceManager.getDevice(nodeId);
            if (devices == null) {
                return false;
            }
            Property mProp = deviceManager.getDevice(nodeId).getProperty(serviceId, "version");
            if (mProp == null) {
                ElneDorLog.logError(TAG, "getProperty version return null, use true default!");
                return false;
            }
            if (mProp.getPropertyValue() == null) {
                ElneDorLog.logError(TAG, "getPropertyValue version is null");
                return false;
            }

            String sinkDevVersion = mProp.getPropertyValue().toString();
            ElneDorLog.logInfo(TAG, "isSinkDevVersionSupport,sinkVersion=" + sinkDevVersion);
            Double curVersion = Double.valueOf(sinkDevVersion);
            result = curVersion.compareTo(Double.valueOf(1.0)) >= 0;
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getProperty error!");
        } catch (NumberFormatException e) {
            ElneDorLog.logError(TAG, "isSinkDevVersionSupport: version is not a number");
        }
        return result;
    }

    /**
     * Replaces any earlier entry with the same summary; a device without a summary is rejected.
     */
    public void putNearbyDevice(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null || TextUtils.isEmpty(nearbyDevice.getSummary())) {
            ElneDorLog.logError(TAG, "putNearbyDevice, param is null.");
            return;
        }
        nearbyDevices.put(nearbyDevice.getSummary(), nearbyDevice);
    }

    /**
     * The HashSet ignores a listener that is already registered.
     */
    public synchronized void addListener(DeviceListener deviceListener) {
        if (deviceListener == null) {
            return;
        }
        listeners.add(deviceListener);
    }

    /**
     * The copy is taken under the lock so that callbacks run without holding it and may add or
     * remove listeners from inside a callback.
     */
    private synchronized List<DeviceListener> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Registers the observer once per connection and then collects and reports already-online
     * devices on the thread pool. The flag is set only when registration does not throw.
     */
    public void registerProfileObserver() {
        if (observerRegistered) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] registerProfileObserver: has register.");
            return;
        }
        if (deviceManager == null) {
            ElneDorLog.logError(TAG, "[MagicRingTag] registerProfileObserver: mDeviceManager is null.");
            return;
        }

        ElneDorLog.logInfo(TAG, "[MagicRingTag] registerProfileObserver.");
        try {
            deviceManager.registerDeviceObserver(deviceObserver);
            ThreadPoolUtil.getInstance().execute(this::tryUploadOnlineDevices);
            observerRegistered = true;
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "[MagicRingTag] registerProfileObserver: catch DeviceException.");
        }
    }

    /**
     * Queues message 4 with the service id and reason. Any earlier message 4 still in the queue is
     * discarded whatever its service id, so only the latest request runs.
     */
    public void removeBusinessProperty(String serviceId, String source) {
        if (TextUtils.isEmpty(serviceId)) {
            ElneDorLog.logError(TAG, "removeBusinessProperty: param is null.");
            return;
        }
        if (profileHandler != null) {
            profileHandler.removeMessages(4);
            Message message = profileHandler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("businessId", serviceId);
            bundle.putString("reason", source);
            message.setData(bundle);
            profileHandler.sendMessage(message);
        } else {
            ElneDorLog.logWarn(TAG, "removeBusinessProperty: mProfileHandler is null.");
        }
    }

    public void removeNearbyDevice(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null || TextUtils.isEmpty(nearbyDevice.getSummary())) {
            ElneDorLog.logError(TAG, "removeNearbyDevice, param is null.");
            return;
        }
        nearbyDevices.remove(nearbyDevice.getSummary());
    }

    /**
     * Resets the service's list to "", its status to 0 and its connect type to 0 in one
     * setProperties call. Nothing is written unless all three properties exist.
     */
    public synchronized void removeServiceProperty(String serviceId) {
        if (deviceManager == null || TextUtils.isEmpty(serviceId)) {
            ElneDorLog.logError(TAG, "removeServiceProperty: param is null.");
            return;
        }
        try {
            Device selfDevice = deviceManager.getLocalDevice();
            if (selfDevice == null) {
                ElneDorLog.logError(TAG, "removeServiceProperty: getProperty failed.");
                return;
            }
            Property connDevListProp = selfDevice.getProperty(serviceId, "connectedDeviceList");
            Property statusProp = selfDevice.getProperty(serviceId, "status");
            Property connectTypeProp = selfDevice.getProperty(serviceId, "physicalConnectType");
            if (connDevListProp == null || statusProp == null || connectTypeProp == null) {
                ElneDorLog.logError(TAG, "removeServiceProperty: getProperty failed.");
                return;
            }

            ElneDorLog.logInfo(TAG, "removeServiceProperty, set " + serviceId + " property to default.");
            connDevListProp.setPropertyValue("");
            statusProp.setPropertyValue(0);
            connectTypeProp.setPropertyValue(0);
            List<Property> propertyList = new ArrayList<>();
            propertyList.add(connDevListProp);
            propertyList.add(statusProp);
            propertyList.add(connectTypeProp);
            selfDevice.setProperties(serviceId, propertyList);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "removeServiceProperty: catch DeviceException.");
        }
    }

    /**
     * Removes remoteDevId from the service's connected-device list, sets the status to 0 and takes
     * physicalType out of the connect type. A null list value is accepted and treated as an empty
     * list.
     */
    public synchronized void resetBusinessStatus(int physicalType, String remoteDevId, String serviceId) {
        if (deviceManager == null || TextUtils.isEmpty(remoteDevId) || TextUtils.isEmpty(serviceId)) {
            ElneDorLog.logError(TAG, "resetBusinessStatus: param is null.");
            return;
        }
        try {
            Device selfDevice = deviceManager.getLocalDevice();
            if (selfDevice == null) {
                ElneDorLog.logError(TAG, "resetBusinessStatus: localDevice is null.");
                return;
            }
            Property connDevListProp = selfDevice.getProperty(serviceId, "connectedDeviceList");
            Property statusProp = selfDevice.getProperty(serviceId, "status");
            Property connectTypeProp = selfDevice.getProperty(serviceId, "physicalConnectType");
            if (connDevListProp == null || statusProp == null || connectTypeProp == null) {
                ElneDorLog.logError(TAG, "resetBusinessStatus: getProperty failed.");
                return;
            }
            // A list value that is present but not a String stops the method before anything is
            // written.
            if (connDevListProp.getPropertyValue() != null
                    && !(connDevListProp.getPropertyValue() instanceof String)) {
                ElneDorLog.logWarn(TAG, "resetBusinessStatus:" + serviceId + " connDevList not exist.");
                return;
            }

            String devInfoStr = updateDevListStr((String) connDevListProp.getPropertyValue(),
                    remoteDevId, 0, 1);
            devInfoStr = (devInfoStr == null) ? "" : devInfoStr;

            int connectType;
            if (connectTypeProp.getPropertyValue() instanceof Integer) {
                connectType = (Integer) connectTypeProp.getPropertyValue();
            } else {
                ElneDorLog.logWarn(TAG, "connectTypeProp not integer. use 0 default.");
                connectType = 0;
            }
            // An emptied list sets the connect type to 0; otherwise XOR flips the physicalType
            // bits. For example, 6 with physicalType 2 gives 4.
            if (TextUtils.isEmpty(devInfoStr)) {
                connectType = 0;
            } else {
                connectType = connectType ^ physicalType;
            }

            connDevListProp.setPropertyValue(devInfoStr);
            ElneDorLog.logInfo(TAG, "resetBusinessStatus: status:" + statusProp.getPropertyValue()
                    + "-0, connectType:" + connectTypeProp.getPropertyValue() + "-" + connectType + ", remoteUdId:" + DataMasker.maskMiddle(remoteDevId));
            statusProp.setPropertyValue(0);
            connectTypeProp.setPropertyValue(connectType);

            List<Property> propertyList = new ArrayList<>();
            propertyList.add(connDevListProp);
            propertyList.add(statusProp);
            propertyList.add(connectTypeProp);
            selfDevice.setProperties(serviceId, propertyList);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "resetBusinessStatus: catch DeviceException.");
        }
    }

    /**
     * Queues message 5 with status 0, which resets the DccHonorShare2other status, clears its list
     * and sets its connect type to 0. It also arms the same 10-second timeout used by
     * updateProfileStatus.
     */
    public void resetProfileStatusForShareToOthers() {
        if (!superDeviceSupported) {
            ElneDorLog.logWarn(TAG, "resetProfileStatusForShareToOthers: not support super devices, return");
            return;
        }
        if (deviceManager == null) {
            ElneDorLog.logWarn(TAG, "resetProfileStatusForShareToOthers: mDeviceManager not init, return");
            return;
        }
        ElneDorLog.logInfo(TAG, "resetProfileStatusForShareToOthers: status: 0");
        if (profileHandler != null) {
            profileHandler.removeMessages(2);
            Message message = profileHandler.obtainMessage();
            message.what = 5;
            message.arg1 = 0;
            profileHandler.sendEmptyMessageDelayed(2, 10000L); // armed first: the handler may take the write at once
            profileHandler.sendMessage(message);
        } else {
            ElneDorLog.logError(TAG, "resetProfileStatus: profileHandler is null, return.");
        }
    }

    public void setBleOn(boolean isBleOn) {
        ElneDorLog.logInfo(TAG, "setBleOn, isBleOn:" + isBleOn);
        bleOn = isBleOn;
    }

    public void setBtOn(boolean isBtOn) {
        ElneDorLog.logInfo(TAG, "setBtOn, isBtOn:" + isBtOn);
        btOn = isBtOn;
    }

    public void setRemoteUdid(String udid) {
        remoteUdid = udid;
    }

    /**
     * Rescans every device the manager knows with the same filters as onDeviceOnline, caching
     * online devices and dropping offline ones by node id. Afterwards every cached device,
     * including ones reported before, goes to every listener through onDeviceAdded; dropped
     * devices get no onDeviceRemoved.
     */
    public void tryUploadOnlineDevices() {
        try {
            if (!bleOn && !btOn) {
                ElneDorLog.logWarn(TAG, "[MagicRingTag] tryUploadOnlineDevices, BLE and bt is not on.");
                return;
            }
            if (deviceManager != null) {
                for (Device dev : deviceManager.getDevices()) {
                    if (dev == null) {
                        continue;
                    }
                    String devType = "";
                    if (dev.getDeviceProductType() != null) {
                        devType = dev.getDeviceProductType().toString();
                    }
                    if (!isSupportedDeviceType(devType)) {
                        continue;
                    }
                    String devName = dev.getDeviceName();

                    // The online state is compared by its string form, "Online".
                    if (dev.getOnlineStatus() != null && "Online".equals(dev.getOnlineStatus().toString())) {
                        Property switchProp = dev.getProperty("DccFileCirculation", "switch");
                        Property btMacProp = dev.getProperty("wakeupService", "btMac");
                        if (switchProp == null || btMacProp == null || TextUtils.isEmpty((String) btMacProp.getPropertyValue())) {
                            ElneDorLog.logWarn(TAG, "[MagicRingTag] tryUploadOnlineDevices: DevName:" + CommTransUtils.maskName(devName)
                                    + ", DevType:" + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid()) + ", cannot get switchProperty or btMacProperty.");
                            continue;
                        }
                        logPropertyInfo(switchProp, "tryUploadOnlineDevices-switchProperty");

                        boolean isFileCirculationSwitchOn = false;
                        if (switchProp.getPropertyValue() instanceof Integer) {
                            isFileCirculationSwitchOn = (Integer) switchProp.getPropertyValue() == 2;
                        } else {
                            ElneDorLog.logError(TAG, "switchProperty not integer: " + switchProp.getPropertyValue());
                        }
                        ElneDorLog.logInfo(TAG, "[MagicRingTag] tryUploadOnlineDevices: DevName:" + CommTransUtils.maskName(devName)
                                + ", DevType:" + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid())
                                + ", isFileCirculationSwitchOn:" + isFileCirculationSwitchOn);
                        if (!isFileCirculationSwitchOn) {
                            continue;
                        }

                        List<OnlineType> onlineTypes = dev.getOnlineType();
                        if (onlineTypes == null || onlineTypes.isEmpty()
                                || onlineTypes.contains(OnlineType.MQTT_ONLINE) || onlineTypes.contains(OnlineType.MQTT_THIRD_ONLINE)) {
                            ElneDorLog.logWarn(TAG, "DevName:" + CommTransUtils.maskName(devName) + " mqtt online");
                            continue;
                        }

                        Property versionProp = dev.getProperty("DccFileCirculation", "version");
                        String versionValue = "1.00";
                        if (versionProp == null) {
                            ElneDorLog.logWarn(TAG, "[MagicRingTag] tryUploadOnlineDevices: DeviceName:" + CommTransUtils.maskName(devName)
                                    + ", DeviceType:" + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid()) + ", cannot get versionProp.");
                        } else {
                            Object versionObject = versionProp.getPropertyValue();
                            if (versionObject instanceof String) {
                                versionValue = !TextUtils.isEmpty((String) versionObject) ? (String) versionObject : "1.00";
                            } else {
                                ElneDorLog.logWarn(TAG, "[MagicRingTag] tryUploadOnlineDevices: Version property value is not a String.");
                            }
                        }
                        if (versionValue.equals("1.00")) {
                            ElneDorLog.logInfo(TAG, "[MagicRingTag] tryUploadOnlineDevices: versionValue is old version");
                            continue;
                        }

                        NearByDeviceEx radarDevice = new NearByDeviceEx(dev, devName, dev.getUdid(), dev.getUdid());
                        radarDevice.setBtMac((String) btMacProp.getPropertyValue());
                        radarDevice.setVersion(versionValue);
                        if (isDeviceFoundByNearby(radarDevice)) {
                            ElneDorLog.logInfo(TAG, "[MagicRingTag] tryUploadOnlineDevices: " + CommTransUtils.maskName(dev.getDeviceName())
                                    + " isDeviceFoundByNearby.");
                            continue;
                        }
                        // Unlike onDeviceOnline, no listener is called here; the loop after the
                        // scan reports all cached devices together.
                        onlineDevices.put(dev.getNodeId(), radarDevice);
                    } else {
                        if (onlineDevices.containsKey(dev.getNodeId())) {
                            ElneDorLog.logWarn(TAG, "[MagicRingTag] tryUploadOnlineDevices: DevName:" + CommTransUtils.maskName(devName)
                                    + ", DevType:" + devType + ", UDID:" + CommTransUtils.maskNodeId(dev.getUdid()) + ", remove offline device");
                            onlineDevices.remove(dev.getNodeId());
                        }
                    }
                }
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "tryUploadOnlineDevices: catch DeviceException." + e.getMessage());
        }

        ElneDorLog.logInfo(TAG, "[MagicRingTag] tryUploadOnlineDevices, num = " + onlineDevices.size());
        // Runs even when the scan threw, so listeners still receive whatever was cached before the
        // failure.
        for (String existDevId : onlineDevices.keySet()) {
            NearByDeviceEx onlineDevice = onlineDevices.get(existDevId);
            if (onlineDevice == null) {
                continue;
            }
            for (DeviceListener listener : snapshotListeners()) {
                listener.onDeviceAdded(onlineDevice);
            }
        }
    }

    public synchronized void removeListener(DeviceListener deviceListener) {
        if (deviceListener == null) {
            return;
        }
        if (listeners.contains(deviceListener)) {
            listeners.remove(deviceListener);
        }
    }

    /**
     * Adds or updates remoteDevId with continuityStatus in the service's list, sets the status to
     * continuityStatus and ORs physicalType into the connect type. For example, 4 with
     * physicalType 2 becomes 6. A connect type that is not an Integer is replaced by 0 without the
     * new bit.
     */
    public void updateBusinessStatus(int continuityStatus, int physicalType, String remoteDevId, String serviceId) {
        if (deviceManager == null || TextUtils.isEmpty(remoteDevId) || TextUtils.isEmpty(serviceId)) {
            ElneDorLog.logError(TAG, "updateBusinessStatus: param is null.");
            return;
        }

        try {
            Device selfDevice = deviceManager.getLocalDevice();
            if (selfDevice == null) {
                ElneDorLog.logError(TAG, "updateBusinessStatus: localDevice is null.");
                return;
            }
            Property connDevListProp = selfDevice.getProperty(serviceId, "connectedDeviceList");
            Property statusProp = selfDevice.getProperty(serviceId, "status");
            Property connectTypeProp = selfDevice.getProperty(serviceId, "physicalConnectType");
            if (connDevListProp == null || statusProp == null || connectTypeProp == null) {
                ElneDorLog.logError(TAG, "updateBusinessStatus: getProperty failed.");
                return;
            }
            if (connDevListProp.getPropertyValue() != null
                    && !(connDevListProp.getPropertyValue() instanceof String)) {
                ElneDorLog.logWarn(TAG, "updateBusinessStatus:" + serviceId + " connDevList not exist.");
                return;
            }

            String devInfoStr = (String) connDevListProp.getPropertyValue();
            // A null list value becomes "remoteDevId;status:N;role:source" through the empty-input
            // branch.
            devInfoStr = updateDevListStr(devInfoStr, remoteDevId, continuityStatus, 0);
            connDevListProp.setPropertyValue(devInfoStr);

            int connectType;
            if (connectTypeProp.getPropertyValue() instanceof Integer) {
                connectType = (Integer) connectTypeProp.getPropertyValue();
                connectType |= physicalType;
            } else {
                connectType = 0;
                ElneDorLog.logWarn(TAG, "connectTypeProp not integer. use 0 default.");
            }
            ElneDorLog.logInfo(TAG, "updateBusinessStatus: status:" + statusProp.getPropertyValue()
                    + "-" + continuityStatus + ", connectType:" + connectTypeProp.getPropertyValue()
                    + "-" + connectType + ", remoteUdId:" + DataMasker.maskMiddle(remoteDevId));
            statusProp.setPropertyValue(continuityStatus);
            connectTypeProp.setPropertyValue(connectType);

            List<Property> propertyList = new ArrayList<>();
            propertyList.add(connDevListProp);
            propertyList.add(statusProp);
            propertyList.add(connectTypeProp);
            selfDevice.setProperties(serviceId, propertyList);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "updateBusinessStatus: catch DeviceException.");
        }
    }

    public void clearNearbyDevices() {
        nearbyDevices.clear();
        ElneDorLog.logInfo(TAG, "clear, all nearby devices removed.");
    }

    /**
     * The protocols "MTA" and "IOS" update the DccHonorShare2other list entry, status and connect
     * type. Any other protocol updates DccHonorShare instead, first trying to resolve the remote
     * UDID for a source role when none is cached; there the list entry carries the local UDID. A
     * status of 0 finally clears remoteUdid.
     */
    public void applyProfileStatus(int status, String listenerRemoteUdid, String shareRole, String shareProtocol, int connectType) {
        localUdid = getLocalDeviceUdid();
        // Returns null when listenerRemoteUdid was never mapped, which makes the source branch
        // below try to resolve it.
        remoteUdid = udidMap.get(listenerRemoteUdid);
        ElneDorLog.logInfo(TAG, "updateProfileStatus: status: " + status + ", remote = " + maskUdid(remoteUdid) + ", shareProtocol: " + shareProtocol + ", physicalConnectType: " + connectType);
        if (TextUtils.equals("MTA", shareProtocol) || TextUtils.equals("IOS", shareProtocol)) {
            updateShare2otherDeviceIdValue(listenerRemoteUdid, status, shareRole);
            handleShare2otherCollaborationStatusUpdate(status, false);
            updateShare2otherPhysicalConnectTypeValue(connectType);
        } else {
            if (TextUtils.isEmpty(remoteUdid) && "source".equals(shareRole)) {
                updateRemoteDeviceUdid(listenerRemoteUdid);
            }
            updateDeviceIdValue(localUdid, status, shareRole);
            updateCollaborationStatus(status);
        }
        if (status == 0) {
            setRemoteUdid("");
        }
    }

    /**
     * This public entry point for DccHonorShare status writes only queues work; the write itself
     * runs on the profile thread.
     */
    public void updateProfileStatus(int status) {
        if (!superDeviceSupported) {
            ElneDorLog.logWarn(TAG, "updateProfileStatus: not support super devices, return");
            return;
        }
        if (deviceManager == null) {
            ElneDorLog.logWarn(TAG, "updateProfileStatus: mDeviceManager not init, return");
            return;
        }
        ElneDorLog.logInfo(TAG, "updateProfileStatus: status: " + status);
        // Arms a fresh 10-second timeout and sends the status write. The handler removes that
        // timeout when it processes the write.
        if (profileHandler != null) {
            profileHandler.removeMessages(2);
            Message message = profileHandler.obtainMessage();
            message.what = 1;
            message.arg1 = status;
            profileHandler.sendEmptyMessageDelayed(2, 10000L); // armed first: the handler may take the write at once
            profileHandler.sendMessage(message);
        } else {
            ElneDorLog.logError(TAG, "updateProfileStatus: profileHandler is null, return.");
        }
    }

    /**
     * Clears all three flags before asking the manager to disconnect. It returns false without
     * doing anything when either this object or the manager reports no connection.
     */
    public synchronized boolean disconnect() {
        ElneDorLog.logInfo(TAG, "disConnect");
        if (!this.connected || deviceManager == null || !deviceManager.hasConnected()) {
            return false;
        } else {
            connected = false;
            profileReady =false;
            observerRegistered = false;
            return deviceManager.disconnect();
        }
    }

    /**
     * Queues a profile update for the HONOR share protocol.
     */
    public void updateHonorProfileStatus(int status, String remoteId, String shareRole) {
        if (!superDeviceSupported) {
            ElneDorLog.logWarn(TAG, "updateProfileStatus: not support super devices, return");
            return;
        }
        if (deviceManager == null) {
            ElneDorLog.logWarn(TAG, "updateProfileStatus: mDeviceManager not init, return");
            return;
        }
        ElneDorLog.logInfo(TAG, "updateProfileStatus: status: " + status);
        if (profileHandler != null) {
            Message message = profileHandler.obtainMessage();
            message.what = 3;
            // The four-argument constructor leaves connectType at 0, and this protocol value takes
            // the DccHonorShare branch of applyProfileStatus.
            message.obj = new ProfileUpdateInfo(status, remoteId, shareRole, "HONOR");
            profileHandler.sendMessage(message);
        } else {
            ElneDorLog.logError(TAG, "updateProfileStatus: profileHandler is null, return.");
        }
    }

    /**
     * Maps route types to single-bit connect types so that updateBusinessStatus can OR several
     * together: 1 gives 4, 2 gives 2 and 3 gives 8. Unknown types give 0, which adds no bit.
     */
    public int getConnTypeByMagicLinkRouteType(int routeType) {
        int connectType;
        switch (routeType) {
            case 1:
                connectType = 4;
                break;
            case 2:
                connectType = 2;
                break;
            case 3:
                connectType = 8;
                break;
            default:
                ElneDorLog.logError(TAG, "getConnTypeByMagicLinkRouteType: Unknown routeType:" + routeType);
                connectType = 0;
                break;
        }
        return connectType;
    }

    /**
     * Finds the online device whose wake-up btMac equals listenerRemoteUdid, sets its UDID as
     * remoteUdid and caches it in udidMap. A device without that property ends the whole search at
     * once, and a value that is not a String is only logged.
     */
    public void updateRemoteDeviceUdid(String listenerRemoteUdid) {
        if (TextUtils.isEmpty(listenerRemoteUdid)) {
            return;
        }
        try {
            if (deviceManager == null) {
                ElneDorLog.logWarn(TAG, "updateRemoteDeviceUDID mDeviceManager is null,return");
                return;
            }
            List<Device> deviceList = deviceManager.getOnlineDevices();
            for (Device device : deviceList) {
                Property prop = device.getProperty("wakeupService", "btMac");
                if (prop == null) {
                    ElneDorLog.logWarn(TAG, "updateRemoteDeviceUDID property is null,return!");
                    return;
                }
                Object tmpBt = prop.getPropertyValue();
                if (tmpBt instanceof String) {
                    String btAddress = (String) tmpBt;
                    if (listenerRemoteUdid.equals(btAddress)) {
                        String udid = device.getUdid();
                        ElneDorLog.logInfo(TAG, "updateRemoteDeviceUDID: gain udid = " + maskUdid(udid));
                        setRemoteUdid(udid);
                        udidMap.put(listenerRemoteUdid, udid);
                        break;
                    }
                } else {
                    ElneDorLog.logError(TAG, "updateRemoteDeviceUDID getPropertyValue is illegal!");
                }
            }
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "updateRemoteDeviceUDID: error e = " + e.getMessage());
        }
    }

    /**
     * Returns null for an empty node id, a missing manager or a DeviceException.
     */
    public Device getDeviceByNodeId(String nodeId) {
        if (TextUtils.isEmpty(nodeId)) {
            ElneDorLog.logError(TAG, "invalid nodeId, return!");
            return null;
        }
        if (deviceManager == null) {
            ElneDorLog.logError(TAG, "getDeviceByNodeId: mDeviceManager is null.");
            return null;
        }
        try {
            return deviceManager.getDevice(nodeId);
        } catch (DeviceException e) {
            ElneDorLog.logError(TAG, "getDevice error!");
            return null;
        }
    }

    /**
     * Carries the values of a queued update as Message.obj from the public update methods to
     * handler message 3.
     */
    class ProfileUpdateInfo {
        int status;
        String remoteId;

        String role;

        String protocol;

        int connectType;

        public ProfileUpdateInfo(int status, String remoteId, String role, String protocol, int connectType) {
            this.status = status;
            this.remoteId = remoteId;
            this.role = role;
            this.protocol = protocol;
            this.connectType = connectType;
        }

        public ProfileUpdateInfo(int status, String remoteId, String role, String protocol) {
            this.status = status;
            this.remoteId = remoteId;
            this.role = role;
            this.protocol = protocol;
        }
    }

    /**
     * Dispatches the codes 1 (status write), 2 (timeout), 3 (connect-list update), 4 (property
     * removal) and 5 (DccHonorShare2other reset); every one of them runs on the profile thread.
     */
    private class ProfileHandler extends Handler {
        private ProfileHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            ElneDorLog.logInfo(TAG, "ProfileHandler: handleMessage msg.what = " + msg.what);
            switch (msg.what) {
                case 1:
                    // Handling the write cancels the pending timeout, so message 2 fires only when
                    // message 1 has waited more than 10 s in the queue.
                    profileHandler.removeMessages(2);
                    handleUpdateProfileStatus(msg.arg1);
                    break;
                case 2:
                    handleUpdateBusinessProfileStatusTimeout();
                    break;
                case 3:
                    handleUpdateProfileConnectList((ProfileUpdateInfo) msg.obj);
                    break;
                case 4:
                    handleRemoveBusinessProperty(msg.getData());
                    break;
                case 5:
                    profileHandler.removeMessages(2);
                    handleShare2otherUpdateProfileStatus(msg.arg1);
                    break;
                default:
                    ElneDorLog.logError(TAG, "ProfileHandler: handle unknown message id: " + msg.what);
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * When the service is usable, it resets the DccHonorShare2other status, clears its list
         * and sets its connect type to 0. Otherwise it reconnects and does the same from the ready
         * callback.
         */
        private void handleShare2otherUpdateProfileStatus(int status) {
            try {
                if (deviceManager.hasConnected() && deviceManager.checkServiceUsable()) {
                    handleShare2otherCollaborationStatusUpdate(status, true);
                    updateShare2otherPhysicalConnectTypeValue(0);
                } else {
                    ElneDorLog.logInfo(TAG, "handleShare2otherUpdateProfileStatus: deviceManager disconnect or unusable.");
                    connectDeviceManager(() -> onShare2otherServiceReady(status));
                }
            } catch (DeviceException e) {
                ElneDorLog.logError(TAG, "handleShare2otherUpdateProfileStatus: DeviceException error!");
            } catch (Exception e) {
                ElneDorLog.logError(TAG, "handleShare2otherUpdateProfileStatus: Exception: " + e.getLocalizedMessage());
            }
        }

        /**
         * The two writes run in order inside one thread-pool task, while profileReady is set
         * without waiting for them.
         */
        private void onShare2otherServiceReady(int status) {
            ElneDorLog.logInfo(TAG, "handleShare2otherUpdateProfileStatus: deviceManager ServiceReady.");
            ThreadPoolUtil.getInstance().execute(() -> {
                handleShare2otherCollaborationStatusUpdate(status, true);
                updateShare2otherPhysicalConnectTypeValue(0);
            });
            profileReady = true;
        }

        /**
         * Drops any status write still in the queue and disconnects, so the next write reconnects
         * through connectDeviceManager.
         */
        private void handleUpdateBusinessProfileStatusTimeout() {
            if (profileHandler != null) {
                profileHandler.removeMessages(1);
                disconnect();
                ElneDorLog.logWarn(TAG, "handleUpdateBusinessProfileStatusTimeout: remove massage.");
            } else {
                ElneDorLog.logWarn(TAG, "handleUpdateBusinessProfileStatusTimeout: handler is null.");
            }
        }

        /**
         * When the service is usable, it writes the DccHonorShare status directly. Otherwise it
         * reconnects, and the ready callback hands the write to the thread pool.
         */
        private void handleUpdateProfileStatus(int status) {
            try {
                if (deviceManager.hasConnected() && deviceManager.checkServiceUsable()) {
                    updateCollaborationStatus(status);
                } else {
                    ElneDorLog.logInfo(TAG, "handleUpdateProfileStatus: deviceManager disconnect or unusable.");
                    connectDeviceManager(() -> onProfileServiceReady(status));
                }

            } catch (DeviceException e) {
                ElneDorLog.logError(TAG, "handleUpdateProfileStatus: DeviceException error!");
            }
        }

        private void onProfileServiceReady(int status) {
            ElneDorLog.logInfo(TAG, "handleUpdateProfileStatus: deviceManager ServiceReady.");
            ThreadPoolUtil.getInstance().execute(() -> updateCollaborationStatus(status));
            profileReady = true;
        }
    }

    /**
     * Callbacks run on whichever thread delivered the observer event or ran
     * tryUploadOnlineDevices, and never while the listener lock is held.
     */
    public interface DeviceListener {
        void onDeviceAdded(NearByDeviceEx deviceEx);

        void onDeviceRemoved(NearByDeviceEx deviceEx);
    }
}
