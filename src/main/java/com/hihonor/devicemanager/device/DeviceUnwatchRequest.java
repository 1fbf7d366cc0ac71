/*
 * Parcelable request that carries a client id, an optional device id, a binder callback and an int
 * type through a binder call. writeToParcel and the Parcel constructor use the same field order,
 * and both must change together if a field is added.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceUnwatchRequest implements Parcelable {

    private String clientId;

    private String deviceId;

    private IBinder callback;

    private int type;

    public DeviceUnwatchRequest(String clientId, String deviceId, IBinder callback, int type) {
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.callback = callback;
        this.type = type;
    }

    /**
     * The device id is left null. It is written as a null string and read back as null.
     */
    public DeviceUnwatchRequest(String clientId, IBinder callback, int type) {
        this.clientId = clientId;
        this.deviceId = null;
        this.callback = callback;
        this.type = type;
    }

    /**
     * Reads fields in writeToParcel order. A null parcel leaves the fields at null and 0.
     */
    protected DeviceUnwatchRequest(Parcel parcel) {
        if (parcel != null) {
            this.clientId = parcel.readString();
            this.deviceId = parcel.readString();
            this.callback = parcel.readStrongBinder();
            this.type = parcel.readInt();
        }
    }

    public IBinder getCallback() {
        return callback;
    }

    public String getClientId() {
        return clientId;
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
            parcel.writeInt(this.type);
        }
    }

    /**
     * Android uses CREATOR to rebuild instances on the receiving side.
     */
    public static final Creator<DeviceUnwatchRequest> CREATOR =
            new Creator<DeviceUnwatchRequest>() {

                @Override
                public DeviceUnwatchRequest createFromParcel(Parcel parcel) {
                    return new DeviceUnwatchRequest(parcel);
                }

                @Override
                public DeviceUnwatchRequest[] newArray(int i) {
                    return new DeviceUnwatchRequest[i];
                }
            };
}
