/*
 * Maps codec strings as they appear in a manifest to readable names and to player mime types, and
 * maps those mime types to Android AudioFormat encodings. A caller can chain the two steps: codec
 * string to DASH_CODEC_TO_EXOPLAYER_MIMETYPE to mime type, then getEncodingForMimeType to an
 * encoding constant. Both maps are filled by static initializers when the class loads. They are
 * public, mutable and unsynchronized, so every caller shares and can change the same entries.
 * Lookups match the whole key exactly and are case-sensitive.
 */
package com.branovex.utils;

import android.media.AudioFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collection of helpers to map codec info as used in a media manifest to something useful
 */
public class Codecs {

    /**
     * Keyed by the exact codec string, so "MP4A.40.2" finds no entry. Any put by another caller
     * changes what getCodecName returns from then on.
     */
    public static final Map<String, String> CODEC_NAMES = new HashMap<String, String>();

    static {
        CODEC_NAMES.put("mp4a.40.2", "AAC");
        CODEC_NAMES.put("mp4a.40.5", "HE-AAC");
        CODEC_NAMES.put("mp4a.40.29", "HE-AACv2");
        CODEC_NAMES.put("ec-3", "Dolby Enhanced AC-3");
        CODEC_NAMES.put("ac-3", "AC-3");
        CODEC_NAMES.put("mlpa", "Dolby TrueHD");
        CODEC_NAMES.put("dtsc", "DTS Digital Surround");
        CODEC_NAMES.put("dtsh", "DTS-HD Master Audio");
        CODEC_NAMES.put("dtse", "DTS Express");
        CODEC_NAMES.put("dtsl", "DTS-HD Lossless");

        // These keys contain the letters X and Y exactly as written, so a codec string with any
        // other characters at those positions finds no entry, and getCodecName returns it
        // unchanged.
        CODEC_NAMES.put("avc1.42X00B", "H.264 Constrained Baseline 1.1");
        CODEC_NAMES.put("avc1.42X00C", "H.264 Constrained Baseline 1.2");
        CODEC_NAMES.put("avc1.42X00D", "H.264 Constrained Baseline 1.3");
        CODEC_NAMES.put("avc1.42X014", "H.264 Constrained Baseline 2.0");
        CODEC_NAMES.put("avc1.42X015", "H.264 Constrained Baseline 2.1");
        CODEC_NAMES.put("avc1.42X016", "H.264 Constrained Baseline 2.2");
        CODEC_NAMES.put("avc1.42X01E", "H.264 Constrained Baseline 3.0");
        CODEC_NAMES.put("avc1.4DY00B", "H.264 Progressive Main 1.1");
        CODEC_NAMES.put("avc1.4DY00C", "H.264 Progressive Main 1.2");
        CODEC_NAMES.put("avc1.4DY00D", "H.264 Progressive Main 1.3");
        CODEC_NAMES.put("avc1.4DY014", "H.264 Progressive Main 2.0");
        CODEC_NAMES.put("avc1.4DY015", "H.264 Progressive Main 2.1");
        CODEC_NAMES.put("avc1.4DY016", "H.264 Progressive Main 2.2");
        CODEC_NAMES.put("avc1.4DY01E", "H.264 Progressive Main 3.0");
        CODEC_NAMES.put("avc1.64Y00B", "H.264 Progressive High 1.1");
        CODEC_NAMES.put("avc1.64Y00C", "H.264 Progressive High 1.2");
        CODEC_NAMES.put("avc1.64Y00D", "H.264 Progressive High 1.3");
        CODEC_NAMES.put("avc1.64Y014", "H.264 Progressive High 2.0");
        CODEC_NAMES.put("avc1.64Y015", "H.264 Progressive High 2.1");
        CODEC_NAMES.put("avc1.64Y016", "H.264 Progressive High 2.2");
        CODEC_NAMES.put("avc1.64Y01E", "H.264 Progressive High 3.0");
        CODEC_NAMES.put("avc1.64Y01F", "H.264 Progressive High 3.1");
        CODEC_NAMES.put("avc1.64Y028", "H.264 Progressive High 4.0");


    }

    public static final Set<String> UNSUPPORTED_AUDIO_CODECS = new TreeSet<String>();

    /**
     * Maps the codec strings as found in an ISO-{@literal BMFF} boxes to the ExoPlayer mime-types
     */
    public static final Map<String, String> DASH_CODEC_TO_EXOPLAYER_MIMETYPE = new HashMap<String, String>();

    static {
        // The three AAC variants share one mime type, so their encoding cannot be told apart by
        // mime type. getEncodingForMimeType has no case for that type and gives ENCODING_INVALID
        // for it.
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.2", "audio/mp4a-latm");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.5", "audio/mp4a-latm");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.29", "audio/mp4a-latm");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.29", "audio/mp4a-latm");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("ec-3", "audio/eac3");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("ac-3", "audio/ac3");

        // "dtse" shares its mime type with "dtsc", and "dtsl" shares one with "dtsh".
        // "audio/true-hd" has no case in getEncodingForMimeType, so it maps to ENCODING_INVALID.
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mlpa", "audio/true-hd");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsc", "audio/vnd.dts");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsh", "audio/vnd.dts.hd");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtse", "audio/vnd.dts");
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsl", "audio/vnd.dts.hd");
    }

    /**
     * Falls back to the input itself, so an unknown codec such as "opus" comes back as "opus". A
     * null codec also comes back as null, because HashMap.get(null) finds no entry here.
     */
    public static String getCodecName(String codec) {
        String name = CODEC_NAMES.get(codec);
        if (name != null) {
            return name;
        }
        return codec;
    }

    /**
     * Maps the given MimeType to the right Encoding as defined in
     * {@link android.media.AudioFormat#ENCODING_INVALID} and following.
     */
    public static int getEncodingForMimeType(String mimeType) {
        // A switch on a String compares with equals, so matching is exact and case-sensitive, and
        // a null mimeType throws NullPointerException.
        switch (mimeType) {
            case "audio/ac3":
                return AudioFormat.ENCODING_AC3;
            case "audio/eac3":
                return AudioFormat.ENCODING_E_AC3;
            case "audio/vnd.dts":
                return AudioFormat.ENCODING_DTS;
            case "audio/vnd.dts.hd":
                return AudioFormat.ENCODING_DTS_HD;
        }
        // Every other type, for example "audio/mp4a-latm", ends here, so callers can test the
        // result against ENCODING_INVALID.
        return AudioFormat.ENCODING_INVALID;
    }
}
