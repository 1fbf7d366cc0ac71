/*
 * Carries a subscription to property changes across processes. The node id, the property ids by
 * service id and the calling package go out, and the service's errorCode comes back in the same
 * object. The read and write methods move the four fields in one fixed order, which must stay
 * matched.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscribes to property changes of one device: the property ids, by service id. The service sets the error code.
 */
public class PropertySubRequest implements Parcelable {
    public static final Parcelable.Creator<PropertySubRequest> CREATOR = new Parcelable.Creator<PropertySubRequest>() {
        @Override
        public PropertySubRequest createFromParcel(Parcel source) {
            // The null node id is replaced by the value read from the parcel.
            PropertySubRequest request = new PropertySubRequest(null);
            request.readFromParcel(source);
            return request;
        }

        @Override
        public PropertySubRequest[] newArray(int size) {
            return new PropertySubRequest[size];
        }
    };

    private String nodeId;

    /**
     * An empty default means a request sent without setRequestParams carries an empty map rather
     * than null.
     */
    private Map<String, List<String>> requestParams = new HashMap<>();

    private String callingPkgName;

    private ErrorCode errorCode;

    public PropertySubRequest(String nodeId) {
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
        // errorCode comes last, and a request that has not been answered yet reads back with a
        // null code.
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
        dest.writeParcelable(errorCode, flags);
    }
}
