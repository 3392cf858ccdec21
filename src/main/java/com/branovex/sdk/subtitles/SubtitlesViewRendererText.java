package com.branovex.sdk.subtitles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

import com.branovex.android.subtitles.SubtitlesStyle;

/**
 * Static helpers that prepare and draw the text lines of one subtitle visual in root container
 * coordinates.
 */
class SubtitlesViewRendererText {
	
	private static final String TAG = "SUBViewRendererText";
	
	// Text outline constants
	private static final int UNIFORM_OUTLINE_COLOR = Color.BLACK;
	private static final int UNIFORM_OUTLINE_THICKNESS_PX = 1;
	
	// The scale ratios that are used to transform from video to device size
	public static float videoToDeviceScaleX, videoToDeviceScaleY;
	
	
	// Prepare text for drawing.
	// Return list of text lines with fragments
	public static TextFragment.TextLineList prepare(Subtitle subtitle, Rect textRect, FontPool fontPool) {
		TextFormatter formatter = new TextFormatter(fontPool);
		
		// Format the `Subtitle` object
		// - Split on newlines
		// - Assign default spacing for line fragments.
		TextFragment.TextLineList textLines = formatter.format(subtitle);
		boolean isWordWrapEnabled = false;
		
		// We can determine if the word wrap should be enabled from
		// the text block element word-wrap attribute. Check for that
		// attribute in the first fragment of the first text line (of the
		// 'TextLineList'
		if (!textLines.isEmpty() && !textLines.get(0).isEmpty()) {
			// Only the first fragment of the first line decides word wrapping for the whole
			// subtitle.
			TextFragment firstFragment = textLines.get(0).get(0);
			isWordWrapEnabled = firstFragment.style.isWordWrapped();
		}
		if (isWordWrapEnabled) {
			// Word wrap the processed lines
			textLines = TextWordWrap.wordWrap(textLines, textRect.width(), subtitle.pTag.ebuttsLinePaddingPx);
		}
		
		return textLines;
	}
	
	
	// Draw subtitle visual with text content to specific normal canvas
	public static void draw(SubtitleVisual visual, SubtitlesStyle overrideSettings, Canvas canvas) {
		TextFragment.TextLineList textLines = visual.getTextLines();
		Subtitle subtitle = visual.getSubtitle();
		
		// Image visuals and empty text are logged and drawn as nothing.
		if (visual.isImageSubtitle() || 
			textLines == null ||
			textLines.isEmpty() ||
			textLines.get(0).isEmpty()) 
		{
			Log.e(TAG, "draw() - No subtitle text");
			return;
		}
		
		// Draw paragraph background rect over the bounding box of the visual.
		SubtitlesViewRenderer.drawRect(visual.getBoundingBox(), subtitle.pTag.getColorARGB(), subtitle.pTag.getOpacity(), true, false, canvas);
		
		// Init vertical start position and line spacing
		TextFragment firstFragment = textLines.get(0).get(0);
		int yInc = subtitle.pTag.getLineHeightPx();
		// The starting baseline is measured with the first fragment's paint, even when later
		// fragments use other fonts.
		float initialYPos = TextAlignment.calculatePositionY(textLines.size(), subtitle.region.getDisplayAlign(), visual.getBoundingBox(), firstFragment.createTextPaint(), yInc);
		
		// Draw all the text lines
		drawTextLines(textLines, visual.getBoundingBox(), subtitle, initialYPos, yInc, overrideSettings, canvas);
	}
	
	
	private static void drawTextLines(TextFragment.TextLineList textLines, 
									  Rect boundingBox,
									  Subtitle subtitle,
									  float yPos,
									  int yInc,
									  SubtitlesStyle overrideSettings,
									  Canvas canvas) 
	{
		// These keep the values of the last fragment of each line, and only the debug boxes read
		// them after the loop.
		float ascent = 0;
		float descent = 0;

        
		// Draw text fragments of each line
		for (TextFragment.TextLine line : textLines) {
			// Horizontal text alignment per line
			int xPosStart = TextAlignment.calculatePositionX(line, boundingBox, subtitle.pTag.getTextAlignWithMultiRowAlign());
			float xPos = xPosStart;
			
			for (int i = 0; i < line.size(); i++) {
				TextFragment textFragment = line.get(i);
				TextPaint textPaint = textFragment.createTextPaint();
				
				// Get ascent and descent sizes from the text paint
				ascent = textPaint.ascent();
				// ascent is negative (above the baseline) and descent is positive.
				descent = textPaint.descent();
				
				boolean isFirst = i == 0;
				boolean isLast = i == line.size() - 1;
				
				// Draw fragment background
				drawTextFragmentBackground(textFragment, subtitle, 
						xPos, yPos, line.linePadding,
						isFirst, isLast, 
						ascent, descent, canvas);
				
				// Draw the actual text fragment
				drawTextFragment(textFragment, 
							     xPos, yPos, 
							     textPaint, overrideSettings, canvas);
				
				// Fragments sit side by side, each starting where the previous fragment's screen
				// width ends.
				xPos += textFragment.screenWidth();
			}
			
			// Draw text box rectangles for debugging
			if ( Subtitle.debugDrawing ) {
				// The debug box spans one line height above the baseline, down to the baseline.
				RectF baseLineRect = new RectF(xPosStart, yPos - yInc, 
						xPos, yPos);
				drawDebugTextBoxes(baseLineRect, ascent, descent, canvas);
			}
			
			// Increment text line y pos
			yPos += yInc;
		}
	}


