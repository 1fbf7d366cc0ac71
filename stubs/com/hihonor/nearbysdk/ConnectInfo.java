package com.hihonor.nearbysdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's hotspot description (com.hihonor.nearbysdk.ConnectInfo): what a peer needs
 * to join the access point the nearby service opened. The app turns it into JSON from its fields.
 */
public class ConnectInfo implements Parcelable {
    public static final Parcelable.Creator<ConnectInfo> CREATOR = new Parcelable.Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel in) {
            return new ConnectInfo(in.readString(), in.readString());
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
        }
    };

    private final String ssid;
    private final String password;

    public ConnectInfo(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ConnectInfo{" + ssid + "}";
    }
}
