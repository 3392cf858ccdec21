// Stand-in for the ExoPlayer 1.x API: reads the tracks of an MP4 file (ISO base media) from its 'moov' box.
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Skips the top-level boxes up to 'moov', then reads each 'trak': its handler (video, audio or
 * text), sample entry (codec), size, channels, sample rate, language and duration.
 */
public final class Mp4Extractor implements Extractor {

    /** Boxes that hold only other boxes, on the way to the ones read. */
    private static final String CONTAINERS = "trak mdia minf stbl";

    @Override
    public MediaFormat[] readFormats(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        boolean first = true;
        while (true) {
            long size;
            String type;
            try {
                size = in.readInt() & 0xFFFFFFFFL;
            } catch (EOFException e) {
                throw new ParserException("No moov box");
            }
            type = readType(in);
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            if (first && !"ftyp".equals(type) && !"moov".equals(type)) {
                throw new ParserException("Not an MP4 file");
            }
            first = false;
            if ("moov".equals(type)) {
                byte[] moov = new byte[(int) (size - headerSize)];
                in.readFully(moov);
                return readMoov(ByteBuffer.wrap(moov));
            }
            if (size == 0) {
                throw new ParserException("No moov box");
            }
            long toSkip = size - headerSize;
            while (toSkip > 0) {
                int skipped = in.skipBytes((int) Math.min(toSkip, Integer.MAX_VALUE));
                if (skipped <= 0) {
                    throw new ParserException("No moov box");
                }
                toSkip -= skipped;
            }
        }
    }

    private static String readType(DataInputStream in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, "ISO-8859-1");
    }

    private static MediaFormat[] readMoov(ByteBuffer moov) throws ParserException {
        long movieDurationUs = TrackRenderer.UNKNOWN_TIME_US;
        List<MediaFormat> formats = new ArrayList<>();
        while (moov.remaining() >= 8) {
            int start = moov.position();
            int size = moov.getInt();
            String type = type(moov);
            if (size < 8 || start + size > moov.limit()) {
                throw new ParserException("Bad box " + type);
            }
            if ("mvhd".equals(type)) {
                int version = moov.get();
                moov.position(moov.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = moov.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? moov.getLong() : moov.getInt() & 0xFFFFFFFFL;
                movieDurationUs = duration * 1000000 / timescale;
            } else if ("trak".equals(type)) {
                Track track = new Track();
                readBoxes(moov, start + 8, start + size, track);
                MediaFormat format = track.toFormat(formats.size() + 1);
                if (format != null) {
                    formats.add(format);
                }
            }
            moov.position(start + size);
        }
        for (int i = 0; i < formats.size(); i++) {
            if (formats.get(i).durationUs == TrackRenderer.UNKNOWN_TIME_US) {
                formats.set(i, formats.get(i).copyWithDurationUs(movieDurationUs));
            }
        }
        return formats.toArray(new MediaFormat[formats.size()]);
    }

    private static void readBoxes(ByteBuffer data, int from, int to, Track track) throws ParserException {
        int position = from;
        while (position + 8 <= to) {
            data.position(position);
            int size = data.getInt();
            String type = type(data);
            if (size < 8 || position + size > to) {
                throw new ParserException("Bad box " + type);
            }
            if (CONTAINERS.contains(type)) {
                readBoxes(data, position + 8, position + size, track);
            } else if ("tkhd".equals(type)) {
                int version = data.get();
                data.position(data.position() + 3 + (version == 1 ? 32 : 20) + 52);
                track.width = data.getInt() >> 16;
                track.height = data.getInt() >> 16;
            } else if ("mdhd".equals(type)) {
                int version = data.get();
                data.position(data.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = data.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? data.getLong() : data.getInt() & 0xFFFFFFFFL;
                if (timescale > 0 && duration > 0 && duration != 0xFFFFFFFFL) {
                    track.durationUs = duration * 1000000 / timescale;
                }
                int language = data.getShort() & 0x7FFF;
                if (language != 0) {
                    track.language = "" + (char) (((language >> 10) & 0x1F) + 0x60)
                            + (char) (((language >> 5) & 0x1F) + 0x60) + (char) ((language & 0x1F) + 0x60);
                }
            } else if ("hdlr".equals(type)) {
                data.position(data.position() + 8);
                track.handler = type(data);
            } else if ("stsd".equals(type)) {
                data.position(data.position() + 8);
                int entryStart = data.position();
                data.getInt();
                track.codec = type(data);
                if ("vide".equals(track.handler)) {
                    data.position(entryStart + 8 + 24);
                    track.width = data.getShort() & 0xFFFF;
                    track.height = data.getShort() & 0xFFFF;
                } else if ("soun".equals(track.handler)) {
                    data.position(entryStart + 8 + 16);
                    track.channelCount = data.getShort() & 0xFFFF;
                    data.position(data.position() + 6);
                    track.sampleRate = (data.getInt() >>> 16);
                }
            }
            position += size;
        }
    }

    private static String type(ByteBuffer data) {
        byte[] type = new byte[4];
        data.get(type);
        return new String(type, java.nio.charset.Charset.forName("ISO-8859-1"));
    }

    private static final class Track {
        String handler;
        String codec;
        String language;
        int width = MediaFormat.NO_VALUE;
        int height = MediaFormat.NO_VALUE;
        int channelCount = MediaFormat.NO_VALUE;
        int sampleRate = MediaFormat.NO_VALUE;
        long durationUs = TrackRenderer.UNKNOWN_TIME_US;

        /** Null for tracks that are not video, audio or text. */
        MediaFormat toFormat(int trackId) {
            String id = Integer.toString(trackId);
            if ("vide".equals(handler)) {
                // Other sample entries get unknown types, including encrypted 'encv' and 'enca'
                // ones, whose original format the library reads from their 'sinf' box, and codecs
                // it supports such as 'mp4v'.
                String mimeType = "avc1".equals(codec) || "avc3".equals(codec) ? MimeTypes.VIDEO_H264
                        : "hvc1".equals(codec) || "hev1".equals(codec) ? MimeTypes.VIDEO_H265 : MimeTypes.VIDEO_UNKNOWN;
                // No codec setup data (e.g. the 'avcC' box) is passed as initialization data, and
                // the maximum input size is left unset, where the library reads both from the
                // track.
                return MediaFormat.createVideoFormat(id, mimeType, MediaFormat.NO_VALUE, durationUs, width, height);
            } else if ("soun".equals(handler)) {
                String mimeType = "mp4a".equals(codec) ? MimeTypes.AUDIO_AAC : "ac-3".equals(codec) ? MimeTypes.AUDIO_AC3
                        : "ec-3".equals(codec) ? MimeTypes.AUDIO_E_AC3 : MimeTypes.AUDIO_UNKNOWN;
                return MediaFormat.createAudioFormat(id, mimeType, MediaFormat.NO_VALUE,
                        durationUs, channelCount, sampleRate, language);
            } else if ("text".equals(handler) || "sbtl".equals(handler) || "subt".equals(handler)) {
                String mimeType = "wvtt".equals(codec) ? MimeTypes.TEXT_VTT
                        : "stpp".equals(codec) ? MimeTypes.APPLICATION_TTML : "application/x-quicktime-tx3g";
                return MediaFormat.createTextFormat(id, mimeType, MediaFormat.NO_VALUE, durationUs, language);
            }
            return null;
        }
    }
}
