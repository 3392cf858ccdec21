package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One way a content is sold, with its price tiers.
 */
public class SaleTypesModel implements Parcelable {
    private int saleType;
    private List<TiersModel> tiers;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.saleType);
        dest.writeTypedList(this.tiers);
    }

    protected SaleTypesModel(Parcel in) {
        this.saleType = in.readInt();
        this.tiers = in.createTypedArrayList(TiersModel.CREATOR);
    }

    public static final Creator<SaleTypesModel> CREATOR = new Creator<SaleTypesModel>() {
        @Override
        public SaleTypesModel createFromParcel(Parcel source) {
            return new SaleTypesModel(source);
        }

        @Override
        public SaleTypesModel[] newArray(int size) {
            return new SaleTypesModel[size];
        }
    };
}
