// Stand-in for the ExoPlayer 1.x okhttp extension: an HttpDataSource that makes real HTTP requests through an okhttp3 OkHttpClient.
package com.google.android.exoplayer.ext.okhttp;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDataSource implements HttpDataSource {

    private final OkHttpClient client;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;
    private final Map<String, String> requestProperties = new HashMap<>();

    private DataSpec dataSpec;
    private Response response;
    private InputStream stream;
    private long bytesToSkip;
    private long bytesToRead;
    private long bytesRead;

    /**
     * @param contentTypePredicate refuses a response whose content type it rejects; null accepts all
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate,
            TransferListener listener) {
        this.client = client;
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        synchronized (requestProperties) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                request.header(property.getKey(), property.getValue());
            }
        }
        request.header("User-Agent", userAgent);
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != -1) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            request.header("Range", range);
        }
        if ((dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) == 0) {
            request.header("Accept-Encoding", "identity");
        }
        if (dataSpec.postBody != null) {
            request.post(RequestBody.create(null, dataSpec.postBody));
        }
        try {
            response = client.newCall(request.build()).execute();
            stream = response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
        }

        int code = response.code();
        if (!response.isSuccessful()) {
            closeQuietly();
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        MediaType mediaType = response.body().contentType();
        String contentType = mediaType == null ? null : mediaType.toString();
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            closeQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A server that ignores the range answers 200 with the whole resource.
        bytesToSkip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        long contentLength = response.body().contentLength();
        bytesToRead = dataSpec.length != -1 ? dataSpec.length
                : contentLength != -1 ? contentLength - bytesToSkip : -1;
        if (listener != null) {
            listener.onTransferStart();
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            // A fresh 4096-byte skip buffer is made on each read, and skipping never checks for
            // thread interruption, where the library reuses one shared buffer and throws
            // InterruptedIOException when interrupted; the bytes skipped are the same.
            byte[] skipBuffer = new byte[4096];
            while (bytesToSkip > 0) {
                int skipped = stream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
                if (skipped == -1) {
                    throw new EOFException();
                }
                bytesToSkip -= skipped;
            }
            if (bytesToRead != -1) {
                long left = bytesToRead - bytesRead;
                if (left == 0) {
                    return -1;
                }
                readLength = (int) Math.min(readLength, left);
            }
            int read = stream.read(buffer, offset, readLength);
            if (read == -1) {
                if (bytesToRead != -1) {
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
        if (response != null) {
            closeQuietly();
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }

    private void closeQuietly() {
        response.body().close();
        response = null;
        stream = null;
    }

    @Override
    public String getUri() {
        return response == null ? null : response.request().url().toString();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }
}
