/*
 * Holds one parsed timed-text cue: its start and duration, and either a decoded bitmap or image
 * URI or a list of styled text spans under region, div and paragraph style records that mirror a
 * DOM-like nesting. A static SubtitlesStyle, set through onStyleChange, is shared by every
 * instance, and the style getters consult it on each read, so user overrides replace authored
 * values without reparsing. The parser fills the raw fields and the *String fields; the enum
 * fields stay null until populateEnums maps those strings. Visibility and expiry both use a
 * half-open time window, and expiry widens it.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.branovex.android.subtitles.SubtitlesStyle;

import java.util.ArrayList;

class Subtitle {
  private static final String TAG = "Subtitle";

  /**
   * When true, both overflow-clipping checks below return false, whatever the authored setting.
   */
  public static boolean debugDrawing = false;
  // a subtitle is not considered expired from this long before its start until its end
  private static final long EXPIRY_PRE_ALLOWANCE_US = 300000;
  /**
   * Zero post allowance means expiry begins exactly at getEndUs, the same instant visibility ends.
   */
  private static final long EXPIRY_POST_ALLOWANCE_US = 0;
  /**
   * Shared by all instances and every nested style getter, and replaced wholesale by
   * onStyleChange, so a change affects already-parsed subtitles on their next read.
   */
  private static SubtitlesStyle overrideSettings;

  public Subtitle ()
  {
  }

  public static void onStyleChange (SubtitlesStyle style)
  {
    overrideSettings = style;
  }

  public static SubtitlesStyle getUserOverrideSettings () {
    return overrideSettings;
  }

  /**
   * Class-level variant that does not consult any region's own isOverflowClipped flag, unlike
   * RegionStyle.isOverflowClipped.
   */
  public static boolean isContainerOverflowClipped ()
  {
    return !SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) && !debugDrawing;
  }

  public long getStartUs()
  {
    return startUs;
  }

  public long getDurationUs()
  {
    return durationUs;
  }

  /**
   * End is exclusive: start 1,000,000 and duration 2,000,000 give 3,000,000, and
   * isVisibleAtTime(3,000,000) returns false.
   */
  public long getEndUs()
  {
    return startUs + durationUs;
  }

  public boolean isVisibleAtTime (long atUs)
  {
    return isSubtitleInTimeRange (atUs, 0, 0);
  }

  /**
   * Checks whether the subtitle should be cleaned up, using time based rules.
   */
  public boolean isExpired (long atUs)
  {
    // Example: start 1,000,000 and duration 500,000 are not expired for atUs in [700,000,
    // 1,500,000), but are expired at 699,999 and at 1,500,000, so a time well before the start
    // also counts as expired.
    return !isSubtitleInTimeRange (atUs, EXPIRY_PRE_ALLOWANCE_US, EXPIRY_POST_ALLOWANCE_US);
  }

  long	startUs;
  long 	durationUs;
  boolean 	isCurrentlyDisplayed = false;

  /**
   * Joins span texts in list order with no separators; a null spanList, as image subtitles may
   * have, yields an empty string.
   */
  public String fullText ()
  {
    if(spanList == null)
      return "";

    StringBuilder text = new StringBuilder();

    for ( TextSpan textSpan : spanList )
      text.append(textSpan.text);

    return text.toString();
  }

  public String toString ()
  {
    String	res = "{ ";

    res += "hasImage= " + (hasImage ? "true" : "false");
    res += ", startUs= " + (startUs);
    res += ", durationUs=" + (durationUs);
    // Colour goes through the override-aware getter, but the raw opacity field is printed rather
    // than getOpacity.
    res += ", region = {" + region.getPaddedRect().left + ", " + region.getPaddedRect().top + " : " + region.getPaddedRect().right + ", " + region.getPaddedRect().bottom + " : " + region.getColorARGB() + ", " + region.opacity + "}";
    if (!hasImage)
    {
      // Only the first span is reported, and its size goes through getFontSizePx, so a user
      // font-size override shows as the scaled value.
      res += ", fontSize = " + spanList.get(0).style.getFontSizePx();
      res += ", fontFamily = " + spanList.get(0).style.getFontFamily();
      res += "  text=" + fullText();
    }

    res += " }";

    return res;
  }

  /**
   * Constant names match the strings populateEnums compares against.
   */
  enum WritingMode { lrtb, rltb, tbrl, tblr, lr, rl, tb }
  enum TextAlign { left, center, right, start, end  }
  enum MultiRowAlign { start, center, end, undefined }
  enum DisplayAlign { before, center, after }
  enum FontStyle { normal, italic, oblique }

  /**
   * Set by both build methods; it chooses between the image path and the spanList text path.
   */
  boolean hasImage = false;
  Bitmap image;
  String imageURI;

  /**
   * Only vertical is read by getFontSizePx.
   */
  static class FontSizePx
  {
    public int	horizontal, vertical;
  }
  static class TextOutline
  {
    public int	colorARGB, thicknessPx, blurRadiusPx;
  };
  static class TextDecoration
  {
    public boolean	isUnderline;
    public boolean	isLineThrough;
    public boolean	isOverline;
  };

  static class RegionStyle
  {
    public DisplayAlign displayAlign;
    String displayAlignString;
    public String id;
    public Point originPx, extentPx;
    public Rect paddingPx;
    public double opacity;
    public int	backgroundColorARGB;
    public WritingMode writingMode;
    String writingModeString;
    public boolean isBackgroundAlwaysShown;
    public boolean isOverflowClipped;
    public int	zIndex;

    //Aggregate getters applying the global override setting
    Rect getRect()
    {
      // Origin plus extent: origin (10,20) with extent (100,50) gives Rect(10,20,110,70).
      return new Rect(originPx.x, originPx.y, originPx.x + extentPx.x, originPx.y + extentPx.y);
    }

    /**
     * Padding shrinks each side inward: padding 5 on all sides turns (10,20,110,70) into
     * (15,25,105,65). A fresh Rect is returned each call, so callers may mutate it.
     */
    Rect getPaddedRect()
    {
      Rect ret = getRect();

      ret.left += paddingPx.left;
      ret.top += paddingPx.top;
      ret.right -= paddingPx.right;
      ret.bottom -= paddingPx.bottom;

      return ret;
    }

    int getColorARGB()
    {
      // The user's window colour replaces the authored region background when overridden.
      return SubtitlesStyleHelper.isRegionColorOverridden(overrideSettings) ? overrideSettings.windowColor : backgroundColorARGB;
    }

    float getOpacity()
    {
      return SubtitlesStyleHelper.isRegionTransparencyOverridden(overrideSettings) ?
          SubtitlesStyleHelper.getRegionTransparency(overrideSettings) : (float)opacity;
    }

    boolean isOverflowClipped()
    {
      // Any user font-size override turns clipping off, even when the region authored clipping.
      return isOverflowClipped && !SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) && !debugDrawing;
    }

    DisplayAlign getDisplayAlign()
    {
      // A user font-size override forces the region content to the bottom (after), whatever was
      // authored.
      return  SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) ? DisplayAlign.after : displayAlign;
    }
  }

  /**
   * Has no user override: the colour is always the authored one and opacity is always fully
   * opaque.
   */
  static class DivStyle
  {
    public int	backgroundColorARGB;

    int getColorARGB()
    {
      return backgroundColorARGB;
    }

    float getOpacity()
    {
      return 1f;
    }
  }

  static class PStyle
  {
    public int	backgroundColorARGB;
    public int	lineHeightPx;
    public TextAlign textAlign;
    public MultiRowAlign ebuttsMultiRowAlign;
    public int ebuttsLinePaddingPx;
    //Not for direct external consumption
    String textAlignString, ebuttsMultiRowAlignString;
    //Aggregate getters applying the global override setting
    int getColorARGB()
    {
      // The user background colour replaces the paragraph background when overridden.
      return SubtitlesStyleHelper.isBackgroundColorOverridden(overrideSettings) ? overrideSettings.backgroundColor : backgroundColorARGB;
    }

    float getOpacity()
    {
      return SubtitlesStyleHelper.isBackgroundTransparencyOverridden(overrideSettings) ?
          SubtitlesStyleHelper.getBackgroundTransparency(overrideSettings) : 1f;
    }

    int getLineHeightPx()
    {
      // Line height is scaled through the same helper as span font size, so line spacing follows
      // the user's text scaling.
      return SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) ?
          SubtitlesStyleHelper.getScaledFontSizePx(overrideSettings, lineHeightPx) : lineHeightPx;
    }

    TextAlign getTextAlign()
    {
      return SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) ? TextAlign.center : textAlign;
    }

    /**
     * When the EBU-TT multi-row align is start, center or end, it replaces textAlign; undefined
     * keeps textAlign. A font-size override forces center before either is considered.
     * getTextAlign, by contrast, ignores multi-row align.
     */
    TextAlign getTextAlignWithMultiRowAlign() {
      TextAlign effectiveTextAlign;
      if (SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings)) {
        effectiveTextAlign = TextAlign.center;
      } else {
        effectiveTextAlign = textAlign;

        if(ebuttsMultiRowAlign == MultiRowAlign.start)
        {
          effectiveTextAlign = TextAlign.start;
        }
        else if(ebuttsMultiRowAlign == MultiRowAlign.center)
        {
          effectiveTextAlign = TextAlign.center;
        }
        else if(ebuttsMultiRowAlign == MultiRowAlign.end)
        {
          effectiveTextAlign = TextAlign.end;
        }
      }

      return effectiveTextAlign;
    }
  }
  ///////////////////////////////////////////////////////////////////////////
  static class SpanStyle
  {
    public int	backgroundColorARGB;
    public int	colorARGB;
    public String	fontFamily;
    public FontSizePx	fontSizePx;
    public FontStyle	fontStyle;
    public boolean isFontBold;
    String fontStyleString;
    public TextOutline	textOutline;
    public boolean isWordWrapped;
    public TextDecoration textDecoration;

    public SpanStyle() {}
    /**
     * Shallow copy: fontSizePx, textOutline and textDecoration refer to the same objects as rhs,
     * so mutating them through one span affects the other.
     */
    public SpanStyle(SpanStyle rhs) {
      backgroundColorARGB = rhs.backgroundColorARGB;
      colorARGB = rhs.colorARGB;
      fontFamily = rhs.fontFamily;
      fontSizePx = rhs.fontSizePx;
      fontStyle = rhs.fontStyle;
      isFontBold = rhs.isFontBold;
      textOutline = rhs.textOutline;
      isWordWrapped = rhs.isWordWrapped;
      textDecoration = rhs.textDecoration;
    }

    //Aggregate getters applying the global override setting
    int getBackgroundColorARGB  ()
    {
      return backgroundColorARGB;
    }
    float getBackgroundOpacity () { return 1f; }

    int getTextColorARGB  ()
    {
      return SubtitlesStyleHelper.isTextColorOverridden(overrideSettings) ? overrideSettings.foregroundColor : colorARGB;
    }

    float getTextOpacity ()
    {
      return SubtitlesStyleHelper.isTextTransparencyOverridden(overrideSettings) ? SubtitlesStyleHelper.getTextTransparency(overrideSettings) : 1f;
    }

    String getFontFamily ()
    {
      return fontFamily;
    }

    int getFontSizePx ()
    {
      // Only the vertical size is used, scaled when the user overrides font size.
      return SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) ?
          SubtitlesStyleHelper.getScaledFontSizePx(overrideSettings, fontSizePx.vertical) : fontSizePx.vertical;
    }

    boolean isWordWrapped ()
    {
      // A font-size override forces wrapping on, so enlarged text is not left on one overlong
      // line.
      return SubtitlesStyleHelper.isFontSizeOverridden(overrideSettings) ? true : isWordWrapped;
    }


    UserSettings.FontEdgeSetting getFontEdgeSetting ()
    {
      // Edge type comes only from user settings; spans carry no authored edge value.
      return SubtitlesStyleHelper.getEdgeType(overrideSettings);
    }
  }

  static class TextSpan
  {
    public TextSpan() {}

    public TextSpan(TextSpan rhs) {
      text = rhs.text;
      // The text reference is shared because String is immutable; the style gets its own SpanStyle
      // through the copy constructor.
      style = new SpanStyle(rhs.style);
    }
    public String	text;
    public SpanStyle style;
  }
  ///////////////////////////////////////////////////////////////////////////

  //DOM like mapping to structured content
  RegionStyle	region;
  DivStyle	divTag;
  PStyle		pTag;
  /**
   * Nesting region → div → p → spans; spanList may be null, which fullText handles.
   */
  ArrayList <TextSpan> spanList;

  void buildImage (byte[] data, long byteLength)
  {
    // decodeByteArray returns null for undecodable data, yet hasImage is still set, so an image
    // subtitle can end up with a null bitmap; byteLength is narrowed to int.
    image = BitmapFactory.decodeByteArray(data, 0, (int)byteLength);
    hasImage = true;

    if (image == null)
      Log.e(TAG, "buildImage() - Subtitle Image is null after decode!!");
  }

  /**
   * Only records the URI. SubtitleParserHelper.addSubtitle later resolves it through its ImagePool
   * against the current base URL.
   */
  void buildImageFromURI (String uri)
  {
    hasImage = true;
    imageURI = uri;
  }

  /**
   * Each for(;;) block assigns a default, then breaks at the first matching string, so unknown
   * values keep that default (start, undefined, before, lrtb, normal). region and every *String
   * field must be non-null, and so must the pTag strings when pTag exists.
   */
  void populateEnums ()
  {
    if (pTag != null)
    {
      // TextAlign
      for (pTag.textAlign = TextAlign.start; ;)
      {
        if (pTag.textAlignString.equals("left")) { pTag.textAlign = TextAlign.left; break; }
        if (pTag.textAlignString.equals("center")) { pTag.textAlign = TextAlign.center; break; }
        if (pTag.textAlignString.equals("right")) { pTag.textAlign = TextAlign.right; break; }
        if (pTag.textAlignString.equals("end")) { pTag.textAlign = TextAlign.end; break; }
        break;
      }

      // EBU-TT Multi-Row Align
      for (pTag.ebuttsMultiRowAlign = MultiRowAlign.undefined; ;)
      {
        if (pTag.ebuttsMultiRowAlignString.equals("start")) { pTag.ebuttsMultiRowAlign = MultiRowAlign.start; break; }
        if (pTag.ebuttsMultiRowAlignString.equals("center")) { pTag.ebuttsMultiRowAlign = MultiRowAlign.center; break; }
        if (pTag.ebuttsMultiRowAlignString.equals("end")) { pTag.ebuttsMultiRowAlign = MultiRowAlign.end; break; }
        break;
      }
    }


    // DisplayAlign
    for (region.displayAlign = DisplayAlign.before; ;)
    {
      if (region.displayAlignString.equals("center")) { region.displayAlign = DisplayAlign.center; break; }
      if (region.displayAlignString.equals("after")) { region.displayAlign = DisplayAlign.after; break; }
      break;
    }

    // WritingMode
    for (region.writingMode = WritingMode.lrtb; ;)
    {
      if (region.writingModeString.equals("rltb")) { region.writingMode = WritingMode.rltb; break; }
      if (region.writingModeString.equals("tbrl")) { region.writingMode = WritingMode.tbrl; break; }
      if (region.writingModeString.equals("tblr")) { region.writingMode = WritingMode.tblr; break; }
      if (region.writingModeString.equals("lr")) { region.writingMode = WritingMode.lr; break; }
      if (region.writingModeString.equals("rl")) { region.writingMode = WritingMode.rl; break; }
      if (region.writingModeString.equals("tb")) { region.writingMode = WritingMode.tb; break; }
      break;
    }

    // SpanList aggregates
    if (spanList != null)
      for (TextSpan span : spanList)
      {
        for (span.style.fontStyle = FontStyle.normal; ; ) {
          if (span.style.fontStyleString.equals("italic")) {
            span.style.fontStyle = FontStyle.italic;
            break;
          }
          if (span.style.fontStyleString.equals("oblique")) {
            span.style.fontStyle = FontStyle.oblique;
            break;
          }
          break;
        }
    }
  }

  //timestamp
  private boolean isSubtitleInTimeRange (long atUs, long expiryPreAllowanceUs, long expiryPostAllowanceUs)
  {
    // Half-open window [startUs - pre, startUs + durationUs + post): the lower bound is inclusive
    // and the upper bound exclusive.
    return (atUs < startUs + durationUs + expiryPostAllowanceUs) && (atUs >= startUs - expiryPreAllowanceUs);
  }
}
