/*
 * Parcelable request carrying property updates for one node, grouped by service id, with the
 * calling package name, an optional callback and an error code. Senders collect
 * service-to-property-list entries in the nested Builder, which hands them to the public
 * constructor. Receivers rebuild the request through CREATOR or readFromParcel, both of which read
 * fields in the order writeToParcel writes them. getProperties and getProperty are shortcuts for
 * requests holding one service or one property. No constructor sets the error code; only
 * setErrorCode or unparcelling fills it.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Property;
import com.hihonor.devicemanager.callback.DeviceUpdateCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceUpdateRequest implements Parcelable {

    private String nodeId;

    /**
     * Service id to the properties to update. When it comes from the Builder it is a HashMap, so
     * with several services the iteration order, and with it the "first" entry, is not defined.
     */
    private Map<String, List<Property>> svcIdProperties;

    private String callingPkgName;

    private DeviceUpdateCallback callback;

    private ErrorCode errorCode;

    /**
     * Leaves callingPkgName, callback and errorCode null.
     */
    private DeviceUpdateRequest(String nodeId, Map<String, List<Property>> svcIdProperties) {
        this.nodeId = nodeId;
        this.svcIdProperties = svcIdProperties;
    }

    public DeviceUpdateRequest(String nodeId, Map<String, List<Property>> svcIdProperties,
            String callingPkgName) {
        this(nodeId, svcIdProperties, callingPkgName, null);
    }

    public DeviceUpdateRequest(
            String nodeId,
            Map<String, List<Property>> svcIdProperties,
            String callingPkgName,
            DeviceUpdateCallback callback) {
        this.nodeId = nodeId;
        this.svcIdProperties = svcIdProperties;
        this.callingPkgName = callingPkgName;
        this.callback = callback;
    }

    /**
     * The map is read into a fresh HashMap with Property's class loader so that Property values
     * can be unparcelled. The read order must match writeToParcel.
     */
    protected DeviceUpdateRequest(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.svcIdProperties = new HashMap<>();
        parcel.readMap(this.svcIdProperties, Property.class.getClassLoader());
        this.callingPkgName = parcel.readString();
        this.callback = readCallback(parcel);
        this.errorCode = parcel.readParcelable(getClass().getClassLoader());
    }

    public String getCallingPkgName() {
        return callingPkgName;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Returns the list of the first entry in map iteration order. For example, {"svcA": [p1, p2]}
     * gives [p1, p2]. An empty map gives an immutable empty list.
     */
    public List<Property> getProperties() {
        Iterator<Map.Entry<String, List<Property>>> it = svcIdProperties.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, List<Property>> entry = it.next();
            return svcIdProperties.get(entry.getKey());
        }
        return Collections.emptyList();
    }

    /**
     * Skips entries whose key is null or empty and entries whose list is null or empty, then
     * returns the first element of the first remaining list. For example, {"": [p0], "svcA": []}
     * has no qualifying entry and yields a new empty Property.
     */
    public Property getProperty() {
        for (Map.Entry<String, List<Property>> entry : svcIdProperties.entrySet()) {
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            List<Property> properties = svcIdProperties.get(entry.getKey());
            if (properties != null && !properties.isEmpty()) {
                return properties.get(0);
            }
        }
        return new Property();
    }

    /**
     * Returns the stored map itself, so changes made by the caller affect this request.
     */
    public Map<String, List<Property>> getSvcIdProperties() {
        return svcIdProperties;
    }

    /**
     * Reads in the same order as writeToParcel and replaces the map with the one the parcel
     * produces.
     */
    public void readFromParcel(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.svcIdProperties = parcel.readHashMap(Property.class.getClassLoader());
        this.callingPkgName = parcel.readString();
        this.callback = readCallback(parcel);
        this.errorCode = parcel.readParcelable(ErrorCode.class.getClassLoader());
    }

    /**
     * Keeps the binder only if it implements DeviceUpdateCallback; any other binder, or none,
     * yields null.
     */
    private static DeviceUpdateCallback readCallback(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        return binder instanceof DeviceUpdateCallback ? (DeviceUpdateCallback) binder : null;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // Write order is node id, map, package name, callback binder, error code. Both the Parcel
        // constructor and readFromParcel depend on it.
        parcel.writeString(this.nodeId);
        parcel.writeMap(this.svcIdProperties);
        parcel.writeString(this.callingPkgName);
        parcel.writeStrongBinder(this.callback);
        parcel.writeParcelable(errorCode, 0);
    }

    /**
     * Calling setProperty again for the same service id replaces that service's list instead of
     * merging. For example, setProperty("s", p1) followed by setProperty("s", [p2, p3]) leaves "s"
     * mapped to [p2, p3].
     */
    public static final class Builder {
        private final String nodeId;
        private final Map<String, List<Property>> updateProperties;
        private final String callingPkgName;
        private DeviceUpdateCallback callback;

        /**
         * The package name defaults to an empty string rather than null.
         */
        public Builder(String nodeId) {
            updateProperties = new HashMap<>();
            this.nodeId = nodeId;
            this.callingPkgName = "";
        }

        public Builder(String nodeId, String callingPkgName) {
            updateProperties = new HashMap<>();
            this.nodeId = nodeId;
            this.callingPkgName = callingPkgName;
        }

        /**
         * Passes the builder's own map, so setProperty calls after build also change requests
         * already built.
         */
        public DeviceUpdateRequest build() {
            return new DeviceUpdateRequest(nodeId, updateProperties, callingPkgName, callback);
        }

        public Builder setCallback(DeviceUpdateCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setProperty(String svcId, Property property) {
            // Wraps the single property in an immutable one-element list.
            this.updateProperties.put(svcId, Collections.singletonList(property));
            return this;
        }

        public Builder setProperty(String svcId, List<Property> properties) {
            this.updateProperties.put(svcId, properties);
            return this;
        }

        public Builder setProperty(Map<String, List<Property>> properties) {
            // Entries with the same service id overwrite the lists already held.
            this.updateProperties.putAll(properties);
            return this;
        }
    }

    public static final Creator<DeviceUpdateRequest> CREATOR = new Creator<DeviceUpdateRequest>() {
        @Override
        public DeviceUpdateRequest createFromParcel(Parcel parcel) {
            return new DeviceUpdateRequest(parcel);
        }

        @Override
        public DeviceUpdateRequest[] newArray(int i) {
            return new DeviceUpdateRequest[i];
        }
    };
}
