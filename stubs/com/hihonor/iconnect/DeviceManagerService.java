package com.hihonor.iconnect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceFilter;
import com.hihonor.devicemanager.DeviceManager;
import com.hihonor.devicemanager.DeviceProductType;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.OnlineStatus;
import com.hihonor.devicemanager.OnlineType;
import com.hihonor.devicemanager.ProductModel;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.Service;
import com.hihonor.devicemanager.ServiceProvider;
import com.hihonor.devicemanager.device.AccountLogoutRequest;
import com.hihonor.devicemanager.device.CharacteristicReadRequest;
import com.hihonor.devicemanager.device.CharacteristicWriteRequest;
import com.hihonor.devicemanager.device.DeviceControlRequest;
import com.hihonor.devicemanager.device.DeviceDeleteRequest;
import com.hihonor.devicemanager.device.DeviceGetRequest;
import com.hihonor.devicemanager.device.DeviceNameUpdateRequest;
import com.hihonor.devicemanager.device.DeviceRefreshRequest;
import com.hihonor.devicemanager.device.DeviceUnwatchRequest;
import com.hihonor.devicemanager.device.DeviceUpdateRequest;
import com.hihonor.devicemanager.device.DeviceWakeUpRequest;
import com.hihonor.devicemanager.device.DeviceWatchRequest;
import com.hihonor.devicemanager.device.EventGetRequest;
import com.hihonor.devicemanager.device.IDeviceManager;
import com.hihonor.devicemanager.device.IDeviceWatcher;
import com.hihonor.devicemanager.device.PropertyGetRequest;
import com.hihonor.devicemanager.device.PropertySubRequest;
import com.hihonor.devicemanager.device.PropertyUnsubRequest;
import com.hihonor.devicemanager.device.ProxyRegisterRequest;
import com.hihonor.devicemanager.device.ReportSubDevTypeRequest;
import com.hihonor.devicemanager.device.VerifyDeviceRequest;
import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.notification.DeviceChangeNotification.DeviceChangeType;
import com.hihonor.devicemanager.notification.DeviceChangedInfo;
import com.hihonor.devicemanager.notification.ProfileChangeInfo;
import com.hihonor.devicemanager.ota.OtaControlRequest;

