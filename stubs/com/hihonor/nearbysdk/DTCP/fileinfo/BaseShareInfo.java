package com.hihonor.nearbysdk.DTCP.fileinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's description of an incoming share (com.hihonor.nearbysdk.DTCP.fileinfo
 * .BaseShareInfo): its preview. Subclasses add the items.
 */
public class BaseShareInfo implements Parcelable {
    public static final Parcelable.Creator<BaseShareInfo> CREATOR = new Parcelable.Creator<BaseShareInfo>() {
        @Override
        public BaseShareInfo createFromParcel(Parcel in) {
            return new BaseShareInfo(in);
        }

        @Override
        public BaseShareInfo[] newArray(int size) {
            return new BaseShareInfo[size];
        }
    };

    private final BasePreviewInfo previewInfo;

    public BaseShareInfo(BasePreviewInfo previewInfo) {
        this.previewInfo = previewInfo;
    }

    protected BaseShareInfo(Parcel in) {
        previewInfo = in.readParcelable(BasePreviewInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(previewInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BasePreviewInfo getPreviewInfo() {
        return previewInfo;
    }
}
