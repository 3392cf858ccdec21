package com.branovex.android.player;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.branovex.android.SdkConsts;
import com.branovex.utils.IOUtils;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.SegmentBase;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.ParserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses media presentation description files.
 */
class MPDParser extends MediaPresentationDescriptionParser {

    private static final String TAG = "MPDParser";
    /**
     * Protections seen in the current adaptation set, used to return one instance per scheme URI.
     * Cleared at each adaptation set.
     */
    private final List<ContentProtection> adaptationSetProtections = new ArrayList<>();
    /**
     * -1 means the current adaptation set gives no sampling rate. Outside an adaptation set it is
     * always -1.
     */
    private int adaptationSetAudioSamplingRate = -1;
    private String adaptationSetCodecs = null;
    private List<String> periodBaseUrls;
    /**
     * Index of the next period into periodBaseUrls. Reset at each parse so a reused parser starts
     * from the first entry.
     */
    private int periodCounter = 0;
    private final boolean prescan;

    /**
     * @param prescan If true, the base url is prescanned, which may have a heavy performance impact
     *                on deep xml files
     */
    public MPDParser(String contentId, boolean prescan) {
        super(contentId);
        this.prescan = prescan;
    }

    /**
     * @param prescan If true, the base url is prescanned, which may have a heavy performance impact
     *                on deep xml files
     */
    public MPDParser(boolean prescan) {
        this(null, prescan);
    }

    @Override
    public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException,
            ParserException {
        periodCounter = 0;

        if (prescan) {
            // The stream is read fully into memory because it is read twice, once to prescan and
            // once to parse.
            byte[] bytes = IOUtils.toByteArray(inputStream);
            {
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                prescanForPeriodBaseUrls(connectionUrl, in);
            }
            {
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                return super.parse(connectionUrl, in);
            }
        } else {
            return super.parse(connectionUrl, inputStream);
        }



    }

    /**
     * Prescans the manifest for the BaseURL elements that are direct children of its periods.
     * Each period gets one entry, its first such BaseURL or null when it has none, used as the
     * base url of the parsed period at the same index.
     *
     * @param connectionUrl the url the manifest was loaded from
     * @param in the stream to prescan
     * @throws ParserException if the stream does not contain a valid media presentation description
     */
    protected void prescanForPeriodBaseUrls(String connectionUrl, InputStream in) throws ParserException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
            if (xpp.next() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }

