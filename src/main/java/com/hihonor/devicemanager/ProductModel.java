/*
 * Carries a product id and a model string across Binder: writeToParcel writes the two strings in a
 * fixed order, and CREATOR reads them back in that same order to build a new instance.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The model of a product: its product id and its model definition (JSON).
 */
public class ProductModel implements Parcelable {
    public static final Parcelable.Creator<ProductModel> CREATOR = new Parcelable.Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString gives productId and
            // the second gives model, which matches the write order in writeToParcel.
            return new ProductModel(source.readString(), source.readString());
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    private final String productId;

    private final String model;

    public ProductModel(String productId, String model) {
        this.productId = productId;
        this.model = model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(model);
    }
}
