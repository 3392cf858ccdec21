/*
 * Shows a list of Chapter objects as a horizontal row of inflated item views and highlights one of
 * them as selected. Each item view is mapped to its chapter, and a separate copy of the chapters
 * is kept sorted by positionMs. setChapters rebuilds the row and then notifies every
 * ChapterViewListener. An item click looks up its chapter in the map and passes it to the single
 * ChapterClickListener. Selection indices and getChapterIndexAtPosition both refer to the sorted
 * copy, and scrollToSelected requires the container's parent to be a HorizontalScrollView.
 */
package com.branovex.android.player.examples;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovex.android.player.Chapter;
import com.branovex.android.utils.LazyImageLoader;
import com.branovex.sdk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * View that shows a horizontal chapter list
 */
public class ChapterListView extends FrameLayout {

    private static final String TAG = ChapterListView.class.getSimpleName();
    private final ViewGroup chapterContainer;
    private final List<Chapter> sortedChapters;
    /**
     * Orders chapters by ascending start position. It returns the sign of the long difference
     * rather than narrowing it to int, so large gaps between positions keep their order.
     */
    private final Comparator<Chapter> chapterComparator = new Comparator<Chapter>() {
        @Override
        public int compare(Chapter chapter1, Chapter chapter2) {
            final long difference = chapter1.positionMs - chapter2.positionMs;
            return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
        }
    };
    /**
     * Notified at the end of every setChapters call.
     */
    private List<ChapterViewListener> chapterViewListeners;
    private ChapterClickListener chapterClickListener;

    public List<Chapter> getChapters() {
        return Collections.unmodifiableList(sortedChapters);
    }

    public void addChapterViewListener(ChapterViewListener chapterViewListener) {
        chapterViewListeners.add(chapterViewListener);
    }

    public void removeChapterViewListener(ChapterViewListener chapterViewListener) {
        chapterViewListeners.remove(chapterViewListener);
    }

    public interface ChapterClickListener {
        void onClick(Chapter chapter);
    }

    public interface ChapterViewListener {
        void onChaptersAvailable(List<Chapter> chapters);
    }

    /**
     * Keys are the item views built by createChapterView. Click handling and getChapterView both
     * find the chapter through this map.
     */
    private final Map<View, Chapter> chapterViews;

