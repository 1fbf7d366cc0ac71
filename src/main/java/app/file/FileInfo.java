/*
 * Describes one file (URI, path, size, display name, MIME type and FileType) and carries it
 * between Android components as a Parcelable. FileUtils in this package fills instances through
 * the package-private constructor and setters, and other code reads them through the public
 * getters. writeToParcel and the Parcel constructor must keep the same field order. equals and
 * hashCode use only size, path and name.
 */
package app.file;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import app.elnedor.utils.ElneDorLog;

public class FileInfo implements Parcelable {
    /**
     * Rebuilds instances through the protected Parcel constructor, so a parcel must have been
     * written by writeToParcel.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel parcel) {
            return new FileInfo(parcel);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
    private long fileSize;
    private FileType fileType;
    /**
     * These non-empty defaults let hashCode and toString work before any setter runs; the string
     * setters ignore null so the defaults are never replaced by null.
     */
    private String mimeType = "";
    private String fileName = "";
    private String path = "";
    private Uri uri;

    FileInfo() {
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public FileType getFileType() {
        return this.fileType;
    }

    void setFileName(String name) {
        if (name != null) {
            this.fileName = name;
        }
    }

    void setFileSize(long size) {
        this.fileSize = size;
    }

    /**
     * Two instances with the same size, path and name are equal even when their URI, MIME type or
     * FileType differ.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FileInfo)) {
            return false;
        }
        FileInfo that = (FileInfo) object;
        if (!Objects.equals(Long.valueOf(this.fileSize), Long.valueOf(that.fileSize))) {
            return false;
        }
        if (!Objects.equals(this.path, that.path)) {
            return false;
        }
        return Objects.equals(this.fileName, that.fileName);
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    void setMimeType(String mime) {
        if (mime != null) {
            this.mimeType = mime;
        }
    }

    public void setPath(String path) {
        if (path != null) {
            this.path = path;
        }
    }

    /**
     * Hashes the same three fields equals compares, so equal objects hash alike; the long size is
     * folded to an int by XOR of its high and low 32 bits, as Long.hashCode does.
     */
    @Override
    public int hashCode() {
        return (((this.path.hashCode() * 31) + ((int) (this.fileSize ^ (this.fileSize >>> 32)))) * 31) + this.fileName.hashCode();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: uri, path, size, name, MIME
     * type, FileType. Reordering either side shifts every later field; a null parcel is logged and
     * the defaults stay.
     */
    protected FileInfo(Parcel in) {
        if (in == null) {
            ElneDorLog.logError("ShareFileInfo", "ShareFileInfo, in is null");
            return;
        }
        this.uri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        this.path = in.readString();
        this.fileSize = in.readLong();
        this.fileName = in.readString();
        this.mimeType = in.readString();
        this.fileType = (FileType) in.readParcelable(FileType.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null destination is logged and nothing is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            ElneDorLog.logError("ShareFileInfo", "writeToParcel, dest is null");
            return;
        }
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.path);
        dest.writeLong(this.fileSize);
        dest.writeString(this.fileName);
        dest.writeString(this.mimeType);
        dest.writeParcelable(this.fileType, flags);
    }

    void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "FileInfo{mUri=" + this.uri + ", mPath='" + this.path + "', mFileSize=" + this.fileSize + ", mFileName='" + this.fileName + "', mMimeType='" + this.mimeType + "'}";
    }
}
