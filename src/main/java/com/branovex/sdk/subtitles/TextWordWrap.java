/*
 * Breaks measured subtitle lines so that each fits a maximum width. wordWrap passes lines that fit
 * straight through and hands wider ones to splitTextLineAtWidth. That method packs fragments left
 * to right, and when one overflows it has a FragmentSplitter cut it at spaces, or inside a word
 * that is wider than a whole line. It relies on cached widths: each line's screenWidth and each
 * fragment's screenWidth must already be current, because only the splitter measures anything
 * here.
 */
package com.branovex.sdk.subtitles;

import java.util.ArrayList;

class TextWordWrap {

    public static TextFragment.TextLineList wordWrap(TextFragment.TextLineList textLines, float maxLineWidth, int linePadding) {
        // Padding comes off both sides; with maxLineWidth 400 and linePadding 10, the text may use
        // 380.
        float                       availableWidth  = maxLineWidth - linePadding * 2;
        TextFragment.TextLineList   wrappedTextLines= new TextFragment.TextLineList();

        for(TextFragment.TextLine originalLine: textLines) {

            // A line that fits is added as the same object, not as a copy.
            if( originalLine.screenWidth > availableWidth )
                wrappedTextLines.addAll(splitTextLineAtWidth(originalLine, availableWidth, linePadding));
            else
                wrappedTextLines.add(originalLine);
        }

        return wrappedTextLines;
    }

    private static TextFragment.TextLineList splitTextLineAtWidth(TextFragment.TextLine textLine, float maxLineWidth, int linePadding) {
        TextFragment.TextLineList splitTextLines = new TextFragment.TextLineList();

        TextFragment.TextLine       currentLine = new TextFragment.TextLine(linePadding);
        float                       totalLineWidth = 0.0f;

        for(TextFragment fragment : textLine) {

            // True when adding this fragment would push the current line past the limit.
            Boolean isTooBig = (fragment.screenWidth() + totalLineWidth) > maxLineWidth;

            if (isTooBig) {
                FragmentSplitter        splitter = new FragmentSplitter();
                // The first piece may use only what is left on the current line, and every later
                // piece gets a full line; with 380 available and 300 already used, the first piece
                // gets 80.
                ArrayList<TextFragment> splitFragments= splitter.splitAtWidth(fragment, maxLineWidth - totalLineWidth, maxLineWidth);

                for( int i = 0; i < splitFragments.size(); i++ ) {
                    Boolean isLastFragmentPiece = (splitFragments.size()-1) == i;

                    currentLine.add(splitFragments.get(i));
                    totalLineWidth += splitFragments.get(i).screenWidth();

                    // Every piece but the last closes a line; the last stays on the open line so
                    // that following fragments can join it.
                    if( !isLastFragmentPiece ) {
                        currentLine.calculateScreenWidth();
                        splitTextLines.add(currentLine);

                        currentLine = new TextFragment.TextLine(linePadding);
                        totalLineWidth = 0.0f;
                    }
                }
            }
            else {
                currentLine.add(fragment);
                totalLineWidth += fragment.screenWidth();
            }
        }

        // The open line is always added, so the result has at least one line even for an empty
        // input line.
        currentLine.calculateScreenWidth();
        splitTextLines.add(currentLine);

        return splitTextLines;
    }

    /**
     * Splits a fragment at spaces; words that do not fit a whole line are broken by characters.
     */
    public static class FragmentSplitter {

        private TextFragment        sourceFragment;
        private ArrayList<TextFragment> outputSplitFragments;
        private StringBuilder           stringBuilder;
        private float                   availableWidth;
        private float                   lineWidth;
        private boolean                 isFirstWord;