    /**
     * The inflated layout must contain a ViewGroup with id chaptersNavigationListView, which
     * becomes the parent of every item view.
     */
    public ChapterListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutParams lp = generateDefaultLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chapter_list_sdk, this);

        chapterContainer = (ViewGroup) findViewById(R.id.chaptersNavigationListView);
        chapterViews = new HashMap<>();
        sortedChapters = new ArrayList<>();
        chapterViewListeners = new ArrayList<>();
    }

    public void setChapters(List<Chapter> chapters) {
        // Clears the selection while sortedChapters still holds the old chapters, so the old
        // highlight is removed and the stale index cannot point into the new list.
        setSelected(-1);
        chapterViews.clear();
        // Detaches the shared click listener from the old items before they are removed.
        for (int i = 0; i < chapterContainer.getChildCount(); i++) {
            chapterContainer.getChildAt(i).setOnClickListener(null);
        }
        chapterContainer.removeAllViews();
        sortedChapters.clear();

        // Items are added to the container in input order. Selection indices follow the sorted
        // copy instead, so the two orders match only if the input is already sorted by position.
        for (Chapter chapter : chapters) {
            View chapterView = createChapterView(chapter);
            chapterViews.put(chapterView, chapter);
            chapterContainer.addView(chapterView);
            sortedChapters.add(chapter);
            chapterView.setOnClickListener(chapterItemClickListener);
        }
        // Sorting happens after the loop, so the container's view order is not affected by it.
        Collections.sort(sortedChapters, chapterComparator);
        for (ChapterViewListener chapterViewListener : chapterViewListeners) {
            // Listeners receive the list exactly as it was passed in, not the sorted copy.
            chapterViewListener.onChaptersAvailable(chapters);
        }
    }

    /**
     * Builds one item view. The title is set only when it is non-empty, and the image is loaded
     * lazily with a placeholder only when imageUrl is present.
     */
    protected View createChapterView(Chapter chapterEntry) {
        View view = inflate(getContext(), R.layout.chapter_item_horizontal_sdk, null);
        TextView txt = (TextView) view.findViewById(R.id.chapterName);
        ImageView imgView = (ImageView) view.findViewById(R.id.chapterImg);

        String chapterName = chapterEntry.title;
        if (chapterName != null && !chapterName.isEmpty()) {
            txt.setText(chapterName);
        }

        URI chapterImgUrl = chapterEntry.imageUrl;
        if (chapterImgUrl != null) {
            LazyImageLoader imgLoader = new LazyImageLoader(getContext(), R.drawable.chapter_placeholder_sdk);
            imgLoader.loadImage(chapterImgUrl.toString(), imgView, -1);
        }
        return view;
    }

    /**
     * Shared by every item. A view that is no longer in chapterViews, or a missing
     * ChapterClickListener, makes the click do nothing.
     */
    private OnClickListener chapterItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Chapter entry = chapterViews.get(v);
            if (entry != null) {
                if(chapterClickListener != null) {
                    chapterClickListener.onClick(entry);
                }
            }
        }
    };

    public void setChapterClickListener(ChapterClickListener chapterClickListener) {
        this.chapterClickListener = chapterClickListener;
    }

    /**
     * Linear scan by reference, so the chapter must be the same instance that was passed to
     * setChapters. Returns null for a null entry or an unknown chapter.
     */
    @Nullable
    public View getChapterView(Chapter entry) {
        View view = null;
        if (entry != null) {
            for (Map.Entry<View, Chapter> e : chapterViews.entrySet()) {
                if (e.getValue() == entry) {
                    view = e.getKey();
                    break;
                }
            }
        }
        return view;
    }

    /**
     * Index into sortedChapters; -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    public void setSelected(Chapter chapter) {
        // indexOf matches with equals. A chapter that is not in the list leaves the selection
        // unchanged.
        final int index = sortedChapters.indexOf(chapter);
        if (index >= 0) {
            setSelected(index);
        }
    }

    /**
     * Indices at or above the chapter count are ignored entirely, and any negative index clears
     * the selection. With 3 chapters, setSelected(5) does nothing, while setSelected(-1) removes
     * the old highlight and stores -1.
     */
    public void setSelected(int index) {
        if (index < chapterViews.size()) {
            if (selectedIndex >= 0) {
                Chapter chapter = sortedChapters.get(selectedIndex);
                setItemSelected(getChapterView(chapter), false);
            }
            selectedIndex = index;
            if (selectedIndex >= 0) {
                Chapter chapter = sortedChapters.get(selectedIndex);
                View chapterView = getChapterView(chapter);
                if (chapterView != null) {
                    setItemSelected(chapterView, true);
                }
            }
        }
    }

    /**
     * Scrolls so the selected item's centre lands on the centre of the visible area. For example,
     * viewLeft 400, width 100, scrollX 0 and a scroll view 300 wide give a centre of 150, so it
     * scrolls by 450 - 150 = 300.
     */
    public void scrollToSelected() {
        if (selectedIndex >= 0) {
            Chapter chapter = sortedChapters.get(selectedIndex);
            View chapterView = getChapterView(chapter);
            if (chapterView != null) {
                final HorizontalScrollView scrollView = (HorizontalScrollView) chapterContainer.getParent();
                int viewLeft = chapterView.getLeft();
                int viewWidth = chapterView.getWidth();
                int center = scrollView.getScrollX() + (scrollView.getWidth() / 2);
                scrollView.smoothScrollBy(viewLeft + viewWidth / 2 - center, 0);
            }
        }
    }

    /**
     * Protected so subclasses can change how selection is drawn: a fixed colour when selected,
     * transparent otherwise.
     */
    protected void setItemSelected(View itemView, boolean selected) {
        if (selected) {
            itemView.setBackgroundColor(getResources().getColor(R.color.uv_purple_dark_transparent));
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns the index of the last chapter whose start is at or before the position, or 0 if the
     * position comes before every chapter. With starts 0, 10000 and 20000, position 15000 makes
     * binarySearch return -3, giving insertion point 2 and result 1. An exact match returns that
     * chapter's own index. An empty list yields 0, which setSelected then ignores.
     */
    public int getChapterIndexAtPosition(long position) {
        Chapter probe = new Chapter(position);
        int index = Collections.binarySearch(sortedChapters, probe, chapterComparator);
        if (index < 0) {
            index = -index - 1;
            if (index == 0) {
                // too early
                index = 0;
            } else {
                index = index - 1;
            }
        }
        return index;
    }
}