	// Draw background of the text character string
	private static void drawTextFragmentBackground(TextFragment textFragment,
											       Subtitle subtitle, 
											       float xPos, float yPos, 
											       float linePadding, 
											       boolean isFirst, boolean isLast,
											       float ascent, float descent, 
											       Canvas canvas) 
	{
		// Calculate line height extension
		int fontHeight = Math.round(descent - ascent);
		int heightExtension = 0;
		if (subtitle.pTag.getLineHeightPx() > fontHeight) {
			// Integer division splits the extra height evenly. A 40 px line height with a 30 px
			// font adds 5 above and 5 below.
			heightExtension = (subtitle.pTag.getLineHeightPx() - fontHeight) / 2;
		}
		
		// Draw the background of the line fragment
		
		// Padding is only added to the first or the last element in the list.
		// But empty space may be drawn if margin between word wrapped paragraph
		// lines is set. But that is how it is at the moment.
		float backgroundXPos = xPos;
		// Line padding widens the background only at the left of the first fragment and the right
		// of the last one.
		if (isFirst) {
			backgroundXPos = (xPos - linePadding);
		}
		
		float backgroundWidth = !isLast ? textFragment.screenWidth() : (textFragment.screenWidth() + linePadding);
		// Vertical edges are rounded so adjacent fragment backgrounds on one line share the same
		// top and bottom.
		RectF textFragmentRect = new RectF(backgroundXPos, Math.round(ascent) + yPos - heightExtension, Math.round(backgroundWidth) + xPos, Math.round(descent) + yPos + heightExtension);
		SubtitlesViewRenderer.drawRectF(textFragmentRect, textFragment.style.getBackgroundColorARGB(), textFragment.style.getBackgroundOpacity(), true, false, canvas);
	}


	// Draw the actual character string of the fragment
	private static void drawTextFragment(TextFragment textFragment,
			 						     float xPos, float yPos,
			 						     TextPaint textPaint, 
			 						     SubtitlesStyle overrideSettings, 
			 						     Canvas canvas) 
	{
		// Decide how text should be drawn
		drawTextFragmentEdge(textFragment, xPos, yPos, textPaint, overrideSettings, canvas);
		
		// Now draw the actual text
		textPaint.setColor(textFragment.style.getTextColorARGB());
		// The alpha must be set after setColor, which replaces the alpha with the colour's own.
		textPaint.setAlpha(Math.round(textFragment.style.getTextOpacity() * 255));
		
		// Draw the text string of the fragment
        canvas.drawText(textFragment.text, xPos, yPos, textPaint);
	}


