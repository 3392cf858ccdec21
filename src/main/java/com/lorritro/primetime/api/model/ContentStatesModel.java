/*
 * Pairs an int sale type with an int state and parcels them as two ints, saleType then state,
 * which is the order the Parcel constructor reads them back. ContentPlayModel holds a list of
 * these.
 */
package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentStatesModel implements Parcelable
{
    private int saleType;
    private int state;

    public int getSaleType()
    {
        return saleType;
    }

    public void setSaleType(int saleType)
    {
        this.saleType = saleType;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.saleType);
        dest.writeInt(this.state);
    }

    public ContentStatesModel()
    {
    }

    protected ContentStatesModel(Parcel in)
    {
        this.saleType = in.readInt();
        this.state = in.readInt();
    }

    /**
     * Android reaches this CREATOR through the class loader when ContentPlayModel's readList
     * rebuilds each element.
     */
    public static final Creator<ContentStatesModel> CREATOR = new Creator<ContentStatesModel>()
    {
        @Override
        public ContentStatesModel createFromParcel(Parcel source)
        {
            return new ContentStatesModel(source);
        }

        @Override
        public ContentStatesModel[] newArray(int size)
        {
            return new ContentStatesModel[size];
        }
    };
}
