package com.branovex.android.subtitles;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer.text.CaptionStyleCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents style definitions for the subtitles rendering.
 */
public class SubtitlesStyle {
   /**
    * Mutable defaults that are read when a Builder is constructed. Changing them affects only
    * builders created afterwards, not existing builders or styles.
    */
   public static int DEFAULT_FOREGROUND_COLOR = Color.WHITE;
   public static int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
   public static int DEFAULT_WINDOW_COLOR = Color.TRANSPARENT;
   public static int DEFAULT_EDGE_COLOR = Color.TRANSPARENT;
   public static int DEFAULT_EDGE_TYPE = CaptionStyleCompat.EDGE_TYPE_NONE;
   public static float DEFAULT_FONT_SCALE = 1f;

   @NonNull
   public static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

   /**
    * Subtitles text foreground color ARGB
    */
   public final int foregroundColor;

   /**
    * Subtitles text background color ARGB
    */
   public final int backgroundColor;

   /**
    * Subtitles text window color ARGB
    */
   public final int windowColor;

   /**
    * Subtitles text edge color ARGB
    */
   public final int edgeColor;

   /**
    * Subtitles text edge type. One of {@link #EDGE_TYPE_NONE}, {@link #EDGE_TYPE_OUTLINE},
    * {@link #EDGE_TYPE_DROP_SHADOW}, {@link #EDGE_TYPE_RAISED}, or {@link #EDGE_TYPE_DEPRESSED}.
    */
   public final int edgeType;

   /**
    * Subtitles text font. The specified Typeface may not have a style {@link android.graphics.Typeface#NORMAL}.
    */
   @NonNull
   public final Typeface typeface;

   /**
    * Subtitles text font scale.
    */
   public final float fontScale;

   /**
    * {@code true} if the original style provided the foreground color. If this is {@code false} the color has
    * no meaning. Any replacement color needs to be provided by the client.
    */
   public final boolean hasForegroundColor;

   /**
    * @see {@link #hasForegroundColor}
    */
   public final boolean hasBackgroundColor;

   /**
    * @see {@link #hasForegroundColor}
    */
   public final boolean hasWindowColor;

   /**
    * @see {@link #hasForegroundColor}
    */
   public final boolean hasEdgeColor;

   /**
    * @see {@link #hasForegroundColor}
    */
   public final boolean hasEdgeType;

   /**
    * @see {@link #hasForegroundColor}
    */
   public final boolean hasTypeface;

   /**
    * Only Builder.get calls this. All fields are final, so a style never changes after it is
    * built.
    */
   private SubtitlesStyle(int foregroundColor, int backgroundColor, int windowColor, int edgeColor, int edgeType, @NonNull Typeface typeface,
                          float fontScale, boolean hasForegroundColor, boolean hasBackgroundColor, boolean hasWindowColor,
                          boolean hasEdgeColor, boolean hasEdgeType, boolean hasTypeface) {
      this.foregroundColor = foregroundColor;
      this.backgroundColor = backgroundColor;
      this.windowColor = windowColor;
      this.edgeColor = edgeColor;
      this.edgeType = edgeType;
      this.typeface = typeface;
      this.fontScale = fontScale;
      this.hasForegroundColor = hasForegroundColor;
      this.hasBackgroundColor = hasBackgroundColor;
      this.hasWindowColor = hasWindowColor;
      this.hasEdgeColor = hasEdgeColor;
      this.hasEdgeType = hasEdgeType;
      this.hasTypeface = hasTypeface;
   }

   @IntDef({
           EDGE_TYPE_NONE,
           EDGE_TYPE_OUTLINE,
           EDGE_TYPE_DROP_SHADOW,
           EDGE_TYPE_RAISED,
           EDGE_TYPE_DEPRESSED,
   })
   @Retention(RetentionPolicy.SOURCE)
   public @interface EdgeType {
   }

   /**
    * Edge type value specifying no character edges.
    */
   public static final int EDGE_TYPE_NONE = CaptionStyleCompat.EDGE_TYPE_NONE;
   /**
    * Edge type value specifying uniform character outlines in {@link #edgeColor}.
    */
   public static final int EDGE_TYPE_OUTLINE = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
   /**
    * Edge type value specifying drop shadowed character edges in {@link #edgeColor}.
    */
   public static final int EDGE_TYPE_DROP_SHADOW = CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW;
   /**
    * Edge type value specifying raised bevels for characters in a lighter color than
    * {@link #edgeColor}.
    */
   public static final int EDGE_TYPE_RAISED = CaptionStyleCompat.EDGE_TYPE_RAISED;
   /**
    * Edge type value specifying depressed bevels for characters in a darker color than
    * {@link #edgeColor}.
    */
   public static final int EDGE_TYPE_DEPRESSED = CaptionStyleCompat.EDGE_TYPE_DEPRESSED;