	// Set text drawing style before drawing actual text
	private static void drawTextFragmentEdge(TextFragment textFragment,
										     float xPos, float yPos,
			 	  						     TextPaint textPaint, 
			 	  						     SubtitlesStyle overrideSettings, 
			 	  						     Canvas canvas) 
	{
		int edgeColor;
		
		// Decide draw type and draw text and edge
		switch (textFragment.style.getFontEdgeSetting()) {
			case Raised:
				// overrideSettings is dereferenced in these four cases, so it must be non-null
				// whenever a fragment uses one of these edge settings.
				if (overrideSettings.hasEdgeColor) {
					edgeColor = overrideSettings.edgeColor;
				}
				else {
					edgeColor = textFragment.style.getTextColorARGB();
				}
				
				// Draw text color with the darkest shade on the top
				textPaint.setColor(darkenColor(edgeColor, 3));
				textPaint.setAlpha(Math.round(textFragment.style.getTextOpacity() * 255));
		        // The offsets are in canvas units, so they grow with the video-to-device scale.
		        canvas.drawText(textFragment.text, xPos, yPos + 2, textPaint);
		        
		        // Draw text color with less dark shade on the bottom
		        textPaint.setColor(darkenColor(edgeColor, 2));
		        textPaint.setAlpha(Math.round(textFragment.style.getTextOpacity() * 255));
		        canvas.drawText(textFragment.text, xPos, yPos + 1, textPaint);
				break;
				
			case Depressed:
				if (overrideSettings.hasEdgeColor) {
					edgeColor = overrideSettings.edgeColor;
				}
				else {
					edgeColor = textFragment.style.getTextColorARGB();
				}
				
				// Draw text color with the darkest shade on top
				textPaint.setColor(darkenColor(edgeColor, 3));
				textPaint.setAlpha(Math.round(textFragment.style.getTextOpacity() * 255));
		        canvas.drawText(textFragment.text, xPos, yPos - 2, textPaint);
				break;
				
			case DropShadowed:
				if (overrideSettings.hasEdgeColor) {
					edgeColor = overrideSettings.edgeColor;
				}
				else {
					edgeColor = Color.BLACK;
				}
				
				// Draw shadow
				textPaint.setShadowLayer(5, 3, 3, edgeColor);
				break;
			
			// Uniform thin black outline
			case Uniform:
				if (overrideSettings.hasEdgeColor) {
					edgeColor = overrideSettings.edgeColor;
				}
				else {
					edgeColor = UNIFORM_OUTLINE_COLOR;
				}
				
				drawTextOutline(textFragment,
				 		  		xPos, yPos,
				 		  		edgeColor, UNIFORM_OUTLINE_THICKNESS_PX, 
				 		  		canvas);
				break;
			
			default:
				// Any other edge setting falls back to the style's own text outline.
				drawTextOutline(textFragment,
		 		  		xPos, yPos,
		 		  		textFragment.style.textOutline.colorARGB, textFragment.style.textOutline.thicknessPx, 
		 		  		canvas);
				break;
		}
	}
	

	// Draw text fragment outline
	private static void drawTextOutline(TextFragment textFragment, 
			 						    float xPos, float yPos, 
			 						    int outlineColorARGB, int thicknessPx, 
			 						    Canvas canvas) 
	{	
		// Return if text outline color is nothing
		if (outlineColorARGB == 0 || thicknessPx == 0) {
			// A colour value of 0 (transparent black) or zero thickness means no outline.
			return;
		}
		
		// Round the stroke width up to whole device pixels, since the
		// canvas is scaled from video to device size.
		float strokeThickness = thicknessPx;
		if (videoToDeviceScaleX != 0) {
			// Example: with scale 1.5 and thickness 1, ceil(1.5) = 2 device pixels, which is 1.333
			// canvas units. Doubling below gives 4 device pixels, 2 of them outside the glyph.
			strokeThickness = (float) (Math.ceil(videoToDeviceScaleX * strokeThickness) / videoToDeviceScaleX);
		}
		
		// Multiply stroke by two because only half of it stays outside
		// of the text. The other half draws over the actual text.
		strokeThickness = 2*strokeThickness;
		
		// A fresh paint keeps the stroke style away from the paint used for the filled text.
		TextPaint textPaint = textFragment.createTextPaint();
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(strokeThickness);
		textPaint.setColor(outlineColorARGB);
		canvas.drawText(textFragment.text, xPos, yPos, textPaint);
	}


	// Darken color by the number of shades parameter.
	// Used for raised and depressed letters.
	private static int darkenColor(int colorARGB, int numShades) {
		// Obtain color components.
        int r = Color.red(colorARGB);
        int g = Color.green(colorARGB);
        int b = Color.blue(colorARGB);
        
        // Darken each component
        int darkenStep = 16;
        r -= numShades*darkenStep;
        g -= numShades*darkenStep;
        b -= numShades*darkenStep;
        
        // Bound value by minimum 0
        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        
        // Return int value of this new color
        return Color.rgb(r, g, b);
	}
	
	
	// Draw ascent, descent and basline rectangles
	private static void drawDebugTextBoxes(RectF baseLineRect, float ascent, float descent, Canvas canvas) {
		// Draw a green rectangle as the text baseline.
		SubtitlesViewRenderer.drawRectF(baseLineRect, Color.GREEN, 1, false, false, canvas);
		
		// Draw a blue rectangle as the ascent and descent space.
		RectF ascentDescentRect = new RectF(
				baseLineRect.left, baseLineRect.bottom + ascent, 
				baseLineRect.right, baseLineRect.bottom + descent);
		
		// The blue box spans from ascent to descent around the line's baseline.
		SubtitlesViewRenderer.drawRectF(ascentDescentRect, Color.BLUE, 1, false, false, canvas);
	}
}
