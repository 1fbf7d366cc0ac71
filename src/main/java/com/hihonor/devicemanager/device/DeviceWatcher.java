/*
 * Client-side hub that registers one binder callback with the remote device manager service and
 * fans each device-change notification out to the app's observers. Observers live in per-kind
 * synchronized sets, in per-device DeviceDetailWatcher objects (keyed by node or device id, or by
 * cloud id for the cloud-id property path) and in per-node OTA listener sets. The Dispatcher takes
 * each notification off the binder thread, sending profile changes to a dedicated handler thread
 * and every other kind to a fresh thread. It then routes by change type to a handler that posts
 * one executor task per observer. setExecutorService must run before start, because every path,
 * including the service-ready callback, returns early while the executor is unset or shut down.
 */
package com.hihonor.devicemanager.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.DeviceManager;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.notification.DeviceChangeNotification.DeviceChangeType;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo.NotificationMatchType;
import com.hihonor.devicemanager.notification.ProfileChangeInfo;
import com.hihonor.devicemanager.notification.RegisterInfo;
import com.hihonor.devicemanager.observer.DeviceAccountLoginReadyObserver;
import com.hihonor.devicemanager.observer.DeviceActiveStateObserver;
import com.hihonor.devicemanager.observer.DeviceBindStateObserver;
import com.hihonor.devicemanager.observer.DeviceEarphoneCfgObserver;
import com.hihonor.devicemanager.observer.DeviceLinkStateObserver;
import com.hihonor.devicemanager.observer.DeviceListReadyObserver;
import com.hihonor.devicemanager.observer.DeviceObserver;
import com.hihonor.devicemanager.observer.DeviceOnlineStatusObserver;
import com.hihonor.devicemanager.observer.DeviceProfileObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserverOther;
import com.hihonor.devicemanager.observer.DeviceServiceObserver;
import com.hihonor.devicemanager.observer.ProductModelObserver;
import com.hihonor.devicemanager.observer.TripartiteBleDevObserver;
import com.hihonor.devicemanager.ota.DeviceVersion;
import com.hihonor.devicemanager.ota.OTAUpgradeListener;
import com.hihonor.devicemanager.parcelabledata.ParcelableInteger;
import com.hihonor.devicemanager.utils.DMLog;
import com.hihonor.devicemanager.utils.DataValidUtils;
import com.hihonor.devicemanager.utils.IConnectBindUtils;
import com.hihonor.devicemanager.utils.PrivacyPrintUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * device watcher
 */
public class DeviceWatcher {
    private static final String TAG = "Watcher";

    /**
     * Guards serviceReadyCallback and serialises the watch and unwatch binder calls; the ready
     * callback itself runs while holding it, so setServiceReadyCallback waits for a callback in
     * progress.
     */
    private final Object lock = new Object();

    /**
     * Guards executorService: every post checks for null or shutdown and calls execute while
     * holding this lock, so setExecutorService cannot swap the executor between that check and the
     * execute call.
     */
    private final Object executorLock = new Object();

    /**
     * Observers added by registerDeviceObserver; they hear register, unregister, name, status,
     * node-id and profile changes, and online-status changes whose match type is MATCH_ALL.
     */
    private final Set<DeviceObserver> allDeviceObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Notified alongside allDeviceObservers for register, unregister, name, status and profile
     * changes, and it is the MATCH_CLOUD target for online-status changes; an observer held in
     * both sets is called twice per event.
     */
    private final Set<DeviceObserver> cloudDeviceObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Reached only through matchTypeToDeviceObservers for MATCH_NEARBY online-status changes; the
     * other handlers just log its size.
     */
    private final Set<DeviceObserver> nearbyDeviceObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Told onDeviceListReady each time a DeviceListChanged notification arrives; the notification
     * carries no payload for them.
     */
    private final Set<DeviceListReadyObserver> deviceListObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Receives both bind and unbind callbacks, each with the notification's udid and an empty
     * second argument.
     */
    private final Set<DeviceBindStateObserver> deviceBindStateObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Told onDeviceModelUpdated with the notification's product id on ProductModelChanged.
     */
    private final Set<ProductModelObserver> productModelObservers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Told onDeviceAccountLoginReady on DeviceAccountLoginChanged; the notification's contents are
     * not read.
     */
    private final Set<DeviceAccountLoginReadyObserver> deviceAccountLoginObservers
            = Collections.synchronizedSet(new HashSet<>());

    /**
     * Plain HashMap filled by initMatchTypeToDeviceObservers from either start method; its values
     * are the live observer sets themselves, so later register and unregister calls show up
     * without refilling it.
     */
    private final Map<NotificationMatchType, Set<DeviceObserver>> matchTypeToDeviceObservers = new HashMap<>();

    /**
     * Per-device detail watchers, created lazily by the first register call for an id and removed
     * when that node unregisters. They are re-keyed on a local node-id change. The earphone-config
     * and tripartite paths key this same map by device id, and earphone notifications look entries
     * up by the notification's cloud id.
     */
    private final Map<String, DeviceDetailWatcher> deviceDetailWatcherMap =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Detail watchers keyed by cloud id, used only by the ByCloudId property methods and by
     * profile changes routed through the notification's cloud id; neither stop method clears it.
     */
    private final Map<String, DeviceDetailWatcher> deviceDetailWatcherMapForDevId =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * The single binder stub handed to every watchDevice and unwatchDevice call, so the unwatch
     * request carries the same callback object as the watch request.
     */
    private final Dispatcher dispatcher = new DeviceWatcher.Dispatcher();

    /**
     * Sent in every watch and unwatch request and written to logs only in masked form.
     */
    private final String clientId;

    /**
     * Sent in the IDeviceManager watch request; the BLE start path sends 0 instead.
     */
    private final int role;

    /**
     * OTA listeners per node id. A set is created on first registration and stays in the map,
     * possibly empty, after its listeners unregister; only stop(IDeviceManager) drops them.
     */
    private final Map<String, Set<OTAUpgradeListener>> otaUpgradeListeners =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Called once the service reports ready, either from start's direct check or from a
     * ServiceReady notification; read and written only under lock.
     */
    private DeviceManager.ServiceReadyCallback serviceReadyCallback;

    /**
     * Null when the two-argument constructor is used; then the watch request carries an empty
     * package name and dispatch logs an empty package.
     */
    private Context context;

    /**
     * Created by start(IDeviceManager) on handlerThread's looper. Profile-change notifications are
     * posted here so they run one at a time in posting order; stop sets it back to null.
     */
    private Handler profileHandler;

    /**
     * Backs profileHandler; stop(IDeviceManager) quits it and drops the reference.
     */
    private HandlerThread handlerThread;

    /**
     * Supplied from outside through setExecutorService; this class never creates or shuts it down,
     * and every observer callback except OTA listeners runs on it.
     */
    private ExecutorService executorService;

    /**
     * Set by start(IDeviceManager) only after the executor check passes; the BLE start path does
     * not store its remote.
     */
    private IDeviceManager remote;

    /**
     * role bit; profile changes carrying it are not sent to the common device observers
     */
    public static final int ST_DEVICE_ROLE = 8;

    /**
     * construct
     *
     * @param clientId clientId
     * @param role role
     */
    public DeviceWatcher(String clientId, int role) {
        // Leaves context null, so the package name and the logged package stay empty.
        this.clientId = clientId;
        this.role = role;
    }

    /**
     * construct
     *
     * @param clientId clientId
     * @param role role
     * @param context context
     */
    public DeviceWatcher(String clientId, int role, Context context) {
        // Keeps context so start can send its package name and dispatch can log it.
        this.clientId = clientId;
        this.role = role;
        this.context = context;
    }

