// Stand-in for the ExoPlayer 1.x API: loads the data at a URI and parses it into an object.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole resource at a URI through a data source and hands it to a parser.
 */
public final class UriLoadable<T> {

    /**
     * Parses what was loaded from a URI.
     */
    public interface Parser<T> {

        /**
         * @param connectionUrl The URL the data came from (after redirects), for resolving relative URLs.
         */
        T parse(String connectionUrl, InputStream inputStream) throws ParserException, IOException;
    }

    private final String url;
    private final UriDataSource dataSource;
    private final Parser<T> parser;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /**
     * Loads and parses on the calling thread.
     */
    public T load() throws IOException {
        try {
            dataSource.open(new DataSpec(Uri.parse(url)));
            String connectionUrl = dataSource.getUri() != null ? dataSource.getUri() : url;
            return parser.parse(connectionUrl, new InputStream() {
                private final byte[] single = new byte[1];

                @Override
                public int read() throws IOException {
                    return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return length == 0 ? 0 : dataSource.read(buffer, offset, length);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
