/*
 * Packages a characteristic read for one node so it can cross a binder boundary. The public
 * constructor takes the node id, the characteristic and a RemoteCallableFuture. writeToParcel
 * sends them as a string, a nested Parcelable and a strong binder, and both the protected Parcel
 * constructor and readFromParcel read them back in that same order. The future travels as a
 * binder, so the receiving side gets a binder handle to the caller's future rather than the future
 * object itself.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.RemoteCallableFuture;

public class CharacteristicReadRequest implements Parcelable {
    private static final String TAG = "ChrtReadRqt";
    public static final Parcelable.Creator<CharacteristicReadRequest> CREATOR = new Parcelable.Creator<CharacteristicReadRequest>() {
        @Override // android.os.Parcelable.Creator
        public CharacteristicReadRequest createFromParcel(Parcel parcel) {
            return new CharacteristicReadRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CharacteristicReadRequest[] newArray(int i) {
            return new CharacteristicReadRequest[i];
        }
    };
    private Characteristic characteristic;
    private IBinder future;
    private String nodeId;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public CharacteristicReadRequest(String nodeId, Characteristic characteristic, RemoteCallableFuture<byte[]> future) {
        this.nodeId = nodeId;
        this.characteristic = characteristic;
        // The future is kept in its IBinder form, so getFuture hands back the binder, not the
        // typed future.
        this.future = future;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public Characteristic getCharacteristic() {
        return this.characteristic;
    }

    public IBinder getFuture() {
        return this.future;
    }

    /**
     * Fills an existing instance. The read order must stay in step with writeToParcel and the
     * Parcel constructor, or every field after the first mismatch is misread.
     */
    public void readFromParcel(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.characteristic = (Characteristic) parcel.readParcelable(Characteristic.class.getClassLoader());
        this.future = parcel.readStrongBinder();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.nodeId);
        parcel.writeParcelable(this.characteristic, 0);
        parcel.writeStrongBinder(this.future);
    }

    protected CharacteristicReadRequest(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.characteristic = (Characteristic) parcel.readParcelable(Characteristic.class.getClassLoader());
        this.future = parcel.readStrongBinder();
    }
}
