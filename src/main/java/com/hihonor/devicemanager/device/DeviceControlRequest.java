/*
 * Holds a control command for one node: a map from a key to the list of Actions to apply, plus the
 * calling package name and an ErrorCode filled in later. Requests are made through the nested
 * Builder, which collects the key-to-actions entries and hands its map to the private constructor.
 * writeToParcel sends node id, map, package name and error code, and both the Parcel constructor
 * and readFromParcel read them in the same order. getActions and getAction pick from the map for
 * callers that expect a single entry or a single action.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.devicemanager.Action;
import com.hihonor.devicemanager.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceControlRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceControlRequest> CREATOR = new Parcelable.Creator<DeviceControlRequest>() {
        @Override // android.os.Parcelable.Creator
        public DeviceControlRequest createFromParcel(Parcel parcel) {
            return new DeviceControlRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceControlRequest[] newArray(int i) {
            return new DeviceControlRequest[i];
        }
    };
    private String callingPkgName;
    /**
     * Maps keys to lists of Actions. When the request comes from Builder, this is the builder's
     * own map object, not a copy.
     */
    private Map<String, List<Action>> controlProperties;
    private ErrorCode errorCode;
    private String nodeId;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public Map<String, List<Action>> getControlProperties() {
        return this.controlProperties;
    }

    public Map<String, List<Action>> getActionMap() {
        return this.controlProperties;
    }

    /**
     * Returns the action list of whichever entry the map's iterator yields first, which for the
     * HashMap used here is not tied to insertion order. An empty map gives an empty list.
     */
    public List<Action> getActions() {
        for (Map.Entry<String, List<Action>> entry : this.controlProperties.entrySet()) {
            return this.controlProperties.get(entry.getKey());
        }
        return Collections.emptyList();
    }

    /**
     * Walks the entries and returns the first action of the first entry whose key is non-empty and
     * whose list is non-null and non-empty. For example, an entry with an empty key is skipped
     * even if it has actions. If no entry qualifies, a new default Action is returned, never null.
     */
    public Action getAction() {
        List<Action> list;
        Iterator<Map.Entry<String, List<Action>>> it = this.controlProperties.entrySet().iterator();
        while (true) {
            if (it.hasNext()) {
                Map.Entry<String, List<Action>> next = it.next();
                if (!(next == null || TextUtils.isEmpty(next.getKey()) || (list = this.controlProperties.get(next.getKey())) == null || list.isEmpty())) {
                    return list.get(0);
                }
            } else {
                break;
            }
        }
        return new Action();
    }

    /**
     * Merges into the existing map, so keys already present are overwritten and the others are
     * kept.
     */
    public void setAction(Map<String, List<Action>> map) {
        this.controlProperties.putAll(map);
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
    }

    public String getCallingPkgName() {
        return this.callingPkgName;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public void readFromParcel(Parcel parcel) {
        this.nodeId = parcel.readString();
        // readHashMap returns a new map, which replaces the current one rather than merging into
        // it.
        this.controlProperties = parcel.readHashMap(Action.class.getClassLoader());
        this.callingPkgName = parcel.readString();
        this.errorCode = (ErrorCode) parcel.readParcelable(getClass().getClassLoader());
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.nodeId);
        parcel.writeMap(this.controlProperties);
        parcel.writeString(this.callingPkgName);
        parcel.writeParcelable(this.errorCode, 0);
    }

    public static final class Builder {
        /**
         * A later setAction call on the same key replaces the earlier list. The single-action
         * overload wraps the action in an immutable one-element list.
         */
        private final Map<String, List<Action>> controlProperties = new HashMap();
        private final String nodeId;
        private final String callingPkgName;

        public Builder(String nodeId, String callingPkgName) {
            this.nodeId = nodeId;
            this.callingPkgName = callingPkgName;
        }

        public Builder setAction(String key, Action action) {
            this.controlProperties.put(key, Collections.singletonList(action));
            return this;
        }

        public Builder setAction(String key, List<Action> list) {
            this.controlProperties.put(key, list);
            return this;
        }

        public Builder setAction(Map<String, List<Action>> map) {
            this.controlProperties.putAll(map);
            return this;
        }

        public DeviceControlRequest build() {
            return new DeviceControlRequest(this.nodeId, this.controlProperties, this.callingPkgName);
        }
    }

    private DeviceControlRequest(String nodeId, Map<String, List<Action>> controlProperties, String callingPkgName) {
        this.nodeId = nodeId;
        this.controlProperties = controlProperties;
        this.callingPkgName = callingPkgName;
    }

    protected DeviceControlRequest(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.controlProperties = new HashMap();
        parcel.readMap(this.controlProperties, Action.class.getClassLoader());
        this.callingPkgName = parcel.readString();
        this.errorCode = (ErrorCode) parcel.readParcelable(getClass().getClassLoader());
    }
}
