/*
 * Lists the recognised file kinds, each with the lower-case extensions that identify it, and
 * resolves a file name to its kind through a static extension map filled when the enum loads. It
 * parcels by writing the constant's name and reads it back through valueOf.
 */
package app.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum FileType implements Parcelable {
    PDF("pdf"),
    TXT("txt"),
    TIFF("tiff", "tif"),
    JPEG("jpeg", "jpg"),
    PNG("png"),
    BMP("bmp"),
    WEBP("webp"),
    WBMP("wbmp", "wbm"),
    GIF("gif"),
    HEIC("heic", "heif"),
    DNG("dng"),
    /**
     * This constant lists no extensions, so it never enters the map and fromFileName never returns
     * it.
     */
    TEXT;
    
    public static final Parcelable.Creator<FileType> CREATOR = new Parcelable.Creator<FileType>() {
        @Override
        public FileType createFromParcel(Parcel parcel) {
            if (parcel == null) {
                return null;
            }
            // valueOf throws IllegalArgumentException for a string that names no constant.
            return FileType.valueOf(parcel.readString());
        }

        @Override
        public FileType[] newArray(int size) {
            return new FileType[size];
        }
    };
    private static final Map<String, FileType> EXTENSION_MAP = new HashMap<>();
    String[] extensions;

    static {
        // Each extension becomes a key pointing at its constant, so a kind with two extensions,
        // such as JPEG, is reachable through both.
        for (FileType fileType : values()) {
            for (String str : fileType.extensions) {
                EXTENSION_MAP.put(str, fileType);
            }
        }
    }

    private FileType(String... extensions2) {
        if (extensions2 != null) {
            this.extensions = (String[]) extensions2.clone();
        }
    }

    /**
     * Takes the text after the last dot, lower-cased with the English locale: "Scan.JPG" gives
     * "jpg" and so JPEG. A null name, a name with no dot, a name ending in a dot and any extension
     * not listed above all give null, because no constant lists an empty extension.
     */
    public static FileType fromFileName(String fileName) {
        String extension = "";
        if (fileName == null) {
            return EXTENSION_MAP.get("");
        }
        int index = fileName.lastIndexOf('.');
        if (index >= 0) {
            extension = fileName.substring(index + 1);
        }
        return EXTENSION_MAP.get(extension.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeString(name());
        }
    }
}
