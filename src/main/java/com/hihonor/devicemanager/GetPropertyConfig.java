/*
 * Parcelable options object for a property read. It has no fields, so it writes nothing to a
 * parcel and reads nothing back.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of a property read. It carries no option yet; callers pass null.
 */
public class GetPropertyConfig implements Parcelable {
    public static final Parcelable.Creator<GetPropertyConfig> CREATOR = new Parcelable.Creator<GetPropertyConfig>() {
        @Override
        public GetPropertyConfig createFromParcel(Parcel source) {
            // Nothing was written, so a new instance is returned without reading from the parcel.
            return new GetPropertyConfig();
        }

        @Override
        public GetPropertyConfig[] newArray(int size) {
            return new GetPropertyConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes no bytes, which keeps this in step with the CREATOR, which reads none.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
