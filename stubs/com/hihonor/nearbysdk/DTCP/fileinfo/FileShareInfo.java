package com.hihonor.nearbysdk.DTCP.fileinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the nearby SDK's description of an incoming file share (com.hihonor.nearbysdk.DTCP.fileinfo
 * .FileShareInfo): its preview and one item per file.
 */
public class FileShareInfo extends BaseShareInfo {
    public static final Parcelable.Creator<FileShareInfo> CREATOR = new Parcelable.Creator<FileShareInfo>() {
        @Override
        public FileShareInfo createFromParcel(Parcel in) {
            return new FileShareInfo(in);
        }

        @Override
        public FileShareInfo[] newArray(int size) {
            return new FileShareInfo[size];
        }
    };

    private final List<FileShareInfoItem> fileItemList = new ArrayList<>();

    public FileShareInfo(BasePreviewInfo previewInfo, List<FileShareInfoItem> items) {
        super(previewInfo);
        fileItemList.addAll(items);
    }

    protected FileShareInfo(Parcel in) {
        super(in);
        for (String name : in.createStringArrayList()) {
            fileItemList.add(new FileShareInfoItem(name));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        List<String> names = new ArrayList<>();
        for (FileShareInfoItem item : fileItemList) {
            names.add(item.getFileName());
        }
        dest.writeStringList(names);
    }

    public List<FileShareInfoItem> getFileItemList() {
        return fileItemList;
    }

    /** One file of the share. */
    public static class FileShareInfoItem {
        private final String fileName;

        public FileShareInfoItem(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
