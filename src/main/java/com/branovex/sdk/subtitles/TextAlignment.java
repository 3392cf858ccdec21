package com.branovex.sdk.subtitles;

import android.graphics.Rect;
import android.text.TextPaint;

/**
 * Computes line positions in the canvas coordinates of a visual's bounding box.
 */
class TextAlignment {

	// Calculate horizontal x position on screen
	public static int calculatePositionX(TextFragment.TextLine line, Rect boundingBox, Subtitle.TextAlign horizontalAlign) {
		// LEFT: Inherit the absolute x position value from the finished formatting.
		float xPos = line.linePadding;
		
		// The width is halved with integer division before the half line width is subtracted.
		if (horizontalAlign == Subtitle.TextAlign.center) {
			xPos = (boundingBox.width() / 2) - line.screenWidth / 2.0f;
		}
		else if (
			horizontalAlign == Subtitle.TextAlign.right ||
			horizontalAlign == Subtitle.TextAlign.end
			) 
		{
			// Right and end alignment keep the line padding as a gap from the right edge.
			xPos = boundingBox.width() - (line.screenWidth + line.linePadding);
		}
		
		return Math.round(xPos) + boundingBox.left;
	}
	
	
	// Calculate vertical y position on screen
	public static int calculatePositionY(int numLines, Subtitle.DisplayAlign verticalAlign, Rect boundingBox, TextPaint textPaint, int yInc) {
		// Calculate offset for text placement so that it is better centered in a paragraph line
		float textBaseCenterOff = -(textPaint.descent() + textPaint.ascent()) * 0.5f;
		// Start text on the middle of the paragraph rect
		float yPos = boundingBox.height() * 0.5f + textBaseCenterOff;
		// Considering the amount of text rows we should adjust the position
		yPos -= (numLines - 1) * (yInc * 0.5f);
		
		// The centred position is the default. The after and before alignments overwrite it.
		// Example: height 100, ascent -30, descent 10 and two lines of 40 give 50 + 10 - 20 = 40.
		if ( verticalAlign == Subtitle.DisplayAlign.after ) {
			// The last line's descent touches the bottom of the box.
			yPos = boundingBox.height() - textPaint.descent();
			if ( numLines > 1 ) {
				yPos -= (numLines - 1) * yInc;
			}
		}
		else if ( verticalAlign == Subtitle.DisplayAlign.before) {
			// The first line's ascent touches the top of the box.
			yPos = -textPaint.ascent();
		}
		
		return Math.round(yPos) + boundingBox.top;
	}
}
