/*
 * Parcelable request that registers a client's binder callback for watching, with an int role and
 * an optional package name. Both public constructors set the device id to null, yet it is still
 * written and read so that the parcel layout keeps its slot. writeToParcel and the Parcel
 * constructor share the order: client id, device id, binder, role, package name.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceWatchRequest implements Parcelable {

    private String clientId;

    private String deviceId;

    private IBinder callback;

    private int role;

    private String pkgName;

    public DeviceWatchRequest(String clientId, IBinder callback, int role, String pkgName) {
        this.clientId = clientId;
        this.deviceId = null;
        this.callback = callback;
        this.role = role;
        this.pkgName = pkgName;
    }

    /**
     * The package name stays null and is parcelled as null.
     */
    public DeviceWatchRequest(String clientId, IBinder callback, int role) {
        this.clientId = clientId;
        this.deviceId = null;
        this.callback = callback;
        this.role = role;
    }

    /**
     * A null parcel leaves the fields at null and 0.
     */
    protected DeviceWatchRequest(Parcel parcel) {
        if (parcel != null) {
            this.clientId = parcel.readString();
            this.deviceId = parcel.readString();
            this.callback = parcel.readStrongBinder();
            this.role = parcel.readInt();
            this.pkgName = parcel.readString();
        }
    }

    public IBinder getCallback() {
        return callback;
    }

    public String getClientId() {
        return clientId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getRole() {
        return role;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null parcel writes nothing.
        if (parcel != null) {
            parcel.writeString(this.clientId);
            parcel.writeString(this.deviceId);
            parcel.writeStrongBinder(this.callback);
            parcel.writeInt(this.role);
            parcel.writeString(this.pkgName);
        }
    }

    /**
     * Android uses CREATOR to rebuild instances on the receiving side.
     */
    public static final Creator<DeviceWatchRequest> CREATOR =
            new Creator<DeviceWatchRequest>() {

                @Override
                public DeviceWatchRequest createFromParcel(Parcel parcel) {
                    return new DeviceWatchRequest(parcel);
                }

                @Override
                public DeviceWatchRequest[] newArray(int i) {
                    return new DeviceWatchRequest[i];
                }
            };
}
