/*
 * Carries a property read in both directions. The caller sets the node id, the requested ids, the
 * operator and the config, and the service's reply fills serviceIdToProperties and errorCode on
 * the same object. writeToParcel and readFromParcel move all seven fields in one fixed order. A
 * new field must be added to both at the same position, or every later field is read from the
 * wrong bytes.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.GetPropertyConfig;
import com.hihonor.devicemanager.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads properties of one device: the property ids asked for, by service id (with operator
 * GET_ALL_REPORTED_PROPERTIES, all the properties of each service). The service fills in the
 * properties found, by service id, and the error code.
 */
public class PropertyGetRequest implements Parcelable {
    public static final Parcelable.Creator<PropertyGetRequest> CREATOR = new Parcelable.Creator<PropertyGetRequest>() {
        @Override
        public PropertyGetRequest createFromParcel(Parcel source) {
            // The null node id is only a placeholder, because readFromParcel overwrites it along
            // with every other field.
            PropertyGetRequest request = new PropertyGetRequest(null);
            request.readFromParcel(source);
            return request;
        }

        @Override
        public PropertyGetRequest[] newArray(int size) {
            return new PropertyGetRequest[size];
        }
    };

    private String nodeId;

    /**
     * Because it starts empty, getRequestParams returns a map that can be filled before any setter
     * or parcel read replaces it.
     */
    private Map<String, List<String>> requestParams = new HashMap<>();

    private String callingPkgName;

    /**
     * If never set, this stays 0 and is sent as a plain int.
     */
    private int operator;

    private GetPropertyConfig requestConfig;

    /**
     * It stays empty until the answer is read back, and readFromParcel then replaces the map
     * object rather than merging into it.
     */
    private Map<String, List<Property>> serviceIdToProperties = new HashMap<>();

    private ErrorCode errorCode;

    public PropertyGetRequest(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<String, List<String>> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(Map<String, List<String>> requestParams) {
        this.requestParams = requestParams;
    }

    public void setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public void setRequestConfig(GetPropertyConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    public Map<String, List<Property>> getServiceIdToProperties() {
        return serviceIdToProperties;
    }

    public void setServiceIdToProperties(Map<String, List<Property>> serviceIdToProperties) {
        this.serviceIdToProperties = serviceIdToProperties;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the service's answer comes back
     * this way into the caller's request.
     */
    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        nodeId = in.readString();
        requestParams = in.readHashMap(getClass().getClassLoader());
        callingPkgName = in.readString();
        operator = in.readInt();
        requestConfig = in.readParcelable(GetPropertyConfig.class.getClassLoader());
        // Property's loader is passed so the Property objects inside the lists can be found by
        // class name when unmarshalled.
        serviceIdToProperties = in.readHashMap(Property.class.getClassLoader());
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeMap(requestParams);
        dest.writeString(callingPkgName);
        dest.writeInt(operator);
        // writeParcelable records the class name or a null marker, so a null config or error code
        // reads back as null.
        dest.writeParcelable(requestConfig, flags);
        dest.writeMap(serviceIdToProperties);
        dest.writeParcelable(errorCode, flags);
    }
}
