package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Product type of a device. Parcels as its ordinal, and callers map the ordinal to their own
 * device types (0 phone, 3 pad, 4 PC), so new constants go at the end.
 */
public enum DeviceProductType implements Parcelable {
    Phone,
    Watch,
    Earphone,
    Pad,
    PC,
    FoldPhone,
    TV,
    Unknown;

    public static final Parcelable.Creator<DeviceProductType> CREATOR = new Parcelable.Creator<DeviceProductType>() {
        @Override
        public DeviceProductType createFromParcel(Parcel source) {
            int ordinal = source.readInt();
            if (ordinal < 0 || ordinal >= values().length) {
                return Unknown;
            }
            return values()[ordinal];
        }

        @Override
        public DeviceProductType[] newArray(int size) {
            return new DeviceProductType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
