package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each constant lists the file extensions it accepts, in lower case, because parseFileTypeBySuffix
 * lowercases the suffix before the lookup.
 */
public enum FileType implements Parcelable {
    PDF("pdf"),
    TXT("txt"),
    TIFF("tiff", "tif"),
    JPEG("jpeg", "jpg", "jpe"), PNG("png"),
    BMP("bmp"),
    WEBP("webp"),
    WBMP("wbmp", "wbm"),
    GIF("gif"),
    HEIC("heic", "heif"),
    DNG("dng");

    // List file extension mapped to FileType
    private static final Map<String, FileType> sFileTypeExtMap = new HashMap<String, FileType>();
    private static final String TAG = "FileType";

    public static final Creator<FileType> CREATOR = new Creator<FileType>() {
        @Override
        public FileType createFromParcel(Parcel in) {
            // The parcel carries only the constant's name, so renaming a constant breaks reading
            // parcels written by the other side. valueOf throws IllegalArgumentException for a
            // name it doesn't know.
            return valueOf(in.readString());
        }

        @Override
        public FileType[] newArray(int size) {
            return new FileType[size];
        }
    };

    /*
     * Initialize a map from extension to file type
     */
    static {
        for (FileType eType : FileType.values()) {
            for (String ext : eType.mType) {
                // An extension listed under two constants would map to the later one.
                sFileTypeExtMap.put(ext, eType);
            }
        }
    }

    // The accepted extensions for current file type
    String[] mType;

    /*
     * enum parameter
     */
    FileType(String... values) {
        mType = values.clone();
    }

    /**
     * parse file type by file name
     *
     * @param filepath file name
     * @return file type, or null if the extension is missing or unknown
     */
    public static FileType parseFileTypeBySuffix(String filepath) {
        // With no dot, or with a trailing dot, the suffix is empty and the lookup returns null.
        // For example "a.JPG" becomes "jpg", which gives JPEG. Locale.US keeps the lowercasing
        // independent of the device locale.
        String suffix = "";
        int index = filepath.lastIndexOf('.');
        if (index >= 0) {
            suffix = filepath.substring(index + 1);
        }

        HwLog.d(TAG, "filepath: " + Common.toBackHalfString(filepath));

        /*
         * Return file type bound to extension
         */
        return sFileTypeExtMap.get(suffix.toLowerCase(Locale.US));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }

    FileType(Parcel in) {
        mType = in.createStringArray();
    }
}
