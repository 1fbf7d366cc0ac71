/*
 * Wraps one arbitrary value as a Parcelable, leaving its encoding to Parcel.writeValue and
 * readValue, which write a type tag with the value.
 */
package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Any value Parcel.writeValue accepts, as one Parcelable (a result handed across the binder).
 */
public class ParcelableObject implements Parcelable {
    public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>() {
        @Override
        public ParcelableObject createFromParcel(Parcel source) {
            // Passing this class's loader lets readValue resolve Parcelable or Serializable
            // classes on this package's class path; a value of a type Parcel cannot write makes
            // writeValue throw on the sending side.
            return new ParcelableObject(source.readValue(ParcelableObject.class.getClassLoader()));
        }

        @Override
        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

    private final Object obj;

    public ParcelableObject(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(obj);
    }
}
