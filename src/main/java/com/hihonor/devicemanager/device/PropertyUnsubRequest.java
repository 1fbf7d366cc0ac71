/*
 * Carries an unsubscribe request across processes in the same four-field layout as
 * PropertySubRequest. The node id, the property ids by service id and the calling package go out,
 * and the service's errorCode comes back. readFromParcel must read the fields in the order
 * writeToParcel writes them.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ends a subscription to property changes of one device. The service sets the error code.
 */
public class PropertyUnsubRequest implements Parcelable {
    public static final Parcelable.Creator<PropertyUnsubRequest> CREATOR = new Parcelable.Creator<PropertyUnsubRequest>() {
        @Override
        public PropertyUnsubRequest createFromParcel(Parcel source) {
            // Passing null for the node id is safe here, because readFromParcel sets it from the
            // parcel.
            PropertyUnsubRequest request = new PropertyUnsubRequest(null);
            request.readFromParcel(source);
            return request;
        }

        @Override
        public PropertyUnsubRequest[] newArray(int size) {
            return new PropertyUnsubRequest[size];
        }
    };

    private String nodeId;

    /**
     * An empty default keeps the map non-null in the parcel when no ids were set.
     */
    private Map<String, List<String>> requestParams = new HashMap<>();

    private String callingPkgName;

    private ErrorCode errorCode;

    public PropertyUnsubRequest(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setRequestParams(Map<String, List<String>> requestParams) {
        this.requestParams = requestParams;
    }

    public void setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        nodeId = in.readString();
        requestParams = in.readHashMap(getClass().getClassLoader());
        callingPkgName = in.readString();
        // readParcelable yields null when the service has not set a code yet.
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeMap(requestParams);
        dest.writeString(callingPkgName);
        // errorCode is written last, and this must stay in step with the last read in
        // readFromParcel.
        dest.writeParcelable(errorCode, flags);
    }
}
