/*
 * Wraps one int as an immutable Parcelable: writeToParcel writes the value, CREATOR reads it back
 * into a new instance, and getVal returns it.
 */
package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An int as a Parcelable (a notification payload).
 */
public class ParcelableInteger implements Parcelable {
    public static final Parcelable.Creator<ParcelableInteger> CREATOR = new Parcelable.Creator<ParcelableInteger>() {
        @Override
        public ParcelableInteger createFromParcel(Parcel source) {
            // This single readInt must mirror the single writeInt in writeToParcel; the instance
            // carries no other data.
            return new ParcelableInteger(source.readInt());
        }

        @Override
        public ParcelableInteger[] newArray(int size) {
            return new ParcelableInteger[size];
        }
    };

    private final int val;

    public ParcelableInteger(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(val);
    }
}