            // Period base URLs resolve against the first BaseURL found outside any Period, or
            // against the connection URL if there is none.
            String baseUrl = connectionUrl;
            boolean seenFirstBaseUrl = false;
            periodBaseUrls = new ArrayList<>();
            do {
                xpp.next();
                if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                    if (!seenFirstBaseUrl) {
                        baseUrl = parseBaseUrl(xpp, baseUrl);
                        seenFirstBaseUrl = true;
                    }
                } else if (ParserUtil.isStartTag(xpp, "Period")) {
                    // Only BaseURL elements directly under a Period count, and only the first of
                    // them, as in parsePeriod; nested ones are ignored.
                    int childDepth = xpp.getDepth() + 1;
                    String periodBaseUrl = null;
                    do {
                        xpp.next();
                        if (ParserUtil.isStartTag(xpp, "BaseURL") && xpp.getDepth() == childDepth && periodBaseUrl == null) {
                            periodBaseUrl = parseBaseUrl(xpp, baseUrl);
                        }
                    } while (!ParserUtil.isEndTag(xpp, "Period"));
                    periodBaseUrls.add(periodBaseUrl);

                }
            } while (!ParserUtil.isEndTag(xpp, "MPD"));
        } catch (Exception e) {
            // Any failure, XML or IO alike, becomes this same ParserException, and the cause is
            // not kept.
            throw new ParserException("inputStream does not contain a valid media presentation description");
        }
    }

    @Override
    protected Pair<Period, Long> parsePeriod(XmlPullParser xpp, String baseUrl, long defaultStartMs) throws XmlPullParserException,
            IOException {

        String id = xpp.getAttributeValue(null, "id");
        long startMs = parseDuration(xpp, "start", defaultStartMs);
        long durationMs = parseDuration(xpp, "duration", -1L);
        SegmentBase segmentBase = null;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        boolean seenFirstBaseUrl = false;
        // A prescanned URL for this period index wins, and BaseURL elements inside the period are
        // then ignored. Without one, the first BaseURL in the period applies.
        if (periodBaseUrls != null && periodBaseUrls.size() > periodCounter && periodBaseUrls.get(periodCounter) != null) {
            baseUrl = periodBaseUrls.get(periodCounter);
            seenFirstBaseUrl = true;
        }
        // Counts every period, including those past the end of the prescanned list.
        periodCounter++;
        do {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (ParserUtil.isStartTag(xpp, "AdaptationSet")) {
                // The adaptation set inherits only a segment base that appears before it in the
                // period.
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl, segmentBase));
            } else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
                segmentBase = parseSegmentBase(xpp, baseUrl, null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBase = parseSegmentList(xpp, baseUrl, null);
            } else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBase = parseSegmentTemplate(xpp, baseUrl, null);
            }
        } while (!ParserUtil.isEndTag(xpp, "Period"));

        // durationMs is -1 when the period has no duration attribute.
        return Pair.create(buildPeriod(id, startMs, adaptationSets), durationMs);
    }

    /**
     * Falls back to the audio sampling rate and codecs of the AdaptationSet when the
     * representation does not provide them.
     */
    @Override
    protected Format buildFormat(String id, String mimeType, int width, int height, float frameRate, int numChannels, int audioSamplingRate, int bitrate, String language, String codecs) {
        return new Format(id, mimeType, width, height, frameRate, numChannels, audioSamplingRate != -1 ? audioSamplingRate : adaptationSetAudioSamplingRate,
                bitrate, language, codecs != null ? codecs : adaptationSetCodecs);
    }

    @Override
    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentBase segmentBase)
            throws XmlPullParserException, IOException {
        // Resetting here makes deduplication of content protections by scheme URI apply per
        // adaptation set.
        adaptationSetProtections.clear();
        // We hold onto the audio sampling rate one level higher up (in case other levels are missing the value later-on)
        this.adaptationSetAudioSamplingRate = parseInt(xpp, "audioSamplingRate");
        // We hold onto the codecs one level higher up (in case other levels are missing the value later-on)
        this.adaptationSetCodecs = xpp.getAttributeValue(null, "codecs");

        AdaptationSet adaptationSet = super.parseAdaptationSet(xpp, baseUrl, segmentBase);

        // Cleared after the adaptation set so its values never reach formats built outside it.
        this.adaptationSetAudioSamplingRate = -1;
        this.adaptationSetCodecs = null;

        return adaptationSet;
    }

    @Override
    protected int parseAudioChannelConfiguration(XmlPullParser xpp) throws IOException, XmlPullParserException {

        int channel = 0;
        try {
            channel = super.parseAudioChannelConfiguration(xpp);
        } catch (NumberFormatException e) {
            // Safety net in case the value is not decimal but a hex channel mask.
            long longValue = Long.parseLong(parseString(xpp, "value", "0"), 16);
            // Only bits 0x8000, 0x4000, 0x2000, 0x1000, 0x0800 and 0x0001 are counted. For
            // example, "F801" gives 6 channels and "A000" gives 2. A value that is not hex throws
            // NumberFormatException to the caller.
            if ((0x8000 & longValue) == 0x8000) {
                channel++;
            }
            if ((0x4000 & longValue) == 0x4000) {
                channel++;
            }
            if ((0x2000 & longValue) == 0x2000) {
                channel++;
            }
            if ((0x1000 & longValue) == 0x1000) {
                channel++;
            }
            if ((0x0800 & longValue) == 0x0800) {
                channel++;
            }
            if ((0x0001 & longValue) == 0x0001) {
                channel++;
            }

            // The parent's parse was cut short, so this skips to the closing tag and the caller
            // resumes after the element.
            do {
                xpp.next();
            } while (!ParserUtil.isEndTag(xpp, "AudioChannelConfiguration"));
        }

        return channel;
    }

    @Override
    protected ContentProtection parseContentProtection(XmlPullParser xpp) throws XmlPullParserException,
            IOException {
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        DrmInitData.SchemeInitData data = null;
        DrmInitData.SchemeInitData msproData = null;
        UUID uuid = null;
        do {
            xpp.next();
            // The cenc:pssh element holds a Base64 encoded version of the entire PSSH box.
            // The mspr:pro element holds a Base64 encoded PlayReady header.

            if (ParserUtil.isStartTag(xpp, "cenc:pssh") && xpp.next() == XmlPullParser.TEXT) {
                // Reached only when a text token follows the start tag; the next() in the
                // condition already consumed it.
                byte[] psshAtom = Base64.decode(xpp.getText(), Base64.DEFAULT);
                data = new DrmInitData.SchemeInitData(MimeTypes.VIDEO_MP4, psshAtom);
                uuid = PsshAtomUtil.parseUuid(data.data);
                // A pssh box without a readable UUID fails the whole manifest.
                if (uuid == null) {
                    throw new ParserException("Invalid pssh atom in cenc:pssh element");
                }
            } else if (ParserUtil.isStartTag(xpp, "mspr:pro") && xpp.next() == XmlPullParser.TEXT) {
                msproData = new DrmInitData.SchemeInitData(MimeTypes.VIDEO_MP4, Base64.decode(xpp.getText(), Base64.DEFAULT));
            }
        } while (!ParserUtil.isEndTag(xpp, "ContentProtection"));

        // PlayReady data is used only when no cenc:pssh gave a UUID; when both are present, the
        // pssh box wins.
        if (msproData != null && uuid == null) {
            /*
            We have a playready content protection here.
             */
            uuid = SdkConsts.PLAYREADY_UUID;
            data = msproData;
            return buildContentProtection(schemeIdUri, uuid, data);
        }

        return buildContentProtection(schemeIdUri, uuid, data);
    }

    @Override
    protected ContentProtection buildContentProtection(String schemeIdUri, UUID uuid, DrmInitData.SchemeInitData data) {
        // The first protection per scheme URI in an adaptation set is kept. Later ones with the
        // same scheme return it unchanged, even with different data.
        ContentProtection contentProtection = getExistingContentProtection(schemeIdUri);
        if (contentProtection != null) {
            Log.w(TAG, "Manifest contains representations with inconsistent content protections");
            return contentProtection;
        } else {
            contentProtection = new ContentProtection(schemeIdUri, uuid, data);
            adaptationSetProtections.add(contentProtection);
            return contentProtection;
        }
    }

    private ContentProtection getExistingContentProtection(String schemeIdUri) {
        for (ContentProtection existingProtection : adaptationSetProtections) {
            // A null scheme URI argument never matches an entry that has a scheme URI, so it is
            // never deduplicated against one.
            if (existingProtection.schemeUriId.equals(schemeIdUri)) {
                return existingProtection;
            }
        }
        return null;
    }
}