   /**
    * Each setter stores its value whatever the set flag says; the flag only records whether the
    * value counts as provided.
    */
   public static class Builder {
      private int foregroundColor = DEFAULT_FOREGROUND_COLOR;
      private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
      private int windowColor = DEFAULT_WINDOW_COLOR;
      private int edgeColor = DEFAULT_EDGE_COLOR;
      private int edgeType = DEFAULT_EDGE_TYPE;
      private float fontScale = DEFAULT_FONT_SCALE;
      @NonNull
      private Typeface typeface = DEFAULT_TYPEFACE;
      private boolean hasForegroundColor;
      private boolean hasBackgroundColor;
      private boolean hasWindowColor;
      private boolean hasEdgeColor;
      private boolean hasEdgeType;
      private boolean hasTypeface;

      private Builder() {

      }

      public Builder foregroundColor(int foregroundColor, boolean set) {
         this.foregroundColor = foregroundColor;
         this.hasForegroundColor = set;
         return this;
      }

      /**
       * Keeps the current alpha and replaces only RGB, as the other *RGB setters do. For example,
       * a current 0x80FFFFFF with 0x00FF0000 gives 0x80FF0000.
       */
      public Builder foregroundColorRGB(int foregroundColorWithoutAlpha, boolean set) {
         int foregroundColor = Color.argb(Color.alpha(this.foregroundColor), Color.red(foregroundColorWithoutAlpha),
                 Color.green(foregroundColorWithoutAlpha), Color.blue(foregroundColorWithoutAlpha));
         return foregroundColor(foregroundColor, set);
      }

      public Builder backgroundColor(int backgroundColor, boolean set) {
         this.backgroundColor = backgroundColor;
         this.hasBackgroundColor = set;
         return this;
      }

      public Builder backgroundColorRGB(int backgroundColorWithoutAlpha, boolean set) {
         int backgroundColor = Color.argb(Color.alpha(this.backgroundColor), Color.red(backgroundColorWithoutAlpha),
                 Color.green(backgroundColorWithoutAlpha), Color.blue(backgroundColorWithoutAlpha));
         return backgroundColor(backgroundColor, set);
      }

      public Builder windowColor(int windowColor, boolean set) {
         this.windowColor = windowColor;
         this.hasWindowColor = set;
         return this;
      }

      public Builder windowColorRGB(int windowColorWithoutAlpha, boolean set) {
         int windowColor = Color.argb(Color.alpha(this.windowColor), Color.red(windowColorWithoutAlpha),
                 Color.green(windowColorWithoutAlpha), Color.blue(windowColorWithoutAlpha));
         return windowColor(windowColor, set);
      }

      public Builder edgeColor(int edgeColor, boolean set) {
         this.edgeColor = edgeColor;
         this.hasEdgeColor = set;
         return this;
      }

      public Builder edgeColorRGB(int edgeColorWithoutAlpha, boolean set) {
         int edgeColor = Color.argb(Color.alpha(this.edgeColor), Color.red(edgeColorWithoutAlpha),
                 Color.green(edgeColorWithoutAlpha), Color.blue(edgeColorWithoutAlpha));
         return edgeColor(edgeColor, set);
      }

      public Builder edgeType(int edgeType, boolean set) {
         // A negative value, such as an unspecified edge type from the platform, resets to
         // DEFAULT_EDGE_TYPE and is marked unset whatever set says.
         if (edgeType >= 0) {
            this.edgeType = edgeType;
            this.hasEdgeType = set;
         } else {
            this.edgeType = DEFAULT_EDGE_TYPE;
            this.hasEdgeType = false;
         }
         return this;
      }

      /**
       * Sets the subtitles font scale. A value of {@code <= 0} will reset the font scale to
       * {@link #DEFAULT_FONT_SCALE}.
       */
      public Builder fontScale(float fontScale) {
         // For example, 0 or -1.5 become 1.
         this.fontScale = fontScale <= 0 ? DEFAULT_FONT_SCALE : fontScale;
         return this;
      }

      /**
       * Sets the subtitles font Typeface. The specified Typeface may not have a style {@link android.graphics.Typeface#NORMAL}.
       * If {@code null} is provided the {@link #DEFAULT_TYPEFACE} will be used.
       */
      public Builder typeface(@Nullable Typeface typeface) {
         if (typeface == null) {
            this.typeface = DEFAULT_TYPEFACE;
            this.hasTypeface = false;
         } else {
            this.typeface = typeface;
            // Passing the default typeface counts as not provided, the same as null.
            this.hasTypeface = !typeface.equals(DEFAULT_TYPEFACE);
         }
         return this;
      }

