/*
 * Keeps the observers that callers register for one device, and passes incoming device
 * notifications on to them. Link, active-state, earphone-config, online-status, profile and raw
 * BLE byte observers live in synchronized sets held here. Property and service observers are
 * handed to DeviceServiceWatcher objects, one per service id, created the first time something
 * registers for that service. Node-id registrations and cloud-id registrations use separate
 * watcher maps. Dispatch methods either call observers directly on the caller's thread or post one
 * task per observer to the shared executor, and most callbacks report the nodeId field, which
 * changeNodeId replaces.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.LinkState;
import com.hihonor.devicemanager.OnlineType;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.notification.DeviceChangedInfo;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo.NotificationMatchType;
import com.hihonor.devicemanager.notification.OnlineStatusChangeInfo.OnlineStatusChangeType;
import com.hihonor.devicemanager.notification.ProfileChangeInfo;
import com.hihonor.devicemanager.observer.DeviceActiveStateObserver;
import com.hihonor.devicemanager.observer.DeviceEarphoneCfgObserver;
import com.hihonor.devicemanager.observer.DeviceLinkStateObserver;
import com.hihonor.devicemanager.observer.DeviceOnlineStatusObserver;
import com.hihonor.devicemanager.observer.DeviceProfileObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserverOther;
import com.hihonor.devicemanager.observer.DeviceServiceObserver;
import com.hihonor.devicemanager.observer.TripartiteBleDevObserver;
import com.hihonor.devicemanager.utils.DMLog;
import com.hihonor.devicemanager.utils.PrivacyPrintUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * One instance serves one device, named by nodeId and, with the three-argument constructor, by
 * cloudId too; neither id is checked for null or empty here.
 */
class DeviceDetailWatcher {
    private static final String TAG = "DetailWatcher";

    /**
     * Watchers keyed by service id for registrations made against the node id; changeNodeId pushes
     * a new node id into each of them.
     */
    private final Map<String, DeviceServiceWatcher> deviceServiceWatcherMap = new HashMap<>();

    /**
     * Watchers keyed by service id for registrations made by cloud id. They are built with both
     * ids, are fed only by dispatchProfileChangeNotificationForDevId, and are not touched by
     * changeNodeId.
     */
    private final Map<String, DeviceServiceWatcher> deviceServiceWatcherMapForDevId = new HashMap<>();

    /**
     * Profile observers receive whole-device property changes synchronously and event changes
     * through the executor, each as a map from service id to the changed items.
     */
    private final Set<DeviceProfileObserver> deviceProfileObservers =
            Collections.synchronizedSet(new HashSet<>());
    private final Set<DeviceLinkStateObserver> deviceLinkStateObservers =
            Collections.synchronizedSet(new HashSet<>());

    private final Set<DeviceEarphoneCfgObserver> deviceEarphoneCfgObservers =
            Collections.synchronizedSet(new HashSet<>());

    private final Set<DeviceActiveStateObserver> deviceActiveStateObservers =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * An observer sits in the set matching the match type it was registered with, and it sits in
     * more than one set only if it was registered again with another type.
     */
    private final Set<DeviceOnlineStatusObserver> allOnlineStatusObservers =
        Collections.synchronizedSet(new HashSet<>());
    private final Set<DeviceOnlineStatusObserver> cloudOnlineStatusObservers =
        Collections.synchronizedSet(new HashSet<>());
    private final Set<DeviceOnlineStatusObserver> nearbyOnlineStatusObservers =
        Collections.synchronizedSet(new HashSet<>());
    /**
     * Filled once by initMatchTypeToOnlineStatusObservers so that it points at the three sets
     * above. A lookup by match type and direct use of those fields therefore reach the same set
     * objects. After construction it is only read.
     */
    private final Map<NotificationMatchType, Set<DeviceOnlineStatusObserver>>
        matchTypeToOnlineStatusObservers = new HashMap<>();

    /**
     * Receive raw characteristic bytes synchronously from dispatchChrctChangeNotification.
     */
    private final Set<TripartiteBleDevObserver> tripartiteBleDevObservers =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Reported to most observer callbacks and given to each new service watcher; replaced only by
     * changeNodeId.
     */
    private String nodeId;
    /**
     * Stays null when the two-argument constructor is used. It is read for log text and when
     * building cloud-id service watchers.
     */
    private String cloudId;
    /**
     * Shared with every service watcher created here. When it is null or shut down, every
     * executor-based notification from this class is dropped with an error log.
     */
    private ExecutorService executorService;

