/*
 * Carries a share name and a phone path between processes as a Parcelable, writing both strings
 * and reading them back in one fixed order.
 */
package com.hihonor.android.elnedor.hnsync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder the Samba server shares: its share name and its path on the phone.
 */
class Directory implements Parcelable {
    String mName = null;
    String mPath = null;

    public static final Parcelable.Creator<Directory> CREATOR = new Parcelable.Creator<Directory>() {
        @Override
        public Directory createFromParcel(Parcel parcel) {
            // The first string read becomes the name and the second the path, matching the write
            // order in writeToParcel. Changing either order alone would swap the two fields.
            return new Directory(parcel.readString(), parcel.readString());
        }

        @Override
        public Directory[] newArray(int size) {
            return new Directory[size];
        }
    };

    Directory(String name, String path) {
        this.mName = name;
        this.mPath = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mName);
        parcel.writeString(this.mPath);
    }
}
