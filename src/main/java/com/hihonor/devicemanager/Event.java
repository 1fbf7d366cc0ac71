/*
 * Parcelable report of a device service event: a string id plus a value of any type that
 * Parcel.writeValue supports, parceled in that order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event a device service reported: its id and value.
 */
public class Event implements Parcelable {
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private final String eventId;

    /**
     * Untyped so that any value a parcel can write fits here; readValue restores parcelable values
     * with this class's class loader.
     */
    private final Object eventValue;

    public Event(String eventId, Object eventValue) {
        this.eventId = eventId;
        this.eventValue = eventValue;
    }

    protected Event(Parcel in) {
        eventId = in.readString();
        eventValue = in.readValue(getClass().getClassLoader());
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeValue(eventValue);
    }

    @Override
    public String toString() {
        // Only the id is printed; the value is kept out of the string.
        return "{evtId=" + eventId + "}";
    }
}
