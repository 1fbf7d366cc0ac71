/*
 * Carries a device id and a callback binder across a binder call as a Parcelable. writeToParcel
 * writes the id first and the binder second, and CREATOR reads them back in that same order to
 * rebuild the request in the receiving process.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registers or unregisters a device through this one, with the binder that gets the answer.
 */
public class ProxyRegisterRequest implements Parcelable {
    public static final Parcelable.Creator<ProxyRegisterRequest> CREATOR = new Parcelable.Creator<ProxyRegisterRequest>() {
        @Override
        public ProxyRegisterRequest createFromParcel(Parcel source) {
            // The string is read before the binder because writeToParcel wrote them in that order;
            // changing either side alone would misread the parcel.
            return new ProxyRegisterRequest(source.readString(), source.readStrongBinder());
        }

        @Override
        public ProxyRegisterRequest[] newArray(int size) {
            return new ProxyRegisterRequest[size];
        }
    };

    private final String deviceId;

    private final IBinder callback;

    public ProxyRegisterRequest(String deviceId, IBinder callback) {
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeStrongBinder(callback);
    }
}