    /**
     * start
     *
     * @param remote remote deviceManager service
     */
    public void start(IDeviceManager remote) {
        // A null remote returns before any thread is created or any registration is made, so the
        // watcher stays inert.
        if (remote == null) {
            DMLog.w(TAG, "start: remote null");
            return;
        }
        // Each call creates and starts a new thread and replaces the references held in
        // handlerThread and profileHandler.
        handlerThread = new HandlerThread("DeviceProfileChangeHandler");
        handlerThread.start();
        profileHandler = new Handler(handlerThread.getLooper());
        // Defaults to an empty package name when no context was given.
        String packageName = "";
        if (context != null) {
            packageName = context.getPackageName();
        }
        // If the service already reports itself usable, the ready callback is posted now instead
        // of waiting for a ServiceReady notification.
        if (checkServiceUsable(remote)) {
            DMLog.i(TAG, "service has been ready");
            synchronized (executorLock) {
                // Returning here also skips storing remote, filling the match-type map and calling
                // watchDevice. A ready service with no executor set therefore leaves this client
                // unregistered, which is why setExecutorService must come first.
                if (executorService == null || executorService.isShutdown()) {
                    DMLog.e(TAG, "executorSvc is null or shutdown, return.");
                    return;
                }
                // The callback runs on the executor while holding lock, so it cannot overlap a
                // setServiceReadyCallback call or a ready callback posted from dispatch.
                executorService.execute(() -> {
                    synchronized (lock) {
                        if (serviceReadyCallback != null) {
                            serviceReadyCallback.onServiceReady();
                        }
                    }
                });
            }
        }

        this.remote = remote;
        // Fills the match-type map before watchDevice, so online-status notifications arriving
        // right after registration already find their observer sets.
        initMatchTypeToDeviceObservers();
        try {
            // A RemoteException is only logged: there is no retry and the caller is not told, so
            // no notifications arrive for this client.
            remote.watchDevice(new DeviceWatchRequest(clientId, dispatcher, role, packageName));
        } catch (RemoteException e) {
            DMLog.e(TAG, "Failed to add watcher to remote");
        }
    }

    /**
     * start
     *
     * @param remote remote bleDeviceManager service
     */
    public void start(IBleDeviceManager remote) {
        // The BLE path holds lock across the binder call and creates no handler thread. Unless
        // start(IDeviceManager) has also run, profile changes fall back to a new thread per
        // notification in onNotify.
        synchronized (lock) {
            if (remote == null) {
                return;
            }
            initMatchTypeToDeviceObservers();
            try {
                // Sends role 0 and no package name, unlike the IDeviceManager path.
                remote.watchDevice(new DeviceWatchRequest(clientId, dispatcher, 0));
            } catch (RemoteException e) {
                DMLog.e(TAG, "Failed to add watcher to remote");
            }
        }
    }

    /**
     * stop
     *
     * @param remote remote bleDeviceManager service
     */
    public void stop(IBleDeviceManager remote) {
        // Unwatches first under lock, then clears. OTA listeners and account-login observers are
        // kept and the handler thread is not touched here.
        synchronized (lock) {
            if (remote == null) {
                return;
            }
            try {
                remote.unwatchDevice(new DeviceUnwatchRequest(clientId, dispatcher, 0));
            } catch (RemoteException e) {
                DMLog.e(TAG, "Failed to delete watcher to remote");
            }
        }
        // A null remote returns before this point, so the observer sets are cleared only when a
        // remote was given.
        allDeviceObservers.clear();
        cloudDeviceObservers.clear();
        nearbyDeviceObservers.clear();
        deviceDetailWatcherMap.clear();
        deviceListObservers.clear();
        deviceBindStateObservers.clear();
        productModelObservers.clear();
        DMLog.i(TAG, "stop: clear observers done");
    }

    /**
     * stop
     *
     * @param caller remote deviceManager service
     */
    public void stop(IDeviceManager caller) {
        // Clearing before the unwatch call means notifications still in flight find empty sets and
        // reach nobody.
        allDeviceObservers.clear();
        cloudDeviceObservers.clear();
        nearbyDeviceObservers.clear();
        deviceDetailWatcherMap.clear();
        otaUpgradeListeners.clear();
        deviceListObservers.clear();
        deviceBindStateObservers.clear();
        productModelObservers.clear();
        deviceAccountLoginObservers.clear();

        // quit stops the looper, so profile-change posts still pending on it are dropped rather
        // than delivered.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        // With the field null, onNotify sends later profile changes to a new thread instead of a
        // dead looper.
        if (profileHandler != null) {
            profileHandler = null;
        }
        DMLog.i(TAG, "stop: clear observers done");
        // Local clearing has already happened, so a null caller still leaves the watcher emptied;
        // only the remote unwatch is skipped.
        synchronized (lock) {
            if (caller != null) {
                try {
                    caller.unwatchDevice(new DeviceUnwatchRequest(clientId, dispatcher, 0));
                } catch (RemoteException e) {
                    DMLog.e(TAG, "Failed to delete watcher to remote");
                }
            }
        }
    }

    /**
     * setServiceReadyCallback
     *
     * @param serviceReadyCallback callback
     */
    public void setServiceReadyCallback(DeviceManager.ServiceReadyCallback serviceReadyCallback) {
        // Setting it under lock means a ready callback already running keeps the old value until
        // it finishes; null disables the callback.
        synchronized (lock) {
            this.serviceReadyCallback = serviceReadyCallback;
        }
    }

    /**
     * setExecutorService
     *
     * @param executorService executorService
     */
    public void setExecutorService(ExecutorService executorService) {
        // Only posts made after this call and detail watchers created after it use the new
        // executor; existing DeviceDetailWatcher objects keep the one they were built with.
        synchronized (executorLock) {
            this.executorService = executorService;
        }
    }

