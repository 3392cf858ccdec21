/*
 * Holds three ints, price, tvodTicketValidity and validity, and parcels them as three consecutive
 * ints in that order, which the Parcel constructor reads back the same way. Swapping two writes
 * would raise no error but would exchange values silently: price 100 and validity 30 would come
 * back reversed.
 */
package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TiersModel implements Parcelable{

    private int price;
    private int tvodTicketValidity;
    private int validity;

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getTvodTicketValidity() {
        return tvodTicketValidity;
    }

    public void setTvodTicketValidity(int tvodTicketValidity) {
        this.tvodTicketValidity = tvodTicketValidity;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.price);
        dest.writeInt(this.tvodTicketValidity);
        dest.writeInt(this.validity);
    }

    /**
     * Leaves all three ints at 0 until the setters run.
     */
    public TiersModel() {
    }

    protected TiersModel(Parcel in) {
        this.price = in.readInt();
        this.tvodTicketValidity = in.readInt();
        this.validity = in.readInt();
    }

    /**
     * Lets Android recreate instances from a Parcel through the protected constructor.
     */
    public static final Creator<TiersModel> CREATOR = new Creator<TiersModel>() {
        @Override
        public TiersModel createFromParcel(Parcel source) {
            return new TiersModel(source);
        }

        @Override
        public TiersModel[] newArray(int size) {
            return new TiersModel[size];
        }
    };
}
