/*
 * Four security levels that are parceled by ordinal; the creator turns ordinals of 4 or more into
 * SL1.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum SecurityLevel implements Parcelable {
    SL1,
    SL2,
    SL3,
    SL4;

    public static final Parcelable.Creator<SecurityLevel> CREATOR = new Parcelable.Creator<SecurityLevel>() {
        @Override
        public SecurityLevel createFromParcel(Parcel source) {
            int ordinal = source.readInt();
            if (ordinal >= SecurityLevel.values().length) {
                return SL1;
            }
            return SecurityLevel.values()[ordinal];
        }

        @Override
        public SecurityLevel[] newArray(int size) {
            return new SecurityLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so the order of the constants is part of the parcel format
        // and must match between writer and reader.
        dest.writeInt(this.ordinal());
    }
}
