package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.branovex.android.subtitles.SubtitlesStyle;

import java.util.List;

/**
 * 
 * This class can handle the process of rendering
 * Subtitle list to android canvas
 * 
 *
 */
class SubtitlesViewRenderer {
	
	private static final String TAG = "SUBViewRenderer";
	
	// The size of the video on the device;
	private int deviceVideoWidth, deviceVideoHeight;
	
	// The size of the root container for subtitles
	private int rootContainerWidth, rootContainerHeight;
	
	// The size of video that adjusts itself to the aspect ratio according
	// to the device video bounding box dimensions
	private int aspectCorrectedVideoWidth, aspectCorrectedVideoHeight;
	
	// The scale ratios that are used to transform from video to device size
	private float videoToDeviceScaleX, videoToDeviceScaleY;
	
	// Used to get subtitles pseudo elements style overrides.
	private SubtitlesStyle overrideSettings;
	
	// Font pool is used to cache fonts;
	private FontPool fontPool;
	
	
	// Initialize renderer
	public SubtitlesViewRenderer(Context context) {	
		fontPool = new FontPool(context);
	}
	
	
	public void onStyleChange(SubtitlesStyle overrideSettings) {
		this.overrideSettings = overrideSettings;
		fontPool.onStyleChange(overrideSettings);
	}
	
	
	public void setMeasuredVideoDimensions(int width, int height) {
		deviceVideoWidth = width;
		deviceVideoHeight = height;
	}
	
	
	public void setRootContainerSize(int width, int height) {
		rootContainerWidth = width;
		rootContainerHeight = height;
	}
	
	
	/**
	 * Every size must be nonzero, because the aspect and scale calculations divide by the video
	 * height and by the root container width and height.
	 */
	private boolean isReady() {
		boolean videoSizeReady = deviceVideoWidth != 0 && deviceVideoHeight != 0;
		boolean rootContainerSizeReady = rootContainerWidth != 0 && rootContainerHeight != 0;
		return videoSizeReady && rootContainerSizeReady;
	}
	
	
	public void render(Canvas canvas, SubtitlesModel model) {
		if (!isReady() || model == null) return;
		
		// This save is paired with the restore at the end, so the translate, scale and clip
		// applied here never leak into the caller's canvas.
		canvas.save();
		
		transformToVideoArea(canvas);
		
		// Draw root clip that is as big as the size of the
		// root container. (optional)
		Rect rootContainerRect = new Rect(0, 0, 
				rootContainerWidth, 
				rootContainerHeight);
		if ( Subtitle.debugDrawing ) {
			drawRect(rootContainerRect, Color.YELLOW, 1, false, false, canvas);
		}
		
		// If the subtitles are clipped, we should clip the drawing
		// to the bounding box of the root container.
		if ( Subtitle.isContainerOverflowClipped() ) {
			canvas.clipRect(rootContainerRect);
		}
		
		// Get visuals for subtitles
		List<SubtitleVisual> visualList = model.prepareVisuals((int)Math.round(rootContainerHeight - rootContainerHeight * 0.05), this);
		
		// Draw all the visuals
		for (SubtitleVisual visual : visualList) {
			// The region backgrounds of all visuals are drawn in a first pass. The region
			// background erases what is behind it, so drawing it between visuals would wipe text
			// already drawn by an earlier, overlapping visual.
			renderSubtitleVisualRegion(visual, canvas);
		}
		
		// Draw all the visuals
		for (SubtitleVisual visual : visualList) {
			// The second pass draws div backgrounds, images and text over all region backgrounds.
			renderSubtitleVisual(visual, canvas);
		}
		
		canvas.restore();
	}
	
	
	private void transformToVideoArea(Canvas canvas) {
		// Draw the debugging lines to separate the video area.
		if ( Subtitle.debugDrawing ) {
			drawVideoArea(canvas);
		}
		
		// This must run before the letterbox and scale calculations, which read the
		// aspect-corrected size.
		calculateAspectCorrectedVideoSize();
		
		// Get the width and the height of the letterboxing at the 
		// left/right and top/bottom of the display.
		canvas.translate(getLetterBoxWidth(canvas), getLetterBoxHeight(canvas));
		
		// Scale ratios determine how much we should
		// scale the subtitles from video size to actual
		// device display size
		calculateScaleRatios();
		
		// Transform canvas so that all the subtitles
		// are scaled according to device size.
		// So that, if we set font size to 10, it is 10
		// pixels on display and not 10 pixels on video.
		canvas.scale(videoToDeviceScaleX, videoToDeviceScaleY);
	}
	
	
	private void drawVideoArea(Canvas canvas) {
		// Show video area pattern
		for (int i = 0; i < 5; ++i) {
			// The width is divided by 4 before multiplying, so the five lines sit on integer
			// quarters, including both edges.
			canvas.drawLine(canvas.getWidth()/4*i, 0, canvas.getWidth()/4*i, canvas.getHeight(), createRectPaint(Color.WHITE, 1, false));
		}

		for (int i = 0; i < 5; ++i) {
			canvas.drawLine(0, canvas.getHeight()/4*i, canvas.getWidth(), canvas.getHeight()/4*i, createRectPaint(Color.WHITE, 1, false));
		}
	}
	
	
	private void calculateScaleRatios() {
		// Example: a 1920x800 video in a 1280x720 container gives a corrected size of 1422x800, so
		// both ratios are about 1.111. The same pair drives both axes, since the corrected box has
		// the container's aspect.
		videoToDeviceScaleX = (float)aspectCorrectedVideoWidth / (float)rootContainerWidth;
		videoToDeviceScaleY = (float)aspectCorrectedVideoHeight / (float)rootContainerHeight;
		
		// We also update these scale ratios in the text renderer
		// because it needs to adjust the stroke width of text outline
		// when the actual scaling occurs.
		SubtitlesViewRendererText.videoToDeviceScaleX = videoToDeviceScaleX;
		// These are static fields, so the values from the most recent render of any renderer
		// instance are the ones the text renderer sees.
		SubtitlesViewRendererText.videoToDeviceScaleY = videoToDeviceScaleY;
	}
	
	
	private int getLetterBoxWidth(Canvas canvas) {
		// Integer division centres the box. On a 1920-wide canvas with a 1422-wide box this gives
		// 249, and it goes negative if the canvas is narrower than the box.
		return (canvas.getWidth() - aspectCorrectedVideoWidth) / 2;
	}
	
	
	private int getLetterBoxHeight(Canvas canvas) {
		return (canvas.getHeight() - aspectCorrectedVideoHeight) / 2;
	}
	
	
	private void calculateAspectCorrectedVideoSize() {
		aspectCorrectedVideoWidth = deviceVideoWidth;
		aspectCorrectedVideoHeight = deviceVideoHeight;
		
		// Aspect ratios of the video and the root container
		double originalVideoAspect = (double)deviceVideoWidth / (double)deviceVideoHeight;
		double rootContainerAspectRatio = (double)rootContainerWidth / (double)rootContainerHeight;
		 
		// If the video is wider than the container, the width is shrunk, otherwise the height.
		// Either way the result has the container's aspect ratio and fits inside the video size.
		// The cast truncates, so 800 * 1280 / 720 = 1422.2 becomes 1422.
		if(originalVideoAspect > rootContainerAspectRatio) {
			aspectCorrectedVideoWidth = (int)((double)deviceVideoHeight * rootContainerAspectRatio);
        } else {
        	aspectCorrectedVideoHeight = (int)((double)deviceVideoWidth / rootContainerAspectRatio);
        }
	}
	
	
	// END :: CANVAS DRAWING PREPARE METHODS //
	
	
	// Create subtitle visual
	public SubtitleVisual createVisual(Subtitle subtitle, int currentYPos) {
		SubtitleVisual visual;
		
		// Select either image or text as visual content
		if ( subtitle.hasImage ) {
			// An image visual carries no text lines, so it skips text preparation.
			visual = new SubtitleVisual(subtitle);
		}
		else {
			// Prepare the subtitle visual for the text.
			Rect textBoundRect = subtitle.region.getPaddedRect();
			// This bound is in root container coordinates. It reaches down to currentYPos instead
			// of the region's padded rect.
			if (SubtitlesStyleHelper.isFontSizeOverridden(this.overrideSettings)) {
				// Render subtitles covering the whole screen
				// so that text that was in the middle remains in the middle
				// even if we change the font size.
				textBoundRect = new Rect(0, 0, rootContainerWidth, currentYPos);
			}
			TextFragment.TextLineList textLines = SubtitlesViewRendererText.prepare(subtitle, textBoundRect, fontPool);
			visual = new SubtitleVisual(subtitle, textLines);
			visual.calcTextBoundingBox(textBoundRect);
		}
		
		return visual;
	}
	
	
	// Render the region rect subtitle visual to actual canvas.
	private void renderSubtitleVisualRegion(SubtitleVisual visual, Canvas canvas) {
		// Draw the background of the region
		// Ensure that nothing is drawn when
		// the spec does not require it.
		Subtitle subtitle = visual.getSubtitle();
		Rect regionRect = visual.getRegionRect();
		// eraseBehind is true here, so the region background replaces the pixels below it instead
		// of blending with them, except while debug drawing.
		drawRect(regionRect, subtitle.region.getColorARGB(), subtitle.region.getOpacity(), true, true, canvas);
		
		// Draw the region rectangle (in absolute input resolution coordinates)
		if ( Subtitle.debugDrawing ) {
			drawRect(regionRect, Color.RED, 1, false, false, canvas);
		}
	}
	
	
	// Render the subtitle visual to actual canvas.
	private void renderSubtitleVisual(SubtitleVisual visual, Canvas canvas) {
		Subtitle subtitle = visual.getSubtitle();
		
		// Draw div background over the region rectangle of the visual.
		Rect regionRect = visual.getRegionRect();
		
		// The div background is drawn without erasing, so it blends over the region background.
		drawRect(regionRect, subtitle.divTag.getColorARGB(), subtitle.divTag.getOpacity(), true, false, canvas);
		
		// Draw debug text box
		if ( Subtitle.debugDrawing ) {
			drawRect(visual.getBoundingBox(), Color.MAGENTA, 1, false, false, canvas);
		}
		
		if (visual.isImageSubtitle()) {
			drawImage(visual.getSubtitle().image, regionRect, canvas);
		}
		else {
			drawText(visual, canvas);
		}
	}
	
	
	// Draw image to canvas
	private void drawImage(Bitmap image, Rect regionRect, Canvas canvas) {
		if (image == null) {
			Log.e(TAG, "SubtitleView.drawImage() - Image is null");
			return;
		}
		
		// The bitmap is placed at the region's top-left corner at its own size, scaled only by the
		// canvas transform.
		canvas.drawBitmap(image, regionRect.left, regionRect.top, new Paint());
	}
	
	
	// Draw text to canvas
	private void drawText(SubtitleVisual visual, Canvas canvas) {
		// save/restore keeps this visual's overflow clip from affecting the next visual.
		canvas.save();
		if (visual.getSubtitle().region.isOverflowClipped()) {
			canvas.clipRect(visual.getRegionRect());
		}
		SubtitlesViewRendererText.draw(visual, this.overrideSettings, canvas);
		canvas.restore();
	}
	
	
	// Draw colored rectangle to canvas
	public static void drawRect(Rect rect, int color, float opacity, boolean filled, boolean eraseBehind, Canvas canvas) {
		// Color.TRANSPARENT is 0. A colour with zero alpha but nonzero RGB is not skipped here.
		if ( color == Color.TRANSPARENT )
			return;
		
		// Erasing is skipped while debug drawing, so the debug lines underneath stay visible.
		if ( !Subtitle.debugDrawing && eraseBehind ) {
			eraseRect(rect, canvas);
		}
		
		canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, createRectPaint(color, opacity, filled));
	}
	
	
	// Draw colored rectangleF to canvas
	public static void drawRectF(RectF rect, int color, float opacity, boolean filled, boolean eraseBehind, Canvas canvas) {
		if ( color == Color.TRANSPARENT )
			return;
		
		if ( !Subtitle.debugDrawing && eraseBehind ) {
			eraseRectF(rect, canvas);
		}
		
		canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, createRectPaint(color, opacity, filled));
	}
	
	
	private static Paint createRectPaint(int color, float opacity, boolean filled) {
		Paint paint = new Paint();
		paint.setColor(color);
		if ( filled ) {
			paint.setStyle(Paint.Style.FILL);
		}
		else {
			paint.setStyle(Paint.Style.STROKE);
		}
		
		// Opacity is expected in 0..1 and replaces the colour's own alpha. For example, 0.5 gives
		// Math.round(127.5) = 128.
		paint.setAlpha(Math.round(255.0f * opacity));
		return paint;
	}
	
	
	/**
	 * CLEAR only affects the clipped area. The restore then removes the clip again.
	 */
	private static void eraseRect(Rect rect, Canvas canvas) {
		canvas.save();
		
		canvas.clipRect(rect);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		canvas.restore();
	}
	
	
	private static void eraseRectF(RectF rect, Canvas canvas) {
		canvas.save();
		
		canvas.clipRect(rect);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		canvas.restore();
	}
}
