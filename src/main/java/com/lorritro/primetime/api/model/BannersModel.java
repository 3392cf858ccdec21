package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A banner of a content or season: its image and where it links to.
 */
public class BannersModel implements Parcelable {
    private String image;
    private String link;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.link);
    }

    protected BannersModel(Parcel in) {
        this.image = in.readString();
        this.link = in.readString();
    }

    public static final Creator<BannersModel> CREATOR = new Creator<BannersModel>() {
        @Override
        public BannersModel createFromParcel(Parcel source) {
            return new BannersModel(source);
        }

        @Override
        public BannersModel[] newArray(int size) {
            return new BannersModel[size];
        }
    };
}
