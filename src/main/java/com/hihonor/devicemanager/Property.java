/*
 * Holds one property value, named by a string id and carrying an arbitrary object, plus a report
 * id. It is parceled, mapped to JSON, and compared with other data through the id and value pair
 * that obtainId and obtainValue expose.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;
import com.hihonor.devicemanager.utils.PrivacyPrintUtils;

import java.util.Objects;

public class Property extends DeepCloneable implements ISimpleGettableData {

    public Property(String propertyId) {
        this.propertyId = propertyId;
    }

    public Property(String propertyId, Object propertyValue) {
        this.propertyId = propertyId;
        this.propertyValue = propertyValue;
    }

    public Property(String propertyId, Object propertyValue, long reportId) {
        this.propertyId = propertyId;
        this.propertyValue = propertyValue;
        this.reportId = reportId;
    }

    public Property() {
        super();
    }

    @Override
    public boolean equal(ISimpleGettableData simpleGettableData) {
        if (simpleGettableData == null) {
            return false;
        }
        return propertyId.equals(simpleGettableData.obtainId())
                && Objects.equals(propertyValue, simpleGettableData.obtainValue());
    }

    public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {

        @Override
        public Property createFromParcel(Parcel source) {
            return new Property(source);
        }

        @Override
        public Property[] newArray(int size) {
            return new Property[size];
        }
    };

    @JSONField(name = "propertyId")
    private String propertyId;

    /**
     * 属性下发的唯一ID
     */
    @JSONField(deserialize = false, serialize = false, name = "reportId")
    private long reportId;

    @JSONField(name = "propertyValue")
    private Object propertyValue;

    /**
     * Reads id, then value, in the order writeToParcel writes them; readValue with a null loader
     * uses the default class loader.
     */
    protected Property(Parcel in) {
        propertyId = in.readString();
        propertyValue = in.readValue(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(propertyId);
        dest.writeValue(propertyValue);
    }

    /**
     * reportId is skipped by JSON in both directions and is not parceled, so after either round
     * trip it is 0 unless set again.
     */
    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(Object propertyValue) {
        this.propertyValue = propertyValue;
    }

    @Override
    public String toString() {
        // The value is passed with its id through PrivacyPrintUtils, so how it is printed is
        // decided by that helper rather than by the raw object.
        return "{" + "pId=" + this.propertyId
                + ", pVal=" + PrivacyPrintUtils.getPriPrintPropValue(propertyId, Objects.toString(propertyValue))
                + ", rptId=" + this.reportId + "}";
    }

    @Override
    public Object obtainValue() {
        return propertyValue;
    }

    @Override
    public String obtainId() {
        return propertyId;
    }
}
