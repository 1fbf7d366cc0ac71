package com.hihonor.nearbysdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's result of a finished receive (com.hihonor.nearbysdk.NearbyRecvBean): the
 * kind of share and the paths of the files and new folders it left in the receive folder.
 */
public class NearbyRecvBean implements Parcelable {
    public static final Parcelable.Creator<NearbyRecvBean> CREATOR = new Parcelable.Creator<NearbyRecvBean>() {
        @Override
        public NearbyRecvBean createFromParcel(Parcel in) {
            return new NearbyRecvBean(in.readInt(), in.createStringArray(), in.createStringArray());
        }

        @Override
        public NearbyRecvBean[] newArray(int size) {
            return new NearbyRecvBean[size];
        }
    };

    private final int sendType;
    private final String[] filePathList;
    private final String[] newDirArray;

    public NearbyRecvBean(int sendType, String[] filePathList, String[] newDirArray) {
        this.sendType = sendType;
        this.filePathList = filePathList;
        this.newDirArray = newDirArray;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sendType);
        dest.writeStringArray(filePathList);
        dest.writeStringArray(newDirArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSendType() {
        return sendType;
    }

    public String[] getFilePathList() {
        return filePathList;
    }

    public String[] getNewDirArray() {
        return newDirArray;
    }
}
