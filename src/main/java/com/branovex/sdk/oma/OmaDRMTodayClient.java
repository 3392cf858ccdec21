/*
 * Builds DrmToday OMA URLs from a DrmTodayConfiguration and fetches them as text. getLicense and
 * getRegistrationTrigger each start from a base Uri.Builder from DrmTodayUriFactory, append a
 * fixed path, and hand the URL to the private executeGet, which adds the factory's request
 * properties and a User-Agent header. executeGet turns every failure into a DrmTodayException, so
 * a reply string is returned only for status 200.
 */
package com.branovex.sdk.oma;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.network.UserAgent;
import com.branovex.utils.IOUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helper to get the oma license or registration trigger
 */
class OmaDRMTodayClient {

    public static final String OMA_LICENSE_V2_BASE_PATH = "license-server-oma/onepassro/v2/";
    public static final String OMA_REGISTRATION_BASE_PATH = "license-server-oma/RegistrationTrigger";
    public static final String DRMTODAY_OMA_DEVICE_ID_PARAM = "deviceId";

    private static final String TAG = OmaDRMTodayClient.class.getSimpleName();

    private final DrmTodayConfiguration configuration;
    private static final String LICENSE_NOT_FOUND = "License Key not found";

    public OmaDRMTodayClient(@NonNull final DrmTodayConfiguration configuration) {
        this.configuration = configuration;
    }


    @NonNull
    public String getLicense(@NonNull String deviceId) throws IOException, DrmTodayException {

        Uri.Builder builder = DrmTodayUriFactory.createLicenseUri(configuration);
        // appendEncodedPath applies no escaping, so the merchant goes in as given, while the
        // device id is encoded as a query value; with merchant acme and device id d1 the URL ends
        // in license-server-oma/onepassro/v2/acme?deviceId=d1.
        builder.appendEncodedPath(OMA_LICENSE_V2_BASE_PATH);
        builder.appendEncodedPath(configuration.merchant);
        builder.appendQueryParameter(DRMTODAY_OMA_DEVICE_ID_PARAM, deviceId);

        String url = builder.toString();
        Log.i(TAG, "getLicense: " + url);

        final String response = executeGet(url);
        Log.d(TAG, "Response: " + response);

        return response;
    }

    public String getRegistrationTrigger() throws IOException, DrmTodayException {
        Uri.Builder builder = DrmTodayUriFactory.createRegistrationUri(configuration);
        builder.appendEncodedPath(OMA_REGISTRATION_BASE_PATH);

        String registrationUrl = builder.toString();
        Log.i(TAG, "Registration url " + registrationUrl);

        // The reply is the trigger text that the session manager hands to the OMA agent's
        // performRegistration.
        return executeGet(registrationUrl);
    }

    public DrmTodayConfiguration getConfiguration() {
        return configuration;
    }

    @NonNull
    private String executeGet(final String urlString) throws DrmTodayException {
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            final Map<String, String> headers = new HashMap<>();
            // The factory's properties are gathered in a map and set after User-Agent, so an entry
            // named User-Agent there would replace the default.
            DrmTodayUriFactory.appendRequestProperties(configuration, headers);
            connection.setRequestProperty("User-Agent", new UserAgent().toString());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Lines are rejoined with a newline after each, so a reply with any content is never
            // empty, and a body without a final newline gains one.
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
            // getInputStream throws for error statuses, so this check catches the other non-200
            // codes, such as 204, after the body was already read.
            if (connection.getResponseCode() != 200) {
                throw DrmTodayException.create(connection.getResponseCode(), connection.getResponseMessage());
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            // HttpURLConnection reports a 404 as FileNotFoundException; the server's error body
            // becomes the message when it can be read, else the fixed text stays.
            String message = LICENSE_NOT_FOUND;
            if (connection != null) {
                try {
                    message = IOUtils.toString(connection.getErrorStream());
                } catch (IOException ignore) {
                }
            }
            throw new DrmTodayException(message, DrmTodayException.ERROR_KEY_NOT_FOUND);
        } catch (IOException e) {
            // Every other I/O failure, a malformed URL included, becomes an IO error that keeps
            // the cause.
            throw new DrmTodayException("License acquisition error", DrmTodayException.ERROR_IO_ERROR, e);
        } finally {
            IOUtils.closeQuietly(reader);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
