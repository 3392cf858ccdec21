// Stand-in for the ExoPlayer 1.x API: a DASH SegmentTemplate URL with $...$ identifiers.
package com.google.android.exoplayer.dash.mpd;

import java.util.Locale;

/**
 * Fills $RepresentationID$, $Number$, $Bandwidth$ and $Time$ (each maybe with a %0Nd format)
 * and turns $$ into $.
 */
public final class UrlTemplate {

    private final String template;

    private UrlTemplate(String template) {
        this.template = template;
    }

    public static UrlTemplate compile(String template) {
        return new UrlTemplate(template);
    }

    public String buildUri(String representationId, int segmentNumber, int bandwidth, long time) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            int start = template.indexOf('$', i);
            int end = start < 0 ? -1 : template.indexOf('$', start + 1);
            if (end < 0) {
                out.append(template, i, template.length());
                break;
            }
            out.append(template, i, start);
            String identifier = template.substring(start + 1, end);
            int formatStart = identifier.indexOf('%');
            String format = formatStart < 0 ? "%01d" : identifier.substring(formatStart);
            String name = formatStart < 0 ? identifier : identifier.substring(0, formatStart);
            if (name.isEmpty()) {
                out.append('$');
            } else if (name.equals("RepresentationID")) {
                out.append(representationId);
            } else if (name.equals("Number")) {
                out.append(String.format(Locale.US, format, segmentNumber));
            } else if (name.equals("Bandwidth")) {
                out.append(String.format(Locale.US, format, bandwidth));
            } else if (name.equals("Time")) {
                out.append(String.format(Locale.US, format, time));
            } else {
                // An unknown identifier is copied through unchanged in this stub, unlike
                // ExoPlayer, whose UrlTemplate.compile rejects such a template with an
                // IllegalArgumentException.
                out.append(template, start, end + 1);
            }
            i = end + 1;
        }
        return out.toString();
    }
}
