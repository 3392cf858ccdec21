/*
 * Describes one season and moves it across Android Parcels: its number, a year kept as a string,
 * poster and thumbnail images, an episode total and a list of banners. writeToParcel and the
 * Parcel constructor use the same order (number, year, imagePoster, imageThumbnail, episodeTotal,
 * banners), which differs from the getter order, so both must be edited together. ContentModel
 * writes its seasons with writeList, which depends on this class being Parcelable.
 */
package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SeasonsModel implements Parcelable {

    private int number;
    private String year;
    private String imagePoster;
    private String imageThumbnail;
    private int episodeTotal;
    private List<BannersModel> banners;

    public String getImagePoster() {
        return imagePoster;
    }

    public void setImagePoster(String imagePoster) {
        this.imagePoster = imagePoster;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public List<BannersModel> getBanners() {
        return banners;
    }

    public void setBanners(List<BannersModel> banners) {
        this.banners = banners;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public int getEpisodeTotal() {
        return episodeTotal;
    }

    public void setEpisodeTotal(int episodeTotal) {
        this.episodeTotal = episodeTotal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.number);
        dest.writeString(this.year);
        dest.writeString(this.imagePoster);
        dest.writeString(this.imageThumbnail);
        dest.writeInt(this.episodeTotal);
        // Banners are written as a typed list without class names, so the reader rebuilds them
        // with BannersModel.CREATOR. A null list is written as a -1 count and read back as null.
        dest.writeTypedList(this.banners);
    }

    public SeasonsModel() {
    }

    protected SeasonsModel(Parcel in) {
        this.number = in.readInt();
        this.year = in.readString();
        this.imagePoster = in.readString();
        this.imageThumbnail = in.readString();
        this.episodeTotal = in.readInt();
        this.banners = in.createTypedArrayList(BannersModel.CREATOR);
    }

    /**
     * ContentModel's readList reaches this static entry point through SeasonsModel's class loader.
     */
    public static final Creator<SeasonsModel> CREATOR = new Creator<SeasonsModel>() {
        @Override
        public SeasonsModel createFromParcel(Parcel source) {
            return new SeasonsModel(source);
        }

        @Override
        public SeasonsModel[] newArray(int size) {
            return new SeasonsModel[size];
        }
    };
}
