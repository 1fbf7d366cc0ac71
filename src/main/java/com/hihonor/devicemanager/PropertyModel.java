/*
 * Template for one property: its id, type, default value, access and index, numeric limits,
 * maximum length, and an optional list of allowed values, each with a description. It is filled
 * from JSON under the listed keys, sent between processes as a parcel, and deep-cloned through its
 * base class. InnerValue is the element type of the allowed-value list and parcels itself the same
 * way. getValidValues reduces those entries to bare values.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * PropertyModel
 * 属性模板类
 */
public class PropertyModel extends DeepCloneable implements Parcelable {

    /**
     * All ten fields are set directly; the list reference is kept as given, so later changes to
     * the caller's list show up here.
     */
    public PropertyModel(String propertyId, Object defaultValue, List<InnerValue> validValues, String description,
        int index, int access, String type, int minValue, int maxValue, int maxLength) {
        this.propertyId = propertyId;
        this.defaultValue = defaultValue;
        this.innerValidValues = validValues;
        this.description = description;
        this.index = index;
        this.access = access;
        this.type = type;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.maxLength = maxLength;
    }

    public static final Parcelable.Creator<PropertyModel> CREATOR = new Parcelable.Creator<PropertyModel>() {

        @Override
        public PropertyModel createFromParcel(Parcel source) {
            return new PropertyModel(source);
        }

        @Override
        public PropertyModel[] newArray(int size) {
            return new PropertyModel[size];
        }
    };

    /**
     * In JSON this field uses the key id, and the allowed values below use valueList.
     */
    @JSONField(name = "id")
    private String propertyId;

    @JSONField(name = "valueList")
    private List<InnerValue> innerValidValues;

    @JSONField(name = "defaultValue")
    private Object defaultValue;

    @JSONField(name = "description")
    private String description;

    @JSONField(name = "index")
    private int index;

    @JSONField(name = "access")
    private int access;

    @JSONField(name = "type")
    private String type;

    @JSONField(name = "minValue")
    private int minValue;

    @JSONField(name = "maxValue")
    private int maxValue;

    @JSONField(name = "maxLength")
    private int maxLength;

    /**
     * Fields are read in exactly the order writeToParcel writes them; adding or moving a field
     * needs the same change in both methods, or every later field is read from the wrong position.
     */
    protected PropertyModel(Parcel in) {
        this.propertyId = in.readString();
        // Elements are rebuilt with InnerValue's class loader, which readValue needs to find the
        // InnerValue creator.
        this.innerValidValues = in.readArrayList(InnerValue.class.getClassLoader());
        // readValue may need this loader to rebuild a Parcelable default value.
        this.defaultValue = in.readValue(getClass().getClassLoader());
        this.description = in.readString();
        this.index = in.readInt();
        this.access = in.readInt();
        this.type = in.readString();
        this.minValue = in.readInt();
        this.maxValue = in.readInt();
        this.maxLength = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(propertyId);
        // writeList writes the size and then each element with writeValue; a null list is written
        // as size -1 and reads back as null.
        dest.writeList(innerValidValues);
        dest.writeValue(defaultValue);
        dest.writeString(description);
        dest.writeInt(index);
        dest.writeInt(access);
        dest.writeString(type);
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeInt(maxLength);
    }

    public PropertyModel() {
        super();
    }

    public int getAccess() {
        return access;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public String getType() {
        return type;
    }

    /**
     * getInnerValidValues
     *
     * @return InnerValue
     */
    public List<InnerValue> getInnerValidValues() {
        return innerValidValues;
    }

    /**
     * getValidValues
     *
     * @return 有效值列表
     */
    public List<Object> getValidValues() {
        // Maps each entry to its value; for example, entries (0, "off") and (1, "on") give [0, 1].
        // A null list gives an empty immutable list, so callers need no null check but cannot add
        // to the result.
        if (this.innerValidValues != null) {
            return this.innerValidValues.stream().map(i -> i.value).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInnerValidValues(List<InnerValue> innerValidValues) {
        this.innerValidValues = innerValidValues;
    }

    @Override
    public String toString() {
        // Only the id and default value are printed.
        return "{" + "pId=" + this.propertyId + ", defVal=" + this.defaultValue + "}";
    }

    /**
     * One allowed value with its description; the fields are package-visible, which lets
     * getValidValues read value directly.
     */
    public static class InnerValue extends DeepCloneable implements Parcelable {
        public InnerValue(Object value, String description) {
            this.value = value;
            this.description = description;
        }

        public InnerValue() {
            super();
        }

        @JSONField(name = "value")
        Object value;

        @JSONField(name = "description")
        String description;

        public String getDescription() {
            return description;
        }

        public Object getValue() {
            return value;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "{" + "val=" + this.value + "}";
        }

        public static final Parcelable.Creator<InnerValue> CREATOR = new Parcelable.Creator<InnerValue>() {

            @Override
            public InnerValue createFromParcel(Parcel source) {
                return new InnerValue(source);
            }

            @Override
            public InnerValue[] newArray(int size) {
                return new InnerValue[size];
            }
        };

        /**
         * Value, then description, mirroring writeToParcel.
         */
        protected InnerValue(Parcel in) {
            value = in.readValue(getClass().getClassLoader());
            description = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeValue(value);
            dest.writeString(description);
        }
    }
}
