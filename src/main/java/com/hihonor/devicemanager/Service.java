/*
 * Models a device service: an id and a title, maps of properties, events and actions keyed by id,
 * and a service-level error code. The maps are created once and never replaced; set methods only
 * add or overwrite entries and skip null input. The getters hand out the live maps, while the
 * obtain list methods return copies. The whole object is parceled field by field and mapped to
 * JSON under the listed keys.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DMLog;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service
 */
public class Service extends DeepCloneable implements Parcelable {
    private static final String TAG = "Service";

    public Service(String serviceId) {
        this.serviceId = serviceId;
    }

    public Service() {
        super();
    }

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {

        @Override
        public Service createFromParcel(Parcel source) {
            return new Service(source);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * 服务ID,根据模板定义的字段解析
     */
    @JSONField(name = "serviceId")
    private String serviceId;

    /**
     * 服务标题
     */
    @JSONField(name = "title")
    private String title;

    /**
     * 服务下的属性map
     */
    @JSONField(name = "properties")
    private final Map<String, Property> properties = new HashMap<>();

    /**
     * 服务下的事件map
     */
    @JSONField(name = "events")
    private final Map<String, Event> events = new HashMap<>();

    /**
     * 服务下的行为map
     */
    @JSONField(name = "actions")
    private final Map<String, Action> actions = new HashMap<>();

    /**
     * 服务级错误码
     */
    @JSONField(name = "errorCode")
    private int errorCode;

    /**
     * Reads in the order writeToParcel writes; readMap fills the existing final maps, using each
     * value class's loader to rebuild the entries.
     */
    protected Service(Parcel in) {
        this.serviceId = in.readString();
        this.title = in.readString();
        in.readMap(this.properties, Property.class.getClassLoader());
        in.readMap(this.events, Event.class.getClassLoader());
        in.readMap(this.actions, Action.class.getClassLoader());
        this.errorCode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(serviceId);
        dest.writeString(title);
        // writeMap writes the entry count, then each key and value; the readMap calls in the
        // parcel constructor depend on this layout and order.
        dest.writeMap(properties);
        dest.writeMap(events);
        dest.writeMap(actions);
        dest.writeInt(errorCode);
    }

    /**
     * getErrorCode
     *
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 根据属性Id获取{@link Property}
     *
     * @param propertyId 属性Id
     * @return {@link Property}
     */
    public Property obtainProperty(String propertyId) {
        return this.properties.get(propertyId);
    }

    /**
     * 根据事件Id获取{@link Event}
     *
     * @param eventId 事件Id
     * @return {@link Event}
     */
    public Event obtainEvent(String eventId) {
        return this.events.get(eventId);
    }

    /**
     * 获取{@link Event}列表
     *
     * @return {@link Event} 列表
     */
    public List<Event> obtainEventList() {
        // A new list on each call, so changing it leaves the map untouched; its order follows
        // HashMap iteration and is not fixed.
        return new ArrayList<>(this.events.values());
    }

    /**
     * 根据行为Id获取{@link Action}
     *
     * @param actionId 行为Id
     * @return {@link Action}
     */
    public Action obtainAction(String actionId) {
        return this.actions.get(actionId);
    }

    /**
     * 获取{@link Action}列表
     *
     * @return {@link Action}列表
     */
    public List<Action> obtainActionList() {
        return new ArrayList<>(this.actions.values());
    }

    /**
     * The live map, so changes made through it affect this service and what is parceled.
     */
    public Map<String, Action> getActions() {
        return actions;
    }

    public Map<String, Event> getEvents() {
        return events;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }

    /**
     * Null is ignored without logging; otherwise entries are added on top of existing ones, and
     * matching ids are replaced.
     */
    public void setActions(Map<String, Action> actions) {
        if (actions == null) {
            return;
        }

        this.actions.putAll(actions);
    }

    /**
     * Stores the pair as given, with no check on id or action.
     */
    public void setActions(String id, Action action) {
        this.actions.put(id, action);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setEvent(String id, Event event) {
        // A null or empty id, or a null event, is logged and dropped, so this method never adds
        // such an entry.
        if (TextUtils.isEmpty(id) || event == null) {
            DMLog.e(TAG, "setEvent: invalid args");
            return;
        }
        this.events.put(id, event);
    }

    /**
     * 设置服务下的events列表
     *
     * @param events events列表
     */
    public void setEvents(List<Event> events) {
        if (events == null || events.isEmpty()) {
            DMLog.e(TAG, "setEvents: invalid event list args");
            return;
        }
        // Each non-null event is keyed by its own getEventId, so two events with the same id leave
        // only the later one; null elements are skipped without logging.
        events.forEach(i -> {
            if (i != null) {
                this.events.put(i.getEventId(), i);
            }
        });
    }

    public void setEvents(Map<String, Event> events) {
        if (events == null || events.isEmpty()) {
            DMLog.e(TAG, "setEvents: invalid event map args");
            return;
        }

        this.events.putAll(events);
    }

    /**
     * 设置服务下的properties属性
     *
     * @param properties 属性列表
     */
    public void setProperties(List<Property> properties) {
        if (properties == null || properties.isEmpty()) {
            DMLog.e(TAG, "setProperties: invalid property list args");
            return;
        }

        // Keyed by getPropertyId; for example, the list [A with id "x", B with id "x"] leaves only
        // B under "x".
        properties.forEach(i -> {
            if (i != null) {
                this.properties.put(i.getPropertyId(), i);
            }
        });
    }

    public void setProperties(Map<String, Property> properties) {
        if (properties == null || properties.isEmpty()) {
            DMLog.e(TAG, "setProperties: invalid property map args");
            return;
        }

        this.properties.putAll(properties);
    }

    public void setProperty(String id, Property property) {
        if (TextUtils.isEmpty(id) || property == null) {
            DMLog.e(TAG, "setProperty: invalid args");
            return;
        }
        // Here the key is the given id, which need not match the property's own id.
        this.properties.put(id, property);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Each map prints through its own toString, so property values appear in their
        // Property.toString form.
        return "{" + "svcId=" + this.serviceId
                + ", properties=" + this.properties
                + ", evnts=" + this.events
                + ", acts=" + this.actions
                + ", title=" + this.title
                + ", errCode=" + this.errorCode
                + "}";
    }
}
