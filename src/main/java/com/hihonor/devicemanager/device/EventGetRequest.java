/*
 * Carries one device's event query through a Binder call and back. The caller sets the node id and
 * the event ids per service id, and the service fills serviceIdEventsMap. readFromParcel
 * overwrites all three fields from a parcel, so the same object can be refreshed from the reply.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads events of one device: the event ids asked for, by service id. The service fills in the
 * events found, by service id.
 */
public class EventGetRequest implements Parcelable {
    public static final Parcelable.Creator<EventGetRequest> CREATOR = new Parcelable.Creator<EventGetRequest>() {
        @Override
        public EventGetRequest createFromParcel(Parcel source) {
            // readFromParcel replaces the null node id and both maps, so nothing set by this
            // constructor survives into the result.
            EventGetRequest request = new EventGetRequest(null);
            request.readFromParcel(source);
            return request;
        }

        @Override
        public EventGetRequest[] newArray(int size) {
            return new EventGetRequest[size];
        }
    };

    private String nodeId;

    private Map<String, List<String>> serviceIdEventIdsMap = new HashMap<>();

    private Map<String, List<Event>> serviceIdEventsMap;

    public EventGetRequest(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setServiceIdEventIdsMap(Map<String, List<String>> serviceIdEventIdsMap) {
        this.serviceIdEventIdsMap = serviceIdEventIdsMap;
    }

    public Map<String, List<Event>> getServiceIdEventsMap() {
        return serviceIdEventsMap;
    }

    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel in) {
        nodeId = in.readString();
        serviceIdEventIdsMap = in.readHashMap(getClass().getClassLoader());
        // Event's class loader lets the parcel rebuild the Event objects held in the lists; a null
        // map written by writeMap comes back as null.
        serviceIdEventsMap = in.readHashMap(Event.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeMap(serviceIdEventIdsMap);
        dest.writeMap(serviceIdEventsMap);
    }
}
