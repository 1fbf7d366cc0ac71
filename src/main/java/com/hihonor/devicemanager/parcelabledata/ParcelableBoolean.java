/*
 * Wraps one boolean so it can be passed where a Parcelable is required; it travels as an int and
 * is turned back into a boolean on reading.
 */
package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A boolean as a Parcelable.
 */
public class ParcelableBoolean implements Parcelable {
    public static final Parcelable.Creator<ParcelableBoolean> CREATOR = new Parcelable.Creator<ParcelableBoolean>() {
        @Override
        public ParcelableBoolean createFromParcel(Parcel source) {
            // Any non-zero int reads as true, so the 1 or 0 that writeToParcel writes maps back to
            // true or false.
            return new ParcelableBoolean(source.readInt() != 0);
        }

        @Override
        public ParcelableBoolean[] newArray(int size) {
            return new ParcelableBoolean[size];
        }
    };

    private final boolean val;

    public ParcelableBoolean(boolean val) {
        this.val = val;
    }

    public boolean getVal() {
        return val;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(val ? 1 : 0);
    }
}
