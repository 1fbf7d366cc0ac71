/*
 * Keeps a printer's id, name, connection type and a copy of the given file-type list, and parcels
 * them in that order, with the list written as a typed list and read back through
 * FileType.CREATOR.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the print service's printer record: the printer's id, name, connection type ("WIFI", ...)
 * and the file types it prints. The print service creates it; the app reads it and hands it back.
 */
public class HwPrinterInfo implements Parcelable {
    public static final Creator<HwPrinterInfo> CREATOR = new Creator<HwPrinterInfo>() {
        @Override
        public HwPrinterInfo createFromParcel(Parcel in) {
            PrinterId id = in.readParcelable(PrinterId.class.getClassLoader());
            String name = in.readString();
            String type = in.readString();
            List<FileType> types = new ArrayList<>();
            in.readTypedList(types, FileType.CREATOR);
            return new HwPrinterInfo(id, name, type, types);
        }

        @Override
        public HwPrinterInfo[] newArray(int size) {
            return new HwPrinterInfo[size];
        }
    };

    private final PrinterId id;
    private final String name;
    private final String printerType;
    private final List<FileType> supportFileType;

    public HwPrinterInfo(PrinterId id, String name, String printerType, List<FileType> supportFileType) {
        this.id = id;
        this.name = name;
        this.printerType = printerType;
        this.supportFileType = new ArrayList<>(supportFileType);
    }

    public PrinterId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrinterType() {
        return printerType;
    }

    public List<FileType> getSupportFileType() {
        return supportFileType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(id, flags);
        dest.writeString(name);
        dest.writeString(printerType);
        dest.writeTypedList(supportFileType);
    }

    @Override
    public String toString() {
        return "HwPrinterInfo{name=" + name + ", type=" + printerType + ", types=" + supportFileType + "}";
    }
}
