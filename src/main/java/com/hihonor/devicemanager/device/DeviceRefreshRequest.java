/*
 * Carries a refresh request across a Parcel: an int operator fixed at construction, plus a binder
 * callback, node id and client id set through setters. writeToParcel sends operator, callback,
 * node id and client id, and the Parcel constructor reads them in that order.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceRefreshRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceRefreshRequest> CREATOR = new Parcelable.Creator<DeviceRefreshRequest>() {
        @Override // android.os.Parcelable.Creator
        public DeviceRefreshRequest createFromParcel(Parcel parcel) {
            return new DeviceRefreshRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceRefreshRequest[] newArray(int i) {
            return new DeviceRefreshRequest[i];
        }
    };
    private IBinder callback;
    private String clientId;
    private String nodeId;
    /**
     * Has no setter, so its value comes only from the constructor or a Parcel.
     */
    private int operator;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public int getOperator() {
        return this.operator;
    }

    public IBinder getCallback() {
        return this.callback;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setCallback(IBinder callback) {
        this.callback = callback;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public DeviceRefreshRequest(int operator) {
        this.operator = operator;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.operator);
        // An unset callback, node id or client id is written as null and read back as null.
        parcel.writeStrongBinder(this.callback);
        parcel.writeString(this.nodeId);
        parcel.writeString(this.clientId);
    }

    /**
     * The read order must match writeToParcel exactly, since a Parcel holds no field names.
     */
    protected DeviceRefreshRequest(Parcel parcel) {
        this.operator = parcel.readInt();
        this.callback = parcel.readStrongBinder();
        this.nodeId = parcel.readString();
        this.clientId = parcel.readString();
    }
}