import host.Host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's device-manager system service: the other side of IDeviceManager,
 * bound with action com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE in package
 * com.hihonor.iconnect. It keeps a table of devices (the local device first, then the peers),
 * each with its udid, product type, online types and properties by service, seeded from the
 * setting (the start command's --device and --devprop). It loads the table when the first
 * watcher comes, then tells every watcher ServiceReady; a written property that changes is
 * told to every watcher as a profile change. The app's device-service provider (named in its manifest)
 * adds its default services to the local device. What crosses the binder is copied through a Parcel.
 * The calls the app never makes are refused with a RemoteException.
 */
public class DeviceManagerService extends IDeviceManager.Stub {
    public static final String ACTION = "com.hihonor.devicemanager.CLOUD_DEVICE_MANAGER_SERVICE";

    public static final String PACKAGE = "com.hihonor.iconnect";

    private static final String TAG = "DeviceManagerService";

    private static final String PROVIDER = "com.hihonor.devicemanager.ServiceProvider";

    private static final int SERVICE_VERSION = 1;

    private static final List<String> SETTING = new ArrayList<>();

    private final List<String> setting;

    private final Map<String, Node> devices = new LinkedHashMap<>();

    private final Map<IBinder, IDeviceWatcher> watchers = new LinkedHashMap<>();

    private final ExecutorService notifier = Executors.newSingleThreadExecutor();

    private boolean ready;

    private boolean masterDevRegistered;

    /**
     * Takes the setting given so far (and clears it for the next app).
     */
    public DeviceManagerService() {
        synchronized (SETTING) {
            setting = new ArrayList<>(SETTING);
            SETTING.clear();
        }
    }

    /**
     * One line of the setting: "device NODE=UDID,TYPE,NAME[,ONLINE_TYPE...]" (the first device
     * is the local one; a peer with no online type is offline) or "devprop NODE/SERVICE/PROPERTY=VALUE"
     * (an integer value is kept as an Integer).
     */
    public static void setting(String kind, String value) {
        synchronized (SETTING) {
            SETTING.add(kind + " " + value);
        }
    }

    private synchronized void load() {
        for (String line : setting) {
            String[] kindValue = line.split(" ", 2);
            String[] keyValue = kindValue[1].split("=", 2);
            if ("device".equals(kindValue[0])) {
                String[] fields = keyValue[1].split(",");
                Node node = new Node(keyValue[0], fields[0], DeviceProductType.valueOf(fields[1]), devices.isEmpty());
                for (int i = 3; i < fields.length; i++) {
                    node.onlineTypes.add(OnlineType.valueOf(fields[i]));
                }
                node.put("deviceInfo", new Property("devName", fields[2]));
                devices.put(node.nodeId, node);
            } else {
                String[] path = keyValue[0].split("/");
                String text = keyValue[1];
                Object value = text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : text;
                devices.get(path[0]).put(path[1], new Property(path[2], value));
            }
        }
        ready = true;
        Log.i(TAG, "loaded " + devices.keySet());
        startProvider();
    }

    /**
     * The app names its device-service provider in its manifest (application meta-data
     * com.hihonor.devicemanager.ServiceProvider): the service creates it, adds its default services'
     * properties that the local device does not have yet, and starts it.
     */
    private void startProvider() {
        Node local = devices.values().stream().filter(node -> node.local).findFirst().orElse(null);
        try {
            Context app = Host.app();
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String name = meta == null ? null : meta.getString(PROVIDER);
            if (name == null || local == null) {
                return;
            }
            ServiceProvider provider = (ServiceProvider) Class.forName(name).getConstructor(Context.class).newInstance(app);
            List<Service> current = new ArrayList<>();
            for (Map.Entry<String, Map<String, Property>> entry : local.services.entrySet()) {
                Service service = new Service(entry.getKey());
                service.setProperties(new ArrayList<>(entry.getValue().values()));
                current.add(service);
            }
            for (Service service : provider.getDefaultServices(current)) {
                for (Property property : service.getProperties().values()) {
                    local.services.computeIfAbsent(service.getServiceId(), id -> new LinkedHashMap<>())
                            .putIfAbsent(property.getPropertyId(), property);
                }
            }
            provider.start();
            Log.i(TAG, "provider " + name + " published " + local.services.keySet());
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | RemoteException e) {
            Log.w(TAG, "no device-service provider: " + e);
        }
    }

    @Override
    public synchronized void getSimpleData(Bundle params) {
        if (params.containsKey("serviceVersionKey")) {
            Bundle data = new Bundle();
            data.putInt("serviceVersionValue", SERVICE_VERSION);
            params.putBundle("serviceVersionKey", data);
        }
        if (params.containsKey("checkServiceUsableKey")) {
            params.putBoolean("checkServiceUsableKey", ready);
        }
        if (params.containsKey("getDeviceByUdidKey")) {
            String udid = params.getString("getDeviceByUdidKey");
            for (Node node : devices.values()) {
                if (node.udid.equals(udid)) {
                    params.putParcelable("getDeviceByUdidValue", copy(node.device(), Device.CREATOR));
                }
            }
        }
        Bundle udidQuery = params.getBundle("getUdid");
        if (udidQuery != null) {
            Node node = devices.get(udidQuery.getString("nodeId"));
            Bundle data = new Bundle();
            data.putString("udid", node == null ? null : node.udid);
            params.putBundle("getUdid", data);
        }
    }

    @Override
    public synchronized void setSimpleData(Bundle params) throws RemoteException {
        Bundle masterDev = params.getBundle("masterDevSelfRegisterUnregister");
        if (masterDev == null) {
            throw unsupported("setSimpleData " + params.keySet());
        }
        masterDevRegistered = masterDev.getBoolean("isRegisterOrNot");
    }

    @Override
    public synchronized Device getLocalDevice() {
        for (Node node : devices.values()) {
            if (node.local) {
                return copy(node.device(), Device.CREATOR);
            }
        }
        return null;
    }

    @Override
    public synchronized List<Device> getDevice(DeviceGetRequest request) {
        List<Device> all = new ArrayList<>();
        for (Node node : devices.values()) {
            all.add(copy(node.device(), Device.CREATOR));
        }
        DeviceFilter filter = request.getFilter();
        return filter == null ? all : filter.select(all);
    }

    @Override
    public synchronized void getProperties(PropertyGetRequest request) {
        Node node = devices.get(request.getNodeId());
        if (node == null) {
            request.setErrorCode(ErrorCode.INVALID_ARGUMENT);
            return;
        }
        Map<String, List<Property>> found = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : request.getRequestParams().entrySet()) {
            Map<String, Property> service = node.services.get(entry.getKey());
            if (service == null) {
                continue;
            }
            List<Property> properties = new ArrayList<>();
            if (request.getOperator() == DeviceManager.GET_ALL_REPORTED_PROPERTIES) {
                service.values().forEach(property -> properties.add(copy(property, Property.CREATOR)));
            } else {
                for (String propertyId : entry.getValue()) {
                    if (service.containsKey(propertyId)) {
                        properties.add(copy(service.get(propertyId), Property.CREATOR));
                    }
                }
            }
            found.put(entry.getKey(), properties);
        }
        request.setServiceIdToProperties(found);
        request.setErrorCode(ErrorCode.SUCCESS);
    }

    /**
     * Stores the written properties (adding a service or property the device did not have yet)
     * and tells the watchers those whose value changed.
     */
    @Override
    public synchronized void updateDevice(DeviceUpdateRequest request) {
        Node node = devices.get(request.getNodeId());
        if (node == null) {
            request.setErrorCode(ErrorCode.INVALID_ARGUMENT);
            return;
        }
        List<DeviceChangedInfo<Property>> changes = new ArrayList<>();
        for (Map.Entry<String, List<Property>> entry : request.getSvcIdProperties().entrySet()) {
            for (Property written : entry.getValue()) {
                Property property = copy(written, Property.CREATOR);
                Property old = node.put(entry.getKey(), property);
                if (old == null || !old.equal(property)) {
                    changes.add(new DeviceChangedInfo<>(entry.getKey(), property.getPropertyId(), property, old));
                }
            }
        }
        request.setErrorCode(ErrorCode.SUCCESS);
        if (!changes.isEmpty()) {
            notifyWatchers(new DeviceChangeNotification<ProfileChangeInfo<Property>>().setNodeId(node.nodeId)
                    .setUdid(node.udid).setChangeType(DeviceChangeType.DeviceProfileChange)
                    .setNotificationInfo(new ProfileChangeInfo<>(changes)));
        }
    }

    /**
     * Adds the request's watcher. The first one makes the service load its table and tell all
     * watchers that it is ready.
     */
    @Override
    public synchronized void watchDevice(DeviceWatchRequest request) {
        watchers.put(request.getCallback(), IDeviceWatcher.Stub.asInterface(request.getCallback()));
        if (!ready) {
            load();
            notifyWatchers(new DeviceChangeNotification<>().setChangeType(DeviceChangeType.ServiceReady));
        }
    }

    @Override
    public synchronized void unwatchDevice(DeviceUnwatchRequest request) {
        watchers.remove(request.getCallback());
    }

    /**
     * Sends the notification, as a copy made through a Parcel, to the watchers on the service's
     * own thread.
     */
    private void notifyWatchers(DeviceChangeNotification<?> notification) {
        List<IDeviceWatcher> targets = new ArrayList<>(watchers.values());
        notifier.execute(() -> {
            for (IDeviceWatcher watcher : targets) {
                try {
                    watcher.onNotify(copy(notification, DeviceChangeNotification.CREATOR));
                } catch (RemoteException e) {
                    Log.w(TAG, "watcher gone: " + e.getMessage());
                }
            }
        });
    }

    private static <T extends Parcelable> T copy(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static RemoteException unsupported(String call) {
        return new RemoteException(call + " is not served by this device manager");
    }

    @Override
    public List<Device> getCloudDevice(DeviceGetRequest request) throws RemoteException {
        throw unsupported("getCloudDevice");
    }

    @Override
    public void controlDevice(DeviceControlRequest request) throws RemoteException {
        throw unsupported("controlDevice");
    }

    @Override
    public void setDeviceNickName(DeviceNameUpdateRequest request) throws RemoteException {
        throw unsupported("setDeviceNickName");
    }

    @Override
    public void subscriblePropertyMsgHandle(PropertySubRequest request) throws RemoteException {
        throw unsupported("subscriblePropertyMsgHandle");
    }

    @Override
    public void unsubscriblePropertyMsgHandle(PropertyUnsubRequest request) throws RemoteException {
        throw unsupported("unsubscriblePropertyMsgHandle");
    }

    @Override
    public void getEvents(EventGetRequest request) throws RemoteException {
        throw unsupported("getEvents");
    }

    @Override
    public void deleteDevice(DeviceDeleteRequest request) throws RemoteException {
        throw unsupported("deleteDevice");
    }

    @Override
    public void verifyDevice(VerifyDeviceRequest request) throws RemoteException {
        throw unsupported("verifyDevice");
    }

    @Override
    public void refreshDevice(DeviceRefreshRequest request) throws RemoteException {
        throw unsupported("refreshDevice");
    }

    @Override
    public void accountLogout(AccountLogoutRequest request) throws RemoteException {
        throw unsupported("accountLogout");
    }

    @Override
    public void proxyRegisterDevice(ProxyRegisterRequest request) throws RemoteException {
        throw unsupported("proxyRegisterDevice");
    }

    @Override
    public void proxyUnregisterDevice(ProxyRegisterRequest request) throws RemoteException {
        throw unsupported("proxyUnregisterDevice");
    }

    @Override
    public void reportSubDevType(ReportSubDevTypeRequest request) throws RemoteException {
        throw unsupported("reportSubDevType");
    }

    @Override
    public Property getSubDevType(String deviceId, String serviceId, String propertyId) throws RemoteException {
        throw unsupported("getSubDevType");
    }

    @Override
    public void wakeUpDevice(DeviceWakeUpRequest request) throws RemoteException {
        throw unsupported("wakeUpDevice");
    }

    @Override
    public void readCharacteristic(CharacteristicReadRequest request) throws RemoteException {
        throw unsupported("readCharacteristic");
    }

    @Override
    public void writeCharacteristic(CharacteristicWriteRequest request) throws RemoteException {
        throw unsupported("writeCharacteristic");
    }

    @Override
    public ProductModel getDeviceProductModel(String productId, String deviceId) throws RemoteException {
        throw unsupported("getDeviceProductModel");
    }

    @Override
    public List<String> getEarPhoneDeviceNodeIds(String nodeId) throws RemoteException {
        throw unsupported("getEarPhoneDeviceNodeIds");
    }

    @Override
    public int getLinkState(String nodeId) throws RemoteException {
        throw unsupported("getLinkState");
    }

    @Override
    public void setEarphoneCfg(String nodeId, String earphoneCfg) throws RemoteException {
        throw unsupported("setEarphoneCfg");
    }

    @Override
    public void setOfflineDelayTime(String nodeId, long delayTime) throws RemoteException {
        throw unsupported("setOfflineDelayTime");
    }

    @Override
    public void doOtaControl(OtaControlRequest request) throws RemoteException {
        throw unsupported("doOtaControl");
    }

    /**
     * One device of the table.
     */
    private static final class Node {
        final String nodeId;

        final String udid;

        final DeviceProductType type;

        final boolean local;

        final List<OnlineType> onlineTypes = new ArrayList<>();

        final Map<String, Map<String, Property>> services = new LinkedHashMap<>();

        Node(String nodeId, String udid, DeviceProductType type, boolean local) {
            this.nodeId = nodeId;
            this.udid = udid;
            this.type = type;
            this.local = local;
        }

        /**
         * Stores the property under its service, and gives the one it replaces, or null.
         */
        Property put(String serviceId, Property property) {
            return services.computeIfAbsent(serviceId, id -> new LinkedHashMap<>()).put(property.getPropertyId(), property);
        }

        Device device() {
            OnlineStatus status = local || !onlineTypes.isEmpty() ? OnlineStatus.Online : OnlineStatus.Offline;
            return new Device(nodeId, type, status, onlineTypes);
        }
    }
}
