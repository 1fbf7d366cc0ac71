package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.utils.PrivacyPrintUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device known to the device manager service: its node id, product type and online state
 * travel with it; its name, udid, properties and services are asked of the service through the
 * DeviceManager that returned it.
 */
public class Device implements Parcelable {
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Set by DeviceManager on every device it hands out; not parceled.
     */
    DeviceManager manager;

    private final String nodeId;

    private final DeviceProductType deviceProductType;

    private final OnlineStatus onlineStatus;

    private final List<OnlineType> onlineType;

    public Device(String nodeId, DeviceProductType deviceProductType, OnlineStatus onlineStatus,
            List<OnlineType> onlineType) {
        this.nodeId = nodeId;
        this.deviceProductType = deviceProductType;
        this.onlineStatus = onlineStatus;
        this.onlineType = onlineType == null ? new ArrayList<>() : new ArrayList<>(onlineType);
    }

    protected Device(Parcel in) {
        nodeId = in.readString();
        deviceProductType = in.readParcelable(DeviceProductType.class.getClassLoader());
        onlineStatus = in.readParcelable(OnlineStatus.class.getClassLoader());
        onlineType = in.createTypedArrayList(OnlineType.CREATOR);
    }

    public String getNodeId() {
        return nodeId;
    }

    public DeviceProductType getDeviceProductType() {
        return deviceProductType;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    public List<OnlineType> getOnlineType() {
        return onlineType;
    }

    /**
     * The name from the service's deviceInfo/devName property, "" when it can't be read.
     */
    public String getDeviceName() {
        return manager.getDeviceName(nodeId);
    }

    public String getUdid() throws DeviceException {
        return manager.getUdidByNodeId(nodeId);
    }

    /**
     * The property as the service holds it, or null when the service has no such property.
     */
    public Property getProperty(String serviceId, String propertyId) throws DeviceException {
        return manager.getProperty(nodeId, serviceId, propertyId);
    }

    public void setProperty(String serviceId, Property property) throws DeviceException {
        manager.setDeviceProperty(nodeId, serviceId, property);
    }

    public void setProperties(String serviceId, List<Property> properties) throws DeviceException {
        manager.setDeviceProperties(nodeId, serviceId, properties);
    }

    /**
     * The given services with all the properties reported for them; a service the device does
     * not have is left out.
     */
    public List<Service> getServices(List<String> serviceIds) throws DeviceException {
        Map<String, List<String>> request = new HashMap<>();
        for (String serviceId : serviceIds) {
            request.put(serviceId, Collections.emptyList());
        }
        Map<String, List<Property>> reported =
                manager.getProperty(nodeId, request, DeviceManager.GET_ALL_REPORTED_PROPERTIES, null);
        List<Service> services = new ArrayList<>();
        for (Map.Entry<String, List<Property>> entry : reported.entrySet()) {
            Service service = new Service(entry.getKey());
            service.setProperties(entry.getValue());
            services.add(service);
        }
        return services;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeParcelable(deviceProductType, flags);
        dest.writeParcelable(onlineStatus, flags);
        dest.writeTypedList(onlineType);
    }

    @Override
    public String toString() {
        return "{nid=" + PrivacyPrintUtils.getPriPrintId(nodeId)
                + ", type=" + deviceProductType + ", status=" + onlineStatus + ", online=" + onlineType + "}";
    }
}
