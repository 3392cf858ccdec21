/*
 * Keeps a ChapterListView's selection in step with a PlayerController. Clicking a chapter selects
 * it and seeks the player, and player seeks and position updates reselect the chapter covering the
 * current position. Positions passed to and read from the player are scaled by 1000 relative to a
 * chapter's positionMs. The chapterClicked flag stops the seek caused by a click from reselecting
 * and scrolling.
 */
package com.branovex.android.player.examples;

import android.support.annotation.NonNull;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.Chapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;

public class ChapterListViewController {
    private final ChapterListView chapterList;
    private PlayerController playerController;
    /**
     * Sets chapterClicked after requesting the seek, so the onSeekTo that follows keeps the
     * clicked chapter instead of recomputing and scrolling.
     */
    private final ChapterListView.ChapterClickListener chapterClickListener = new ChapterListView.ChapterClickListener() {
        @Override
        public void onClick(Chapter chapter) {
            chapterList.setSelected(chapter);
            playerController.setPosition(chapter.positionMs * 1000);
            chapterClicked = true;
            onChapterClicked(true);
        }
    };

    private boolean chapterClicked;

    public ChapterListViewController(ChapterListView chapterList) {
        this.chapterList = chapterList;
    }

    /**
     * Calling init again detaches this controller from the previous player and its click listener
     * before attaching to the new player.
     */
    public void init(@NonNull PlayerController player) {
        if (playerController != null) {
            playerController.removePlayerListener(playerListener);
            chapterList.setChapterClickListener(null);
        }
        this.playerController = player;
        chapterList.setChapterClickListener(chapterClickListener);
        playerController.addPlayerListener(playerListener);
    }

    /**
     * Hook called with true after a chapter click and with false after every seek.
     */
    protected void onChapterClicked(boolean forced) {
        // Override if desired
    }

    private PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onSeekTo(long newPosition) {
            // The flag is reset after every seek, so only the first seek after a click is skipped.
            if (!chapterClicked) {
                chapterList.setSelected(chapterList.getChapterIndexAtPosition(newPosition / 1000));
                chapterList.scrollToSelected();
            }
            chapterClicked = false;
            onChapterClicked(false);
        }

        @Override
        public void onPlaybackPositionChanged(long playbackPositionMs) {
            // Reads the position from the player itself rather than from the callback argument.
            final int currentChapter = chapterList.getChapterIndexAtPosition(playerController.getPosition() / 1000);
            if (currentChapter >= 0) {
                chapterList.setSelected(currentChapter);
            }
        }
    };
}