      /**
       * Sets the opacity of the foreground color. Values between {@code >= 0} and {@code <= 1}, where a value of {@code 1} leaves
       * the foreground color as is.
       */
      public Builder foregroundOpacity(float opacity) {
         // Replaces only the alpha. A later foregroundColor call overwrites it, so apply opacity
         // after setting the full color. The same holds for the background and window setters.
         this.foregroundColor = applyOpacity(opacity, this.foregroundColor);
         return this;
      }

      /**
       * Sets the opacity of the background color. Values between {@code >= 0} and {@code <= 1}, where a value of {@code 1} leaves
       * the background color fully opaque.
       */
      public Builder backgroundOpacity(float opacity) {
         this.backgroundColor = applyOpacity(opacity, this.backgroundColor);
         return this;
      }

      /**
       * Sets the opacity of the window color. Values between {@code >= 0} and {@code <= 1}, where a value of {@code 1} leaves
       * the window color fully opaque.
       */
      public Builder windowOpacity(float opacity) {
         this.windowColor = applyOpacity(opacity, this.windowColor);
         return this;
      }

      private int applyOpacity(float opacity, int color) {
         if (opacity < 0 || opacity > 1) {
            throw new IllegalArgumentException("Opacity value needs to be 0 <= value <= 1. A value of " + opacity + " is not supported");
         }
         // Truncates rather than rounds: 0.5 gives (int) 127.5 = 127, and 1 gives 255.
         int newAlpha = (int) (255f * opacity);
         return Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
      }

      /**
       * Takes a snapshot, so the builder can keep being changed and reused.
       */
      public SubtitlesStyle get() {
         return new SubtitlesStyle(this.foregroundColor, this.backgroundColor, this.windowColor, this.edgeColor,
                 this.edgeType, this.typeface, this.fontScale, this.hasForegroundColor, this.hasBackgroundColor, this.hasWindowColor,
                 this.hasEdgeColor, this.hasEdgeType, this.hasTypeface);
      }

      /**
       * Creates a builder for fluent style creation. If {@code useSystemSettings} is set, it initiates the
       * default style settings provided by the system (if the Android version supports it).
       * <p>
       * If the Android platform does not support system settings (API lower than 19) this method simply creates
       * an empty builder.
       */
      @NonNull
      public static Builder create(Context context, boolean useSystemSettings) {
         // Without system settings, or below API 19, every value is a class default and every has*
         // flag is false.
         if (useSystemSettings) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               return createFromSystemSettingsV21(context);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
               return createFromSystemSettingsV19(context);
            }
         }
         return new Builder();
      }

      @TargetApi(Build.VERSION_CODES.KITKAT)
      @NonNull
      private static Builder createFromSystemSettingsV19(Context context) {
         CaptioningManager systemCaptioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
         CaptioningManager.CaptionStyle systemStyle = systemCaptioningManager.getUserStyle();
         // API 19 and 20 give no per-attribute flags, so every value read here is marked as set.
         // Window color is never read and keeps its default, unset. A null system typeface becomes
         // DEFAULT_TYPEFACE with hasTypeface false.
         return new Builder()
                 .fontScale(systemCaptioningManager.getFontScale())
                 .typeface(systemStyle.getTypeface())
                 .edgeType(systemStyle.edgeType, true)
                 .edgeColor(systemStyle.edgeColor, true)
                 .backgroundColor(systemStyle.backgroundColor, true)
                 .foregroundColor(systemStyle.foregroundColor, true);
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @NonNull
      private static Builder createFromSystemSettingsV21(Context context) {
         CaptioningManager systemCaptioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
         CaptioningManager.CaptionStyle systemStyle = systemCaptioningManager.getUserStyle();
         // On API 21+ the user style reports which attributes it defines, and those flags are
         // passed straight through.
         return new Builder()
                 .fontScale(systemCaptioningManager.getFontScale())
                 .typeface(systemStyle.getTypeface())
                 .edgeType(systemStyle.edgeType, systemStyle.hasEdgeType())
                 .edgeColor(systemStyle.edgeColor, systemStyle.hasEdgeColor())
                 .backgroundColor(systemStyle.backgroundColor, systemStyle.hasBackgroundColor())
                 .foregroundColor(systemStyle.foregroundColor, systemStyle.hasForegroundColor())
                 .windowColor(systemStyle.windowColor, systemStyle.hasWindowColor());
      }
   }
}
