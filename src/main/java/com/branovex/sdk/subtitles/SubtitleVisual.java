/*
 * Works out where one subtitle sits on screen. Both constructors seed boundingBox with the
 * region's padded rect. calcTextBoundingBox then replaces it with the union of rectangles for each
 * line's padding and fragments, positioned by TextAlignment and sized with Subtitle's
 * override-aware getters. getRegionRect returns the authored region while no font-size or
 * region-size override is set, and the padded text box otherwise.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Log;

class SubtitleVisual {

  final private static String TAG = "SUBVisual";
  /**
   * Pixels added to every side by getPaddedBoundingBox.
   */
  private static final int MANUAL_RECT_PADDING = 7;

  public SubtitleVisual(Subtitle subtitle)
  {
    if (subtitle == null)
      Log.e(TAG, "Constructing SubtitleVisual without initializing subtitle info");
    else {
      if (!subtitle.hasImage)
        Log.w(TAG, "Constructing SubtitleVisual without initializing textLines");

      this.subtitle = subtitle;
      // A copy, so union calls on boundingBox never touch a rect shared with the region.
      boundingBox = new Rect(subtitle.region.getPaddedRect());
    }
  }

  public SubtitleVisual(Subtitle subtitle, TextFragment.TextLineList textLines)
  {
    if (subtitle == null)
      Log.e(TAG, "Constructing SubtitleVisual without initializing subtitle info");
    else{
      if (textLines == null)
        Log.w(TAG, "Constructing SubtitleVisual without initializing textLines");

      this.subtitle = subtitle;
      this.textLines = textLines;
      boundingBox = new Rect(subtitle.region.getPaddedRect());
    }
  }

  /**
   * Ascent and descent for every fragment come from the first fragment's paint. Image subtitles
   * and empty text fall back to the region's padded rect.
   */
  public void calcTextBoundingBox(Rect textRegion)
  {
    if(isImageSubtitle() || textLines.isEmpty() || textLines.get(0).isEmpty() )
    {
      boundingBox  = new Rect(subtitle.region.getPaddedRect());
      return;
    }
    TextFragment textFragment = textLines.get(0).get(0);
    TextPaint textPaint = textFragment.createTextPaint();
    boolean init = false;
    int linePaddingPos, staticLineX;
    int globalY;

    int lineHeight = subtitle.pTag.getLineHeightPx();
    // Baseline of the first line, chosen from the line count, display alignment and line height.
    int position = TextAlignment.calculatePositionY(textLines.size(), subtitle.region.getDisplayAlign(), textRegion, textPaint, lineHeight);

    for(TextFragment.TextLine textLine : textLines)
    {
      int staticLinePosition = TextAlignment.calculatePositionX(textLine, textRegion, subtitle.pTag.getTextAlign());

      if(!init)
      {
        // Seeding a zero-size rect at the first line's start makes the union cover only the text,
        // not the region.
        boundingBox = new Rect(staticLinePosition, position, staticLinePosition, position);
        init = true;
      }

      // Leading line padding sits to the left of the line start.
      linePaddingPos = staticLinePosition - Math.round(textLine.linePadding);
      globalY = position;
      addFragmentToBound(linePaddingPos,globalY, textLine.linePadding, textPaint);
      staticLineX = staticLinePosition;

      for (TextFragment fragment : textLine)
      {
        globalY = position;
        addFragmentToBound(staticLineX, globalY, fragment.screenWidth(), textPaint);
        staticLineX += fragment.screenWidth();
      }

      // trailing line padding after the last fragment
      globalY = position;
      addFragmentToBound(staticLineX,globalY, textLine.linePadding, textPaint);
      // Each line moves down by lineHeight: three lines at lineHeight 40 starting at 100 use
      // baselines 100, 140 and 180.
      position = lineHeight + position;

    }
  }

  public void addFragmentToBound(int x,int y, float width, TextPaint textPaint)
  {
    // Spans ascent (negative) to descent around the baseline: ascent -30, descent 8 and y 100 give
    // top 70 and bottom 108.
    Rect textFragmentRect = new Rect(x, Math.round(textPaint.ascent()) + y, Math.round(width) + x , Math.round(textPaint.descent()) + y);
    boundingBox.union(textFragmentRect);
  }

  public Subtitle getSubtitle() { return subtitle; }
  public boolean isImageSubtitle()
  {
      return (subtitle.hasImage);
  }

  public TextFragment.TextLineList getTextLines() {
      if (isImageSubtitle() || textLines == null) {
          Log.e(TAG, "getTextLines() - Subtitle visual contains no text");
      }
      return textLines;
  }
  public Rect getBoundingBox() {
    return boundingBox;
  }
  public Rect getPaddedBoundingBox() {
    // With box (50,60,150,90) the result is (43,53,157,97).
    return new Rect(boundingBox.left-MANUAL_RECT_PADDING, boundingBox.top-MANUAL_RECT_PADDING, boundingBox.right+MANUAL_RECT_PADDING, boundingBox.bottom+MANUAL_RECT_PADDING);
  }

  Rect getRegionRect()
  {
      // The authored region is used only while neither font size nor region size is overridden;
      // otherwise the padded text bounds are used.
      return (!SubtitlesStyleHelper.isFontSizeOverridden(Subtitle.getUserOverrideSettings()) && !SubtitlesStyleHelper.isRegionSizeOverridden(Subtitle.getUserOverrideSettings())) ? subtitle.region.getPaddedRect() : getPaddedBoundingBox();
  }

  private TextFragment.TextLineList textLines;
  private Subtitle subtitle;
  private Rect boundingBox;
}
