/*
 * A firmware version string and its release note, passed between processes as a Parcelable;
 * writeToParcel writes version then releaseNote, and CREATOR reads them in that order.
 */
package com.hihonor.devicemanager.ota;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A firmware version offered to a device: its version string and release notes.
 */
public class DeviceVersion implements Parcelable {
    public static final Parcelable.Creator<DeviceVersion> CREATOR = new Parcelable.Creator<DeviceVersion>() {
        @Override
        public DeviceVersion createFromParcel(Parcel source) {
            // The first read is the version and the second the release note, matching
            // writeToParcel; the constructor's argument order keeps the two strings apart.
            return new DeviceVersion(source.readString(), source.readString());
        }

        @Override
        public DeviceVersion[] newArray(int size) {
            return new DeviceVersion[size];
        }
    };

    private final String version;

    private final String releaseNote;

    public DeviceVersion(String version, String releaseNote) {
        this.version = version;
        this.releaseNote = releaseNote;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(releaseNote);
    }
}
