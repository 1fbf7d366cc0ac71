/*
 * Carries a characteristic write for one node across a Parcel, with its payload and a slot for the
 * outcome. The sender builds it with the node id, characteristic and bytes, and isResultSet starts
 * as false. setResult stores an ErrorCode and flips the flag, and getWriteResult reads the code
 * back. writeToParcel emits node id, characteristic, payload length, payload, result and flag, and
 * readFromParcel and the Parcel constructor consume them in that order, so the result and flag
 * survive the trip back.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.parcelabledata.ParcelableBoolean;

public class CharacteristicWriteRequest implements Parcelable {
    private static final String TAG = "ChrtWriteRqt";
    public static final Parcelable.Creator<CharacteristicWriteRequest> CREATOR = new Parcelable.Creator<CharacteristicWriteRequest>() {
        @Override // android.os.Parcelable.Creator
        public CharacteristicWriteRequest createFromParcel(Parcel parcel) {
            return new CharacteristicWriteRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CharacteristicWriteRequest[] newArray(int i) {
            return new CharacteristicWriteRequest[i];
        }
    };
    public Characteristic characteristic;
    public byte[] data;
    public String nodeId;
    /**
     * Held as a ParcelableBoolean so it can be written as a nested Parcelable next to the result.
     */
    private ParcelableBoolean isResultSet;
    private ErrorCode writeResult;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public CharacteristicWriteRequest(String nodeId, Characteristic characteristic, byte[] data) {
        this.nodeId = nodeId;
        this.characteristic = characteristic;
        this.data = data;
        this.isResultSet = new ParcelableBoolean(false);
    }

    public boolean isResultSet() {
        return this.isResultSet.getVal();
    }

    public void setResult(ErrorCode writeResult) {
        this.writeResult = writeResult;
        // A fresh true wrapper replaces the old one instead of changing it in place.
        this.isResultSet = new ParcelableBoolean(true);
    }

    public ErrorCode getWriteResult() {
        return this.writeResult;
    }

    public void readFromParcel(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.characteristic = (Characteristic) parcel.readParcelable(Characteristic.class.getClassLoader());
        // The explicit length lets the array be sized before readByteArray, which needs an array
        // whose length matches the one it stored in the Parcel.
        this.data = new byte[parcel.readInt()];
        parcel.readByteArray(this.data);
        this.writeResult = (ErrorCode) parcel.readParcelable(ErrorCode.class.getClassLoader());
        this.isResultSet = (ParcelableBoolean) parcel.readParcelable(ParcelableBoolean.class.getClassLoader());
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        byte[] bytes;
        parcel.writeString(this.nodeId);
        parcel.writeParcelable(this.characteristic, 0);
        // A null payload is sent as zero bytes, so after a round trip data is an empty array
        // rather than null.
        if (this.data == null) {
            bytes = new byte[0];
        } else {
            bytes = this.data;
        }
        parcel.writeInt(bytes.length);
        parcel.writeByteArray(bytes);
        parcel.writeParcelable(this.writeResult, 0);
        parcel.writeParcelable(this.isResultSet, 0);
    }

    protected CharacteristicWriteRequest(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.characteristic = (Characteristic) parcel.readParcelable(Characteristic.class.getClassLoader());
        this.data = new byte[parcel.readInt()];
        parcel.readByteArray(this.data);
        this.writeResult = (ErrorCode) parcel.readParcelable(ErrorCode.class.getClassLoader());
        this.isResultSet = (ParcelableBoolean) parcel.readParcelable(ParcelableBoolean.class.getClassLoader());
    }
}
