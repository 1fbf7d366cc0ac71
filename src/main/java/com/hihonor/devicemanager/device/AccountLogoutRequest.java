/*
 * Carries a single binder callback across a Parcel for a logout call. The caller sets the binder
 * with setCallback, and writeToParcel writes it as a strong binder. The CREATOR rebuilds the
 * object through the protected Parcel constructor, which reads that one binder back.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class AccountLogoutRequest implements Parcelable {
    public static final Parcelable.Creator<AccountLogoutRequest> CREATOR = new Parcelable.Creator<AccountLogoutRequest>() {
        @Override // android.os.Parcelable.Creator
        public AccountLogoutRequest createFromParcel(Parcel parcel) {
            return new AccountLogoutRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public AccountLogoutRequest[] newArray(int i) {
            return new AccountLogoutRequest[i];
        }
    };
    private IBinder callback;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public IBinder getCallback() {
        return this.callback;
    }

    public void setCallback(IBinder callback) {
        this.callback = callback;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // A null callback is written as a null binder, so the reading side gets null back rather
        // than failing.
        parcel.writeStrongBinder(this.callback);
    }

    public AccountLogoutRequest() {
    }

    protected AccountLogoutRequest(Parcel parcel) {
        this.callback = parcel.readStrongBinder();
    }
}
