/*
 * Holds the observers of one service on one device and fans change notifications out to them.
 * Service observers receive whole event lists and property lists. Per-property observers live in
 * two maps keyed by property id: one set is called with the node id and the other with the cloud
 * id. Event notifications and cloud-id property notifications go to the shared executor as one
 * task per observer. Service-level and node-id property notifications run on the caller's thread.
 * Callbacks read the nodeId field when they run, so a changeNodeId call made before a queued task
 * runs is seen by that task.
 */
package com.hihonor.devicemanager.device;

import android.text.TextUtils;

import com.hihonor.devicemanager.DeviceException;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Event;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.observer.DevicePropertyObserver;
import com.hihonor.devicemanager.observer.DevicePropertyObserverOther;
import com.hihonor.devicemanager.observer.DeviceServiceObserver;
import com.hihonor.devicemanager.utils.DMLog;
import com.hihonor.devicemanager.utils.PrivacyPrintUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

class DeviceServiceWatcher {
    private static final String TAG = "SvcWatcher";

    private final String serviceId;

    private final ExecutorService executorService;

    /**
     * A set, so registering the same observer twice keeps one entry, judged by equals and
     * hashCode. It is read by both the event and the property dispatch paths.
     */
    private final Set<DeviceServiceObserver> deviceServiceObservers =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * Maps property id to its observers. A set is created on the first registration for an id and
     * stays in the map even after unregistration empties it.
     */
    private final Map<String, Set<DevicePropertyObserver>> devicePropertyObservers =
            new HashMap<>();

    /**
     * Same layout as devicePropertyObservers, but these observers are notified with the cloud id
     * and only through dispatchPropertyChangeNotificationForDevId.
     */
    private final Map<String, Set<DevicePropertyObserverOther>> devicePropertyObserversForDevId =
            new HashMap<>();

    /**
     * Not final, because changeNodeId replaces it after construction.
     */
    private String nodeId;

    /**
     * Assigned only by the four-argument constructor. With the three-argument constructor it stays
     * null, and cloud-id notifications pass null.
     */
    private String cloudId;

    DeviceServiceWatcher(String nodeId, String serviceId, ExecutorService executorService) {
        DMLog.i(TAG, "nid:" + PrivacyPrintUtils.getPriPrintId(nodeId) + ",svcId:" + serviceId);
        this.nodeId = nodeId;
        this.serviceId = serviceId;
        this.executorService = executorService;
    }

    DeviceServiceWatcher(String nodeId,
                         String cloudId,
                         String serviceId,
                         ExecutorService executorService) {
        DMLog.i(TAG, "cid:" + PrivacyPrintUtils.getPriPrintId(cloudId) + ",svcId:" + serviceId);
        this.nodeId = nodeId;
        this.cloudId = cloudId;
        this.serviceId = serviceId;
        this.executorService = executorService;
    }

    /**
     * Calls each observer on the calling thread, one after another. For the synchronized sets,
     * forEach holds the set's lock for the whole pass, so registrations from other threads wait
     * until every callback has returned.
     */
    private <T> void notifyObservers(Set<T> observerSet, Consumer<T> consumer) {
        if (observerSet == null || observerSet.isEmpty() || consumer == null) {
            DMLog.e(TAG, "notifyServicePropObs: invalid arguments, return.");
            return;
        }
        observerSet.forEach(observer -> consumer.accept(observer));
    }

    /**
     * notify observerSet in different threads.
     *
     * @param observerSet the observer set.
     * @param consumer    the interface method.
     * @param <T>         the observer type.
     */
    private <T> void notifyObserversOnThread(Set<T> observerSet, Consumer<T> consumer) {
        // A null or empty set, or a null consumer, only logs and returns. Otherwise each observer
        // gets its own executor task. On an executor with several threads, callbacks may run at
        // the same time and in any order.
        ExecutorService executorSer = executorService;
        // When the executor is missing or shut down, the notification is dropped with only a log
        // entry.
        if (executorSer == null || executorSer.isShutdown()) {
            DMLog.e(TAG, "notifyObsOnThread: executorSer is null or shutdown, return.");
            return;
        }
        if (observerSet == null || observerSet.isEmpty() || consumer == null) {
            DMLog.e(TAG, "notifyObsOnThread: invalid arguments, return.");
            return;
        }
        // The set's lock is held only while tasks are queued, not while callbacks run.
        observerSet.forEach(observer -> executorSer.execute(() -> consumer.accept(observer)));
    }

