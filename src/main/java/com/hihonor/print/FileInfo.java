/*
 * Parcelable description of one file to print: URI, path, size, display name and MIME type, filled
 * in by Common's parsers through package-private setters. Name and MIME type default to empty and
 * their setters ignore null, while setPath turns null into "", so the path is null only before it
 * is set or when read from a parcel.
 */
package com.hihonor.print;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {

    private Uri uri;

    private String path;

    private long fileSize;

    private String fileName = "";

    private String mimeType = "";

    FileInfo() {
    }

    /**
     * Shallow copy; Uri and String are immutable, so the copy shares nothing that can change.
     */
    public FileInfo copy() {
        FileInfo info = new FileInfo();
        info.uri = uri;
        info.path = path;
        info.fileSize = fileSize;
        info.fileName = fileName;
        info.mimeType = mimeType;
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileInfo)) {
            return false;
        }

        FileInfo fileInfo = (FileInfo) o;

        if (fileSize != fileInfo.fileSize) {
            return false;
        }
        if (path != null && path.equals(fileInfo.path)) {
            return fileName.equals(fileInfo.fileName);
        }
        return false;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals, so equal objects hash equally; the long size is
        // folded to an int by XOR of its two halves.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + fileName.hashCode();
        return result;
    }

    void setFileName(String fileName) {
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    void setMimeType(String mimeType) {
        if (mimeType != null) {
            this.mimeType = mimeType;
        }
    }

    public void setPath(String path) {
        if (path != null) {
            this.path = path;
        } else {
            this.path = "";
        }
    }

    void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Hides the path entirely and shows only the back half of the name, which is empty unless
        // Common's user-type check passes.
        return "FileInfo{" +
                "uri=" + uri +
                ", fileSize=" + fileSize +
                ", file path is null ? " + (path == null) +
                ", fileName='" + Common.toBackHalfString(fileName) + '\'' +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order uri, path, size, name, MIME type must match the Parcel constructor below.
        parcel.writeParcelable(uri, i);
        parcel.writeString(path);
        parcel.writeLong(fileSize);
        parcel.writeString(fileName);
        parcel.writeString(mimeType);
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    protected FileInfo(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        fileSize = in.readLong();
        fileName = in.readString();
        mimeType = in.readString();
    }
}