        /**
         * Each word is tried on the current line, then on a fresh line, and only then broken into
         * characters. The returned list is never empty. Its last element is the text on the final,
         * still open line, and each earlier element fills a line.
         */
        public ArrayList<TextFragment> splitAtWidth(TextFragment fragment, float fragAvailableWidth, float lineW) {

            init(fragment, fragAvailableWidth, lineW);

            /**
             * Start splitting process
             */
            String words[] = sourceFragment.text.split(" ", -1);

            for(String word : words) {

                if( addWordToLine(word))
                    continue;

                // If nothing has been added yet, this emits an empty fragment, which makes the
                // caller close its current line before the word moves down.
                endCurrentLine();

                if( addWordToLine(word))
                    continue;

                addWordPiecesToLines(splitWordAtWidth(word, lineWidth));
            }

            // add final line
            endCurrentLine();

            return outputSplitFragments;
        }

        /**
         * All state is reset on each call, so one splitter can be reused for successive fragments.
         */
        private void init(TextFragment fragment, float fragAvailableWidth, float lineW) {
            outputSplitFragments    = new ArrayList<TextFragment>();
            sourceFragment          = fragment;
            availableWidth          = fragAvailableWidth;
            lineWidth               = lineW;
            stringBuilder           = new StringBuilder(sourceFragment.text.length());
            isFirstWord             = true;
        }

        private String stringToAppend(String word) {
            return (isFirstWord ? word : " " + word);
        }

        private void endCurrentLine() {
            TextFragment completeFragment = sourceFragment.clone( stringBuilder.toString());

            completeFragment.updateScreenWidth();
            outputSplitFragments.add(completeFragment);
            startNewLine();
        }

        private void startNewLine() {
            stringBuilder.setLength(0);
            availableWidth = lineWidth;
            isFirstWord = true;
        }

        /**
         * The whole candidate line is measured, not only the new word, so availableWidth limits
         * the full line; a width exactly equal to the limit still fits.
         */
        private boolean addWordToLine(String word) {

            boolean         wasAdded    = false;
            TextFragment    tmpFragment = sourceFragment.clone(stringBuilder.toString() + stringToAppend(word));

            if( !(tmpFragment.measureScreenWidth() > availableWidth) ) {
                stringBuilder.append(stringToAppend(word));
                isFirstWord = false;
                wasAdded    = true;
            }

            return wasAdded;
        }

        /**
         * The builder is empty here because endCurrentLine has just run. The last piece stays open
         * and marks the line as non-empty, so the next word gets a leading space.
         */
        private void addWordPiecesToLines(ArrayList<String> splitWordPieces) {

            for( int i = 0; i < splitWordPieces.size(); i++ ) {

                Boolean isLastPiece = (splitWordPieces.size()-1) == i;

                stringBuilder.append(splitWordPieces.get(i));

                if( !isLastPiece )
                    endCurrentLine();
                else
                    isFirstWord = false;
            }
        }

        /**
         * The substring grows one character at a time. When it exceeds the width, everything but
         * the newest character becomes a piece and the newest character starts the next one. If
         * three characters fit, "abcdef" gives "abc" and "def".
         */
        private ArrayList<String> splitWordAtWidth(String word, float width) {

            ArrayList<String>   ret         = new ArrayList<>();
            int                 startIdx    = 0;
            int                 endIdx      = 0;
            String              stringThatFits;

            while (endIdx < word.length()) {
                endIdx++;

                String subString = word.substring(startIdx, endIdx);
                TextFragment tmpFragment = sourceFragment.clone(subString);

                // A single character wider than the limit is kept alone rather than split further,
                // so each step of the loop moves forward.
                Boolean isAppended  = (endIdx - startIdx) > 1;
                Boolean isTooBig    = tmpFragment.measureScreenWidth() > width;

                if (isTooBig && isAppended) {
                    stringThatFits = word.substring(startIdx, endIdx - 1); // substring start index is inclusive, end index is exclusive
                    ret.add(stringThatFits);
                    startIdx = --endIdx;   // loop increment endIdx, so it should increment from previous character
                }
            }

            // Add final string to the list
            ret.add(word.substring(startIdx, endIdx));

            return ret;
        }
    }
}
