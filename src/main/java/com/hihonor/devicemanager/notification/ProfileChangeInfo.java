package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * change obj info.
 *
 */
public class ProfileChangeInfo<T extends Parcelable> implements Parcelable {
    public static final Parcelable.Creator<ProfileChangeInfo> CREATOR = new Parcelable.Creator<ProfileChangeInfo>() {
        @Override
        public ProfileChangeInfo createFromParcel(Parcel parcel) {
            return new ProfileChangeInfo<>(parcel);
        }

        @Override
        public ProfileChangeInfo[] newArray(int size) {
            return new ProfileChangeInfo[size];
        }
    };
    /**
     * Starts empty so the parcel constructor has a list for readList to fill.
     */
    private List<DeviceChangedInfo<T>> allChangedInfo = new ArrayList<>();

    /**
     * get all changed info.
     *
     * @return the changed info list[service id, obj id, current obj, origin obj]
     */
    public List<DeviceChangedInfo<T>> getAllChangedInfo() {
        return allChangedInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each element is written through its own writeToParcel, so origin objects are not
        // carried.
        parcel.writeList(allChangedInfo);
    }

    /**
     * init profile change info.
     *
     * @param allChangedInfo changed info list [service id, obj id, current obj, origin obj]
     */
    public ProfileChangeInfo(List<DeviceChangedInfo<T>> allChangedInfo) {
        // Replaces the default list with the caller's reference. A null argument leaves the list
        // null.
        this.allChangedInfo = allChangedInfo;
    }

    /**
     * init profile change info.
     *
     * @param parcel parcel for init
     */
    private ProfileChangeInfo(Parcel parcel) {
        // Appends to the empty list, resolving each element's class with this class's loader.
        parcel.readList(allChangedInfo, getClass().getClassLoader());
    }
}
