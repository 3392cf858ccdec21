/*
 * Carries play data for one content item and moves it across Android Parcels: a ticket string, an
 * int content state, a play token, a list of per-sale-type states, an asset id and an int seek
 * value. writeToParcel and the Parcel constructor handle these six fields in the same order,
 * mixing strings and ints, so both must change together. The contentStates list goes through
 * writeList, so the reader supplies ContentStatesModel's class loader to rebuild each element.
 */
package com.lorritro.primetime.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContentPlayModel implements Parcelable
{
    private String availableTicket;
    private int contentState;
    private String playToken;
    private List<ContentStatesModel> contentStates;
    private String assetId;
    private int seek;

    public String getAvailableTicket()
    {
        return availableTicket;
    }

    public void setAvailableTicket(String availableTicket)
    {
        this.availableTicket = availableTicket;
    }

    public int getContentState()
    {
        return contentState;
    }

    public void setContentState(int contentState)
    {
        this.contentState = contentState;
    }

    public String getPlayToken()
    {
        return playToken;
    }

    public void setPlayToken(String playToken)
    {
        this.playToken = playToken;
    }

    public List<ContentStatesModel> getContentStates()
    {
        return contentStates;
    }

    public void setContentStates(List<ContentStatesModel> contentStates)
    {
        this.contentStates = contentStates;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public void setAssetId(String assetId)
    {
        this.assetId = assetId;
    }

    public int getSeek()
    {
        return seek;
    }

    public void setSeek(int seek)
    {
        this.seek = seek;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.availableTicket);
        dest.writeInt(this.contentState);
        dest.writeString(this.playToken);
        // writeList stores each ContentStatesModel with its class name. A null list reads back as
        // an empty ArrayList, because the constructor always creates one before calling readList.
        dest.writeList(this.contentStates);
        dest.writeString(this.assetId);
        dest.writeInt(this.seek);
    }

    public ContentPlayModel()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Reading assetId before
     * contentStates, for example, would consume the list data as a string and shift every
     * following value.
     */
    protected ContentPlayModel(Parcel in)
    {
        this.availableTicket = in.readString();
        this.contentState = in.readInt();
        this.playToken = in.readString();
        this.contentStates = new ArrayList<ContentStatesModel>();
        in.readList(this.contentStates, ContentStatesModel.class.getClassLoader());
        this.assetId = in.readString();
        this.seek = in.readInt();
    }

    public static final Creator<ContentPlayModel> CREATOR = new Creator<ContentPlayModel>()
    {
        @Override
        public ContentPlayModel createFromParcel(Parcel source)
        {
            return new ContentPlayModel(source);
        }

        @Override
        public ContentPlayModel[] newArray(int size)
        {
            return new ContentPlayModel[size];
        }
    };
}