    /**
     * register observer for device list
     *
     * @param observer observer {@link DeviceListReadyObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceListReadyObserver(DeviceListReadyObserver observer) throws DeviceException {
        // A null observer throws INVALID_ARGUMENT before the set is touched.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        // Set semantics, by the observer's equals and hashCode: adding the same observer twice
        // keeps one entry and one callback per event.
        deviceListObservers.add(observer);
        DMLog.i(TAG, "registered an deviceList observer, total count:" + deviceListObservers.size());
    }

    /**
     * unregister observer for device list
     *
     * @param observer observer {@link DeviceListReadyObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceListReadyObserver(DeviceListReadyObserver observer) throws DeviceException {
        // Null is rejected the same way; removing an observer that was never added is a silent
        // no-op.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        deviceListObservers.remove(observer);
        DMLog.i(TAG, "unregistered an deviceList observer, total count:" + deviceListObservers.size());
    }

    /**
     * register observer for device bind state
     *
     * @param observer observer {@link DeviceBindStateObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceBindStateObserver(DeviceBindStateObserver observer) throws DeviceException {
        // Null observers are rejected with INVALID_ARGUMENT.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        // Duplicates collapse into one entry, so a bind event calls each distinct observer once.
        deviceBindStateObservers.add(observer);
        DMLog.i(TAG, "registered an bind state observer, total count:" + deviceBindStateObservers.size());
    }

    /**
     * unregister observer for device bind state
     *
     * @param observer observer {@link DeviceBindStateObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceBindStateObserver(DeviceBindStateObserver observer) throws DeviceException {
        // Null is rejected; an unknown observer is ignored.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        deviceBindStateObservers.remove(observer);
        DMLog.i(TAG, "unregistered an bind state observer, total count:" + deviceBindStateObservers.size());
    }

    /**
     * register observer for common
     *
     * @param observer observer {@link DeviceObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceObserver(DeviceObserver observer) throws DeviceException {
        // Null is rejected before any set changes.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        // Goes only into allDeviceObservers, so the observer receives online-status changes tagged
        // MATCH_ALL and none of the MATCH_CLOUD or MATCH_NEARBY ones.
        allDeviceObservers.add(observer);
        DMLog.i(TAG, "registered an observer, total count:" + allDeviceObservers.size());
    }

    /**
     * unregister observer for common
     *
     * @param observer observer {@link DeviceObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceObserver(DeviceObserver observer) throws DeviceException {
        // Null is rejected; removing an absent observer does nothing beyond logging the count.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        allDeviceObservers.remove(observer);
        DMLog.i(TAG, "unregistered an observer, total count:" + allDeviceObservers.size());
    }

    /**
     * unregister observer for device online status
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceOnlineStatusObserver}
     * @throws DeviceException device online exception
     */
    public void unregisterDeviceOnlineStatusObserver(String nodeId, DeviceOnlineStatusObserver observer)
            throws DeviceException {
        // Both the node id format and the observer are checked before lookup.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nid or observer is invalid");
        }
        // Unregistering never creates a watcher; an unknown node id is only logged and returns
        // without an exception.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "can not find the target watcher,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.unregisterDeviceOnlineStatusObserver(observer);
    }

    /**
     * register observer for device online status
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceOnlineStatusObserver}
     * @param matchType {@link NotificationMatchType}
     * @throws DeviceException deviceException
     */
    public void registerDeviceOnlineStatusObserver(
            String nodeId, DeviceOnlineStatusObserver observer, NotificationMatchType matchType)
            throws DeviceException {
        // An invalid node id or a null observer throws; matchType is passed through without a
        // check here.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nodeId or observer is invalid");
        }
        // Creates the per-node watcher on first use and gives it the executor current at this
        // moment.
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher(nodeId, executorService));
        }
        // The lookup can come back null only if another thread removed the entry after the put,
        // for example stop clearing the map or an unregister notification for this node.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevOnlineStatusObs: can not find the target watcher,nid:"
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.registerDeviceOnlineStatusObserver(observer, matchType);
    }

    /**
     * register observer for device link state
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceLinkStateObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceLinkStateObserver(String nodeId, DeviceLinkStateObserver observer)
            throws DeviceException {
        // Throws INVALID_ARGUMENT with no message on a bad node id or a null observer.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // Shares the per-node watcher with every other node-id observer kind registered for the
        // same device.
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher(nodeId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "registerDevLinkStateObs: can not find the target watcher, nid: "
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        // The per-node watcher keeps the link-state observer; handleLinkStateChangeNotification
        // later passes it link-state ints for this node.
        deviceDetailWatcher.registerDeviceLinkStateObserver(observer);
    }

    /**
     * unregister observer for device link state
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceLinkStateObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceLinkStateObserver(String nodeId, DeviceLinkStateObserver observer)
            throws DeviceException {
        // Same validation as registration, so a bad id throws instead of being ignored.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // An unknown node id is only logged; no exception is thrown.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregisterDevLinkStateObs: can not find the target watcher, nid: "
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.unregisterDeviceLinkStateObserver(observer);
    }

    /**
     * register service observer
     *
     * @param nodeId nodeId
     * @param serviceName serviceName
     * @param observer observer {@link DeviceServiceObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceServiceObserver(String nodeId, String serviceName, DeviceServiceObserver observer)
            throws DeviceException {
        // An empty service name is rejected along with a bad node id or a null observer.
        if (!DataValidUtils.isDevIdValid(nodeId)
                || TextUtils.isEmpty(serviceName) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // The watcher is created lazily and keyed by node id.
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher(nodeId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevServiceObs: can not find the target watcher,nid:"
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.registerDeviceServiceObserver(serviceName, observer);
    }

    /**
     * unregister service observer
     *
     * @param nodeId nodeId
     * @param serviceName serviceName
     * @param observer observer {@link DeviceServiceObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceServiceObserver(String nodeId, String serviceName, DeviceServiceObserver observer)
            throws DeviceException {
        if (!DataValidUtils.isDevIdValid(nodeId)
                || TextUtils.isEmpty(serviceName) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // Missing watchers are logged and the call returns quietly.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregisterDevServObs: can not find the target watcher, nid: "
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.unregisterDeviceServiceObserver(serviceName, observer);
    }

    /**
     * register property state
     *
     * @param nodeId nodeId
     * @param serviceName serviceName
     * @param propertyName propertyName
     * @param observer observer {@link DevicePropertyObserver}
     * @throws DeviceException deviceException
     */
    public void registerDevicePropertyObserver(String nodeId, String serviceName, String propertyName,
            DevicePropertyObserver observer) throws DeviceException {
        // Both service and property names must be non-empty.
        if (!DataValidUtils.isDevIdValid(nodeId)
                || TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(propertyName) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // Property observers by node id share the watcher used for online, link, service and
        // profile observers of that node.
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher(nodeId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevPropObs: can not find the target watcher,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.registerDevicePropertyObserver(serviceName, propertyName, observer);
    }

    /**
     * register property state
     *
     * @param cloudId cloudId
     * @param serviceName serviceName
     * @param propertyName propertyName
     * @param observer observer {@link DevicePropertyObserverOther}
     * @throws DeviceException deviceException
     */
    public void registerDevicePropertyObserverByCloudId(String cloudId, String serviceName, String propertyName,
            DevicePropertyObserverOther observer) throws DeviceException {
        // The cloud id is checked with the same validity test used for node ids.
        if (!DataValidUtils.isDevIdValid(cloudId)
                || TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(propertyName) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // Uses the separate cloud-id map and builds the watcher with a null first argument and the
        // cloud id second. Such watchers receive only profile changes routed by the notification's
        // cloud id.
        if (!deviceDetailWatcherMapForDevId.containsKey(cloudId)) {
            deviceDetailWatcherMapForDevId.put(cloudId, new DeviceDetailWatcher(null, cloudId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMapForDevId.get(cloudId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevPropObsByCid: can not find the target watcher," + "cid:"
                    + PrivacyPrintUtils.getPriPrintId(cloudId));
            return;
        }
        deviceDetailWatcher.registerDevicePropertyObserverByCloudId(serviceName, propertyName, observer);
    }

    /**
     * unregister property state
     *
     * @param nodeId nodeId
     * @param serviceName serviceName
     * @param propertyName propertyName
     * @param observer observer {@link DevicePropertyObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDevicePropertyObserver(String nodeId, String serviceName, String propertyName,
            DevicePropertyObserver observer) throws DeviceException {
        // Same checks as registration; bad input throws INVALID_ARGUMENT.
        if (!DataValidUtils.isDevIdValid(nodeId)
                || TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(propertyName) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // Looks only in the node-id map, so an observer registered by cloud id cannot be removed
        // here.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG,
                    "unregDevPropObs: can not find the target watcher,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.unregisterDevicePropertyObserver(serviceName, propertyName, observer);
    }

    /**
     * unregister property state
     *
     * @param cloudId cloudId
     * @param serviceName serviceName
     * @param propertyName propertyName
     * @param observer observer {@link DevicePropertyObserverOther}
     * @throws DeviceException deviceException
     */
    public void unregisterDevicePropertyObserverByCloudId(String cloudId,
            String serviceName, String propertyName, DevicePropertyObserverOther observer) throws DeviceException {
        if (!DataValidUtils.isDevIdValid(cloudId)
                || TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(propertyName) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // Looks only in the cloud-id map, matching registerDevicePropertyObserverByCloudId.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMapForDevId.get(cloudId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregDevPropObsByCid: can not find the target watcher,cid:"
                    + PrivacyPrintUtils.getPriPrintId(cloudId));
            return;
        }
        deviceDetailWatcher.unregisterDevicePropertyObserverByCloudId(serviceName, propertyName, observer);
    }

    /**
     * register property state for sub properties
     *
     * @param nodeId nodeId
     * @param propertyMap propertyMap {serviceName:[propertyName1,propertyName2,propertyName3...]}
     * @param observer observer {@link DevicePropertyObserver}
     * @throws DeviceException deviceException
     */
    public void registerDevicePropertySubObserver(String nodeId, Map<String, List<String>> propertyMap,
            DevicePropertyObserver observer) throws DeviceException {
        // No argument check here: a null nodeId is logged and used as a map key, and a null
        // propertyMap throws NullPointerException at the loop below.
        DMLog.i(TAG, "regDevPropSubObs:" + propertyMap + ",nodeId:" + PrivacyPrintUtils.getPriPrintId(nodeId));
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher(nodeId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "can not find the target watcher,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        // Registers once per service and property pair. For example {svcA:[p1,p2], svcB:[p3]}
        // makes three calls: (svcA,p1), (svcA,p2), (svcB,p3). An exception from one call stops the
        // loop with earlier pairs already registered.
        for (Map.Entry<String, List<String>> entry : propertyMap.entrySet()) {
            for (String propertyName : entry.getValue()) {
                deviceDetailWatcher.registerDevicePropertyObserver(entry.getKey(), propertyName, observer);
            }
        }
    }

    /**
     * unregister property state for sub properties
     *
     * @param nodeId nodeId
     * @param propertyMap propertyMap {serviceName:[propertyName1,propertyName2,propertyName3...]}
     * @param observer observer {@link DevicePropertyObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDevicePropertySubObserver(String nodeId, Map<String, List<String>> propertyMap,
            DevicePropertyObserver observer) throws DeviceException {
        // Like the register variant, arguments are not validated before use.
        DMLog.i(TAG, "unregDevPropSubObs:" + propertyMap + ",nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
        // Returns before the loop when the node has no watcher, so nothing is attempted.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "can not find the target watcher, nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        // Mirrors the register loop pair by pair; a delegate exception part way leaves earlier
        // pairs already unregistered.
        for (Map.Entry<String, List<String>> entry : propertyMap.entrySet()) {
            for (String propertyName : entry.getValue()) {
                deviceDetailWatcher.unregisterDevicePropertyObserver(entry.getKey(), propertyName, observer);
            }
        }
    }

    /**
     * register device profile state
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceProfileObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceProfileObserver(String nodeId, DeviceProfileObserver observer) throws DeviceException {
        // A bad node id or a null observer throws INVALID_ARGUMENT.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nid or observer is invalid");
        }
        // The watcher stored here is the one handleProfileChangedNotification dispatches to for
        // this node id.
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher(nodeId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevProfObs: can not find the target watcher, nid:"
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.registerDeviceProfileObserver(observer);
    }

    /**
     * unregister device profile state
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceProfileObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceProfileObserver(String nodeId, DeviceProfileObserver observer)
            throws DeviceException {
        // Same checks as registration.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nodeId or observer is invalid");
        }
        // Unknown node ids are logged and ignored.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregDevProfObs: can not find the target watcher, nid:"
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.unregisterDeviceProfileObserver(observer);
    }

    /**
     * register device active state
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceActiveStateObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceActiveStateObserver(String nodeId, DeviceActiveStateObserver observer)
            throws DeviceException {
        // A bad node id or a null observer throws INVALID_ARGUMENT.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nid or observer is invalid");
        }
        if (!deviceDetailWatcherMap.containsKey(nodeId)) {
            // Built with the three-argument constructor, an empty first argument and nodeId
            // second, the same form the earphone path uses, while still keyed by nodeId in the
            // node-id map.
            deviceDetailWatcherMap.put(nodeId, new DeviceDetailWatcher("", nodeId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevActiveStateObs: can not find the target watcher, nid:"
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        // handleActiveStateChangedNotification later passes the node's active-state int to this
        // watcher.
        deviceDetailWatcher.registerDeviceActiveStateObserver(observer);
    }

    /**
     * unregister device active state
     *
     * @param nodeId nodeId
     * @param observer observer {@link DeviceActiveStateObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceActiveStateObserver(String nodeId, DeviceActiveStateObserver observer)
            throws DeviceException {
        // Same checks as registration.
        if (!DataValidUtils.isDevIdValid(nodeId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nodeId or observer is invalid");
        }
        // Unknown ids are logged and ignored.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nodeId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregDevActiveStateObs: can not find the target watcher,nid:"
                    + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceDetailWatcher.unregisterDeviceActiveStateObserver(observer);
    }

    /**
     * register device earphone config observer
     *
     * @param deviceId device id
     * @param observer observer {@link DeviceEarphoneCfgObserver}
     * @throws DeviceException deviceException
     */
    public void registerDeviceEarphoneCfgObserver(String deviceId, DeviceEarphoneCfgObserver observer)
            throws DeviceException {
        // The device id goes through the same validity test as node ids.
        if (!DataValidUtils.isDevIdValid(deviceId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nid or observer is invalid");
        }
        // Keyed by deviceId in the node-id map; handleEarphoneCfgNotification finds it by the
        // notification's cloud id, so deviceId here must be that cloud id.
        if (!deviceDetailWatcherMap.containsKey(deviceId)) {
            deviceDetailWatcherMap.put(deviceId, new DeviceDetailWatcher("", deviceId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(deviceId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regDevEarphoneCfgObs: can not find the target watcher, cid:"
                    + PrivacyPrintUtils.getPriPrintId(deviceId));
            return;
        }
        deviceDetailWatcher.registerDeviceEarphoneCfgObserver(observer);
    }

    /**
     * unregister device earphone config observer
     *
     * @param deviceId device id
     * @param observer observer {@link DeviceEarphoneCfgObserver}
     * @throws DeviceException deviceException
     */
    public void unregisterDeviceEarphoneCfgObserver(String deviceId, DeviceEarphoneCfgObserver observer)
            throws DeviceException {
        // Same checks as registration.
        if (!DataValidUtils.isDevIdValid(deviceId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "nodeId or observer is invalid");
        }
        // Unknown ids are logged and ignored.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(deviceId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregDevEarphoneCfgObs: can not find the target watcher, nid:"
                    + PrivacyPrintUtils.getPriPrintId(deviceId));
            return;
        }
        deviceDetailWatcher.unregisterDeviceEarphoneCfgObserver(observer);
    }

    /**
     * register ota upgrade listener
     *
     * @param nodeId nodeId
     * @param listener listener {@link OTAUpgradeListener}
     * @throws DeviceException deviceException
     */
    public void registerOtaUpgradeListener(String nodeId, OTAUpgradeListener listener) throws DeviceException {
        // Only emptiness is checked here, not the device-id format test the other per-device
        // methods use.
        if (TextUtils.isEmpty(nodeId) || listener == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        // putIfAbsent creates the set once per node; computeIfPresent then adds the listener under
        // the map's lock.
        otaUpgradeListeners.putIfAbsent(nodeId, Collections.synchronizedSet(new HashSet<>()));
        // If the entry vanished between the two calls, for example through stop, computeIfPresent
        // returns null, the listener is not added and the log reports 0.
        Set<OTAUpgradeListener> otaUpgradeListenerList = otaUpgradeListeners.computeIfPresent(nodeId, (k, v) -> {
            v.add(listener);
            return v;
        });
        DMLog.i(TAG, "regOtaUpgradeListener current count:"
                + (otaUpgradeListenerList == null ? 0 : otaUpgradeListenerList.size()));
    }

    /**
     * unregister ota upgrade listener
     *
     * @param nodeId nodeId
     * @param listener listener {@link OTAUpgradeListener}
     * @throws DeviceException deviceException
     */
    public void unregisterOtaUpgradeListener(String nodeId, OTAUpgradeListener listener) throws DeviceException {
        // Same emptiness check as registration.
        if (TextUtils.isEmpty(nodeId) || listener == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }
        Set<OTAUpgradeListener> otaUpgradeListenerList = otaUpgradeListeners.get(nodeId);
        // A node that never had listeners, or whose set is already empty, returns early without an
        // error.
        if (otaUpgradeListenerList == null || otaUpgradeListenerList.isEmpty()) {
            DMLog.d(TAG, "unregOtaUpgradeListener: no listeners yet, not need unregister");
            return;
        }
        // The set stays in the map even when this removes its last listener.
        otaUpgradeListenerList.remove(listener);
        DMLog.i(TAG, "unregOtaUpgradeListener current count " + otaUpgradeListenerList.size());
    }

    /**
     * register tripartite ble device observer
     *
     * @param deviceId device id
     * @param observer {@link TripartiteBleDevObserver}
     * @throws DeviceException invalid argument
     */
    public void registerTripartiteBleDevObserver(String deviceId, TripartiteBleDevObserver observer)
        throws DeviceException {
        // A bad device id or a null observer throws INVALID_ARGUMENT.
        if (!DataValidUtils.isDevIdValid(deviceId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        // Keyed by deviceId with the single-id constructor, so a device id equal to a node id
        // shares that node's watcher.
        if (!deviceDetailWatcherMap.containsKey(deviceId)) {
            deviceDetailWatcherMap.put(deviceId, new DeviceDetailWatcher(deviceId, executorService));
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(deviceId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "regTripartiteBleDevObs: can not find the target watcher, nid:"
                + PrivacyPrintUtils.getPriPrintId(deviceId));
            return;
        }
        deviceDetailWatcher.registerTripartiteBleDevObserver(observer);
    }

    /**
     * unregister tripartite ble device observer
     *
     * @param deviceId device id
     * @param observer {@link TripartiteBleDevObserver}
     * @throws DeviceException invalid argument
     */
    public void unregisterTripartiteBleDevObserver(String deviceId, TripartiteBleDevObserver observer)
        throws DeviceException {
        // Same checks as registration.
        if (!DataValidUtils.isDevIdValid(deviceId) || observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "invalid argument");
        }
        // Unknown ids are logged and ignored.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(deviceId);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "unregTripartiteBleDevObs nid:" + PrivacyPrintUtils.getPriPrintId(deviceId));
            return;
        }
        deviceDetailWatcher.unregisterTripartiteBleDevObserver(observer);
    }

    /**
     * register product model observer
     *
     * @param observer {@link ProductModelObserver}
     * @throws DeviceException invalid argument
     */
    public void registerProductModelObserver(ProductModelObserver observer) throws DeviceException {
        // Null is rejected with INVALID_ARGUMENT.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        // Duplicates collapse into one entry.
        productModelObservers.add(observer);
        DMLog.i(TAG, "Registered a product model observer, total count: " + productModelObservers.size());
    }

    /**
     * unregister product model observer
     *
     * @param observer {@link ProductModelObserver}
     * @throws DeviceException invalid argument
     */
    public void unregisterProductModelObservers(ProductModelObserver observer) throws DeviceException{
        // Null is rejected; an unknown observer is ignored.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        productModelObservers.remove(observer);
        DMLog.i(TAG, "unregistered a product model observer, total count:" + productModelObservers.size());
    }

    /**
     * register account login ready observer
     *
     * @param observer {@link DeviceAccountLoginReadyObserver}
     * @throws DeviceException invalid argument
     */
    public void registerDeviceAccountLoginReadyObserver(DeviceAccountLoginReadyObserver observer)
            throws DeviceException {
        // Null is rejected with INVALID_ARGUMENT.
        if (observer == null)  {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        // Duplicates collapse into one entry.
        deviceAccountLoginObservers.add(observer);
        DMLog.i(TAG, "registered account login observer, total count:" + deviceAccountLoginObservers.size());
    }

    /**
     * unregister account login ready observer
     *
     * @param observer {@link DeviceAccountLoginReadyObserver}
     * @throws DeviceException invalid argument
     */
    public void unregisterDeviceAccountLoginReadyObserver(DeviceAccountLoginReadyObserver observer)
            throws DeviceException {
        // Null is rejected; an unknown observer is ignored.
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is invalid");
        }
        deviceAccountLoginObservers.remove(observer);
        DMLog.i(TAG, "unregistere account login observer, total count:" + deviceAccountLoginObservers.size());
    }

    /**
     * Seeds the key with false and reads it back after the binder call; the result is true only if
     * the key is true in this bundle once the call returns. A RemoteException counts as not
     * usable.
     */
    private boolean checkServiceUsable(IDeviceManager remote) {
        Bundle bundle = new Bundle();

        try {
            bundle.putBoolean("checkServiceUsableKey", false);
            remote.getSimpleData(bundle);
            return bundle.getBoolean("checkServiceUsableKey");
        } catch (RemoteException e) {
            DMLog.w(TAG, "checkSerUsable catch a remote exception");
            return false;
        }
    }

    private void handleRegisterNotification(DeviceChangeNotification notification) {
        // Both the cloud id and the node id must pass validation, stricter than the unregister
        // handler, which needs only one of them.
        if (notification == null || !DataValidUtils.isDevIdValid(notification.getCloudId())
                || !DataValidUtils.isDevIdValid(notification.getNodeId())) {
            DMLog.e(TAG, "handleRegisterNotification: notification is invalid");
            return;
        }
        String cid = notification.getCloudId();
        String nid = notification.getNodeId();
        // The notification info is expected to be a RegisterInfo carrying the register id passed
        // to observers.
        RegisterInfo info = (RegisterInfo) notification.getNotificationInfo();
        if (info == null) {
            DMLog.e(TAG, "registerInfo is null, return");
            return;
        }
        final String registerId = info.getRegisterId();
        try {
            DMLog.i(TAG,
                    "devReg nid:" + PrivacyPrintUtils.getPriPrintId(nid) + ",obsCount: [MATCH_ALL:"
                            + allDeviceObservers.size() + ", clientId:" + PrivacyPrintUtils.getPriPrintId(clientId)
                            + ",MATCH_CLOUD:" + cloudDeviceObservers.size() + ",MATCH_NEARBY:"
                            + nearbyDeviceObservers.size() + "]");
            // Observers get the cloud id and the register id, not the node id.
            // nearbyDeviceObservers are not told of registrations.
            notifyDeviceObserversOnThread(allDeviceObservers,
                    deviceObserver -> deviceObserver.onDeviceRegistered(cid, registerId));
            notifyDeviceObserversOnThread(cloudDeviceObservers,
                    deviceObserver -> deviceObserver.onDeviceRegistered(cid, registerId));
        } catch (ClassCastException exception) {
            DMLog.e(TAG, exception.getLocalizedMessage());
        }
    }

    private void handleUnregisterNotification(DeviceChangeNotification notification) {
        // Passes when at least one id is valid. For example a valid cloud id with an invalid node
        // id still notifies observers, but the node-id lookup below then finds no watcher.
        if (notification == null || (!DataValidUtils.isDevIdValid(notification.getCloudId())
                && !DataValidUtils.isDevIdValid(notification.getNodeId()))) {
            DMLog.e(TAG, "notification is invalid");
            return;
        }
        String cid = notification.getCloudId();
        String nid = notification.getNodeId();
        try {
            DMLog.i(TAG, "devUnreg nid:" + PrivacyPrintUtils.getPriPrintId(nid)
                    + ",cid:" + PrivacyPrintUtils.getPriPrintId(cid)
                    + ", clientId:" + PrivacyPrintUtils.getPriPrintId(clientId)
                    + ",DeviceObs count: [MATCH_ALL:" + allDeviceObservers.size()
                    + ",MATCH_CLOUD:" + cloudDeviceObservers.size()
                    + ",MATCH_NEARBY:" + nearbyDeviceObservers.size() + "]");
            // Observers receive the node id first and the cloud id second.
            notifyDeviceObserversOnThread(allDeviceObservers,
                    deviceObserver -> deviceObserver.onDeviceUnregistered(nid, cid));
            notifyDeviceObserversOnThread(cloudDeviceObservers,
                    deviceObserver -> deviceObserver.onDeviceUnregistered(nid, cid));
            DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
            if (deviceDetailWatcher == null) {
                DMLog.d(TAG, "can not find the target watcher, nid:" + PrivacyPrintUtils.getPriPrintId(nid));
                return;
            }
            // The watcher is told first and then dropped, so observers registered on it stop
            // receiving events; a later register call for the same node creates a fresh, empty
            // watcher.
            deviceDetailWatcher.onDeviceUnregistered(cid);
            deviceDetailWatcherMap.remove(nid);
        } catch (ClassCastException exception) {
            DMLog.e(TAG, exception.getLocalizedMessage());
        }
    }

    private void handleLocalDeviceNodeIdChange(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "notification is invalid");
            return;
        }
        // The notification's node id is the old node id; the new one arrives in the bundle under
        // curNodeId.
        String preNid = notification.getNodeId();
        String cid = notification.getCloudId();
        Bundle notificaitonBundle = (Bundle) notification.getNotificationInfo();
        if (notificaitonBundle == null) {
            DMLog.e(TAG, "bundle is null.");
            return;
        }
        String curNid = notificaitonBundle.getString("curNodeId");
        DMLog.i(TAG, "change all obs in old nid:" + PrivacyPrintUtils.getPriPrintId(preNid) + " to"
                + " new nid:" + PrivacyPrintUtils.getPriPrintId(curNid) + ", clientId:"
                + PrivacyPrintUtils.getPriPrintId(clientId) + ",allDeviceObservers:" + allDeviceObservers.size());
        // Moves the node's watcher and all its observers to the new id, so per-node registrations
        // survive the change.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(preNid);
        if (deviceDetailWatcher != null) {
            deviceDetailWatcher.changeNodeId(curNid);
            // The put happens before the remove, so lookups during the move find the watcher under
            // one key or the other.
            deviceDetailWatcherMap.put(curNid, deviceDetailWatcher);
            deviceDetailWatcherMap.remove(preNid);
        } else {
            DMLog.w(TAG, "deviceDetailWatcher is null!");
        }
        // Only allDeviceObservers hear about it, with the new node id; a missing watcher does not
        // stop this notice.
        notifyDeviceObserversOnThread(allDeviceObservers,
                deviceObserver -> deviceObserver.onDeviceUpdated(curNid, cid));
    }

    /**
     * Null or empty input returns before the executor is checked, so no error is logged when
     * nobody listens.
     */
    private void notifyDeviceObserversOnThread(Set<DeviceObserver> deviceObservers, Consumer<DeviceObserver> consumer) {
        if (deviceObservers == null || deviceObservers.isEmpty() || consumer == null) {
            return;
        }
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                DMLog.e(TAG, "executorService is null or shutdown, return.");
                return;
            }
            // One task per observer, so order and overlap between observers depend on the
            // executor. The synchronized set's forEach holds the set's lock, so a concurrent
            // register waits until all tasks are queued.
            deviceObservers.forEach(obs -> executorService.execute(() -> consumer.accept(obs)));
        }
    }

    /**
     * Same pattern as notifyDeviceObserversOnThread for product-model observers: skip when empty,
     * drop when the executor is unusable, one task each.
     */
    private void notifyProductModelObserversOnThread(Set<ProductModelObserver> observers,
                                                     Consumer<ProductModelObserver> consumer) {
        if (observers == null || observers.isEmpty() || consumer == null) {
            return;
        }
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                DMLog.e(TAG, "executorService is null or shutdown, return.");
                return;
            }
            observers.forEach(obs -> executorService.execute(() -> consumer.accept(obs)));
        }
    }

    /**
     * Same per-observer task pattern for account-login observers.
     */
    private void notifyDeviceAccountLoginObserversOnThread(Set<DeviceAccountLoginReadyObserver> observers,
                                                           Consumer<DeviceAccountLoginReadyObserver> consumer) {
        if (observers == null || observers.isEmpty() || consumer == null) {
            return;
        }
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                DMLog.e(TAG, "executorService is null or shutdown, return.");
                return;
            }
            observers.forEach(obs -> executorService.execute(() -> consumer.accept(obs)));
        }
    }

    /**
     * Same per-observer task pattern for device-list observers.
     */
    private void notifyDeviceListObserversOnThread(Set<DeviceListReadyObserver> deviceObservers,
            Consumer<DeviceListReadyObserver> consumer) {
        if (deviceObservers == null || deviceObservers.isEmpty() || consumer == null) {
            return;
        }
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                DMLog.e(TAG, "executorService is null or shutdown, return.");
                return;
            }
            deviceObservers.forEach(obs -> executorService.execute(() -> consumer.accept(obs)));
        }
    }

    /**
     * Same per-observer task pattern for bind-state observers, shared by the bind and unbind
     * handlers.
     */
    private void notifyDeviceBindStateObserversOnThread(Set<DeviceBindStateObserver> deviceBindStateObservers,
            Consumer<DeviceBindStateObserver> consumer) {
        if (deviceBindStateObservers == null || deviceBindStateObservers.isEmpty() || consumer == null) {
            return;
        }
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                DMLog.e(TAG, "executorService is null or shutdown, return.");
                return;
            }
            deviceBindStateObservers.forEach(obs -> executorService.execute(() -> consumer.accept(obs)));
        }
    }

    private void handleDeviceNameChange(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "notification is invalid");
            return;
        }
        // The bundle carries the new name; a null bundle stops the update before any observer
        // hears of it.
        Bundle bundle = (Bundle) notification.getNotificationInfo();
        if (bundle == null) {
            DMLog.e(TAG, "bundle is null.");
            return;
        }
        // The name is only logged in masked form; observers get onDeviceUpdated with ids and must
        // query the name themselves.
        String deviceName = bundle.getString("deviceName");
        String nid = notification.getNodeId();
        String cid = notification.getCloudId();
        DMLog.i(TAG,
                "nid:" + PrivacyPrintUtils.getPriPrintId(nid) + ",newDevName:" + PrivacyPrintUtils.getPriPrintStr(
                        deviceName) + ",clientId:" + PrivacyPrintUtils.getPriPrintId(clientId) + "," + "DevObs count: "
                        + "[ALL:" + allDeviceObservers.size() + ",CLOUD:" + cloudDeviceObservers.size() + ","
                        + "NEARBY:" + nearbyDeviceObservers.size() + "]");
        // Both the all and cloud sets are told; the nearby set is not.
        notifyDeviceObserversOnThread(allDeviceObservers,
                deviceObserver -> deviceObserver.onDeviceUpdated(nid, cid)
        );
        notifyDeviceObserversOnThread(cloudDeviceObservers,
                deviceObserver -> deviceObserver.onDeviceUpdated(nid, cid)
        );
    }

    /**
     * No id validation here: observers get whatever node and cloud ids the notification carries,
     * null included.
     */
    private void handleStatusChangeNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "notification is null");
            return;
        }
        String nid = notification.getNodeId();
        String cid = notification.getCloudId();
        DMLog.i(TAG,
                "nid:" + PrivacyPrintUtils.getPriPrintId(nid) + ",clientId:"
                        + PrivacyPrintUtils.getPriPrintId(clientId) + "," + "devObs count:[ALL:" + allDeviceObservers.size()
                        + ",C:" + cloudDeviceObservers.size() + ",N:" + nearbyDeviceObservers.size() + "]");
        // onDeviceUpdated goes to the all and cloud sets; no detail watcher is involved.
        notifyDeviceObserversOnThread(allDeviceObservers,
                devObs -> devObs.onDeviceUpdated(nid, cid)
        );
        notifyDeviceObserversOnThread(cloudDeviceObservers,
                devObs -> devObs.onDeviceUpdated(nid, cid)
        );
    }

    private void handleChrctChangeNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "notification is invalid");
            return;
        }
        // The bundle must hold the characteristic and its raw data.
        Bundle bundle = (Bundle) notification.getNotificationInfo();
        if (bundle == null) {
            DMLog.e(TAG, "bundle is null.");
            return;
        }
        // The class loader must be set before getParcelable so the bundle can unparcel
        // Characteristic from this library's classes.
        bundle.setClassLoader(Characteristic.class.getClassLoader());
        String nid = notification.getNodeId();
        String cid = notification.getCloudId();
        Characteristic chrct = bundle.getParcelable("characteristic");
        // A missing key yields null for both values, and both are still handed on.
        byte[] data = bundle.getByteArray("data");
        // Characteristic changes reach only the node's detail watcher; device observers are not
        // told.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
        if (deviceDetailWatcher == null) {
            DMLog.e(TAG, "not find detail watcher," + "nid:" + PrivacyPrintUtils.getPriPrintId(nid));
            return;
        }
        deviceDetailWatcher.dispatchChrctChangeNotification(cid, chrct, data);
    }

    private void handleOnlineStatusChangedNotification(DeviceChangeNotification notification) {
        // Only the node id is validated; the cloud id may be anything.
        if (notification == null || !DataValidUtils.isDevIdValid(notification.getNodeId())) {
            DMLog.e(TAG, "notification is invalid");
            return;
        }
        String nid = notification.getNodeId();
        String cid = notification.getCloudId();
        OnlineStatusChangeInfo onlineStatusChangeInfo = (OnlineStatusChangeInfo) notification.getNotificationInfo();
        if (onlineStatusChangeInfo == null) {
            DMLog.e(TAG, "onlineStatusChangeInfo is null, return");
            return;
        }
        try {
            OnlineStatusChangeInfo.NotificationMatchType matchType = onlineStatusChangeInfo.getNotificationMatchType();
            // The map values are the same live sets used for registration, so observers added
            // after start are seen. Before any start call the map is empty.
            Set<DeviceObserver> deviceObservers = matchTypeToDeviceObservers.get(matchType);
            // With no device observer for the match type, none is told, but the per-node detail
            // watcher further down still is.
            if (deviceObservers == null || deviceObservers.isEmpty()) {
                DMLog.d(TAG, "matchType: " + matchType.toString() + ", DevObs is null or empty, no need to notify");
                deviceObservers = Collections.emptySet();
            }
            OnlineStatusChangeInfo.OnlineStatusChangeType onlineStatus = onlineStatusChangeInfo
                    .getOnlineStatusChangeType();
            // Logs the count of the chosen set, which is 0 when the empty-set fallback above
            // applied.
            DMLog.i(TAG, "matchType: " + matchType.toString() + ", DevObs count: " + deviceObservers.size()
                    + ", device " + onlineStatus.toString() + ", clientId:"
                    + PrivacyPrintUtils.getPriPrintId(clientId));
            // ONLINE, OFFLINE and UPDATE map to the three observer callbacks; any other value
            // notifies no observer, but the detail watcher below is still called.
            switch (onlineStatus) {
                case ONLINE:
                    notifyDeviceObserversOnThread(deviceObservers,
                            deviceObserver -> deviceObserver.onDeviceOnline(nid, cid));
                    break;
                case OFFLINE:
                    notifyDeviceObserversOnThread(deviceObservers,
                            deviceObserver -> deviceObserver.onDeviceOffline(nid, cid));
                    break;
                case UPDATE:
                    notifyDeviceObserversOnThread(deviceObservers,
                            deviceObserver -> deviceObserver.onDeviceUpdated(nid, cid));
                    break;
                default:
                    break;
            }
            // The per-node watcher gets the full change info, so its online-status observers can
            // apply their own match type.
            DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
            if (deviceDetailWatcher == null) {
                DMLog.d(TAG, "can not find the target watcher, nid: " + PrivacyPrintUtils.getPriPrintId(nid));
                return;
            }
            deviceDetailWatcher.dispatchOnlineStatusChangeNotification(onlineStatusChangeInfo);
        } catch (ClassCastException exception) {
            DMLog.e(TAG, exception.getLocalizedMessage());
        }
    }

    private void handleProfileChangedNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "notification is null");
            return;
        }
        String nid = notification.getNodeId();
        String cid = notification.getCloudId();
        Object notificationObj = notification.getNotificationInfo();
        if (notificationObj == null) {
            DMLog.e(TAG, "notificationInfo is null, return.");
            return;
        }
        // The notification info is expected to be a ProfileChangeInfo.
        ProfileChangeInfo profileChangeInfo = (ProfileChangeInfo) notificationObj;
        // An empty change list stops everything: no device observer, node watcher or cloud-id
        // watcher is told.
        if (profileChangeInfo.getAllChangedInfo().isEmpty()) {
            DMLog.e(TAG, "chgInfoList is empty, do not notify, nid:" + PrivacyPrintUtils.getPriPrintId(nid));
            return;
        }
        DMLog.i(TAG,
                "nid:" + PrivacyPrintUtils.getPriPrintId(nid) + ",cid:" + PrivacyPrintUtils.getPriPrintId(cid)
                        + ",role:" + notification.getRole() + ",clientId:" + PrivacyPrintUtils.getPriPrintId(clientId)
                        + ",devObs:[ALL:" + allDeviceObservers.size() + ",C:" + cloudDeviceObservers.size()
                        + ",N:" + nearbyDeviceObservers.size() + "]");
        // Skips common observers when the role has the bit of value 8 set. Role 9 (binary 1001): 9
        // & 8 = 8, so observers are skipped. Role 6 (binary 0110): 6 & 8 = 0, so they are
        // notified. Per-node and cloud-id watchers are told either way.
        if ((notification.getRole() & ST_DEVICE_ROLE) != ST_DEVICE_ROLE) {
            notifyDeviceObserversOnThread(allDeviceObservers,
                    observer -> observer.onDeviceUpdated(nid, cid));
            notifyDeviceObserversOnThread(cloudDeviceObservers,
                    observer -> observer.onDeviceUpdated(nid, cid));
        }

        // A bad node id only skips the node watcher; the cloud-id watcher below is still tried.
        if (!DataValidUtils.isDevIdValid(nid)) {
            DMLog.i(TAG, "invalid nid, no need ntfyProfObs");
        } else {
            DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
            if (deviceDetailWatcher == null) {
                DMLog.d(TAG, "can not find the target watcher, nid:" + PrivacyPrintUtils.getPriPrintId(nid));
            } else {
                // The watcher receives the whole notification, not only the change info.
                deviceDetailWatcher.dispatchProfileChangeNotification(notification);
            }
        }
        // also notify the watcher registered by cloud id
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMapForDevId.get(cid);
        if (deviceDetailWatcher == null) {
            DMLog.d(TAG, "can not find the target watcher, cid:" + PrivacyPrintUtils.getPriPrintId(cid));
            return;
        }
        // Cloud-id property observers get the whole notification through their own dispatch
        // method.
        deviceDetailWatcher.dispatchProfileChangeNotificationForDevId(notification);
    }

    private void handleLinkStateChangeNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "notification is invalid");
            return;
        }
        String nid = notification.getNodeId();
        Bundle bundle = (Bundle) notification.getNotificationInfo();
        if (bundle == null) {
            DMLog.e(TAG, "bundle is null");
            return;
        }
        // getInt returns 0 when the key is missing, so an absent link state is passed on as 0.
        int linkState = bundle.getInt("linkState");
        DMLog.i(TAG, "linkState: " + linkState + ",clientId:" + PrivacyPrintUtils.getPriPrintId(clientId));
        // The id check comes after reading the bundle, so the link state is logged even for an
        // invalid node.
        if (!DataValidUtils.isDevIdValid(nid)) {
            DMLog.i(TAG, "invalid nid, no need NtfyProfObs");
            return;
        }
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
        if (deviceDetailWatcher == null) {
            DMLog.d(TAG, "can not find the target watcher, nid:" + PrivacyPrintUtils.getPriPrintId(nid));
            return;
        }
        // The link state goes only to the node's watcher; device observers are not told.
        deviceDetailWatcher.LinkStateChangeNotification(nid, linkState);
    }

    private void handleEarphoneCfgNotification(DeviceChangeNotification notification) {
        // This handler validates the cloud id, not the node id.
        if (notification == null || !DataValidUtils.isDevIdValid(notification.getCloudId())) {
            DMLog.e(TAG, "handleEarphoneCfgNotification: notification is invalid");
            return;
        }
        // The cloud id is the lookup key, matching the deviceId key used by
        // registerDeviceEarphoneCfgObserver.
        String nid = notification.getCloudId();
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
        if (deviceDetailWatcher == null) {
            DMLog.d(TAG, "can not find EarphoneCfg watcher, cid: " + PrivacyPrintUtils.getPriPrintId(nid));
            return;
        }
        deviceDetailWatcher.earPhoneCfgChangedNotification(nid);
    }

    /**
     * No payload: each list observer simply hears that the list is ready.
     */
    private void handleDeviceListReadyNotification() {
        DMLog.i(TAG, "deviceListObservers: " + deviceListObservers.size() + ",clientId:"
                + PrivacyPrintUtils.getPriPrintId(clientId));
        notifyDeviceListObserversOnThread(deviceListObservers,
                deviceListObserver -> deviceListObserver.onDeviceListReady());
    }

    private void handleDeviceBindNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "handleDeviceBindStateNotification: notification is null");
            return;
        }
        // Bind events identify the device only by udid; the second callback argument is always an
        // empty string.
        String udid = notification.getUdid();
        DMLog.i(TAG, "deviceBindStateObservers: " + deviceBindStateObservers.size() + ",udid:"
                + PrivacyPrintUtils.getPriPrintId(udid) + ",clientId:" + PrivacyPrintUtils.getPriPrintId(clientId));
        notifyDeviceBindStateObserversOnThread(deviceBindStateObservers,
                deviceBindStateObserver -> deviceBindStateObserver.onDeviceBind(udid, ""));
    }

    private void handleDeviceUnBindNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "handleDeviceBindStateNotification: notification is null");
            return;
        }
        // Same shape as bind: udid plus an empty string, sent to the same observer set.
        String udid = notification.getUdid();
        DMLog.i(TAG, "deviceUnBindStateObservers: " + deviceBindStateObservers.size() + ",udid:"
                + PrivacyPrintUtils.getPriPrintId(udid) + ",clientId:" + PrivacyPrintUtils.getPriPrintId(clientId));
        notifyDeviceBindStateObserversOnThread(deviceBindStateObservers,
                deviceBindStateObserver -> deviceBindStateObserver.onDeviceUnBind(udid, ""));
    }

    /**
     * The notification is not read, so even a null one still triggers the callbacks.
     */
    private void handleDeviceAccountLoginReadyNotification(DeviceChangeNotification notification) {
        DMLog.i(TAG, "deviceAccountLoginObservers:" + deviceAccountLoginObservers.size()
                + ",clientId:" + PrivacyPrintUtils.getPriPrintId(clientId));
        notifyDeviceAccountLoginObserversOnThread(deviceAccountLoginObservers, deviceAccountLoginObserver ->
                deviceAccountLoginObserver.onDeviceAccountLoginReady());
    }

    private void handleActiveStateChangedNotification(DeviceChangeNotification notification) {
        if (notification == null) {
            DMLog.e(TAG, "activeStateChanged: notification is null");
            return;
        }
        String nid = notification.getNodeId();
        // The active-state int is passed on unchanged; no validation of nid happens before the
        // lookup.
        int activeState = notification.getIsActive();
        // Only a watcher created by a register call for this node id receives it.
        DeviceDetailWatcher deviceDetailWatcher = deviceDetailWatcherMap.get(nid);
        if (deviceDetailWatcher == null) {
            DMLog.d(TAG, "can not find EarphoneCfg watcher, cid: " + PrivacyPrintUtils.getPriPrintId(nid));
            return;
        }
        deviceDetailWatcher.activeStateChangedNotification(nid, activeState);
    }

    private void handleProductModelNotification(DeviceChangeNotification notification) {
        DMLog.i(TAG, "productModelObserver: " + productModelObservers.size() + ",clientId:"
                + PrivacyPrintUtils.getPriPrintId(clientId));
        // The product id is read inside each task when it runs, not once before posting.
        notifyProductModelObserversOnThread(productModelObservers,
                observer -> observer.onDeviceModelUpdated(notification.getProductId()));
    }

    /**
     * Notifies only the listeners registered for this node id, after a null check on the payload.
     */
    private <T> void notifyOtaListenersWithFilter(String nid, T val, Consumer<OTAUpgradeListener> consumer) {
        if (val == null) {
            DMLog.e(TAG, "nid:" + PrivacyPrintUtils.getPriPrintId(nid) + ", val is null, return");
            return;
        }
        // Nodes with no listeners, or only an empty set left after unregistering, are logged and
        // skipped.
        Set<OTAUpgradeListener> listeners = otaUpgradeListeners.get(nid);
        if (listeners == null || listeners.isEmpty()) {
            DMLog.e(TAG, "nid:" + PrivacyPrintUtils.getPriPrintId(nid)
                    + ", ota listeners of this device is null or empty, return");
            return;
        }
        // Each listener gets a new Thread rather than an executor task; the synchronized set's
        // forEach holds the set's lock while the threads are started.
        listeners.forEach(listener ->
                new Thread(()-> consumer.accept(listener)).start()
        );
        DMLog.i(TAG, "nid:" + PrivacyPrintUtils.getPriPrintId(nid) + ", clientId:" +
                PrivacyPrintUtils.getPriPrintId(clientId) + ", notified ota listeners count:" + listeners.size());
    }

    /**
     * Idempotent: each call stores the same three live sets, so running either start more than
     * once changes nothing.
     */
    private void initMatchTypeToDeviceObservers() {
        matchTypeToDeviceObservers.put(NotificationMatchType.MATCH_ALL, allDeviceObservers);
        matchTypeToDeviceObservers.put(NotificationMatchType.MATCH_CLOUD, cloudDeviceObservers);
        matchTypeToDeviceObservers.put(NotificationMatchType.MATCH_NEARBY, nearbyDeviceObservers);
    }

    /**
     * Binder stub the service calls; onNotify runs on a binder thread, so all real work is moved
     * elsewhere.
     */
    private final class Dispatcher extends IDeviceWatcher.Stub {
        @Override
        public void onNotify(DeviceChangeNotification data) {
            if (data == null) {
                DMLog.i(TAG, "notification is null");
                return;
            }
            DeviceChangeType changeType = data.getChangeType();
            // Read once into a local so a concurrent stop nulling the field cannot take effect
            // between the null check and post.
            Handler handler = profileHandler;
            // Profile changes run one at a time on the handler thread in posting order. Every
            // other type gets its own thread, so their relative order is not preserved.
            if (changeType == DeviceChangeType.DeviceProfileChange && handler != null) {
                handler.post(() -> dispatch(data));
            } else {
                new Thread(() -> dispatch(data)).start();
            }
        }

        /**
         * Runs on the handler thread or a new thread; it validates the change type, then gates
         * everything on the executor.
         */
        private void dispatch(DeviceChangeNotification notification) {
            if (notification == null) {
                DMLog.e(TAG, "dispatch notification is null");
                return;
            }
            DeviceChangeType changeType = notification.getChangeType();
            // Notifications with no change type are dropped after logging.
            if (changeType == null) {
                DMLog.e(TAG, "changType is null");
                return;
            }
            // The package name is fetched only when a context was given.
            DMLog.i(TAG, "recv devChgNtfy nid:" + PrivacyPrintUtils.getPriPrintId(notification.getNodeId())
                    + ",chgType:" + changeType + ",udid:" + PrivacyPrintUtils.getPriPrintId(notification.getUdid())
                    + ",pkg:" + (context == null ? "" : IConnectBindUtils.getPackageName(context, false)));

            // An unset or shut-down executor drops every notification type here, including the OTA
            // types that themselves use plain threads.
            synchronized (executorLock) {
                if (executorService == null || executorService.isShutdown()) {
                    DMLog.e(TAG, "executorSvc is null or shutdown, return.");
                    return;
                }

                // ServiceReady is handled inside the executor lock and returns, so it never
                // reaches the switch below.
                if (changeType == DeviceChangeType.ServiceReady) {
                    executorService.execute(() -> {
                        synchronized (lock) {
                            if (serviceReadyCallback != null) {
                                serviceReadyCallback.onServiceReady();
                            }
                        }
                    });
                    return;
                }
            }

            // Re-reads the change type; any type not listed, and ServiceReady which already
            // returned, falls to default and is ignored.
            switch (notification.getChangeType()) {
                case DeviceRegisterChange:
                    handleRegisterNotification(notification);
                    break;
                case DeviceUnregisterChange:
                    handleUnregisterNotification(notification);
                    break;
                case DeviceOnlineStatusChange:
                    handleOnlineStatusChangedNotification(notification);
                    break;
                case DeviceLinkStateChanged:
                    handleLinkStateChangeNotification(notification);
                    break;
                case DeviceCharacteristicChange:
                    handleChrctChangeNotification(notification);
                    break;
                case DeviceNameChanged:
                    handleDeviceNameChange(notification);
                    break;
                case LocalDeviceNodeIdChange:
                    handleLocalDeviceNodeIdChange(notification);
                    break;
                case DeviceStatusChanged:
                    handleStatusChangeNotification(notification);
                    break;
                case DeviceProfileChange:
                    handleProfileChangedNotification(notification);
                    break;
                case DeviceEarphoneCfgChanged:
                    handleEarphoneCfgNotification(notification);
                    break;
                case DeviceListChanged:
                    handleDeviceListReadyNotification();
                    break;
                case DeviceBind:
                    handleDeviceBindNotification(notification);
                    break;
                case DeviceUnBind:
                    handleDeviceUnBindNotification(notification);
                    break;
                case DeviceAccountLoginChanged:
                    handleDeviceAccountLoginReadyNotification(notification);
                    break;
                case DeviceActiveStateChanged:
                    handleActiveStateChangedNotification(notification);
                    break;
                case ProductModelChanged:
                    handleProductModelNotification(notification);
                    break;
                // Info that is not a ParcelableInteger is ignored with no log. For example a value
                // of 3 calls onOtaStatusChanged(3) on every listener for the node.
                case DeviceOtaStatusChanged:
                    Object otaStatusObject = notification.getNotificationInfo();
                    if (otaStatusObject instanceof ParcelableInteger) {
                        int val = ((ParcelableInteger) otaStatusObject).getVal();
                        notifyOtaListenersWithFilter(notification.getNodeId(), val,
                                listener -> listener.onOtaStatusChanged(val));
                    }
                    break;
                // Same unwrapping as the status case, passing the integer to onOtaProgressChanged.
                case DeviceOtaProgressChanged:
                    Object progressObject = notification.getNotificationInfo();
                    if (progressObject instanceof ParcelableInteger) {
                        int val = ((ParcelableInteger) progressObject).getVal();
                        notifyOtaListenersWithFilter(notification.getNodeId(), val,
                                listener -> listener.onOtaProgressChanged(val));
                    }
                    break;
                // Only a DeviceVersion payload is passed on; the cast inside the lambda is safe
                // because of the instanceof check.
                case DeviceOtaNewVersionChanged:
                    Object newVersionObject = notification.getNotificationInfo();
                    if (newVersionObject instanceof DeviceVersion) {
                        notifyOtaListenersWithFilter(notification.getNodeId(), newVersionObject,
                                listener -> listener.onNewVersionChanged((DeviceVersion) newVersionObject));
                    }
                    break;
                // Same as the new-version case but calls onMCUNewVersionChanged.
                case DeviceOtaMCUNewVersionChanged:
                    Object mcuNewVersionObject = notification.getNotificationInfo();
                    if (mcuNewVersionObject instanceof DeviceVersion) {
                        notifyOtaListenersWithFilter(notification.getNodeId(), mcuNewVersionObject,
                                listener -> listener.onMCUNewVersionChanged((DeviceVersion) mcuNewVersionObject));
                    }
                    break;
                // The unwrapped integer goes to onDownloadTimeoutChanged; other payload types are
                // ignored.
                case DeviceOtaDownloadTimeoutChanged:
                    Object downloadTimeoutObject = notification.getNotificationInfo();
                    if (downloadTimeoutObject instanceof ParcelableInteger) {
                        int val = ((ParcelableInteger) downloadTimeoutObject).getVal();
                        notifyOtaListenersWithFilter(notification.getNodeId(), val,
                                listener -> listener.onDownloadTimeoutChanged(val));
                    }
                    break;
                // The unwrapped integer goes to onAutoOtaSwitchChanged; other payload types are
                // ignored.
                case DeviceOtaAutoSwitchChanged:
                    Object autoOtaSwitchObject = notification.getNotificationInfo();
                    if (autoOtaSwitchObject instanceof ParcelableInteger) {
                        int val = ((ParcelableInteger) autoOtaSwitchObject).getVal();
                        notifyOtaListenersWithFilter(notification.getNodeId(), val,
                                listener -> listener.onAutoOtaSwitchChanged(val));
                    }
                    break;
                // Unknown change types are dropped silently.
                default:
                    break;
            }
        }
    }
}