    /**
     * Later notifications, and queued tasks that have not yet run, report the new node id.
     */
    void changeNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Events go only to the service observers, never to per-property observers. Every observer
     * receives the same list instance on the executor. A null or empty list is dropped.
     */
    void dispatchEventChangeNotification(List<Event> svcIdEvents) {
        DMLog.i(TAG, "dispEventChgNotifi");
        if (svcIdEvents == null || svcIdEvents.isEmpty()) {
            DMLog.e(TAG, "dispEventChangeNotifi: invalid argument");
            return;
        }
        DMLog.i(TAG, "dispEventChgNotifi: svcId:" + serviceId + ","
                + "DevSerObs count:" + deviceServiceObservers.size()
                + ",dev EVENT changed count:" + svcIdEvents.size()
                + ",begin to notify svcObs");
        // notify events on a different thread.
        notifyObserversOnThread(deviceServiceObservers,
                deviceServiceObserver -> deviceServiceObserver
                        .onEventChanged(nodeId, serviceId, svcIdEvents));
    }

    /**
     * Notify the property change notification.
     *
     * @param svcIdProperties the changed properties of this service.
     */
    void dispatchPropertyChangeNotification(List<Property> svcIdProperties) {
        // A null or empty list is dropped. Otherwise the service observers first get the whole
        // list, then each property's observers get that single property, all on the caller's
        // thread.
        if (svcIdProperties == null || svcIdProperties.isEmpty()) {
            DMLog.e(TAG, "dispPropChgNotif: invalid argument");
            return;
        }
        // 通知svc的观察者
        notifyObservers(deviceServiceObservers,
                deviceServiceObserver -> deviceServiceObserver
                        .onPropertyChanged(nodeId, serviceId, svcIdProperties));

        // 通知每个device某个prop的观察者
        for (Property property : svcIdProperties) {
            // Example: for the list [A, B], where A has two observers and B has none, each service
            // observer is called once with [A, B], A's two observers are each called with A, and B
            // is skipped.
            String propertyId = property.getPropertyId();
            Set<DevicePropertyObserver> devicePropertyObserverSet =
                    devicePropertyObservers.get(propertyId);
            if (devicePropertyObserverSet != null && !devicePropertyObserverSet.isEmpty()) {
                DMLog.i(TAG, "svcId:" + serviceId + ", "
                        + "DevSerObs count:" + deviceServiceObservers.size()
                        + "changed propId:" + propertyId
                        + ", DevPropObs count:" + devicePropertyObserverSet.size()
                        + ",begin to notify propObs");
                notifyObservers(devicePropertyObserverSet,
                        devicePropertyObserver -> devicePropertyObserver
                                .onChanged(nodeId, serviceId, property));
            }
        }
    }

    /**
     * Service observers are not notified here. Only the cloud-id observers registered for each
     * changed property are called, each on its own executor task.
     */
    void dispatchPropertyChangeNotificationForDevId(List<Property> svcIdProperties) {
        if (svcIdProperties == null || svcIdProperties.isEmpty()) {
            DMLog.e(TAG, "dispPropChgNotiForDevId: invalid argument");
            return;
        }

        DMLog.i(TAG, "dispPropChgNotifForDevId: svc:" + serviceId
                + ",count:" + svcIdProperties.size() + ",notify serObser");

        // notify the observers of each changed property on the executor, keyed by cloud id
        for (Property property : svcIdProperties) {
            String propertyId = property.getPropertyId();
            Set<DevicePropertyObserverOther> devicePropertyObserverSet =
                    devicePropertyObserversForDevId.get(propertyId);
            if (devicePropertyObserverSet == null || devicePropertyObserverSet.isEmpty()) {
                continue;
            }
            DMLog.i(TAG, "propId:" + propertyId
                    + ",count:" + devicePropertyObserverSet.size() + ",notify changed propObs");
            // One task per observer per property. For example, three changed properties with two
            // observers each queue six tasks.
            notifyObserversOnThread(devicePropertyObserverSet,
                    devicePropertyObserver -> devicePropertyObserver.onPropertyChanged(cloudId,
                            serviceId, property));
        }
    }

    /**
     * Rejects an empty property id or a null observer with INVALID_ARGUMENT. The set for the id is
     * created on first use, and adding an observer that is already present leaves the count
     * unchanged.
     */
    void registerDevicePropertyObserver(String propertyId,
                                        DevicePropertyObserver propertyObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(propertyId) || propertyObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        boolean ret = devicePropertyObservers.containsKey(propertyId);
        if (!ret) {
            Set<DevicePropertyObserver> devicePropertyObserverSet =
                    Collections.synchronizedSet(new HashSet<>());
            devicePropertyObservers.put(propertyId, devicePropertyObserverSet);
        }

        Set<DevicePropertyObserver> propertyObserverSet = devicePropertyObservers.get(propertyId);
        if (propertyObserverSet == null) {
            DMLog.e(TAG, "regDevPropObs: can not find target registerDevPropObs set, propId: "
                    + propertyId);
            return;
        }
        propertyObserverSet.add(propertyObserver);
        DMLog.i(TAG, "regDevPropObs: register an registerDevPropObs, "
                + "nid: " + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ", svcId: " + serviceId
                + ", propId:" + propertyId
                + ", total count: " + propertyObserverSet.size()
                + ", observer:" + System.identityHashCode(propertyObserver));
    }

