/*
 * Holds one content item's metadata (titles, credits, images, ratings, runtime, seasons, banners,
 * sale types and dates) as plain fields with getters and setters, and moves it across Android
 * Parcels. writeToParcel and the Parcel constructor form a pair: they write and read the fields in
 * the same sequence, which is not the declaration order, so any added or moved field must change
 * both in step. Nested lists use two mechanisms: seasons and saleTypes go through
 * writeList/readList with a class loader, while banners go through
 * writeTypedList/createTypedArrayList with BannersModel.CREATOR. The three date fields travel as
 * long millisecond values, with -1 written for null.
 */
package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorritro.primetime.utils.json.ApiDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentModel implements Parcelable {

    private int id;
    private String title;
    /**
     * Each field with an Alt twin is written and read immediately after its base field, for
     * example title then titleAlt, so the pairs stay adjacent in the parcel.
     */
    private String titleAlt;

    private String description;

    private String descriptionAlt;
    private String imageThumbnail;
    private String imagePoster;
    private int contentType;

    private String actor;
    private String actorAlt;

    private String writer;
    private String writerAlt;

    private String director;
    private String directorAlt;

    private String production;
    private String productionAlt;

    private String distributor;
    private String distributorAlt;

    private String genre;
    private String genreAlt;

    private String country;
    private String language;
    private String subtitle;
    private String resolution;
    private String soundSystem;
    private int runtime;
    private int status;
    /**
     * The list of sale type entries is separate from the single int saleType below. The list is
     * parceled with writeList, while the int comes several fields later in the sequence.
     */
    private List<SaleTypesModel> saleTypes;
    private int saleType;
    /**
     * Unlike the two java.util.Date fields below, this is rebuilt from a parcel by creating a new
     * ApiDate and calling setTime, not by a Date constructor.
     */
    private ApiDate releaseDate;
    private String imdbScore;
    private String mpaaRating;
    private int releaseYear;
    private String tmdbScore;
    private String thaiMovieRating;
    private String ratio;
    private List<SeasonsModel> seasons;
    private int displayLayout;
    private String tag;

    private Date expiryDate;
    private Date availableDate;

    private List<BannersModel> banners;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleAlt() {
        return titleAlt;
    }

    public void setTitleAlt(String titleAlt) {
        this.titleAlt = titleAlt;
    }

    public String getProduction() {
        return production;
    }

    public void setProduction(String production) {
        this.production = production;
    }

    public String getProductionAlt() {
        return productionAlt;
    }

    public void setProductionAlt(String productionAlt) {
        this.productionAlt = productionAlt;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public String getWriterAlt() {
        return writerAlt;
    }

    public void setWriterAlt(String writerAlt) {
        this.writerAlt = writerAlt;
    }

    public String getDistributor() {
        return distributor;
    }

    public void setDistributor(String distributor) {
        this.distributor = distributor;
    }

    public String getDistributorAlt() {
        return distributorAlt;
    }

    public void setDistributorAlt(String distributorAlt) {
        this.distributorAlt = distributorAlt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionAlt() {
        return descriptionAlt;
    }

    public void setDescriptionAlt(String descriptionAlt) {
        this.descriptionAlt = descriptionAlt;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getDirectorAlt() {
        return directorAlt;
    }

    public void setDirectorAlt(String directorAlt) {
        this.directorAlt = directorAlt;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getActorAlt() {
        return actorAlt;
    }

    public void setActorAlt(String actorAlt) {
        this.actorAlt = actorAlt;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenreAlt() {
        return genreAlt;
    }

    public void setGenreAlt(String genreAlt) {
        this.genreAlt = genreAlt;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getThaiMovieRating() {
        return thaiMovieRating;
    }

    public void setThaiMovieRating(String thaiMovieRating) {
        this.thaiMovieRating = thaiMovieRating;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
    }

    public int getRuntime() {
        return runtime;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getImdbScore() {
        return imdbScore;
    }

    public void setImdbScore(String imdbScore) {
        this.imdbScore = imdbScore;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getDisplayLayout() {
        return displayLayout;
    }

    public void setDisplayLayout(int displayLayout) {
        this.displayLayout = displayLayout;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMpaaRating() {
        return mpaaRating;
    }

    public void setMpaaRating(String mpaaRating) {
        this.mpaaRating = mpaaRating;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getImagePoster() {
        return imagePoster;
    }

    public void setImagePoster(String imagePoster) {
        this.imagePoster = imagePoster;
    }

    public String getTmdbScore() {
        return tmdbScore;
    }

    public void setTmdbScore(String tmdbScore) {
        this.tmdbScore = tmdbScore;
    }

    /**
     * Returns the stored list reference itself, so a caller's changes to it are seen by this
     * model; the setter likewise keeps whatever list it is given.
     */
    public List<SeasonsModel> getSeasons() {
        return seasons;
    }

    public void setSeasons(List<SeasonsModel> seasons) {
        this.seasons = seasons;
    }

    public List<BannersModel> getBanners() {
        return banners;
    }

    public void setBanners(List<BannersModel> banners) {
        this.banners = banners;
    }

    public List<SaleTypesModel> getSaleTypes() {
        return saleTypes;
    }

    public void setSaleTypes(List<SaleTypesModel> saleTypes) {
        this.saleTypes = saleTypes;
    }

    public String getSoundSystem() {
        return soundSystem;
    }

    public void setSoundSystem(String soundSystem) {
        this.soundSystem = soundSystem;
    }

    public int getSaleType() {
        return saleType;
    }

    public void setSaleType(int saleType) {
        this.saleType = saleType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ApiDate getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(ApiDate releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(Date availableDate) {
        this.availableDate = availableDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence below is the wire format and the Parcel constructor reads exactly the same
        // steps: id as an int, then title, titleAlt, production and so on. Inserting a write here
        // without a matching read shifts every later field.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.titleAlt);
        dest.writeString(this.production);
        dest.writeString(this.productionAlt);
        dest.writeString(this.writer);
        dest.writeString(this.writerAlt);
        dest.writeString(this.distributor);
        dest.writeString(this.distributorAlt);
        dest.writeString(this.description);
        dest.writeString(this.descriptionAlt);
        dest.writeString(this.director);
        dest.writeString(this.directorAlt);
        dest.writeString(this.actor);
        dest.writeString(this.actorAlt);
        dest.writeString(this.genre);
        dest.writeString(this.genreAlt);
        dest.writeString(this.country);
        dest.writeString(this.thaiMovieRating);
        dest.writeString(this.ratio);
        // This is the first run of ints after the strings (status, releaseYear, runtime). A reader
        // that called readString where readInt belongs would misalign everything after it.
        dest.writeInt(this.status);
        dest.writeInt(this.releaseYear);
        dest.writeInt(this.runtime);
        dest.writeString(this.language);
        dest.writeString(this.resolution);
        dest.writeString(this.imdbScore);
        dest.writeInt(this.contentType);
        dest.writeInt(this.displayLayout);
        dest.writeString(this.tag);
        dest.writeString(this.mpaaRating);
        dest.writeString(this.imageThumbnail);
        dest.writeString(this.imagePoster);
        dest.writeString(this.tmdbScore);
        // writeList records each SeasonsModel together with its class name, which is why the
        // reader passes SeasonsModel's class loader.
        dest.writeList(this.seasons);
        // writeTypedList writes elements without class names, so the reader must rebuild them with
        // BannersModel.CREATOR; a null list is written as a -1 count.
        dest.writeTypedList(this.banners);
        dest.writeList(this.saleTypes);
        dest.writeString(this.soundSystem);
        dest.writeInt(this.saleType);
        dest.writeString(this.subtitle);
        // Dates become epoch milliseconds via getTime, with -1 written for null. For example, a
        // null expiryDate writes -1 and reads back as null.
        dest.writeLong(this.releaseDate != null ? this.releaseDate.getTime() : -1);
        dest.writeLong(this.expiryDate != null ? this.expiryDate.getTime() : -1);
        dest.writeLong(this.availableDate != null ? this.availableDate.getTime() : -1);
    }

    /**
     * Leaves every int at 0 and every object field null, including the three lists and the dates,
     * until setters fill them.
     */
    public ContentModel() {
    }

    /**
     * Rebuilds an instance from a Parcel that is positioned at data produced by writeToParcel,
     * reading the same steps in the same order. It is reached through CREATOR.
     */
    protected ContentModel(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.titleAlt = in.readString();
        this.production = in.readString();
        this.productionAlt = in.readString();
        this.writer = in.readString();
        this.writerAlt = in.readString();
        this.distributor = in.readString();
        this.distributorAlt = in.readString();
        this.description = in.readString();
        this.descriptionAlt = in.readString();
        this.director = in.readString();
        this.directorAlt = in.readString();
        this.actor = in.readString();
        this.actorAlt = in.readString();
        this.genre = in.readString();
        this.genreAlt = in.readString();
        this.country = in.readString();
        this.thaiMovieRating = in.readString();
        this.ratio = in.readString();
        this.status = in.readInt();
        this.releaseYear = in.readInt();
        this.runtime = in.readInt();
        this.language = in.readString();
        this.resolution = in.readString();
        this.imdbScore = in.readString();
        this.contentType = in.readInt();
        this.displayLayout = in.readInt();
        this.tag = in.readString();
        this.mpaaRating = in.readString();
        this.imageThumbnail = in.readString();
        this.imagePoster = in.readString();
        this.tmdbScore = in.readString();
        // A fresh list is created first because readList appends into an existing list. If a null
        // list was written, nothing is appended and seasons ends up as an empty list rather than
        // null.
        this.seasons = new ArrayList<SeasonsModel>();
        in.readList(this.seasons, SeasonsModel.class.getClassLoader());
        // createTypedArrayList allocates the list itself and returns null when the -1 count for a
        // null list is read.
        this.banners = in.createTypedArrayList(BannersModel.CREATOR);
        this.saleTypes = new ArrayList<SaleTypesModel>();
        in.readList(this.saleTypes, SaleTypesModel.class.getClassLoader());
        this.soundSystem = in.readString();
        this.saleType = in.readInt();
        this.subtitle = in.readString();

        // Only a positive stored time recreates the ApiDate. The -1 written for null, and also 0
        // or any other negative time, leave releaseDate null.
        long tmpReleaseDate = in.readLong();
        if (tmpReleaseDate > 0){
            this.releaseDate = new ApiDate();
            this.releaseDate.setTime(tmpReleaseDate);
        } else {
            this.releaseDate = null;
        }

        // Here only the exact -1 marker means null. Any other value, including 0, becomes a Date
        // at that millisecond.
        long tmpExpiryDate = in.readLong();
        this.expiryDate = tmpExpiryDate == -1 ? null : new Date(tmpExpiryDate);

        long tmpAvailableDate = in.readLong();
        this.availableDate = tmpAvailableDate == -1 ? null : new Date(tmpAvailableDate);
    }

    /**
     * Android looks up this static field by name to rebuild instances. createFromParcel delegates
     * to the protected constructor, and newArray returns an array of the given size whose slots
     * are all null.
     */
    public static final Creator<ContentModel> CREATOR = new Creator<ContentModel>() {
        @Override
        public ContentModel createFromParcel(Parcel source) {
            return new ContentModel(source);
        }

        @Override
        public ContentModel[] newArray(int size) {
            return new ContentModel[size];
        }
    };
}
