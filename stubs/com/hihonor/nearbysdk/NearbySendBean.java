/*
 * Carries the send type, the totals, and the query URI and id, plus two album URIs that are set
 * after construction; the creator reads the five constructor values and then the two album URIs in
 * the order writeToParcel writes them.
 */
package com.hihonor.nearbysdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's description of a large selection (com.hihonor.nearbysdk.NearbySendBean):
 * instead of the URIs, the provider URI and id that the nearby service queries for them, with their count.
 */
public class NearbySendBean implements Parcelable {
    public static final Parcelable.Creator<NearbySendBean> CREATOR = new Parcelable.Creator<NearbySendBean>() {
        @Override
        public NearbySendBean createFromParcel(Parcel in) {
            NearbySendBean bean = new NearbySendBean(in.readInt(), in.readLong(), in.readLong(), in.readString(),
                    in.readString());
            bean.albumCountUri = in.readString();
            bean.albumItemsUri = in.readString();
            return bean;
        }

        @Override
        public NearbySendBean[] newArray(int size) {
            return new NearbySendBean[size];
        }
    };

    private final int sendType;
    private final long totalSize;
    private final long totalNum;
    private final String selectedQueryUri;
    private final String selectedQueryId;
    private String albumCountUri;
    private String albumItemsUri;

    public NearbySendBean(int sendType, long totalSize, long totalNum, String selectedQueryUri,
            String selectedQueryId) {
        this.sendType = sendType;
        this.totalSize = totalSize;
        this.totalNum = totalNum;
        this.selectedQueryUri = selectedQueryUri;
        this.selectedQueryId = selectedQueryId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sendType);
        dest.writeLong(totalSize);
        dest.writeLong(totalNum);
        dest.writeString(selectedQueryUri);
        dest.writeString(selectedQueryId);
        dest.writeString(albumCountUri);
        dest.writeString(albumItemsUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSendType() {
        return sendType;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalNum() {
        return totalNum;
    }

    public String getSelectedQueryUri() {
        return selectedQueryUri;
    }

    public String getSelectedQueryId() {
        return selectedQueryId;
    }

    public void setAlbumCountUri(String albumCountUri) {
        this.albumCountUri = albumCountUri;
    }

    public void setAlbumItemsUri(String albumItemsUri) {
        this.albumItemsUri = albumItemsUri;
    }
}
