// Stand-in for the ExoPlayer 1.x API: works out the server clock from a DASH UTCTiming element.
package com.google.android.exoplayer.dash.mpd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Resolves a UTCTiming element to the offset between the server's clock and
 * {@link SystemClock#elapsedRealtime()}, in ms. Direct and ISO schemes carry the time in the
 * element; http-iso and http-xsdate ones name a URL that answers with it.
 */
public final class UtcTimingElementResolver {

    /**
     * Receives the result, on the looper of the thread that asked.
     */
    public interface UtcTimingCallback {

        void onTimestampResolved(UtcTimingElement utcTiming, long elapsedRealtimeOffset);

        void onTimestampError(UtcTimingElement utcTiming, IOException e);
    }

    private UtcTimingElementResolver() {
    }

    /**
     * @param timingElementElapsedRealtime The {@link SystemClock#elapsedRealtime()} at which a time
     *     given in the element itself was current (when the manifest finished loading).
     */
    public static void resolveTimingElement(final UriDataSource uriDataSource, final UtcTimingElement timingElement,
                                            final long timingElementElapsedRealtime, final UtcTimingCallback callback) {
        String scheme = timingElement.schemeIdUri;
        if ("urn:mpeg:dash:utc:direct:2012".equals(scheme) || "urn:mpeg:dash:utc:direct:2014".equals(scheme)
                || "urn:mpeg:dash:utc:iso:2014".equals(scheme)) {
            try {
                long serverTimeMs = MediaPresentationDescriptionParser.parseXsDateTime(timingElement.value);
                callback.onTimestampResolved(timingElement, serverTimeMs - timingElementElapsedRealtime);
            } catch (ParserException e) {
                callback.onTimestampError(timingElement, e);
            }
        } else if ("urn:mpeg:dash:utc:http-iso:2014".equals(scheme) || "urn:mpeg:dash:utc:http-xsdate:2012".equals(scheme)
                || "urn:mpeg:dash:utc:http-xsdate:2014".equals(scheme)) {
            final Handler handler = new Handler(Looper.myLooper());
            new Thread("UtcTimingElementResolver") {
                @Override
                public void run() {
                    try {
                        final long serverTimeMs = new UriLoadable<>(timingElement.value, uriDataSource,
                                new UriLoadable.Parser<Long>() {
                                    @Override
                                    public Long parse(String connectionUrl, InputStream inputStream) throws IOException {
                                        String line = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))
                                                .readLine();
                                        if (line == null) {
                                            throw new ParserException("Empty time response");
                                        }
                                        return MediaPresentationDescriptionParser.parseXsDateTime(line);
                                    }
                                }).load();
                        final long offset = serverTimeMs - SystemClock.elapsedRealtime();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTimestampResolved(timingElement, offset);
                            }
                        });
                    } catch (final IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTimestampError(timingElement, e);
                            }
                        });
                    }
                }
            }.start();
        } else {
            callback.onTimestampError(timingElement, new IOException("Unsupported utc timing scheme"));
        }
    }
}
