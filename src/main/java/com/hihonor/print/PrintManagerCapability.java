/*
 * Holds the file types a print service supports and sends them across processes as a Parcelable.
 * Instances come either from Builder, which fills a privately constructed instance, or from the
 * Parcel constructor. After that, the list is read only through a getter that returns a copy.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * print service capability
 */
public class PrintManagerCapability implements Parcelable {
    public static final Creator<PrintManagerCapability> CREATOR =
            new Creator<PrintManagerCapability>() {
                @Override
                public PrintManagerCapability createFromParcel(Parcel in) {
                    return new PrintManagerCapability(in);
                }

                @Override
                public PrintManagerCapability[] newArray(int size) {
                    return new PrintManagerCapability[size];
                }
            };

    /**
     * support file type
     */
    private List<FileType> mSupportFileType;

    /**
     * Stores the given list as is; only Builder reaches it.
     */
    private void setSupportFileType(List<FileType> fileTypes) {
        mSupportFileType = fileTypes;
    }

    /**
     * get support file type
     *
     * @return support file type list
     */
    public List<FileType> getSupportFileType() {
        // Returns a fresh list, empty when nothing was set, so callers cannot change the stored
        // types through it.
        List<FileType> arrayList = new ArrayList<>();
        if (mSupportFileType != null) {
            arrayList.addAll(mSupportFileType);
        }
        return arrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list must hold elements that readList in the Parcel constructor can rebuild with the
        // FileType loader.
        dest.writeList(mSupportFileType);
    }

    private PrintManagerCapability() {
    }

    protected PrintManagerCapability(Parcel in) {
        // Starts with an empty list that readList then fills.
        this.mSupportFileType = new ArrayList<>();
        in.readList(mSupportFileType, FileType.class.getClassLoader());
    }

    /**
     * PrintManagerCapability Builder
     */
    public static final class Builder {
        /**
         * One instance per Builder; build() returns that same object each time, so a later
         * setSupportFileType also changes instances already built.
         */
        private final PrintManagerCapability mPrintManagerCapability;

        public Builder() {
            mPrintManagerCapability = new PrintManagerCapability();
        }

        /**
         * set support file type
         *
         * @param fileTypes fileTypes
         * @return builder
         */
        public Builder setSupportFileType(FileType[] fileTypes) {
            // Copies the array into a new list, keeping its order; a null array makes
            // Collections.addAll throw NullPointerException.
            List<FileType> arrayList = new ArrayList<>();
            Collections.addAll(arrayList, fileTypes);
            mPrintManagerCapability.setSupportFileType(arrayList);
            return this;
        }

        /**
         * build
         *
         * @return PrintManagerCapability
         */
        public PrintManagerCapability build() {
            return mPrintManagerCapability;
        }
    }
}
