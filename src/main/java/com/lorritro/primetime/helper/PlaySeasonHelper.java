/*
 * Holds an episode list and the index of the episode now playing, and reports whether a next
 * episode exists and which one it is. Until setEpisodeList runs, the list is empty and the index
 * is 0.
 */
package com.lorritro.primetime.helper;

import com.lorritro.primetime.api.model.ContentModel;

import java.util.ArrayList;
import java.util.List;

public class PlaySeasonHelper {
    List<ContentModel> mEpisodes = new ArrayList<>();
    int mCurrentIndex;

    public void setEpisodeList(List<ContentModel> episodeList, int currentIndex) {
        // Only the reference is kept, so later changes the caller makes to the list show up here.
        mEpisodes = episodeList;
        mCurrentIndex = currentIndex;
    }

    public List<ContentModel> getEpisodes() {
        return mEpisodes;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public ContentModel getNextEpisode() {
        return hasNextEpisode() ? mEpisodes.get(mCurrentIndex + 1) : null;
    }

    public boolean hasNextEpisode() {
        // With 3 episodes and index 1, size 3 is greater than 2, so index 2 is next; at index 2
        // this returns false.
        return mEpisodes != null && (mEpisodes.size() > mCurrentIndex + 1);
    }
}
