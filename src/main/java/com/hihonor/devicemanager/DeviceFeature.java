/*
 * Parcelable wrapper of a device's feature bits held in one long, written and read as a single
 * long value.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Feature bits of a device as the service reports them; NONE has none.
 */
public class DeviceFeature implements Parcelable {
    /**
     * A shared instance with no bits set, for devices that report no features.
     */
    public static final DeviceFeature NONE = new DeviceFeature(0L);

    public static final Parcelable.Creator<DeviceFeature> CREATOR = new Parcelable.Creator<DeviceFeature>() {
        @Override
        public DeviceFeature createFromParcel(Parcel source) {
            return new DeviceFeature(source.readLong());
        }

        @Override
        public DeviceFeature[] newArray(int size) {
            return new DeviceFeature[size];
        }
    };

    /**
     * All 64 bits are kept as given and never change after construction.
     */
    private final long features;

    public DeviceFeature(long features) {
        this.features = features;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(features);
    }
}
