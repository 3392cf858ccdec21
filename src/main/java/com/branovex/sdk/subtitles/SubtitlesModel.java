/*
 * Holds subtitles sorted by start time, tracks the playback position and works out which subtitles
 * are shown at that position. The track renderer sets positionUs; update() recomputes the visible
 * index window and flips each subtitle's isCurrentlyDisplayed flag, reporting whether any flag
 * changed so the view knows to redraw. prepareVisuals then walks that window and asks the view
 * renderer for one visual per displayed subtitle. The model also carries any parser error for the
 * renderer to raise.
 */
package com.branovex.sdk.subtitles;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SubtitlesModel {

    private static final String TAG = "SubtitlesModel";
    /**
     * The error raised while parsing the input stream, if any.
     */
    @Nullable
    private Exception parserError;
    private long positionUs;
    /**
     * Orders by ascending startUs, and equal start times compare as 0, so the stable
     * Collections.sort keeps input order among ties.
     */
    private static final Comparator<? super Subtitle> startTimeComparator = new Comparator<Subtitle>() {
        @Override public int compare(Subtitle lhs, Subtitle rhs) {
            return lhs.startUs < rhs.startUs ? -1 : lhs.startUs == rhs.startUs ? 0 : 1;
        }
    };

    /**
     * Both indices are -1 when nothing is visible, and updateIndexRange always sets the two
     * together.
     */
    private int firstVisibleSubtitleIdx = -1;
    private int lastVisibleSubtitleIdx = -1;

    private final List<Subtitle> subtitleList = new ArrayList<Subtitle>();
    /**
     * The same list instance is returned by every prepareVisuals call and is cleared on the next
     * one, so callers must not keep it across calls.
     */
    private final List<SubtitleVisual> subtitleVisuals = new ArrayList<SubtitleVisual>();

    public SubtitlesModel() {}

    /**
     * The input is copied into the model's own list, so later changes to the caller's list do not
     * reach it. Sorting is required because updateIndexRange stops scanning at the first subtitle
     * that starts after the position.
     */
    public void setSubtitles(List<Subtitle> subtitles){
        this.subtitleList.clear();
        subtitleVisuals.clear();
        this.subtitleList.addAll(subtitles);
        this.firstVisibleSubtitleIdx = -1;
        this.lastVisibleSubtitleIdx = -1;

        Collections.sort(subtitleList, startTimeComparator);
    }

    public int size(){
        return this.subtitleList.size();
    }

    public void clear(){
        setSubtitles(Collections.<Subtitle>emptyList());
    }

    /**
     * Updates the subtitles to be visible, hidden.
     */
    public boolean update(){
        boolean isVisibilityChanged = false;
        // The old window is kept so that subtitles which just stopped being visible are visited
        // and get their flag cleared.
        int currentStart = firstVisibleSubtitleIdx;
        int currentEnd = lastVisibleSubtitleIdx;
        this.updateIndexRange(positionUs);

        int start;
        // With both windows present the smaller start is taken; otherwise max picks whichever is
        // not -1. Example: old window 3..5 and new -1..-1 gives start 3 and end 5, so subtitles 3
        // to 5 are rechecked and hidden.
        if(currentStart >= 0 && firstVisibleSubtitleIdx >= 0){
            start = Math.min(currentStart, firstVisibleSubtitleIdx);
        }else {
            start = Math.max(currentStart, firstVisibleSubtitleIdx);
        }
        int end = Math.max(currentEnd, lastVisibleSubtitleIdx);
        if(start >= 0 && end >= 0){
            // The window can hold subtitles that are not visible between first and last, so each
            // one is checked on its own against the position.
            for (int i = start; i <= end; i++){
                Subtitle subtitle = subtitleList.get(i);
                boolean isVisible = subtitle.isVisibleAtTime(positionUs);
                if(subtitle.isCurrentlyDisplayed != isVisible){
                    isVisibilityChanged = true;
                    subtitle.isCurrentlyDisplayed = isVisible;
                }
            }
        }
        return isVisibilityChanged;
    }

    /**
     * Scans from index 0, recording the first and last subtitle visible at the given time.
     */
    private void updateIndexRange(long currentTimeUs) {
        int first = -1;
        int last = -1;
        for(int i = 0; i < subtitleList.size(); i++){
            Subtitle subtitle = subtitleList.get(i);
            if(subtitle.isVisibleAtTime(currentTimeUs)){
                if(first < 0){
                    first = i;
                }
                last = i;
            }
            // This subtitle has already been checked above, so breaking here still covers every
            // subtitle that starts at or before the position.
            if(subtitle.startUs > currentTimeUs){
                // no point in going through the rest since the subtitles are sorted
                break;
            }
        }
        this.firstVisibleSubtitleIdx = first;
        this.lastVisibleSubtitleIdx = last;
    }

    /**
     * Walks from the last visible subtitle back to the first. The latest one is placed at
     * initialYPos, and each earlier one is placed at the top of the previous bounding box, which
     * stacks the earlier subtitles above it. Returns an empty list when no window is set.
     */
    List<SubtitleVisual> prepareVisuals(int initialYPos, SubtitlesViewRenderer viewRenderer) {
        if(firstVisibleSubtitleIdx >= 0 && lastVisibleSubtitleIdx >= 0){
            int currentYPos = initialYPos;
            subtitleVisuals.clear();
            for(int i = lastVisibleSubtitleIdx; i >= firstVisibleSubtitleIdx; i--){
                if(i < 0 || i >= subtitleList.size()){
                    break;
                }
                Subtitle subtitle = subtitleList.get(i);
                if(subtitle.isCurrentlyDisplayed){
                    SubtitleVisual visual = viewRenderer.createVisual(subtitle, currentYPos);
                    currentYPos = visual.getBoundingBox().top;
                    subtitleVisuals.add(visual);
                }
            }
            return subtitleVisuals;
        }else{
            return Collections.emptyList();
        }
    }

    public void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
    }

    @Nullable
    public Exception getParserError() {
        return parserError;
    }

    void setParserError(@Nullable Exception parserError) {
        this.parserError = parserError;
    }
}
