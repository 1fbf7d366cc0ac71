/*
 * Carries shared content (a type code, a list of media Uris, a text and an extras Bundle) as a
 * Parcelable that can be written to a Parcel and rebuilt from it. writeToParcel and the private
 * Parcel constructor must keep the same order (type, uris, text, extras), because the parcel
 * stores no field names.
 */
package app.share;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * 分享的数据实体类<br>
 * 保存分享的数据类型、媒体文件的uri、文件的文本类型,例如：分享视频时，该视频的文件描述。<br>
 */
public class ShareData implements Parcelable {
    private int type = 0;
    private List<Uri> uris;
    private CharSequence text;
    private Bundle extras;

    public CharSequence getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public Bundle getExtras() {
        return extras;
    }

    public List<Uri> getUris() {
        return uris;
    }

    /**
     * 设置分享的类型
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setUris(List<Uri> uris) {
        this.uris = uris;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The text flag comes from TextUtils.isEmpty, so it is true for empty as well as null
        // text, and the text itself is never printed.
        sb.append("type").append(type).append(", uris size = ").append(uris == null ? "null" : uris.size())
                .append(", text is null: ").append(TextUtils.isEmpty(text));
        return sb.toString();
    }

    public ShareData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeList(uris);
        // Null text is replaced by an empty string on this object itself, so getText then returns
        // "" and the rebuilt copy reads "" too; toString also drops any styling spans.
        if (text == null) {
            text = "";
        }
        out.writeString(text.toString());
        out.writeBundle(extras);
    }

    public static final Creator<ShareData> CREATOR = new Creator<ShareData>() {
        @Override
        public ShareData createFromParcel(Parcel in) {
            if (in == null) {
                Log.e("ShareData", "createFromParcel, source is null");
                return null;
            }
            return new ShareData(in);
        }

        @Override
        public ShareData[] newArray(int size) {
            return new ShareData[size];
        }
    };

    private ShareData(Parcel in) {
        type = in.readInt();
        // A null list written by writeList reads back as null; otherwise an ArrayList is rebuilt,
        // using Uri's class loader for its elements.
        uris = in.readArrayList(Uri.class.getClassLoader());
        text = in.readString();
        extras = in.readBundle();
    }
}