    /**
     * Constructor for DeviceDetailWatcher
     *
     * @param deviceId device mId
     */
    DeviceDetailWatcher(String deviceId, ExecutorService executorService) {
        DMLog.i(TAG, "constructor:nid:" + PrivacyPrintUtils.getPriPrintId(deviceId));
        this.nodeId = deviceId;
        // The match-type map must be filled before any registration or online-status dispatch
        // looks up a set, so both constructors do this first.
        initMatchTypeToOnlineStatusObservers();
        this.executorService = executorService;
    }

    /**
     * Constructor for DeviceDetailWatcher
     *
     * @param deviceId device mId
     */
    DeviceDetailWatcher(String deviceId, String cloudDeviceId, ExecutorService executorService) {
        DMLog.i(TAG, "constructor:nid:" + PrivacyPrintUtils.getPriPrintId(deviceId)
                + ",cid:" + PrivacyPrintUtils.getPriPrintId(cloudDeviceId));
        this.nodeId = deviceId;
        this.cloudId = cloudDeviceId;
        // Same setup as the two-argument constructor, with cloudId stored so that cloud-id service
        // watchers can be built later.
        initMatchTypeToOnlineStatusObservers();
        this.executorService = executorService;
    }

    /**
     * Binds each of the three match types to its own set. A match type not put here yields null on
     * lookup, which both register and dispatch treat as nothing to do.
     */
    private void initMatchTypeToOnlineStatusObservers() {
        matchTypeToOnlineStatusObservers.put(NotificationMatchType.MATCH_ALL, allOnlineStatusObservers);
        matchTypeToOnlineStatusObservers.put(NotificationMatchType.MATCH_CLOUD, cloudOnlineStatusObservers);
        matchTypeToOnlineStatusObservers.put(NotificationMatchType.MATCH_NEARBY, nearbyOnlineStatusObservers);
    }

    /**
     * Accepts only characteristics whose uuidType is TYPE_NOTIFY or TYPE_INDICATE. A null
     * characteristic yields false instead of throwing.
     */
    private boolean isNotifyChrctValid(Characteristic characteristic) {
        return null != characteristic
                && ((characteristic.uuidType == Characteristic.TYPE_NOTIFY)
                || (characteristic.uuidType == Characteristic.TYPE_INDICATE));
    }

    /**
     * Runs every callback on the caller's thread. A synchronized set's forEach holds the set's
     * lock for the whole loop, so a register or unregister on another thread waits until every
     * callback returns. An exception from one observer propagates and skips the rest.
     */
    private <T> void notifyObservers(Set<T> observers, Consumer<T> consumer) {
        if (observers == null || observers.isEmpty() || consumer == null) {
            DMLog.e(TAG, "notifyObsOnThread: invalid arguments, return.");
            return;
        }

        observers.forEach((dpo) -> consumer.accept(dpo));
    }

    /**
     * The field is copied to a local so that the null/shutdown check and the submissions use the
     * same executor. Each observer gets its own task, so one slow observer does not hold up the
     * others. The order in which observers run depends on the executor.
     */
    private <T> void notifyObserversOnThread(Set<T> observers, Consumer<T> consumer) {
        final ExecutorService executorSvc = executorService;
        if (executorSvc == null || executorSvc.isShutdown()) {
            DMLog.e(TAG, "notifyObsOnThread: executorSvc is null or shutdown, return.");
            return;
        }

        if (observers == null || observers.isEmpty() || consumer == null) {
            DMLog.e(TAG, "notifyObsOnThread: invalid arguments, return.");
            return;
        }

        // The set's lock is held only while the tasks are submitted; the callbacks run later on
        // executor threads, after this method has returned.
        observers.forEach((obs) -> executorSvc.execute(() -> consumer.accept(obs)));
    }

    /**
     * Hands each service's event list to the node-id watcher for that service id. Entries for
     * service ids that have no watcher are dropped without a log.
     */
    private void notifyServiceWatcherEventChange(Map<String, List<Event>> changedEvents) {
        if (changedEvents == null || changedEvents.isEmpty()) {
            DMLog.e(TAG, "changedEvents invalid argument");
            return;
        }
        for (Map.Entry<String, List<Event>> entry : changedEvents.entrySet()) {
            DeviceServiceWatcher serviceWatcher = deviceServiceWatcherMap.get(entry.getKey());
            if (serviceWatcher != null) {
                serviceWatcher.dispatchEventChangeNotification(entry.getValue());
            }
        }
    }

