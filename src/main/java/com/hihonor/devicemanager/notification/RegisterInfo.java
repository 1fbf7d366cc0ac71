/*
 * Wraps a single registration identifier string so it can be passed between processes as a
 * Parcelable.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * the register Info.
 *
 */
public class RegisterInfo implements Parcelable {
    public static final Creator<RegisterInfo> CREATOR = new Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel parcel) {
            return new RegisterInfo(parcel);
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };

    private final String registerId;

    public RegisterInfo(String registerId) {
        this.registerId = registerId;
    }

    public String getRegisterId() {
        return registerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The identifier is the only content, written as a string, so a null identifier reads back
        // as null.
        parcel.writeString(registerId);
    }

    /**
     * Must read exactly what writeToParcel wrote: one string.
     */
    protected RegisterInfo(Parcel parcel) {
        registerId = parcel.readString();
    }
}
