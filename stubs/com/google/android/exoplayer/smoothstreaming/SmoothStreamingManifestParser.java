// Stand-in for the ExoPlayer 1.x API: parses Smooth Streaming client manifests.
package com.google.android.exoplayer.smoothstreaming;

import android.util.Base64;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads SmoothStreamingMedia, its Protection/ProtectionHeader and its StreamIndex elements with
 * their QualityLevel and c (chunk) children.
 */
public class SmoothStreamingManifestParser implements UriLoadable.Parser<SmoothStreamingManifest> {

    private static final long DEFAULT_TIMESCALE = 10000000L;

    @Override
    public SmoothStreamingManifest parse(String connectionUrl, InputStream inputStream)
            throws IOException, ParserException {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.next();
            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            }
            if (eventType != XmlPullParser.START_TAG || !"SmoothStreamingMedia".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a Smooth Streaming manifest");
            }
            return parseMedia(xpp, connectionUrl);
        } catch (XmlPullParserException | RuntimeException e) {
            throw new ParserException(e);
        }
    }

    private static SmoothStreamingManifest parseMedia(XmlPullParser xpp, String baseUri)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "TimeScale", DEFAULT_TIMESCALE);
        long duration = parseLong(xpp, "Duration", 0);
        long dvrWindowLength = parseLong(xpp, "DVRWindowLength", 0);
        boolean isLive = "true".equalsIgnoreCase(xpp.getAttributeValue(null, "IsLive"));
        SmoothStreamingManifest.ProtectionElement protection = null;
        List<SmoothStreamingManifest.StreamElement> streamElements = new ArrayList<>();
        while (!(xpp.next() == XmlPullParser.END_TAG && "SmoothStreamingMedia".equals(xpp.getName()))) {
            if (isStartTag(xpp, "ProtectionHeader")) {
                String systemId = xpp.getAttributeValue(null, "SystemID").replace("{", "").replace("}", "");
                UUID uuid = UUID.fromString(systemId.trim());
                byte[] header = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
                protection = new SmoothStreamingManifest.ProtectionElement(uuid,
                        PsshAtomUtil.buildPsshAtom(uuid, header));
            } else if (isStartTag(xpp, "StreamIndex")) {
                streamElements.add(parseStreamElement(xpp, baseUri, timescale));
            }
        }
        long durationUs = duration == 0 ? -1 : duration * 1000000L / timescale;
        return new SmoothStreamingManifest(durationUs, isLive, dvrWindowLength * 1000000L / timescale, protection,
                streamElements.toArray(new SmoothStreamingManifest.StreamElement[streamElements.size()]));
    }

    private static SmoothStreamingManifest.StreamElement parseStreamElement(XmlPullParser xpp, String baseUri,
                                                                            long parentTimescale)
            throws XmlPullParserException, IOException {
        String typeName = xpp.getAttributeValue(null, "Type");
        // A missing or unrecognised Type gives TYPE_UNKNOWN in this stub, unlike ExoPlayer's
        // parser, which throws a ParserException for it.
        int type = "video".equalsIgnoreCase(typeName) ? SmoothStreamingManifest.StreamElement.TYPE_VIDEO
                : "audio".equalsIgnoreCase(typeName) ? SmoothStreamingManifest.StreamElement.TYPE_AUDIO
                : "text".equalsIgnoreCase(typeName) ? SmoothStreamingManifest.StreamElement.TYPE_TEXT
                : SmoothStreamingManifest.StreamElement.TYPE_UNKNOWN;
        String name = xpp.getAttributeValue(null, "Name");
        String language = xpp.getAttributeValue(null, "Language");
        String url = xpp.getAttributeValue(null, "Url");
        long timescale = parseLong(xpp, "TimeScale", parentTimescale);
        int maxWidth = parseInt(xpp, "MaxWidth", -1);
        int maxHeight = parseInt(xpp, "MaxHeight", -1);
        List<SmoothStreamingManifest.TrackElement> tracks = new ArrayList<>();
        List<Long> startTimes = new ArrayList<>();
        long lastChunkDuration = 0;
        while (!(xpp.next() == XmlPullParser.END_TAG && "StreamIndex".equals(xpp.getName()))) {
            if (isStartTag(xpp, "QualityLevel")) {
                tracks.add(new SmoothStreamingManifest.TrackElement(
                        parseQualityLevel(xpp, type, tracks.size(), language, maxWidth, maxHeight)));
            } else if (isStartTag(xpp, "c")) {
                long previousEnd = startTimes.isEmpty() ? 0
                        : startTimes.get(startTimes.size() - 1) + lastChunkDuration;
                // A first c element with no t attribute starts at 0 here, unlike ExoPlayer's
                // parser, which throws a ParserException when it cannot infer the first start
                // time.
                long start = parseLong(xpp, "t", previousEnd);
                lastChunkDuration = parseLong(xpp, "d", 0);
                int count = 1 + parseInt(xpp, "r", 0);
                for (int i = 0; i < count; i++) {
                    startTimes.add(start + i * lastChunkDuration);
                }
            }
        }
        return new SmoothStreamingManifest.StreamElement(baseUri, url, type, name, language, timescale,
                tracks.toArray(new SmoothStreamingManifest.TrackElement[tracks.size()]), startTimes, lastChunkDuration);
    }

    private static Format parseQualityLevel(XmlPullParser xpp, int type, int index, String language, int maxWidth,
                                            int maxHeight) {
        String id = parseString(xpp, "Index", Integer.toString(index));
        int bitrate = parseInt(xpp, "Bitrate", -1);
        String fourCc = parseString(xpp, "FourCC", "").toUpperCase(Locale.US);
        String codecPrivateData = xpp.getAttributeValue(null, "CodecPrivateData");
        if (type == SmoothStreamingManifest.StreamElement.TYPE_VIDEO) {
            int width = parseInt(xpp, "MaxWidth", parseInt(xpp, "Width", maxWidth));
            int height = parseInt(xpp, "MaxHeight", parseInt(xpp, "Height", maxHeight));
            boolean avc = fourCc.equals("H264") || fourCc.equals("X264") || fourCc.equals("AVC1")
                    || fourCc.equals("DAVC");
            return new Format(id, avc ? "video/avc" : "video/unknown", width, height, -1, -1, -1, bitrate, language,
                    avc ? avcCodecs(codecPrivateData) : null);
        } else if (type == SmoothStreamingManifest.StreamElement.TYPE_AUDIO) {
            String mimeType;
            String codecs;
            if (fourCc.equals("AACL") || fourCc.equals("AACH") || fourCc.equals("MP4A")) {
                mimeType = "audio/mp4a-latm";
                codecs = fourCc.equals("AACH") ? "mp4a.40.5" : "mp4a.40.2";
            } else if (fourCc.equals("EC-3") || fourCc.equals("EAC3")) {
                mimeType = "audio/eac3";
                codecs = "ec-3";
            } else if (fourCc.equals("AC-3") || fourCc.equals("DAC3")) {
                mimeType = "audio/ac3";
                codecs = "ac-3";
            } else {
                mimeType = "audio/unknown";
                codecs = null;
            }
            return new Format(id, mimeType, -1, -1, -1, parseInt(xpp, "Channels", -1),
                    parseInt(xpp, "SamplingRate", -1), bitrate, language, codecs);
        }
        String mimeType = fourCc.equals("TTML") || fourCc.equals("DFXP") ? "application/ttml+xml" : "text/unknown";
        return new Format(id, mimeType, -1, -1, -1, -1, -1, bitrate, language, null);
    }

    /**
     * "avc1." and the profile, constraint and level bytes of the SPS in the codec private data
     * (hex, Annex B), or null when there is none.
     */
    private static String avcCodecs(String codecPrivateData) {
        if (codecPrivateData == null) {
            return null;
        }
        String hex = codecPrivateData.toUpperCase(Locale.US);
        int sps = hex.indexOf("0000000167");
        if (sps < 0 || hex.length() < sps + 16) {
            return null;
        }
        return "avc1." + hex.substring(sps + 10, sps + 16);
    }

    private static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG && name.equals(xpp.getName());
    }

    private static String parseString(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    private static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    static String resolve(String baseUri, String reference) {
        if (baseUri == null) {
            return reference;
        }
        try {
            return URI.create(baseUri).resolve(URI.create(reference.replace(" ", "%20"))).toString();
        } catch (IllegalArgumentException e) {
            return reference;
        }
    }
}