    /**
     * Does the same routing for property lists, using the node-id watcher map.
     */
    private void notifyServiceWatcherPropertyChange(Map<String, List<Property>> changedProperties) {
        if (changedProperties == null || changedProperties.isEmpty()) {
            DMLog.e(TAG, "notifySvcWatcherPropChg: invalid argument");
            return;
        }
        for (Map.Entry<String, List<Property>> entry : changedProperties.entrySet()) {
            DeviceServiceWatcher serviceWatcher = deviceServiceWatcherMap.get(entry.getKey());
            if (serviceWatcher != null) {
                //通知各property key对应的观察者
                serviceWatcher.dispatchPropertyChangeNotification(entry.getValue());
            }
        }
    }

    /**
     * Uses the cloud-id watcher map and its ForDevId dispatch, so watchers registered by node id
     * never see these changes.
     */
    private void notifyServiceWatcherPropertyChangeForDevId(Map<String, List<Property>> changedProperties) {
        if (changedProperties == null || changedProperties.isEmpty()) {
            DMLog.e(TAG, "changedProperties invalid argument");
            return;
        }
        for (Map.Entry<String, List<Property>> entry : changedProperties.entrySet()) {
            DeviceServiceWatcher serviceWatcher = deviceServiceWatcherMapForDevId.get(entry.getKey());
            if (serviceWatcher != null) {
                //通知各property key对应的观察者
                serviceWatcher.dispatchPropertyChangeNotificationForDevId(entry.getValue());
            }
        }
    }

    /**
     * Device link status change notification
     *
     * @param deviceId device id
     * @param linkState enum value of LinkState
     */
    void LinkStateChangeNotification(String deviceId, int linkState) {
        DMLog.i(TAG, "LinkStateChgNotif");
        // linkState is used as an index into LinkState.values(). A value below zero or past the
        // last constant throws inside the executor task, not here. Observers receive the deviceId
        // argument, not the nodeId field.
        notifyObserversOnThread(deviceLinkStateObservers,
                (obs) -> obs.onDeviceLinkStateUpdate(deviceId, LinkState.values()[linkState]));
    }

    /**
     * Device active status change notification
     *
     * @param nodeId node id
     * @param isActive is active or not
     */
    void activeStateChangedNotification(String nodeId, int isActive) {
        DMLog.i(TAG, "activeStateChangedNotification nid："
                + PrivacyPrintUtils.getPriPrintId(nodeId) + "isActive:" + isActive);
        // The nodeId parameter shadows the field, so observers get the id passed in; isActive is
        // forwarded as the raw int.
        notifyObserversOnThread(deviceActiveStateObservers,
                (obs) -> obs.onDeviceActiveStateChanged(nodeId, isActive));
    }

    /**
     * Device nodeId is update
     *
     * @param deviceId node id
     */
    void changeNodeId(String deviceId) {
        // The field is set first so that watchers created after this call also get the new id.
        // Only watchers in the node-id map are told; cloud-id watchers keep whatever they were
        // built with.
        this.nodeId = deviceId;
        deviceServiceWatcherMap.forEach((serviceId, deviceServiceWatcher) -> {
            deviceServiceWatcher.changeNodeId(deviceId);
        });
    }

    /**
     * Dispatch for characteristic change notification
     *
     * @param serviceId characteristic's serviceId
     * @param characteristic uuid,type,instanceId
     * @param rawData notify value
     */
    void dispatchChrctChangeNotification(String serviceId, Characteristic characteristic,
                                         byte[] rawData) {
        // Rejects non-notify/indicate characteristics and null data before any observer is called.
        if (!isNotifyChrctValid(characteristic) || rawData == null) {
            DMLog.e(TAG, "dispChrctChangeNotif: invalid argument");
            return;
        }

        DMLog.i(TAG, "dispChrctChgNotif: begin notify characteristic obs, count:"
                + tripartiteBleDevObservers.size());
        // Runs synchronously under the set's lock. The same rawData array is handed to every
        // observer, so a change one observer makes to it is visible to those called after it.
        tripartiteBleDevObservers.forEach((tripartiteBleDevObserver -> {
            tripartiteBleDevObserver.onBytesReceived(nodeId, serviceId, characteristic, rawData);
        }));
    }

