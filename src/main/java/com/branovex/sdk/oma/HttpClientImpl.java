/*
 * Sends GET and POST requests over HttpURLConnection and gathers each reply into a Response
 * holding the body bytes, status code and header map. Both request methods set a User-Agent from
 * UserAgent, read the body through convertInputStreamToByteArray, which drains and closes the
 * stream, and disconnect in a finally block whether or not the read succeeded. A failed read
 * yields no Response: the IOException reaches the caller, and executePost first logs the server's
 * error body.
 */
package com.branovex.sdk.oma;

import android.util.Log;

import com.branovex.android.network.UserAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for basic http client. A hand rolled replacement for http protocol calls.
 */
class HttpClientImpl{
    private static final String TAG = HttpClientImpl.class.getSimpleName();

    /**
     * Performs a GET http request to the url provided
     */
    public static Response executeGet(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        Response response = new Response();
        con.setRequestProperty("User-Agent", new UserAgent().toString());
        InputStream is = null;
        try {
            is = con.getInputStream();
            response.body = convertInputStreamToByteArray(is);
            response.responseCode = con.getResponseCode();
            response.headerFields = con.getHeaderFields();
        } finally {
            con.disconnect();
        }
        return response;
    }

    /**
     * Performs a POST http request to the url provided containing the data and headers.
     *
     * @param urlString url to request
     * @param data body of request
     * @param headers headers of the request
     * @return the response
     */
    public static Response executePost(String urlString, byte[] data, Map<String, String> headers) throws IOException {
        OutputStream wr = null;
        Response response = new Response();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod("POST");
            // With null data no output stream is opened, so the POST goes out without a body.
            conn.setDoOutput(data != null);
            conn.setDoInput(true);

            conn.setRequestProperty("User-Agent", new UserAgent().toString());
            // Caller headers are set after User-Agent, so a User-Agent entry in the map replaces
            // the default one.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (data != null) {
                wr = new BufferedOutputStream(conn.getOutputStream());
                wr.write(data);
                wr.close();
            }

            try {
                InputStream is = new BufferedInputStream(conn.getInputStream());

                Log.i(TAG, "doPost response code: " + conn.getResponseCode());
                response.body = convertInputStreamToByteArray(is);
                response.headerFields = conn.getHeaderFields();
                response.responseCode = conn.getResponseCode();

            } catch (IOException ex) {
                // The error stream carries the server's reply body for a failed status; it is only
                // logged, and the original exception is rethrown so the caller still sees the
                // failure.
                InputStream err = new BufferedInputStream(conn.getErrorStream());
                Log.e(TAG, "doPost error: " + conn.getResponseCode() + ", message: " +
                        new String(convertInputStreamToByteArray(err)));

                throw ex;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it, so callers need
     * not close it themselves; a 2500-byte body might arrive as reads of 1024, 1024 and 452. An
     * empty stream yields a zero-length array.
     */
    private static byte[] convertInputStreamToByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] cache = new byte[1024];

        int read;
        while((read = is.read(cache)) != -1) {
            baos.write(cache, 0, read);
        }
        baos.flush();
        baos.close();
        is.close();

        return baos.toByteArray();
    }

    /**
     * Represents an http response.
     */
    private static class Response {
        public byte[] body;
        public Map<String, List<String>> headerFields;
        public int responseCode;

        /**
         * Flattens the values of every header into one list and drops the names; headerFields must
         * be set, as it is after a successful request.
         */
        public List<String> getAllHeaders() {
            List<String> headers = new ArrayList<>();
            for (String name : headerFields.keySet()) {
                headers.addAll(headerFields.get(name));
            }
            return headers;
        }
    }
}
