/*
 * Two-value online status that also works as a device filter and travels through parcels and byte
 * arrays as its ordinal. select keeps only the devices whose status is exactly this constant.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.device.filter.Selectable;
import com.hihonor.devicemanager.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

public enum OnlineStatus implements Selectable<OnlineStatus>, Parcelable {

    /**
     * Ordinals are the wire format for both parcels and serialize, so reordering or inserting
     * constants changes how sent or stored values are read.
     */
    Online, Offline;

    public static final Parcelable.Creator<OnlineStatus> CREATOR = new Parcelable.Creator<OnlineStatus>() {
        @Override
        public OnlineStatus createFromParcel(Parcel source) {
            int ordinal = source.readInt();
            // Ordinals past the end fall back to Online; for example, 2 becomes Online, while 1
            // gives Offline.
            if (ordinal >= values().length) {
                return Online;
            }
            return values()[ordinal];
        }

        @Override
        public OnlineStatus[] newArray(int size) {
            return new OnlineStatus[size];
        }
    };

    @Override
    public Selectable deserialize(byte[] bytes) {

        int ordinal = Utils.toInt(bytes);
        return OnlineStatus.values()[ordinal];
    }

    @Override
    public List<Device> select(List<Device> devices) {
        return devices.stream().filter(i -> i.getOnlineStatus() == this).collect(Collectors.toList());
    }

    @Override
    public byte[] serialize() {
        return Utils.toByteArray(this.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
