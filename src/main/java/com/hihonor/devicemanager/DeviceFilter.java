package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Which devices a device query returns. Built with its Builder; an empty filter takes all.
 */
public class DeviceFilter implements Parcelable {
    public static final Parcelable.Creator<DeviceFilter> CREATOR = new Parcelable.Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel source) {
            return new DeviceFilter(source.readString());
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    private final String singleDevId;

    private DeviceFilter(String singleDevId) {
        this.singleDevId = singleDevId;
    }

    /**
     * The devices of the list that pass: with a single device id, those whose node id is it.
     */
    public List<Device> select(List<Device> devices) {
        List<Device> selected = new ArrayList<>();
        for (Device device : devices) {
            if (singleDevId == null || singleDevId.equals(device.getNodeId())) {
                selected.add(device);
            }
        }
        return selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(singleDevId);
    }

    /**
     * Builder of a filter.
     */
    public static final class Builder {
        private String singleDevId;

        /**
         * Only the device with this node id.
         */
        public Builder singleDev(String devId) {
            this.singleDevId = devId;
            return this;
        }

        public DeviceFilter build() {
            return new DeviceFilter(singleDevId);
        }
    }
}