    /**
     * Picks exactly one observer set from the notification's match type. For example, an info
     * marked MATCH_NEARBY reaches only observers registered with MATCH_NEARBY, not those
     * registered with MATCH_ALL. An empty or missing set ends the call with a debug log.
     */
    void dispatchOnlineStatusChangeNotification(OnlineStatusChangeInfo info) {
        if (info == null) {
            DMLog.e(TAG, "dispOnlineStatusChageNotif: info is null, return");
            return;
        }

        NotificationMatchType matchType = info.getNotificationMatchType();
        Set<DeviceOnlineStatusObserver> observers = matchTypeToOnlineStatusObservers.get(matchType);
        if (observers == null || observers.isEmpty()) {
            DMLog.d(TAG, "dispOnlineStatusChageNotif: matchType:" + matchType.toString()
                + ",is null or empty");
            return;
        }

        OnlineStatusChangeType onlineStatusChangeType = info.getOnlineStatusChangeType();

        DMLog.i(TAG, "dispOnlineStatusChageNotif: matchType:" + matchType.toString()
            + ",count:" + observers.size()
            + ",device:" + onlineStatusChangeType.toString());

        // ONLINE and OFFLINE pass only the nodeId field. UPDATE also passes the current
        // online-type list, read once before posting, so every observer gets the same list object.
        // Any other change type posts nothing.
        switch (onlineStatusChangeType) {
            case ONLINE:
                notifyObserversOnThread(observers,
                        (obs) -> obs.onDeviceOnline(nodeId));
                break;
            case UPDATE:
                List<OnlineType> onlineTypes = info.getCurOnlineType();
                notifyObserversOnThread(observers,
                    (obs) -> obs.onDeviceOnlineTypeChanged(nodeId, onlineTypes));
                break;
            case OFFLINE:
                notifyObserversOnThread(observers,
                        (obs) -> obs.onDeviceOffline(nodeId));
                break;
            default:
                break;
        }
    }

