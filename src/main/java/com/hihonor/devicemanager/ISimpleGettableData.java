package com.hihonor.devicemanager;

import android.os.Parcelable;

/**
 * A parcelable id/value pair that can be compared with another by id and value.
 */
public interface ISimpleGettableData extends Parcelable {
    String obtainId();

    Object obtainValue();

    boolean equal(ISimpleGettableData simpleGettableData);
}
