package com.branovex.sdk.subtitles;

import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * This class can handle the process
 * of formatting text from an input
 * {@link com.branovex.sdk.subtitles.Subtitle}
 * object to the text lines and text fragments inside them.
 *
 */
class TextFormatter {

	private static final String TAG = "TextFormatter";
	
	// Font pool reference
	private FontPool fontPool;
	
	
	// Init text formatter
	public TextFormatter(FontPool fontPool) {
		this.fontPool = fontPool;
	}
	
	
	public TextFragment.TextLineList format(Subtitle subtitle) {
		// The splitter keeps per-call state, so each call gets its own instance.
		NewLineSplitterImplementation splitter = new NewLineSplitterImplementation();
		return splitter.splitOnNewLines(subtitle, fontPool);
	}
	
	
	/**
	 * 
	 * Inner class to implement the processes of
	 * splitting texts from newlines to lines.
	 *
	 */
	private class NewLineSplitterImplementation {
		// Return data
		private TextFragment.TextLineList outputLines;
		
		// State
		private TextFragment.TextLine currentLine;
		
		// Current line padding
		private int linePadding;
		
		
		// Split on newlines and return
		public TextFragment.TextLineList splitOnNewLines(Subtitle subtitle, FontPool fontPool) {
			// Without a <p> tag there is no line padding.
			this.linePadding = subtitle.pTag == null ? 0 : subtitle.pTag.ebuttsLinePaddingPx;
			
			// Init return object
			this.outputLines = new TextFragment.TextLineList();
			this.currentLine = new TextFragment.TextLine(linePadding);
			
			// A null span list yields an empty line list.
			if (subtitle.spanList == null) {
				Log.e(TAG, "Subtitle span list is null!");
				return this.outputLines;
			}
			
			// Create TextFragments from Subtitle.TextSpan list
			for (Subtitle.TextSpan span : subtitle.spanList) {
				TextFragment textFragment = new TextFragment(span, fontPool);
				ArrayList<TextFragment> splitFragments = splitFragmentOnNewLines(textFragment);
				appendFragmentsToLines(splitFragments);
			}
			
			// Paragraph ends after all the text spans,
			// complete the current line.
			completeCurrentLine();
			
			// Return the output
			return this.outputLines;
		}
		
		
		// Split TextFragment on <br> tags and return
		// the list of new TextFragments made from the splitting
		private ArrayList<TextFragment> splitFragmentOnNewLines(TextFragment originalTextFragment) {
			// Split on <br> tags
			String[] splitTextArray = originalTextFragment.text.split("<br\\s*/?>", -1);
			ArrayList<TextFragment> splitFragments = new ArrayList<TextFragment>();
			
			// Create a new text fragment for each split 
			for (String text : splitTextArray) {
				// The -1 limit keeps trailing empty pieces. For example, "a<br>" gives "a" and "",
				// so n tags always give n + 1 fragments, all sharing the span's style.
				splitFragments.add(originalTextFragment.clone(text));
			}
			
			// Return the split text fragment list (a single fragment
			// if the text contains no <br> tag)
			return splitFragments;
		}
		
		
		private void appendFragmentsToLines(ArrayList<TextFragment> fragmentsToAppend) {
			for (int i = 0; i < fragmentsToAppend.size(); ++i) {
				// Append the fragment
				appendFragmentToCurrentLine(fragmentsToAppend.get(i));
				
				// Every fragment except the last one ends with a <br>,
				// so the current line is complete after it.
				Boolean isLastFragment =  fragmentsToAppend.size() - 1 == i;
				// A span ending in <br> leaves an empty fragment on the new line. The next span
				// continues on that same line.
				if (!isLastFragment) {
					completeCurrentLine();
				}
			}
		}
		
		
		private void appendFragmentToCurrentLine(TextFragment fragment) {
			// Calculate fragment width
			fragment.updateScreenWidth();
			
			// Add new fragment to the line
			currentLine.add(fragment);
		}
		
		
		/**
		 * Only lines without fragments are dropped. A line holding only an empty fragment, such as
		 * the one between two consecutive <br> tags, is still output as a blank line.
		 */
		private void completeCurrentLine() {
			// Complete current line if it has TextFragments
			if (currentLine.size() > 0) {
				// Calculate screen width estimating all the text fragments contents
				currentLine.calculateScreenWidth();
				
				// Add current line to output
				outputLines.add(currentLine);
				
				// Create new line object
				currentLine = new TextFragment.TextLine(linePadding);
			}
		}
	}
}
