package com.hihonor.nearbysdk.DTCP.fileinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's preview of an incoming file share (com.hihonor.nearbysdk.DTCP.fileinfo
 * .BaseFilePreviewInfo): kind, first file's name, count, total size, source, thumbnail and the sender's
 * transfer-protocol version.
 */
public class BaseFilePreviewInfo extends BasePreviewInfo {
    public static final Parcelable.Creator<BaseFilePreviewInfo> CREATOR =
            new Parcelable.Creator<BaseFilePreviewInfo>() {
                @Override
                public BaseFilePreviewInfo createFromParcel(Parcel in) {
                    return new BaseFilePreviewInfo(in);
                }

                @Override
                public BaseFilePreviewInfo[] newArray(int size) {
                    return new BaseFilePreviewInfo[size];
                }
            };

    private String type;
    private String fileName;
    private long fileSize;
    private int fileNum;
    private String source;
    private String extra;
    private byte[] thumbnail;
    private int peerDtcpVersion;

    protected BaseFilePreviewInfo() {
    }

    public BaseFilePreviewInfo(String sender, String type, String fileName, long fileSize, int fileNum,
            String source, String extra) {
        this(sender, type, fileName, fileSize, fileNum, source, extra, null, 0);
    }

    public BaseFilePreviewInfo(String sender, String type, String fileName, long fileSize, int fileNum,
            String source, String extra, byte[] thumbnail, int peerDtcpVersion) {
        super(sender);
        this.type = type;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileNum = fileNum;
        this.source = source;
        this.extra = extra;
        this.thumbnail = thumbnail;
        this.peerDtcpVersion = peerDtcpVersion;
    }

    protected BaseFilePreviewInfo(Parcel in) {
        super(in);
        type = in.readString();
        fileName = in.readString();
        fileSize = in.readLong();
        fileNum = in.readInt();
        source = in.readString();
        extra = in.readString();
        thumbnail = in.createByteArray();
        peerDtcpVersion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(fileName);
        dest.writeLong(fileSize);
        dest.writeInt(fileNum);
        dest.writeString(source);
        dest.writeString(extra);
        dest.writeByteArray(thumbnail);
        dest.writeInt(peerDtcpVersion);
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getFileNum() {
        return fileNum;
    }

    public String getSource() {
        return source;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public int getPeerDtcpVersion() {
        return peerDtcpVersion;
    }
}
