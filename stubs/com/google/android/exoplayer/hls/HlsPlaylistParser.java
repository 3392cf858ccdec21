// Stand-in for the ExoPlayer 1.x API: parses HLS master and media playlists (m3u8).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist with EXT-X-STREAM-INF entries is a master playlist, one with EXTINF entries a media
 * playlist. Variant formats have the MIME type {@link #MIME_TYPE}; -1 stands for what the
 * playlist does not say.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    /** The MIME type of HLS playlists, given to the variants' formats. */
    public static final String MIME_TYPE = "application/x-mpegURL";

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException, ParserException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new ParserException("Input does not start with the #EXTM3U header");
        }
        try {
            for (String entry : lines) {
                if (entry.startsWith("#EXT-X-STREAM-INF")) {
                    return parseMasterPlaylist(connectionUrl, lines);
                } else if (entry.startsWith("#EXTINF") || entry.startsWith("#EXT-X-TARGETDURATION")) {
                    return parseMediaPlaylist(connectionUrl, lines);
                }
            }
        } catch (RuntimeException e) {
            throw new ParserException(e);
        }
        throw new ParserException("Playlist is neither a master nor a media playlist");
    }

    private static HlsMasterPlaylist parseMasterPlaylist(String baseUri, List<String> lines) {
        List<Variant> variants = new ArrayList<>();
        List<Variant> subtitles = new ArrayList<>();
        Map<String, String> streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = parseAttributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = parseAttributes(line);
                if ("SUBTITLES".equals(media.get("TYPE")) && media.get("URI") != null) {
                    Format format = new Format(media.get("NAME"), MIME_TYPE, -1, -1, -1, -1, -1, -1,
                            media.get("LANGUAGE"), null);
                    subtitles.add(new Variant(resolve(baseUri, media.get("URI")), format));
                }
            } else if (!line.startsWith("#") && streamInf != null) {
                int width = -1;
                int height = -1;
                String resolution = streamInf.get("RESOLUTION");
                if (resolution != null) {
                    String[] size = resolution.split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                }
                String frameRate = streamInf.get("FRAME-RATE");
                String name = streamInf.get("NAME");
                Format format = new Format(name != null ? name : Integer.toString(variants.size()), MIME_TYPE, width,
                        height, frameRate != null ? Float.parseFloat(frameRate) : -1, -1, -1,
                        Integer.parseInt(streamInf.get("BANDWIDTH")), null, streamInf.get("CODECS"));
                variants.add(new Variant(resolve(baseUri, line), format));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(variants, subtitles);
    }

    private static HlsMediaPlaylist parseMediaPlaylist(String baseUri, List<String> lines) {
        int mediaSequence = 0;
        int targetDurationSecs = 0;
        boolean live = true;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        double segmentDurationSecs = 0;
        long startTimeUs = 0;
        // Tags other than these four are skipped in this stub, so EXT-X-KEY encryption,
        // EXT-X-BYTERANGE ranges and EXT-X-DISCONTINUITY marks never reach the segments, unlike
        // ExoPlayer 1.x, whose media playlist segments carry them.
        for (String line : lines) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationSecs = Integer.parseInt(line.substring(line.indexOf(':') + 1));
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Integer.parseInt(line.substring(line.indexOf(':') + 1));
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring(line.indexOf(':') + 1);
                int comma = value.indexOf(',');
                segmentDurationSecs = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            } else if (line.equals("#EXT-X-ENDLIST")) {
                live = false;
            } else if (!line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), segmentDurationSecs, startTimeUs));
                startTimeUs += (long) (segmentDurationSecs * 1000000);
                segmentDurationSecs = 0;
            }
        }
        return new HlsMediaPlaylist(mediaSequence, targetDurationSecs, live, segments);
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    static String resolve(String baseUri, String reference) {
        if (baseUri == null) {
            return reference;
        }
        try {
            return URI.create(baseUri).resolve(URI.create(reference)).toString();
        } catch (IllegalArgumentException e) {
            return reference;
        }
    }
}
