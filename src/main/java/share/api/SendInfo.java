/*
 * Holds what is to be shared: a send type, a list of URIs, text, a source value and an extras
 * bundle. It flattens these to a Parcel so they can travel in the send transaction, and
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package share.api;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SendInfo implements Parcelable {
    public static final Parcelable.Creator<SendInfo> CREATOR = new Parcelable.Creator<SendInfo>() {

        @Override // android.os.Parcelable.Creator
        public SendInfo createFromParcel(Parcel parcel) {
            return new SendInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public SendInfo[] newArray(int i) {
            return new SendInfo[i];
        }
    };
    private Bundle extras;
    private int sendSrc;
    private int sendType;
    private CharSequence text;
    private List<Uri> uriList;

    public SendInfo() {}

    public int describeContents() {
        return 0;
    }

    public CharSequence getText() {
        return this.text;
    }

    public List<Uri> getUriList() {
        return this.uriList;
    }

    @Override
    public String toString() {
        return "SendInfo{sendType=" + this.sendType + ", mUriList=" + this.uriList + ", mStringText=" + this.text
                + ", sendSrc=" + this.sendSrc + ", extPara=" + this.extras + "}";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here is the wire format: sendType, URIs, text, sendSrc, extras, read back in
        // exactly this order by the constructor below.
        parcel.writeInt(this.sendType);
        parcel.writeTypedList(this.uriList);
        CharSequence charSequence = this.text;
        // Only the plain string form of the text is kept, so any styling in a CharSequence is
        // lost, and a null text is written as a null string.
        parcel.writeString(charSequence == null ? null : charSequence.toString());
        parcel.writeInt(this.sendSrc);
        parcel.writeBundle(this.extras);
    }

    protected SendInfo(Parcel parcel) {
        this.sendType = parcel.readInt();
        // The list is created before reading, so uriList is never null after unparceling.
        this.uriList = new ArrayList<>();
        parcel.readTypedList(this.uriList, Uri.CREATOR);
        this.text = parcel.readString();
        this.sendSrc = parcel.readInt();
        // The extras bundle is read with this class's loader so that Parcelable values inside it
        // can be resolved.
        this.extras = parcel.readBundle(getClass().getClassLoader());
    }
}
