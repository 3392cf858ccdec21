// Stand-in for the ExoPlayer 1.x API: parses DASH manifests (MPD), with overridable steps.
package com.google.android.exoplayer.dash.mpd;

import android.util.Base64;
import android.util.Pair;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer.upstream.UriLoadable;
import com.google.android.exoplayer.util.ParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks MPD, Period, AdaptationSet and Representation. Each step is a protected method, so a
 * subclass can change one step and keep the rest. Times are in ms; -1 means unknown.
 */
public class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {

    private static final Pattern DURATION = Pattern.compile(
            "^(-)?P(?:([0-9.]+)Y)?(?:([0-9.]+)M)?(?:([0-9.]+)D)?(?:T(?:([0-9.]+)H)?(?:([0-9.]+)M)?(?:([0-9.]+)S)?)?$");
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(\\.(\\d+))?([Zz]|([+-])(\\d\\d):?(\\d\\d))?");
    private static final Pattern FRAME_RATE = Pattern.compile("(\\d+)(?:/(\\d+))?");

    /**
     * The content ID is ignored in this stub; ExoPlayer's parser keeps it and passes it to the
     * representations it builds.
     */
    public MediaPresentationDescriptionParser(String contentId) {
    }

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream)
            throws IOException, ParserException {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.next();
            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            }
            if (eventType != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMediaPresentationDescription(xpp, connectionUrl);
        } catch (XmlPullParserException | RuntimeException e) {
            throw new ParserException(e);
        }
    }

    protected MediaPresentationDescription parseMediaPresentationDescription(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException {
        // This stub reads no minBufferTime attribute, while ExoPlayer's parser reads it and stores
        // it in the manifest it returns.
        long availabilityStartTime = parseDateTime(xpp, "availabilityStartTime", -1);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", -1);
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long minUpdateTimeMs = dynamic ? parseDuration(xpp, "minimumUpdatePeriod", -1) : -1;
        long timeShiftBufferDepthMs = dynamic ? parseDuration(xpp, "timeShiftBufferDepth", -1) : -1;
        UtcTimingElement utcTiming = null;
        List<Period> periods = new ArrayList<>();
        long nextPeriodStartMs = 0;
        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "UTCTiming")) {
                utcTiming = new UtcTimingElement(xpp.getAttributeValue(null, "schemeIdUri"),
                        xpp.getAttributeValue(null, "value"));
            } else if (ParserUtil.isStartTag(xpp, "Period")) {
                Pair<Period, Long> periodWithDurationMs = parsePeriod(xpp, baseUrl, nextPeriodStartMs);
                Period period = periodWithDurationMs.first;
                if (period.startMs == -1) {
                    throw new ParserException("Unable to determine start of period " + periods.size());
                }
                long periodDurationMs = periodWithDurationMs.second;
                nextPeriodStartMs = periodDurationMs == -1 ? -1 : period.startMs + periodDurationMs;
                periods.add(period);
            }
        } while (!ParserUtil.isEndTag(xpp, "MPD"));

        // A static manifest that has no mediaPresentationDuration and whose last period has no end
        // keeps a duration of -1 in this stub; ExoPlayer's parser throws a ParserException in that
        // case.
        if (durationMs == -1 && !dynamic) {
            // The end of the last period, when it has a duration.
            durationMs = nextPeriodStartMs;
        }
        if (periods.isEmpty()) {
            throw new ParserException("No periods found.");
        }
        return new MediaPresentationDescription(availabilityStartTime, durationMs, dynamic,
                minUpdateTimeMs, timeShiftBufferDepthMs, utcTiming, periods);
    }

    /**
     * Returns the period and its duration in ms (-1 when it names none).
     */
    protected Pair<Period, Long> parsePeriod(XmlPullParser xpp, String baseUrl, long defaultStartMs)
            throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        long startMs = parseDuration(xpp, "start", defaultStartMs);
        long durationMs = parseDuration(xpp, "duration", -1);
        SegmentBase segmentBase = null;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "AdaptationSet")) {
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl, segmentBase));
            } else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, baseUrl, null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBase = parseSegmentList(xpp, baseUrl, null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBase = parseSegmentTemplate(xpp, baseUrl, null);
            }
        } while (!ParserUtil.isEndTag(xpp, "Period"));
        return Pair.create(buildPeriod(id, startMs, adaptationSets), durationMs);
    }

    protected Period buildPeriod(String id, long startMs, List<AdaptationSet> adaptationSets) {
        // The period ID is dropped in this stub, while ExoPlayer builds its Period with that ID.
        return new Period(startMs, adaptationSets);
    }

    /**
     * Representations take the set's MIME type, size, frame rate, channel count and language unless
     * they give their own. Protections of the set and of its representations are collected once
     * each.
     */
    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentBase segmentBase)
            throws XmlPullParserException, IOException {
        int contentType = parseContentType(xpp.getAttributeValue(null, "contentType"));
        String mimeType = xpp.getAttributeValue(null, "mimeType");
        int width = parseInt(xpp, "width");
        int height = parseInt(xpp, "height");
        float frameRate = parseFrameRate(xpp, -1);
        int audioChannels = -1;
        String language = xpp.getAttributeValue(null, "lang");
        List<ContentProtection> contentProtections = new ArrayList<>();
        List<Representation> representations = new ArrayList<>();
        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "ContentProtection")) {
                addContentProtection(contentProtections, parseContentProtection(xpp));
            } else if (ParserUtil.isStartTag(xpp, "ContentComponent")) {
                if (language == null) {
                    language = xpp.getAttributeValue(null, "lang");
                }
                if (contentType == AdaptationSet.TYPE_UNKNOWN) {
                    contentType = parseContentType(xpp.getAttributeValue(null, "contentType"));
                }
            } else if (ParserUtil.isStartTag(xpp, "AudioChannelConfiguration")) {
                audioChannels = parseAudioChannelConfiguration(xpp);
            } else if (ParserUtil.isStartTag(xpp, "Representation")) {
                Representation representation = parseRepresentation(xpp, baseUrl, mimeType, width, height,
                        frameRate, audioChannels, language, segmentBase, contentProtections);
                if (contentType == AdaptationSet.TYPE_UNKNOWN) {
                    contentType = getContentType(representation.format);
                }
                representations.add(representation);
            } else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, baseUrl, segmentBase instanceof SegmentBase.SingleSegmentBase
                        ? (SegmentBase.SingleSegmentBase) segmentBase : null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBase = parseSegmentList(xpp, baseUrl, segmentBase instanceof SegmentBase.SegmentList
                        ? (SegmentBase.SegmentList) segmentBase : null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBase = parseSegmentTemplate(xpp, baseUrl, segmentBase instanceof SegmentBase.SegmentTemplate
                        ? (SegmentBase.SegmentTemplate) segmentBase : null);
            }
        } while (!ParserUtil.isEndTag(xpp, "AdaptationSet"));
        return new AdaptationSet(contentType, representations, contentProtections);
    }

    private static void addContentProtection(List<ContentProtection> contentProtections, ContentProtection protection) {
        if (protection != null && !contentProtections.contains(protection)) {
            contentProtections.add(protection);
        }
    }

    /**
     * Reads a ContentProtection element: its scheme and, from a cenc:pssh child, the whole PSSH box
     * and the system UUID in it.
     */
    protected ContentProtection parseContentProtection(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        DrmInitData.SchemeInitData data = null;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "cenc:pssh") && xpp.next() == XmlPullParser.TEXT) {
                data = new DrmInitData.SchemeInitData("video/mp4", Base64.decode(xpp.getText(), Base64.DEFAULT));
                uuid = PsshAtomUtil.parseUuid(data.data);
                if (uuid == null) {
                    throw new ParserException("Invalid pssh atom in cenc:pssh element");
                }
            }
        } while (!ParserUtil.isEndTag(xpp, "ContentProtection"));
        return buildContentProtection(schemeIdUri, uuid, data);
    }

    protected ContentProtection buildContentProtection(String schemeIdUri, UUID uuid, DrmInitData.SchemeInitData data) {
        return new ContentProtection(schemeIdUri, uuid, data);
    }

    /**
     * Returns the channel count that the element's decimal value gives, or -1 without a value.
     *
     * @throws NumberFormatException when the value is not decimal; the element is then not read to
     *     its end.
     */
    protected int parseAudioChannelConfiguration(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int channels = parseInt(xpp, "value");
        do {
            xpp.next();
        } while (!ParserUtil.isEndTag(xpp, "AudioChannelConfiguration"));
        return channels;
    }

    protected Representation parseRepresentation(XmlPullParser xpp, String baseUrl, String adaptationSetMimeType,
                                                 int adaptationSetWidth, int adaptationSetHeight,
                                                 float adaptationSetFrameRate, int adaptationSetAudioChannels,
                                                 String language, SegmentBase segmentBase,
                                                 List<ContentProtection> contentProtections)
            throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        int bandwidth = parseInt(xpp, "bandwidth");
        String mimeType = parseString(xpp, "mimeType", adaptationSetMimeType);
        String codecs = parseString(xpp, "codecs", null);
        int width = parseInt(xpp, "width", adaptationSetWidth);
        int height = parseInt(xpp, "height", adaptationSetHeight);
        float frameRate = parseFrameRate(xpp, adaptationSetFrameRate);
        int audioChannels = adaptationSetAudioChannels;
        int audioSamplingRate = parseInt(xpp, "audioSamplingRate");
        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "AudioChannelConfiguration")) {
                audioChannels = parseAudioChannelConfiguration(xpp);
            } else if (ParserUtil.isStartTag(xpp, "ContentProtection")) {
                addContentProtection(contentProtections, parseContentProtection(xpp));
            } else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, baseUrl, segmentBase instanceof SegmentBase.SingleSegmentBase
                        ? (SegmentBase.SingleSegmentBase) segmentBase : null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBase = parseSegmentList(xpp, baseUrl, segmentBase instanceof SegmentBase.SegmentList
                        ? (SegmentBase.SegmentList) segmentBase : null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBase = parseSegmentTemplate(xpp, baseUrl, segmentBase instanceof SegmentBase.SegmentTemplate
                        ? (SegmentBase.SegmentTemplate) segmentBase : null);
            }
        } while (!ParserUtil.isEndTag(xpp, "Representation"));
        Format format = buildFormat(id, mimeType, width, height, frameRate, audioChannels, audioSamplingRate,
                bandwidth, language, codecs);
        return new Representation(format, baseUrl, segmentBase);
    }

    protected Format buildFormat(String id, String mimeType, int width, int height, float frameRate, int numChannels,
                                 int audioSamplingRate, int bitrate, String language, String codecs) {
        return new Format(id, mimeType, width, height, frameRate, numChannels, audioSamplingRate, bitrate, language,
                codecs);
    }

    protected SegmentBase.SingleSegmentBase parseSegmentBase(XmlPullParser xpp, String baseUrl,
                                                             SegmentBase.SingleSegmentBase parent)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        RangedUri initialization = parent != null ? parent.initialization : null;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp, baseUrl);
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentBase"));
        return new SegmentBase.SingleSegmentBase(initialization, timescale, presentationTimeOffset);
    }

    protected SegmentBase.SegmentList parseSegmentList(XmlPullParser xpp, String baseUrl, SegmentBase.SegmentList parent)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long duration = parseLong(xpp, "duration", parent != null ? parent.duration : -1);
        int startNumber = parseInt(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        RangedUri initialization = null;
        List<SegmentBase.SegmentTimelineElement> timeline = null;
        List<RangedUri> segments = null;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp, baseUrl);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp);
            } else if (ParserUtil.isStartTag(xpp, "SegmentURL")) {
                if (segments == null) {
                    segments = new ArrayList<>();
                }
                segments.add(parseRangedUrl(xpp, baseUrl, "media", "mediaRange"));
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentList"));
        if (parent != null) {
            initialization = initialization != null ? initialization : parent.initialization;
            timeline = timeline != null ? timeline : parent.segmentTimeline;
            segments = segments != null ? segments : parent.mediaSegments;
        }
        return new SegmentBase.SegmentList(initialization, timescale, presentationTimeOffset, startNumber, duration,
                timeline, segments != null ? segments : new ArrayList<RangedUri>());
    }

    protected SegmentBase.SegmentTemplate parseSegmentTemplate(XmlPullParser xpp, String baseUrl,
                                                               SegmentBase.SegmentTemplate parent)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long presentationTimeOffset = parseLong(xpp, "presentationTimeOffset",
                parent != null ? parent.presentationTimeOffset : 0);
        long duration = parseLong(xpp, "duration", parent != null ? parent.duration : -1);
        int startNumber = parseInt(xpp, "startNumber", parent != null ? parent.startNumber : 1);
        String media = xpp.getAttributeValue(null, "media");
        String initializationTemplate = xpp.getAttributeValue(null, "initialization");
        UrlTemplate mediaTemplate = media != null ? UrlTemplate.compile(media)
                : parent != null ? parent.mediaTemplate : null;
        UrlTemplate initTemplate = initializationTemplate != null ? UrlTemplate.compile(initializationTemplate)
                : parent != null ? parent.initializationTemplate : null;
        RangedUri initialization = null;
        List<SegmentBase.SegmentTimelineElement> timeline = null;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp, baseUrl);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp);
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentTemplate"));
        if (parent != null) {
            initialization = initialization != null ? initialization : parent.initialization;
            timeline = timeline != null ? timeline : parent.segmentTimeline;
        }
        return new SegmentBase.SegmentTemplate(initialization, timescale, presentationTimeOffset, startNumber, duration,
                timeline, initTemplate, mediaTemplate);
    }

    private static List<SegmentBase.SegmentTimelineElement> parseSegmentTimeline(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        List<SegmentBase.SegmentTimelineElement> timeline = new ArrayList<>();
        long elapsedTime = 0;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "S")) {
                elapsedTime = parseLong(xpp, "t", elapsedTime);
                long duration = parseLong(xpp, "d", -1);
                int count = 1 + parseInt(xpp, "r", 0);
                for (int i = 0; i < count; i++) {
                    timeline.add(new SegmentBase.SegmentTimelineElement(elapsedTime, duration));
                    elapsedTime += duration;
                }
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentTimeline"));
        return timeline;
    }

    private static RangedUri parseInitialization(XmlPullParser xpp, String baseUrl) {
        return parseRangedUrl(xpp, baseUrl, "sourceURL", "range");
    }

    private static RangedUri parseRangedUrl(XmlPullParser xpp, String baseUrl, String urlAttribute,
                                            String rangeAttribute) {
        String url = xpp.getAttributeValue(null, urlAttribute);
        long start = 0;
        long length = -1;
        String range = xpp.getAttributeValue(null, rangeAttribute);
        if (range != null) {
            String[] parts = range.split("-");
            start = Long.parseLong(parts[0]);
            if (parts.length == 2) {
                length = Long.parseLong(parts[1]) - start + 1;
            }
        }
        return new RangedUri(baseUrl, url, start, length);
    }

    private static int parseContentType(String contentType) {
        if ("video".equals(contentType)) {
            return AdaptationSet.TYPE_VIDEO;
        } else if ("audio".equals(contentType)) {
            return AdaptationSet.TYPE_AUDIO;
        } else if ("text".equals(contentType)) {
            return AdaptationSet.TYPE_TEXT;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    /**
     * The type that a representation's MIME type, or for MP4 its codecs, tells.
     */
    private static int getContentType(Format format) {
        String mimeType = format.mimeType;
        String codecs = format.codecs == null ? "" : format.codecs;
        if (mimeType == null) {
            return AdaptationSet.TYPE_UNKNOWN;
        } else if (mimeType.startsWith("video/")) {
            return AdaptationSet.TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return AdaptationSet.TYPE_AUDIO;
        } else if (mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")
                || codecs.startsWith("stpp") || codecs.startsWith("wvtt")) {
            return AdaptationSet.TYPE_TEXT;
        } else if (codecs.startsWith("avc") || codecs.startsWith("hev") || codecs.startsWith("hvc")) {
            return AdaptationSet.TYPE_VIDEO;
        } else if (codecs.startsWith("mp4a") || codecs.startsWith("ac-3") || codecs.startsWith("ec-3")) {
            return AdaptationSet.TYPE_AUDIO;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    private static float parseFrameRate(XmlPullParser xpp, float defaultValue) {
        String value = xpp.getAttributeValue(null, "frameRate");
        if (value != null) {
            Matcher matcher = FRAME_RATE.matcher(value);
            if (matcher.matches()) {
                float frameRate = Integer.parseInt(matcher.group(1));
                return matcher.group(2) == null ? frameRate : frameRate / Integer.parseInt(matcher.group(2));
            }
        }
        return defaultValue;
    }

    /**
     * Reads the element's text as a URL, resolved against the parent's base URL.
     */
    protected static String parseBaseUrl(XmlPullParser xpp, String parentBaseUrl)
            throws XmlPullParserException, IOException {
        String text = xpp.next() == XmlPullParser.TEXT ? xpp.getText().trim() : "";
        return text.isEmpty() ? parentBaseUrl : resolve(parentBaseUrl, text);
    }

    /**
     * Reads an xs:duration attribute (e.g. PT1M30.5S) in ms.
     */
    protected static long parseDuration(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        Matcher matcher = DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            // This stub reads a value that is not an xs:duration as a number of seconds, so "1.5"
            // gives 1500 ms; ExoPlayer reads such a bare number as hours, so "1.5" gives 5400000
            // ms.
            return (long) (Double.parseDouble(value) * 1000);
        }
        double seconds = 0;
        double[] unitSeconds = {31556908.8, 2629739.2, 86400, 3600, 60, 1};
        for (int i = 0; i < unitSeconds.length; i++) {
            String part = matcher.group(i + 2);
            if (part != null) {
                seconds += Double.parseDouble(part) * unitSeconds[i];
            }
        }
        long ms = (long) (seconds * 1000);
        return matcher.group(1) != null ? -ms : ms;
    }

    /**
     * Reads an xs:dateTime attribute in ms since the epoch.
     */
    protected static long parseDateTime(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : parseXsDateTime(value);
    }

    /**
     * Parses an xs:dateTime (e.g. 2014-06-19T23:07:42.123Z) to ms since the epoch; no zone means UTC.
     */
    static long parseXsDateTime(String value) throws ParserException {
        Matcher matcher = DATE_TIME.matcher(value.trim());
        if (!matcher.matches()) {
            throw new ParserException("Invalid date/time format: " + value);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        long ms = calendar.getTimeInMillis();
        if (matcher.group(8) != null) {
            ms += (long) (Double.parseDouble("0." + matcher.group(8)) * 1000);
        }
        if (matcher.group(10) != null) {
            long offsetMinutes = Integer.parseInt(matcher.group(11)) * 60 + Integer.parseInt(matcher.group(12));
            ms -= ("-".equals(matcher.group(10)) ? -offsetMinutes : offsetMinutes) * 60000L;
        }
        return ms;
    }

    /**
     * Reads an int attribute, -1 when absent.
     */
    protected static int parseInt(XmlPullParser xpp, String name) {
        return parseInt(xpp, name, -1);
    }

    protected static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    protected static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    protected static String parseString(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    /**
     * Resolves a reference against a base URL; an absolute reference or a null base gives the
     * reference, a null reference gives the base.
     */
    static String resolve(String baseUrl, String reference) {
        if (reference == null) {
            return baseUrl;
        }
        if (baseUrl == null) {
            return reference;
        }
        try {
            return URI.create(baseUrl).resolve(URI.create(reference)).toString();
        } catch (IllegalArgumentException e) {
            return reference;
        }
    }
}
