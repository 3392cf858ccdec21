// Stand-in for the ExoPlayer 1.x API: the format of one representation, variant or track.
package com.google.android.exoplayer.chunk;

import java.util.Comparator;

/**
 * What a manifest says about one stream: its id, MIME type, video size and frame rate, audio
 * channels and sampling rate, bitrate, language and codecs. -1 stands for an unknown value.
 */
public class Format {

    /**
     * Orders formats by decreasing bitrate, the order that chunk sources hand to the evaluator.
     */
    public static final class DecreasingBandwidthComparator implements Comparator<Format> {
        @Override
        public int compare(Format a, Format b) {
            return b.bitrate != a.bitrate ? (b.bitrate < a.bitrate ? -1 : 1) : a.id.compareTo(b.id);
        }
    }

    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int audioChannels;
    public final int audioSamplingRate;
    public final int bitrate;
    public final String language;
    public final String codecs;

    public Format(String id, String mimeType, int width, int height, float frameRate, int audioChannels,
                  int audioSamplingRate, int bitrate, String language, String codecs) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.audioChannels = audioChannels;
        this.audioSamplingRate = audioSamplingRate;
        this.bitrate = bitrate;
        this.language = language;
        this.codecs = codecs;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Formats are told apart by their id.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Format && ((Format) obj).id.equals(id);
    }

    @Override
    public String toString() {
        return "Format{" + id + ", " + mimeType + ", " + width + "x" + height + ", " + bitrate + ", " + codecs + "}";
    }
}
