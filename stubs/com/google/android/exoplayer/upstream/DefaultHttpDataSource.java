// Stand-in for the ExoPlayer 1.x API: an HTTP data source over HttpURLConnection.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests the spec's range (GET, or POST with its body) with the set request properties, checks
 * the status and the content type, and reads the body. Same-protocol redirects are followed, and
 * redirects between http and https only when allowed.
 */
public class DefaultHttpDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> requestProperties = new HashMap<>();

    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private boolean opened;
    private long bytesToSkip;
    private long bytesToRead;
    private long bytesSkipped;
    private long bytesRead;

    /**
     * @param contentTypePredicate refuses a response whose content type it rejects; null takes any.
     */
    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
            TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        // The user agent is stored unchecked in this stub; ExoPlayer refuses a null or empty one
        // when the source is built.
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public String getUri() {
        return connection == null ? null : connection.getURL().toString();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        // Null names and values go into the map without a check here; ExoPlayer rejects them
        // before storing.
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesSkipped = 0;
        try {
            connection = makeConnection(dataSpec);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec);
        }

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec);
        }
        if (responseCode < 200 || responseCode > 299) {
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, dataSpec);
        }

        String contentType = connection.getContentType();
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            closeConnection();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A server that ignores the range answers 200 with the whole resource: skip up to the position.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if ((dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) == 0) {
            if (dataSpec.length != -1) {
                bytesToRead = dataSpec.length;
            } else {
                // Only Content-Length counts in this stub; ExoPlayer also reads the Content-Range
                // header and takes the larger length when the two disagree.
                long contentLength = connection.getContentLengthLong();
                bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : -1;
            }
        } else {
            // The length on the wire says nothing of the decompressed length.
            bytesToRead = dataSpec.length;
        }

        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec);
        }

        opened = true;
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            skipInternal();
            if (bytesToRead != -1) {
                long bytesRemaining = bytesToRead - bytesRead;
                if (bytesRemaining == 0) {
                    return -1;
                }
                readLength = (int) Math.min(readLength, bytesRemaining);
            }
            int read = inputStream.read(buffer, offset, readLength);
            if (read == -1) {
                if (bytesToRead != -1 && bytesToRead != bytesRead) {
                    throw new EOFException();
                }
                return -1;
            }
            bytesRead += read;
            if (listener != null) {
                listener.onBytesTransferred(read);
            }
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new HttpDataSourceException(e, dataSpec);
                }
            }
        } finally {
            inputStream = null;
            closeConnection();
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
        }
    }

    private void skipInternal() throws IOException {
        byte[] skipBuffer = null;
        while (bytesSkipped < bytesToSkip) {
            if (skipBuffer == null) {
                skipBuffer = new byte[4096];
            }
            int read = inputStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length));
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            bytesSkipped += read;
            if (listener != null) {
                listener.onBytesTransferred(read);
            }
        }
    }

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        if (!allowCrossProtocolRedirects) {
            return makeConnection(url, dataSpec, true);
        }
        // HttpURLConnection follows no redirect that changes the protocol, so they are followed here.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = makeConnection(url, dataSpec, false);
            int responseCode = connection.getResponseCode();
            if (responseCode < 300 || responseCode > 308 || responseCode == 304 || responseCode == 305) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                throw new java.net.ProtocolException("Null location redirect");
            }
            url = new URL(url, location);
            String protocol = url.getProtocol();
            if (!"https".equals(protocol) && !"http".equals(protocol)) {
                throw new java.net.ProtocolException("Unsupported protocol redirect: " + protocol);
            }
            // A POST becomes a GET after a redirect other than 307 and 308.
            if (dataSpec.postBody != null && responseCode != 307 && responseCode != 308) {
                dataSpec = new DataSpec(dataSpec.uri, null, dataSpec.absoluteStreamPosition,
                        dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            }
        }
        throw new java.net.NoRouteToHostException("Too many redirects: " + MAX_REDIRECTS);
    }

    private HttpURLConnection makeConnection(URL url, DataSpec dataSpec, boolean followRedirects)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        synchronized (requestProperties) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != -1) {
                range += (dataSpec.position + dataSpec.length - 1);
            }
            connection.setRequestProperty("Range", range);
        }
        connection.setRequestProperty("User-Agent", userAgent);
        if ((dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) == 0) {
            connection.setRequestProperty("Accept-Encoding", "identity");
        }
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setDoOutput(dataSpec.postBody != null);
        if (dataSpec.postBody != null) {
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(dataSpec.postBody.length);
            connection.connect();
            OutputStream os = connection.getOutputStream();
            os.write(dataSpec.postBody);
            os.close();
        } else {
            connection.connect();
        }
        return connection;
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
