/*
 * Carries what is being shared between components as a Parcelable: a list of Uris and text, plus
 * totals, a send mode and two flags. The constructor takes the core content, and the gallery query
 * strings and both flags are filled in afterwards through setters. writeToParcel and the CREATOR
 * must keep the same field order: the list, then the text, the type, the two totals, four query
 * strings and finally two flag bytes.
 */
package com.hihonor.android.elnedor.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.elnedor.utils.ElneDorLog;

/**
 * content to be sent
 */
public class SendBean implements Parcelable {
    private static final int DEFAULT_SIZE = 48;
    private static final String TAG = "SendBean";
    private static final String FROM_THIRD_SHARE = "|thirdShare:";
    private static final String DISTRIBUTED_GALLERY = "|DistributedGallery:";
    private static final String TOTAL_SIZE = "|totalSize:";
    private static final String TOTAL_NUM = "|totalNum:";
    private static final String URI_TYPE = "|uriList:";
    private static final String TEXT_TYPE = "|strText:";
    private static final String SEND_TYPE = "|sendType:";
    /**
     * selected file query uri
     */
    private String mSelectedQueryUri;
    /**
     * selected file query id
     */
    private String mSelectedQueryId;
    /**
     * album count uri
     */
    private String mAlbumCountUri;
    /**
     * album items uri
     */
    private String mAlbumItemsUri;
    /**
     * uris of the files to send
     */
    private List<Uri> mUriList;

    /**
     * total files size
     */
    private long mTotalSize;

    /**
     * text to send
     */
    private CharSequence mStringText;

    /**
     * Total number of files to be sent
     */
    private long mTotalNum;

    /**
     * Sending mode
     */
    private int mSendType;

    /**
     * Distributed gallery status
     */
    private boolean mIsDistributedGallery;
    /**
     * Is from third-party sharing
     */
    private boolean mIsFromThirdShare;

    /**
     * Stores the list reference as given, without copying it, so later changes to the caller's
     * list show up here.
     */
    public SendBean(List<Uri> uriList, CharSequence strText, int sendType, long totalSize, long totalNum) {
        mUriList = uriList;
        mStringText = strText;
        mSendType = sendType;
        mTotalSize = totalSize;
        mTotalNum = totalNum;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public long getTotalNum() {
        return mTotalNum;
    }

    public List<Uri> getUriList() {
        return mUriList;
    }

    public CharSequence getStrText() {
        return mStringText;
    }

    public int getSendType() {
        return mSendType;
    }

    public void setSelectedQueryUri(String selectedQueryUri) {
        this.mSelectedQueryUri = selectedQueryUri;
    }

    public void setSelectedQueryId(String selectedQueryId) {
        this.mSelectedQueryId = selectedQueryId;
    }

    public void setAlbumCountUri(String albumCountUri) {
        this.mAlbumCountUri = albumCountUri;
    }

    public void setAlbumItemsUri(String albumItemsUri) {
        this.mAlbumItemsUri = albumItemsUri;
    }

    public String getSelectedQueryUri() {
        return mSelectedQueryUri;
    }

    public String getSelectedQueryId() {
        return mSelectedQueryId;
    }

    public String getAlbumCountUri() {
        return mAlbumCountUri;
    }

    public String getAlbumItemsUri() {
        return mAlbumItemsUri;
    }

    public void setUriList(List<Uri> uriList) {
        mUriList = uriList;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public void setTotalNum(long totalNum) {
        mTotalNum = totalNum;
    }

    public boolean isInDistributedGallery() {
        return mIsDistributedGallery;
    }

    public void setDistributedGalleryState(boolean isDistributedGallery) {
        mIsDistributedGallery = isDistributedGallery;
    }

    public boolean getFromThirdShare() {
        return mIsFromThirdShare;
    }

    public void setFromThirdShare(boolean isFromThirdShare) {
        this.mIsFromThirdShare = isFromThirdShare;
    }

    @Override
    public String toString() {
        // Includes the full text and Uri list, so the output can be long; a null text or list
        // prints as null.
        return new StringBuilder(DEFAULT_SIZE).append(getClass().getSimpleName())
                .append(SEND_TYPE).append(mSendType)
                .append(TEXT_TYPE).append(mStringText)
                .append(URI_TYPE).append(mUriList)
                .append(TOTAL_NUM).append(mTotalNum)
                .append(TOTAL_SIZE).append(mTotalSize)
                .append(DISTRIBUTED_GALLERY).append(mIsDistributedGallery)
                .append(FROM_THIRD_SHARE).append(mIsFromThirdShare)
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in writeToParcel order, passing the core fields through the constructor and the
     * rest through setters.
     */
    public static final Parcelable.Creator<SendBean> CREATOR = new Parcelable.Creator<SendBean>() {
        @Override
        public SendBean createFromParcel(Parcel source) {
            if (source == null) {
                ElneDorLog.logError(TAG, "createFromParcel, source is null");
                return null;
            }
            // The Uri class loader is needed so the elements written by writeList can be
            // unparcelled.
            List<Uri> uriList = source.readArrayList(Uri.class.getClassLoader());
            // Text arrives as a plain String. Null text and null query strings were written as
            // empty strings, so after a round trip they read back as empty rather than null.
            String strText = source.readString();
            int sendType = source.readInt();
            long totalSize = source.readLong();
            long totalNum = source.readLong();
            SendBean sendBean = new SendBean(uriList, strText, sendType, totalSize, totalNum);
            sendBean.setSelectedQueryUri(source.readString());
            sendBean.setSelectedQueryId(source.readString());
            sendBean.setAlbumCountUri(source.readString());
            sendBean.setAlbumItemsUri(source.readString());
            // Flag bytes decode to true for any nonzero value.
            sendBean.setDistributedGalleryState(source.readByte() != 0);
            sendBean.setFromThirdShare(source.readByte() != 0);
            return sendBean;
        }

        @Override
        public SendBean[] newArray(int size) {
            return new SendBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            ElneDorLog.logError(TAG, "writeToParcel\uff0c dest is null");
            return;
        }
        dest.writeList(mUriList);
        if (mStringText == null) {
            mStringText = "";
        }
        dest.writeString(mStringText.toString());
        dest.writeInt(mSendType);
        dest.writeLong(mTotalSize);
        dest.writeLong(mTotalNum);
        // Null query strings are written as empty strings, and the fields themselves are left
        // unchanged.
        dest.writeString(mSelectedQueryUri == null ? "" : mSelectedQueryUri);
        dest.writeString(mSelectedQueryId == null ? "" : mSelectedQueryId);
        dest.writeString(mAlbumCountUri == null ? "" : mAlbumCountUri);
        dest.writeString(mAlbumItemsUri == null ? "" : mAlbumItemsUri);
        // Booleans are written as single bytes, 1 or 0, matching the nonzero check in the creator.
        dest.writeByte((byte) (mIsDistributedGallery ? 1 : 0));
        dest.writeByte((byte) (mIsFromThirdShare ? 1 : 0));
    }
}
