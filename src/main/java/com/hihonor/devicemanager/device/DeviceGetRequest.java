/*
 * Describes a device query: a DeviceFilter, the calling package and client ids, an int param and
 * the withAbandonDev flag. Three constructors cover growing sets of these, and they leave param at
 * 0 and withAbandonDev at false when those are omitted. writeToParcel emits filter, package name,
 * client id, param and flag, and the Parcel constructor reads them back in that order.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.DeviceFilter;

public class DeviceGetRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceGetRequest> CREATOR = new Parcelable.Creator<DeviceGetRequest>() {
        @Override // android.os.Parcelable.Creator
        public DeviceGetRequest createFromParcel(Parcel parcel) {
            return new DeviceGetRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceGetRequest[] newArray(int i) {
            return new DeviceGetRequest[i];
        }
    };
    private String callingPkgName;
    private String clientId;
    private DeviceFilter filter;
    private int param;
    /**
     * This explicit false is the value kept by the two shorter constructors.
     */
    private boolean withAbandonDev = false;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public DeviceGetRequest(DeviceFilter filter, String callingPkgName, String clientId) {
        this.filter = filter;
        this.callingPkgName = callingPkgName;
        this.clientId = clientId;
    }

    public DeviceGetRequest(DeviceFilter filter, String callingPkgName, String clientId, int param) {
        this.filter = filter;
        this.callingPkgName = callingPkgName;
        this.clientId = clientId;
        this.param = param;
    }

    public DeviceGetRequest(DeviceFilter filter, String callingPkgName, String clientId, int param, boolean withAbandonDev) {
        this.filter = filter;
        this.callingPkgName = callingPkgName;
        this.clientId = clientId;
        this.param = param;
        this.withAbandonDev = withAbandonDev;
    }

    public void setFilter(DeviceFilter filter) {
        this.filter = filter;
    }

    public DeviceFilter getFilter() {
        return this.filter;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public int getParam() {
        return this.param;
    }

    public void setWithAbandonDev(boolean withAbandonDev) {
        this.withAbandonDev = withAbandonDev;
    }

    public boolean getWithAbandonDev() {
        return this.withAbandonDev;
    }

    public void setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
    }

    public String getCallingPkgName() {
        return this.callingPkgName;
    }

    public String getClientId() {
        return this.clientId;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // The caller's flags are passed on to the filter's own writeToParcel.
        parcel.writeParcelable(this.filter, i);
        parcel.writeString(this.callingPkgName);
        parcel.writeString(this.clientId);
        parcel.writeInt(this.param);
        // The boolean goes out as an int, 1 for true and 0 for false, and the reader treats any
        // non-zero value as true.
        parcel.writeInt(this.withAbandonDev ? 1 : 0);
    }

    protected DeviceGetRequest(Parcel parcel) {
        // DeviceFilter's class loader lets readParcelable find that class's CREATOR.
        this.filter = (DeviceFilter) parcel.readParcelable(DeviceFilter.class.getClassLoader());
        this.callingPkgName = parcel.readString();
        this.clientId = parcel.readString();
        this.param = parcel.readInt();
        this.withAbandonDev = parcel.readInt() != 0;
    }
}