    /**
     * Device Profile change notification
     *
     * @param deviceChangeNotification property or service package object
     *                                 {@link DeviceChangeNotification}
     */
    void dispatchProfileChangeNotification(DeviceChangeNotification deviceChangeNotification) {
        // The catch covers the cast of getNotificationInfo to ProfileChangeInfo; a notification
        // carrying any other info type is logged and dropped.
        try {
            // This local is used only in log text. Observers below are called with this.nodeId,
            // the field.
            String nodeId = deviceChangeNotification.getNodeId();
            Map<String, List<Property>> changedProperties = new HashMap<>();
            Map<String, List<Event>> changedEvents = new HashMap<>();

            ProfileChangeInfo profileChgInfo =
                    (ProfileChangeInfo) deviceChangeNotification.getNotificationInfo();
            if (profileChgInfo == null) {
                DMLog.e(TAG, "dispProfChgNotif: ProfileChgInfo is null. nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
                return;
            }

            List<?> changedInfos = profileChgInfo.getAllChangedInfo();
            if (changedInfos == null || changedInfos.isEmpty()) {
                DMLog.e(TAG, "changedInfoList is null or empty, return. nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
                return;
            }

            // Groups the changes by service id. For example, the changes [(s1, P1), (s1, P2), (s2,
            // E1)] produce properties {s1: [P1, P2]} and events {s2: [E1]}. Items that are not
            // DeviceChangedInfo are logged and skipped.
            for (Object changedInfo:changedInfos) {
                if (!(changedInfo instanceof DeviceChangedInfo)) {
                    DMLog.e(TAG, "chgInfo class error, continue");
                    continue;
                }
                DeviceChangedInfo deviceChangedInfo = (DeviceChangedInfo) changedInfo;
                String serviceId = deviceChangedInfo.getServiceId();
                Parcelable changedObj = deviceChangedInfo.getObj();

                //Get changed information
                if (changedObj instanceof Property) {
                    Property changedProperty = (Property) changedObj;
                    // putIfAbsent makes sure a list exists, and computeIfPresent then appends to
                    // it, so each list keeps the items in arrival order.
                    changedProperties.putIfAbsent(serviceId, new ArrayList<>());
                    changedProperties.computeIfPresent(serviceId, (id, propertyList) -> {
                        propertyList.add(changedProperty);
                        return propertyList;
                    });
                } else if (changedObj instanceof Event) {
                    Event changedEvent = (Event) changedObj;
                    changedEvents.putIfAbsent(serviceId, new ArrayList<>());
                    changedEvents.computeIfPresent(serviceId, (id, eventList) -> {
                        eventList.add(changedEvent);
                        return eventList;
                    });
                }
            }

            // Properties are handled before events. Profile observers are called first and
            // synchronously, and the service watchers are called after all of them have returned.
            if (!changedProperties.isEmpty()) {
                DMLog.i(TAG, "devPropChg, DevProfObs:" + deviceProfileObservers.size()
                        + ",begin to ntfyObs,nid:"+ PrivacyPrintUtils.getPriPrintId(nodeId));

                // notify all property observers of device
                notifyObservers(deviceProfileObservers,
                        obs -> obs.onDevicePropertyChanged(this.nodeId, changedProperties));
                notifyServiceWatcherPropertyChange(changedProperties);
            }

            if (!changedEvents.isEmpty()) {
                DMLog.i(TAG, "device EVENT change," + "DevProfObs:" + deviceProfileObservers.size()
                        + ",begin to ntfyObs,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));

                // notify all event observers of device
                notifyObserversOnThread(deviceProfileObservers,
                        obs -> obs.onDeviceEventChanged(this.nodeId, changedEvents));
                notifyServiceWatcherEventChange(changedEvents);
            }
        } catch (ClassCastException exception) {
            DMLog.e(TAG, "dispProfChgNotif:" + exception.getLocalizedMessage());
        }
    }

    /**
     * Device Profile change by cloudId notification
     *
     * @param deviceChangeNotification property or service package object
     *                                 {@link DeviceChangeNotification}
     */
    void dispatchProfileChangeNotificationForDevId(DeviceChangeNotification deviceChangeNotification) {
        // Unlike the node-id variant, only properties are collected here. Events are ignored and
        // profile observers are not called; changes reach only cloud-id service watchers.
        try {
            String nodeId = deviceChangeNotification.getNodeId();
            deviceChangeNotification.getCloudId();
            Map<String, List<Property>> changedProperties = new HashMap<>();

            ProfileChangeInfo profileChgInfo =
                    (ProfileChangeInfo) deviceChangeNotification.getNotificationInfo();
            if (profileChgInfo == null) {
                DMLog.e(TAG, "ProfChgInfo is null. nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
                return;
            }

            List<?> changedInfos = profileChgInfo.getAllChangedInfo();
            if (changedInfos == null || changedInfos.isEmpty()) {
                DMLog.e(TAG, "chgInfoList is null or empty, return. nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
                return;
            }

            // Same grouping by service id as dispatchProfileChangeNotification, with Event and
            // other object types skipped without a log.
            for (Object changedInfo:changedInfos) {
                if (!(changedInfo instanceof DeviceChangedInfo)) {
                    DMLog.e(TAG, "chgInfo class error,continue");
                    continue;
                }
                DeviceChangedInfo deviceChangedInfo = (DeviceChangedInfo) changedInfo;
                String serviceId = deviceChangedInfo.getServiceId();
                Parcelable changedObj = deviceChangedInfo.getObj();


                //Get changed information
                if (changedObj instanceof Property) {
                    Property changedProperty = (Property) changedObj;
                    changedProperties.putIfAbsent(serviceId, new ArrayList<>());
                    changedProperties.computeIfPresent(serviceId, (id, propertyList) -> {
                        propertyList.add(changedProperty);
                        return propertyList;
                    });
                }
            }
            // An empty result, for example a notification holding only events, leads to no
            // dispatch at all.
            if (!changedProperties.isEmpty()) {
                notifyServiceWatcherPropertyChangeForDevId(changedProperties);
            }
        } catch (ClassCastException exception) {
            DMLog.e(TAG, "dispProfChgNotifForDevId:" + exception.getLocalizedMessage());
        }
    }

    /**
     * Device earphone config change notification
     *
     * @param nodeId device mId
     */
    void earPhoneCfgChangedNotification(String nodeId) {
        DMLog.i(TAG, "earPhoneCfgChgNtfy");
        // Observers receive the nodeId parameter, which shadows the field.
        notifyObserversOnThread(deviceEarphoneCfgObservers,
                (obs) -> obs.onDeviceEarPhoneCfgChanged(nodeId));
    }

    /**
     * Device unregistered notification
     *
     * @param productNodeId device and node id
     */
    void onDeviceUnregistered(String productNodeId) {
        DMLog.i(TAG, "onDevUnreg nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
            + ",[MATCH_ALL:" + allOnlineStatusObservers.size()
            + ",MATCH_CLOUD:" + cloudOnlineStatusObservers.size()
            + ",MATCH_NEARBY: " + nearbyOnlineStatusObservers.size()
            + "]");

        // Only the MATCH_ALL and MATCH_CLOUD sets are told; observers registered with MATCH_NEARBY
        // get no unregister callback. Each callback carries both the nodeId field and
        // productNodeId.
        notifyObserversOnThread(allOnlineStatusObservers,
            (obs) -> obs.onDeviceUnregistered(nodeId, productNodeId));
        notifyObserversOnThread(cloudOnlineStatusObservers,
            (obs) -> obs.onDeviceUnregistered(nodeId, productNodeId));
    }

    /**
     * Register device's active state observer
     *
     * @param deviceActiveStateObserver device active state observers
     */
    void registerDeviceActiveStateObserver(DeviceActiveStateObserver deviceActiveStateObserver)
            throws DeviceException {
        // A null observer throws. Adding an observer that is already present leaves the set
        // unchanged, so it is still called once per notification.
        if (deviceActiveStateObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        deviceActiveStateObservers.add(deviceActiveStateObserver);
        DMLog.i(TAG, "regDevActiveStateObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",total count:" + deviceActiveStateObservers.size());
    }

    /**
     * Register device's earphone config observer
     *
     * @param deviceEarphoneCfgObserver device earphone state observers
     */
    void registerDeviceEarphoneCfgObserver(DeviceEarphoneCfgObserver deviceEarphoneCfgObserver)
            throws DeviceException {
        // Same rules as the other register methods: null throws, and a duplicate is ignored by the
        // set.
        if (deviceEarphoneCfgObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        deviceEarphoneCfgObservers.add(deviceEarphoneCfgObserver);
        DMLog.i(TAG, "regDevEarphoneCfgObs cid:" + PrivacyPrintUtils.getPriPrintId(cloudId)
                + ",total count:" + deviceEarphoneCfgObservers.size());
    }

    /**
     * Register device's link state observer
     *
     * @param deviceLinkStateObserver device link state observers
     */
    void registerDeviceLinkStateObserver(DeviceLinkStateObserver deviceLinkStateObserver)
            throws DeviceException {
        if (deviceLinkStateObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        // After this, LinkStateChangeNotification posts one task for this observer on each change.
        deviceLinkStateObservers.add(deviceLinkStateObserver);
        DMLog.i(TAG, "regDevLinkStateObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",total count:" + deviceLinkStateObservers.size());
    }

    void registerDeviceOnlineStatusObserver(DeviceOnlineStatusObserver observer,
        NotificationMatchType matchType) throws DeviceException {
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        // A match type with no set in the map is logged and ignored without throwing, so the
        // observer is not registered.
        Set<DeviceOnlineStatusObserver> observers =
            matchTypeToOnlineStatusObservers.get(matchType);
        if (observers == null) {
            DMLog.e(TAG, "observers is null, nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",matchType:" + matchType.toString());
            return;
        }

        // Registering the same observer again under another match type puts it in a second set,
        // and it is then notified for both kinds of notification.
        observers.add(observer);
        DMLog.i(TAG, "regDevOnlineStatusObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
            + ",matchType:" + matchType.toString()
            + ",total count:" + observers.size());
    }

    /**
     * Register device's profile observer
     *
     * @param deviceProfileObserver device profile observers
     */
    void registerDeviceProfileObserver(DeviceProfileObserver deviceProfileObserver)
            throws DeviceException {
        if (deviceProfileObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        deviceProfileObservers.add(deviceProfileObserver);
        DMLog.i(TAG, "regDevProfileObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
            + " total count:" + deviceProfileObservers.size());
    }

    /**
     * Register device's property observer
     *
     * @param serviceId service id
     * @param key the key of property
     * @param devicePropertyObserver property observer
     * @throws DeviceException
     */
    void registerDevicePropertyObserver(String serviceId, String key,
                                        DevicePropertyObserver devicePropertyObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(key) || devicePropertyObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // The watcher is created the first time something registers for a service, using the
        // current nodeId and executor. Later registrations for that service reuse it.
        if (!deviceServiceWatcherMap.containsKey(serviceId)) {
            // Create and save the default service watcher
            DeviceServiceWatcher watcher = new DeviceServiceWatcher(nodeId, serviceId, executorService);
            deviceServiceWatcherMap.put(serviceId, watcher);
        }

        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMap.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "regDevPropObs: watcher is null, svcId:" + serviceId);
            return;
        }

        // Storing the observer per key is left to the service watcher.
        targetSvcWatcher.registerDevicePropertyObserver(key, devicePropertyObserver);
    }

    /**
     * Register device's property observer
     *
     * @param serviceId service id
     * @param propertyId the id of property
     * @param devicePropertyObserverOther property observer
     * @throws DeviceException
     */
    void registerDevicePropertyObserverByCloudId(String serviceId, String propertyId,
            DevicePropertyObserverOther devicePropertyObserverOther) throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(propertyId) || devicePropertyObserverOther == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Cloud-id watchers are built with both the current nodeId and cloudId. With the
        // two-argument constructor that cloudId is null.
        if (!deviceServiceWatcherMapForDevId.containsKey(serviceId)) {
            // Create and save the default service watcher
            DeviceServiceWatcher watcher = new DeviceServiceWatcher(nodeId, cloudId, serviceId, executorService);
            deviceServiceWatcherMapForDevId.put(serviceId, watcher);
        }

        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMapForDevId.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "regDevPropObsByCid: watcher is null, svcId:" + serviceId);
            return;
        }

        targetSvcWatcher.registerDevicePropertyObserverByCloudId(propertyId, devicePropertyObserverOther);
    }

    /**
     * Register the default service's observers
     *
     * @param serviceId service id
     * @param deviceServiceObserver observers
     * @throws DeviceException
     */
    void registerDevicePropertySubObserver(String serviceId, DeviceServiceObserver deviceServiceObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || deviceServiceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Does the same as registerDeviceServiceObserver: the observer goes onto the node-id
        // watcher for the service.
        if (!deviceServiceWatcherMap.containsKey(serviceId)) {
            // Create and save the default service watcher
            DeviceServiceWatcher watcher = new DeviceServiceWatcher(nodeId, serviceId, executorService);
            deviceServiceWatcherMap.put(serviceId, watcher);
        }

        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMap.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "regrDevSerObs: watcher is null, svcId:" + serviceId);
            return;
        }

        targetSvcWatcher.registerDeviceServiceObserver(deviceServiceObserver);
    }

    /**
     * Register device's service observers
     *
     * @param serviceId service id
     * @param deviceServiceObserver device service observers
     */
    void registerDeviceServiceObserver(String serviceId,
                                       DeviceServiceObserver deviceServiceObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || deviceServiceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        if (!deviceServiceWatcherMap.containsKey(serviceId)) {
            // Create and save the default service watcher
            DeviceServiceWatcher watcher = new DeviceServiceWatcher(nodeId, serviceId, executorService);
            deviceServiceWatcherMap.put(serviceId, watcher);
        }

        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMap.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "regDevSerObs: can not find the target service watcher, svcId:" + serviceId);
            return;
        }

        // Service observers are reached through notifyServiceWatcherPropertyChange and
        // notifyServiceWatcherEventChange via this watcher.
        targetSvcWatcher.registerDeviceServiceObserver(deviceServiceObserver);
    }

    /**
     * Register tripartite ble dev observers
     *
     * @param tripartiteBleDevObserver tripartite ble dev observer
     */
    void registerTripartiteBleDevObserver(TripartiteBleDevObserver tripartiteBleDevObserver)
            throws DeviceException {
        if (tripartiteBleDevObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Duplicates are ignored by the set; each registered observer gets every accepted byte
        // notification.
        tripartiteBleDevObservers.add(tripartiteBleDevObserver);
        DMLog.i(TAG, "regTripartiteBleDevObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",current count:" + tripartiteBleDevObservers.size());
    }

    /**
     * Unregister device's active state observer
     *
     * @param deviceActiveStateObserver device active service observers
     */
    void unregisterDeviceActiveStateObserver(DeviceActiveStateObserver deviceActiveStateObserver)
            throws DeviceException {
        if (deviceActiveStateObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        // An empty set only produces a warning, with nothing thrown. Removing an observer that was
        // never added has no effect.
        if (deviceActiveStateObservers == null || deviceActiveStateObservers.isEmpty()) {
            DMLog.w(TAG, "devActiveStateCfgObs is empty,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }
        deviceActiveStateObservers.remove(deviceActiveStateObserver);
        DMLog.i(TAG,"unregDevActiveStateObs cid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",total count:" + deviceActiveStateObservers.size());
    }

    /**
     * Unregister device's earphone config observer
     *
     * @param deviceEarphoneCfgObserver earphone config observers
     */
    void unregisterDeviceEarphoneCfgObserver(DeviceEarphoneCfgObserver deviceEarphoneCfgObserver)
            throws DeviceException {
        if (deviceEarphoneCfgObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        if (deviceEarphoneCfgObservers == null || deviceEarphoneCfgObservers.isEmpty()) {
            DMLog.w(TAG, "deviceEarphoneCfgObs is empty,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }

        // Same pattern as the other unregister methods: null throws, an empty set returns with a
        // warning.
        deviceEarphoneCfgObservers.remove(deviceEarphoneCfgObserver);
        DMLog.i(TAG, "unregDevEarphoneCfgObs cid:" + PrivacyPrintUtils.getPriPrintId(cloudId)
                + ",total count:" + deviceEarphoneCfgObservers.size());
    }

    /**
     * Unregister device's link state observer
     *
     * @param deviceLinkStateObserver link state observers
     */
    void unregisterDeviceLinkStateObserver(DeviceLinkStateObserver deviceLinkStateObserver)
            throws DeviceException {
        if (deviceLinkStateObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        if (deviceLinkStateObservers == null || deviceLinkStateObservers.isEmpty()) {
            DMLog.w(TAG, "devLinkStateObs set is null or empty, return,"
                    + "nid " + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }

        // Tasks already posted for this observer may still run after removal.
        deviceLinkStateObservers.remove(deviceLinkStateObserver);
        DMLog.i(TAG, "unregDevLinkStateObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",total count:" + deviceLinkStateObservers.size());
    }

    void unregisterDeviceOnlineStatusObserver(DeviceOnlineStatusObserver observer)
        throws DeviceException {
        if (observer == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        // The caller gives no match type, so the observer is removed from all three sets; sets
        // that do not hold it are unchanged.
        allOnlineStatusObservers.remove(observer);
        cloudOnlineStatusObservers.remove(observer);
        nearbyOnlineStatusObservers.remove(observer);

        DMLog.i(TAG, "unregDevOnlineStatusObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
    }

    /**
     * Unregister device's profile observer
     *
     * @param deviceProfileObserver device profile observers
     */
    void unregisterDeviceProfileObserver(DeviceProfileObserver deviceProfileObserver)
            throws DeviceException {
        if (deviceProfileObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        // Removal affects only future dispatches; a synchronous profile dispatch in progress on
        // another thread finishes first because it holds the set's lock.
        if (deviceProfileObservers == null || deviceProfileObservers.isEmpty()) {
            DMLog.w(TAG, "devProfileObs is empty,nid:" + PrivacyPrintUtils.getPriPrintId(nodeId));
            return;
        }

        deviceProfileObservers.remove(deviceProfileObserver);
        DMLog.i(TAG, "unregDevProfileObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",total count:" + deviceProfileObservers.size());
    }

    /**
     * Unregister device's property observer
     *
     * @param serviceId service id
     * @param propertyId the id of property
     * @param devicePropertyObserver property observer
     * @throws DeviceException
     */
    void unregisterDevicePropertyObserver(String serviceId, String propertyId,
                                          DevicePropertyObserver devicePropertyObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(propertyId) || devicePropertyObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Unregistering never creates a watcher. An unknown service id is logged and ignored, with
        // nothing thrown.
        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMap.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "unregDevPropObs: watcher is null, svcId:" + serviceId);
            return;
        }

        targetSvcWatcher.unregisterDevicePropertyObserver(propertyId, devicePropertyObserver);
    }

    /**
     * Unregister device's property observer
     *
     * @param serviceId service id
     * @param propertyId the id of property
     * @param devicePropertyObserverOther property observer
     * @throws DeviceException
     */
    void unregisterDevicePropertyObserverByCloudId(String serviceId, String propertyId,
            DevicePropertyObserverOther devicePropertyObserverOther) throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(propertyId) || devicePropertyObserverOther == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Looks only in the cloud-id map, so an observer registered by node id cannot be removed
        // through this method.
        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMapForDevId.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "unregDevPropObsByCid: watcher is null, svcId:" + serviceId);
            return;
        }

        targetSvcWatcher.unregisterDevicePropertyObserverByCloudId(propertyId, devicePropertyObserverOther);
    }

    /**
     * Unregister device's service observers
     *
     * @param serviceId service id
     * @param deviceServiceObserver device service observers
     */
    void unregisterDeviceServiceObserver(String serviceId,
                                         DeviceServiceObserver deviceServiceObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(serviceId) || deviceServiceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Uses the node-id map, which also holds observers added through
        // registerDevicePropertySubObserver.
        DeviceServiceWatcher targetSvcWatcher = deviceServiceWatcherMap.get(serviceId);
        if (targetSvcWatcher == null) {
            DMLog.e(TAG, "unregDevServObs: watcher is null, svcId:" + serviceId);
            return;
        }

        targetSvcWatcher.unregisterDeviceServiceObserver(deviceServiceObserver);
    }

    /**
     * Unregister tripartite ble dev observers
     *
     * @param tripartiteBleDevObserver tripartite ble dev observer
     */
    void unregisterTripartiteBleDevObserver(TripartiteBleDevObserver tripartiteBleDevObserver)
            throws DeviceException {
        if (tripartiteBleDevObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        // Unlike the other unregister methods there is no empty-set check; removing an absent
        // observer is simply a no-op.
        tripartiteBleDevObservers.remove(tripartiteBleDevObserver);
        DMLog.i(TAG, "unregTripartiteBleDevObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",current count:" + tripartiteBleDevObservers.size());
    }
}
