package com.hihonor.nearbysdk.DTCP.fileinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's preview of an incoming media share (com.hihonor.nearbysdk.DTCP.fileinfo
 * .MediaPreviewInfo): a file preview that also counts the images, videos and apps in it.
 */
public class MediaPreviewInfo extends BaseFilePreviewInfo {
    public static final Parcelable.Creator<MediaPreviewInfo> CREATOR = new Parcelable.Creator<MediaPreviewInfo>() {
        @Override
        public MediaPreviewInfo createFromParcel(Parcel in) {
            return new MediaPreviewInfo(in);
        }

        @Override
        public MediaPreviewInfo[] newArray(int size) {
            return new MediaPreviewInfo[size];
        }
    };

    private final int imageNum;
    private final int videoNum;
    private final int apkNum;

    public MediaPreviewInfo(String sender, String type, String fileName, long fileSize, int fileNum,
            byte[] thumbnail, int peerDtcpVersion, int imageNum, int videoNum, int apkNum) {
        super(sender, type, fileName, fileSize, fileNum, "", "", thumbnail, peerDtcpVersion);
        this.imageNum = imageNum;
        this.videoNum = videoNum;
        this.apkNum = apkNum;
    }

    protected MediaPreviewInfo(Parcel in) {
        super(in);
        imageNum = in.readInt();
        videoNum = in.readInt();
        apkNum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(imageNum);
        dest.writeInt(videoNum);
        dest.writeInt(apkNum);
    }

    public int getImageNum() {
        return imageNum;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public int getApkNum() {
        return apkNum;
    }
}
