/*
 * Parcelable holder of a device service action: an action id and a map of parameters, written to
 * and read from a Parcel in that order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * An action of a device service: its id and its parameters.
 */
public class Action implements Parcelable {
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    private String actionId;

    /**
     * This map is final and starts empty. The parcel constructor fills it in place with readMap,
     * so its values must be types that Parcel.writeMap can write.
     */
    private final Map<String, Object> params = new HashMap<>();

    public Action() {
    }

    protected Action(Parcel in) {
        actionId = in.readString();
        // Uses this class's class loader to rebuild any parcelable values in the map.
        in.readMap(params, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionId);
        dest.writeMap(params);
    }
}
