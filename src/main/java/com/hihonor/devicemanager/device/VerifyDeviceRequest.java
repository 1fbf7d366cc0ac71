/*
 * Carries the brMac string and an IBinder callback across processes as a Parcelable. writeToParcel
 * writes the string and then the binder, and the parcel constructor reads them back in that same
 * order.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * verify device request.
 *
 */
public class VerifyDeviceRequest implements Parcelable {
    public static final Creator<VerifyDeviceRequest> CREATOR = new Creator<VerifyDeviceRequest>() {
        @Override
        public VerifyDeviceRequest createFromParcel(Parcel parcel) {
            return new VerifyDeviceRequest(parcel);
        }

        @Override
        public VerifyDeviceRequest[] newArray(int size) {
            return new VerifyDeviceRequest[size];
        }
    };

    private String brMac;

    private IBinder callback;

    public VerifyDeviceRequest(String brMac, IBinder callback) {
        this.brMac = brMac;
        this.callback = callback;
    }

    public String getBrMac() {
        return brMac;
    }

    public IBinder getCallback() {
        return callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null parcel is skipped, so nothing is written.
        if (parcel != null) {
            parcel.writeString(this.brMac);
            parcel.writeStrongBinder(this.callback);
        }
    }

    protected VerifyDeviceRequest(Parcel parcel) {
        // With a null parcel both fields stay null. Reads must follow the write order: the string
        // first, then the binder.
        if (parcel != null) {
            this.brMac = parcel.readString();
            this.callback = parcel.readStrongBinder();
        }
    }
}
