/*
 * Bundles a share request for the binder. The setters fill it, writeToParcel sends it, and CREATOR
 * rebuilds it through the default constructor, reading type, text, uris and extras in the same
 * sequence they were written.
 */
package sharemodel;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/**
 * What a third-party app hands the one-touch service to share: a type, a text, files and extras.
 */
public class ShareRequest implements Parcelable {
    public static final Creator<ShareRequest> CREATOR = new Creator<ShareRequest>() {
        @Override
        public ShareRequest createFromParcel(Parcel in) {
            ShareRequest request = new ShareRequest();
            request.type = in.readInt();
            // Reads what TextUtils.writeToParcel wrote, so styled spans in the text can come
            // through along with the characters.
            request.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            // Pairs with writeTypedList; a list written as null comes back as null, not as an
            // empty list.
            request.uris = in.createTypedArrayList(Uri.CREATOR);
            // The bundle is read with this class's loader, so Parcelable values in extras can be
            // rebuilt.
            request.extras = in.readBundle(ShareRequest.class.getClassLoader());
            return request;
        }

        @Override
        public ShareRequest[] newArray(int size) {
            return new ShareRequest[size];
        }
    };

    private int type;

    private CharSequence text;

    private List<Uri> uris;

    private Bundle extras;

    public void setType(int type) {
        this.type = type;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setUris(List<Uri> uris) {
        this.uris = uris;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        TextUtils.writeToParcel(text, dest, flags);
        dest.writeTypedList(uris);
        dest.writeBundle(extras);
    }
}