    /**
     * Same steps as registerDevicePropertyObserver, but the observer goes into the cloud-id map
     * and is reached only through the cloud-id dispatch path.
     */
    void registerDevicePropertyObserverByCloudId(
            String propertyId, DevicePropertyObserverOther propertyObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(propertyId) || propertyObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        boolean ret = devicePropertyObserversForDevId.containsKey(propertyId);
        if (!ret) {
            Set<DevicePropertyObserverOther> devicePropertyObserverSet =
                    Collections.synchronizedSet(new HashSet<>());
            devicePropertyObserversForDevId.put(propertyId, devicePropertyObserverSet);
        }

        Set<DevicePropertyObserverOther> propertyObserverSet = devicePropertyObserversForDevId
                .get(propertyId);
        if (propertyObserverSet == null) {
            DMLog.e(TAG, "regDevPropObsByCid: can not find target DevPropObs, propId:" + propertyId);
            return;
        }
        propertyObserverSet.add(propertyObserver);
        DMLog.i(TAG, "regDevPropObsByCid: register an DevPropObs, "
                + "nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",devId:" + PrivacyPrintUtils.getPriPrintId(cloudId) + ", "
                + "svcId:" + serviceId + ", "
                + "propId:" + propertyId
                + ", count:" + propertyObserverSet.size());
    }

    /**
     * A null observer throws INVALID_ARGUMENT. Adding one that is already registered has no
     * effect.
     */
    void registerDeviceServiceObserver(DeviceServiceObserver deviceServiceObserver)
            throws DeviceException {
        if (deviceServiceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        deviceServiceObservers.add(deviceServiceObserver);
        DMLog.i(TAG, "regDevSerObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",svcId:" + serviceId
                + ",total count: " + deviceServiceObservers.size());
    }

    /**
     * An unknown property id or an empty set only logs a warning. Removing an observer that was
     * never added is a no-op, and the emptied set stays in the map.
     */
    void unregisterDevicePropertyObserver(String propertyId,
                                          DevicePropertyObserver propertyObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(propertyId) || propertyObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        Set<DevicePropertyObserver> propertyObserverSet = devicePropertyObservers.get(propertyId);
        if (propertyObserverSet == null || propertyObserverSet.isEmpty()) {
            DMLog.w(TAG, "unregisterDevPropObs: propObs is null, propId: " + propertyId);
            return;
        }
        propertyObserverSet.remove(propertyObserver);
        DMLog.i(TAG, "unregDevPropObs nid: " + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ", svcId:" + serviceId
                + ",propId: " + propertyId
                + ",total count:" + propertyObserverSet.size()
                + ",observer:" + System.identityHashCode(propertyObserver));
    }

    /**
     * Mirrors unregisterDevicePropertyObserver for the cloud-id map.
     */
    void unregisterDevicePropertyObserverByCloudId(String propertyId,
                                                   DevicePropertyObserverOther propertyObserver)
            throws DeviceException {
        if (TextUtils.isEmpty(propertyId) || propertyObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT);
        }

        Set<DevicePropertyObserverOther> propertyObserverSet = devicePropertyObserversForDevId
                .get(propertyId);
        if (propertyObserverSet == null || propertyObserverSet.isEmpty()) {
            DMLog.w(TAG, "unregDevPropObsByCid: propertyObs is null, propId: " + propertyId);
            return;
        }
        propertyObserverSet.remove(propertyObserver);
        DMLog.i(TAG, "unregDevPropObsByCid: unregister an DevPropObs, "
                + "nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ", devId:" + PrivacyPrintUtils.getPriPrintId(cloudId)
                + ",svcId:" + serviceId
                + ",propId:" + propertyId
                + ",count:" + propertyObserverSet.size());
    }

    /**
     * An empty observer set only logs a warning. Removing an observer that is not present changes
     * nothing.
     */
    void unregisterDeviceServiceObserver(DeviceServiceObserver deviceServiceObserver)
            throws DeviceException {
        if (deviceServiceObserver == null) {
            throw new DeviceException(ErrorCode.INVALID_ARGUMENT, "observer is null");
        }

        if (deviceServiceObservers == null || deviceServiceObservers.isEmpty()) {
            DMLog.w(TAG, "unregDevSerObs: devSerObs is null svcId:" + serviceId);
            return;
        }

        deviceServiceObservers.remove(deviceServiceObserver);
        DMLog.i(TAG, "unregDevSerObs nid:" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ",svcId:" + serviceId
                + ",total count:" + deviceServiceObservers.size());
    }
}
