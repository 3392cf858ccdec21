/*
 * Holds the metadata of one audio track, either set field by field or copied from a Format
 * together with a duration. From that metadata it builds a display label and decides whether the
 * device can handle the codec. For that decision, the codecs string is first mapped to a MIME type
 * through a lookup table, falling back to the unknown-audio type. The mapped type then goes
 * through three checks in turn: a direct MIME test, passthrough support on the current audio
 * output, and a decoder lookup.
 */
package com.branovex.android.player.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.player.AudioCapabilitiesManager;
import com.branovex.utils.Codecs;
import com.branovex.utils.LanguageUtils;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.Locale;

/**
 * Describes an audio track of the loaded content.
 */
@SuppressWarnings("unused")
public class AudioTrack extends Track {

    @Nullable
    private String id;
    @Nullable
    private String language;
    @Nullable
    private String mimeType;
    @Nullable
    private String codecs;
    @Nullable
    private String name;
    /**
     * A value of -1 marks the channel count, sampling rate and duration as unknown until they are
     * set.
     */
    private int audioChannels = -1;
    private float audioSamplingRate = -1;
    private final int bitrate;
    private long durationUs = -1;

    public AudioTrack(int bitrate) {
        this.bitrate = bitrate;
    }

    public AudioTrack(long durationUs, @NonNull Format format) {
        this(format.bitrate);
        setDurationUs(durationUs);
        setAudioSamplingRate(format.audioSamplingRate);
        setCodecs(format.codecs);
        setLanguage(format.language);
        setAudioChannels(format.audioChannels);
        setMimeType(format.mimeType);
        setId(format.id);
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setDurationUs(long durationUs) {
        // Any negative duration is stored as -1, so callers only need to check for that one value.
        this.durationUs = durationUs >= 0 ? durationUs : -1;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    public float getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public void setAudioSamplingRate(float audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    @Nullable
    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(@Nullable String codecs) {
        this.codecs = codecs;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * Picks the first usable source in order: a non-empty name, then the language shown as a
     * locale display name, then a codec name. An empty name falls through to the language, and a
     * null language falls through to the codecs.
     */
    public String getLabel() {
        String label = null;
        if ((this.name != null && !this.name.isEmpty())) {
            label = this.name;
        } else if (this.language != null) {
            Locale locale = LanguageUtils.fromString(this.language);
            label = locale.getDisplayLanguage();
        } else {
            label = Codecs.getCodecName(this.codecs);
        }

        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }


    public boolean isSupportedCodec() throws MediaCodecUtil.DecoderQueryException {
        // The checks short-circuit from left to right. The decoder query, which can throw, only
        // runs when the first two checks both return false.
        return isValidAudio() || isPassthroughSupported() || isLocalDecoder();
    }

    /**
     * Check if the codec is supported by the peripherals for passthrough
     *
     * @return true in case the codec is supported
     */
    private boolean isPassthroughSupported() {
        AudioCapabilities audioCapabilities = AudioCapabilitiesManager.getInstance(null).getAudioCapabilities();
        String mimeType = codecToMimeType(codecs);
        // Returns false when no audio capabilities are available yet. Otherwise the mapped MIME
        // type is turned into an encoding and tested against the output.
        return audioCapabilities != null && audioCapabilities.supportsEncoding(Codecs.getEncodingForMimeType(mimeType));
    }

    private boolean isValidAudio() {
        String mimeType = codecToMimeType(codecs);
        return MimeTypes.isAudio(mimeType) && MimeTypes.AUDIO_UNKNOWN.equals(mimeType);
    }

    /**
     * Check if there is a decoder available for the codec
     *
     * @return true in case there is a decoder available
     * @throws MediaCodecUtil.DecoderQueryException in case it is not possible to query the decoders
     */
    private boolean isLocalDecoder() throws MediaCodecUtil.DecoderQueryException {
        String mimeType = codecToMimeType(codecs);
        // Asks for a non-secure decoder for the mapped MIME type and treats any decoder found as
        // support.
        return MediaCodecUtil.getDecoderInfo(mimeType, false) != null;
    }

    /**
     * Never returns null. A codecs string that is missing from the table, or that maps to an empty
     * value, yields the unknown-audio MIME type.
     */
    private String codecToMimeType(String codecs) {
        String mimeType = Codecs.DASH_CODEC_TO_EXOPLAYER_MIMETYPE.get(codecs);
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = MimeTypes.AUDIO_UNKNOWN;
        }
        return mimeType;
    }
}
