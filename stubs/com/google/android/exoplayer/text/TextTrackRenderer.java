// Stand-in for the ExoPlayer 1.x API: reads subtitle samples (WebVTT, SRT, TTML), and gives the cues of the playback position to a TextRenderer.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every cue read stays in memory here until a discontinuity or disable, and cues carry text alone;
 * ExoPlayer's renderer keeps only the current and next parsed subtitle and gives cues with
 * position and alignment.
 */
public final class TextTrackRenderer extends SampleSourceTrackRenderer implements Handler.Callback {

    private static final int MSG_UPDATE_CUES = 0;

    /** "hh:mm:ss.fff", "mm:ss.fff" or "hh:mm:ss,fff" (SRT). */
    private static final Pattern CLOCK_TIME = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+)(?:[.,](\\d+))?");
    /** TTML offset times such as "12.5s" or "500ms". */
    private static final Pattern OFFSET_TIME = Pattern.compile("([\\d.]+)(h|m|s|ms)");
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);

    /** Start, end (µs) and text of every cue read so far. */
    private final List<long[]> cueTimes = new ArrayList<>();
    private final List<String> cueTexts = new ArrayList<>();
    private String mimeType;
    private boolean inputEnded;
    private List<String> shownTexts = Collections.emptyList();

    public TextTrackRenderer(SampleSource[] sources, TextRenderer textRenderer, Looper textRendererLooper) {
        super(sources);
        this.textRenderer = textRenderer;
        this.textRendererHandler = textRendererLooper == null ? null : new Handler(textRendererLooper, this);
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        String type = mediaFormat.mimeType;
        return MimeTypes.TEXT_VTT.equals(type) || MimeTypes.APPLICATION_TTML.equals(type)
                || MimeTypes.APPLICATION_SUBRIP.equals(type) || "text/plain".equals(type);
    }

    @Override
    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
        mimeType = getFormat(track).mimeType;
        super.onEnabled(track, positionUs, joining);
    }

    @Override
    protected void onDiscontinuity(long positionUs) {
        // The source gives its samples again from the new position.
        inputEnded = false;
        cueTimes.clear();
        cueTexts.clear();
        updateCues(Collections.<String>emptyList());
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs, boolean sourceIsReady)
            throws ExoPlaybackException {
        while (!inputEnded) {
            sampleHolder.clearData();
            int result = readSource(positionUs, formatHolder, sampleHolder);
            if (result == SampleSource.FORMAT_READ) {
                mimeType = formatHolder.format.mimeType;
            } else if (result == SampleSource.SAMPLE_READ) {
                String text = new String(sampleHolder.data.array(), 0, sampleHolder.size, Charset.forName("UTF-8"));
                try {
                    // Parsing runs here on the playback thread inside doSomeWork; ExoPlayer 1.x
                    // hands samples to a parser on a thread of its own and picks the result up
                    // later.
                    parse(text);
                } catch (IOException e) {
                    throw new ExoPlaybackException(e);
                }
            } else if (result == SampleSource.END_OF_STREAM) {
                inputEnded = true;
            } else {
                break;
            }
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < cueTimes.size(); i++) {
            if (cueTimes.get(i)[0] <= positionUs && positionUs < cueTimes.get(i)[1]) {
                texts.add(cueTexts.get(i));
            }
        }
        if (!texts.equals(shownTexts)) {
            updateCues(texts);
        }
    }

    private void updateCues(List<String> texts) {
        shownTexts = texts;
        List<Cue> cues = new ArrayList<>();
        for (String text : texts) {
            cues.add(new Cue(text));
        }
        if (textRendererHandler != null) {
            textRendererHandler.obtainMessage(MSG_UPDATE_CUES, cues).sendToTarget();
        } else {
            textRenderer.onCues(cues);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_UPDATE_CUES) {
            textRenderer.onCues((List<Cue>) msg.obj);
            return true;
        }
        return false;
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        cueTimes.clear();
        cueTexts.clear();
        updateCues(Collections.<String>emptyList());
        super.onDisabled();
    }

    @Override
    protected long getBufferedPositionUs() {
        return TrackRenderer.END_OF_TRACK_US;
    }

    @Override
    protected boolean isEnded() {
        return inputEnded;
    }

    @Override
    protected boolean isReady() {
        // Subtitles never hold up playback.
        return true;
    }

    /** The cue times of a sample, a whole file or a segment of one, are times of the presentation. */
    private void parse(String text) throws ParserException {
        if (MimeTypes.APPLICATION_TTML.equals(mimeType)) {
            parseTtml(text);
        } else {
            parseTimedLines(text);
        }
    }

    /** WebVTT and SRT: a "start --> end" line, then the cue's text lines up to a blank line. */
    private void parseTimedLines(String text) throws ParserException {
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            int arrow = lines[i].indexOf("-->");
            if (arrow < 0) {
                continue;
            }
            long startUs = parseClockTime(lines[i].substring(0, arrow).trim());
            String endPart = lines[i].substring(arrow + 3).trim().split("\\s+")[0];
            long endUs = parseClockTime(endPart);
            StringBuilder cue = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                i++;
                if (cue.length() > 0) {
                    cue.append('\n');
                }
                cue.append(TAG.matcher(lines[i]).replaceAll(""));
            }
            addCue(startUs, endUs, cue.toString());
        }
    }

    /** TTML: each {@code <p>} with its begin and end (or dur); {@code <br/>} breaks lines. */
    private void parseTtml(String text) throws ParserException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(text));
            StringBuilder cue = null;
            long startUs = 0;
            long endUs = 0;
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                String name = xpp.getName();
                // Only begin, end and dur on the p element count in this stub; timing on enclosing
                // body, div or span elements, which ExoPlayer's TTML parser takes into account, is
                // ignored.
                if (event == XmlPullParser.START_TAG && "p".equals(name)) {
                    String begin = xpp.getAttributeValue(null, "begin");
                    String end = xpp.getAttributeValue(null, "end");
                    String dur = xpp.getAttributeValue(null, "dur");
                    startUs = begin == null ? 0 : parseTtmlTime(begin);
                    endUs = end != null ? parseTtmlTime(end) : dur != null ? startUs + parseTtmlTime(dur) : Long.MAX_VALUE;
                    cue = new StringBuilder();
                } else if (event == XmlPullParser.START_TAG && "br".equals(name) && cue != null) {
                    cue.append('\n');
                } else if (event == XmlPullParser.TEXT && cue != null) {
                    cue.append(xpp.getText().replaceAll("\\s+", " "));
                } else if (event == XmlPullParser.END_TAG && "p".equals(name) && cue != null) {
                    addCue(startUs, endUs, cue.toString().trim());
                    cue = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new ParserException(e);
        }
    }

    private void addCue(long startUs, long endUs, String text) {
        for (int i = 0; i < cueTimes.size(); i++) {
            if (cueTimes.get(i)[0] == startUs && cueTimes.get(i)[1] == endUs && cueTexts.get(i).equals(text)) {
                // A cue that runs past the end of a segment comes again in the next one.
                return;
            }
        }
        cueTimes.add(new long[] {startUs, endUs});
        cueTexts.add(text);
    }

    private static long parseTtmlTime(String time) throws ParserException {
        // Only h, m, s and ms offsets are read here, and clock times with a frame field such as
        // 00:00:01:12 fail the clock pattern; ExoPlayer's TTML parser also takes frame and tick
        // times.
        Matcher offset = OFFSET_TIME.matcher(time.trim());
        if (offset.matches()) {
            double value = Double.parseDouble(offset.group(1));
            String unit = offset.group(2);
            double factor = "h".equals(unit) ? 3600e6 : "m".equals(unit) ? 60e6 : "s".equals(unit) ? 1e6 : 1e3;
            return (long) (value * factor);
        }
        return parseClockTime(time.trim());
    }

    private static long parseClockTime(String time) throws ParserException {
        Matcher matcher = CLOCK_TIME.matcher(time);
        if (!matcher.matches()) {
            throw new ParserException("Invalid time: " + time);
        }
        long hours = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
        long seconds = hours * 3600 + Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3));
        long us = seconds * 1000000;
        if (matcher.group(4) != null) {
            us += (long) (Double.parseDouble("0." + matcher.group(4)) * 1000000);
        }
        return us;
    }
}
