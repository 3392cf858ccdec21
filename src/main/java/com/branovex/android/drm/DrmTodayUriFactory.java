/*
 * Builds the HTTP headers and request URIs for DRMtoday licence and registration calls from a
 * DrmTodayConfiguration. appendRequestProperties fills a header map supplied by the caller. The
 * two URI methods each return a Uri.Builder seeded from the configured URL with query parameters
 * appended, so callers can add more before building. A shared UTC formatter supplies the drmTime
 * value and is locked around each use because licence URIs may be made on several threads.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DrmTodayUriFactory {
    private static final String TAG = "DrmTodayUriFactory";
    private static final String DRMTODAY_VARIANT_ID_PARAM = "variantId";
    private static final String DRMTODAY_ASSET_ID_PARAM = "assetId";
    private static final String DRMTODAY_DRM_TIME_PARAM = "drmTime";
    private static final String DRMTODAY_USER_ID_PARAM = "userId";
    private static final String DRMTODAY_SESSION_ID_PARAM = "sessionId";
    private static final String DRMTODAY_LOG_REQUEST_ID_PARAM = "logRequestId";
    /**
     * The pattern writes 'T' and 'Z' as literal text, so the output is a UTC time only because the
     * static block below sets the zone; the formatter is public, so any other user must also lock
     * on it.
     */
    public static final DateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);

    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Puts entries into the caller's map, replacing any entries already stored under the same
     * header names, so the map may already hold other headers.
     */
    public static void appendRequestProperties(@NonNull DrmTodayConfiguration configuration, @NonNull Map<String, String> requestProperties) {
        String customData = configuration.getCustomDataJSON();
        Log.d(TAG, "DRMToday Custom data: " + customData);
        // The custom-data JSON is sent Base64-encoded with NO_WRAP so the header value carries no
        // line breaks.
        requestProperties.put("dt-custom-data", Base64.encodeToString(customData.getBytes(), Base64.NO_WRAP));

        // Add authentication token, if the configuration has one
        if (configuration.authToken != null) {
            Log.d(TAG, "Adding authToken to request properties");
            requestProperties.put("x-dt-auth-token", configuration.authToken);
        }

        // Needed by Playready and WV licensers
        if (configuration.drm == Drm.Widevine || configuration.drm == Drm.Playready) {
            Log.d(TAG, "Setting content-type to text/xml");
            requestProperties.put("Content-Type", "text/xml");
        }

        // Needed by Playready license server
        if (configuration.drm == Drm.Playready) {
            Log.d(TAG, "Setting SOAPAction for PlayReady request");
            requestProperties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        }
    }

    /**
     * Appends only logRequestId to the configured URL; the caller can keep adding parameters to
     * the returned builder before calling build().
     */
    public static Uri.Builder createRegistrationUri(@NonNull DrmTodayConfiguration configuration) {
        final Uri.Builder builder = Uri.parse(configuration.url).buildUpon();
        builder.appendQueryParameter(DRMTODAY_LOG_REQUEST_ID_PARAM, configuration.requestId);
        return builder;
    }

    /**
     * Appends logRequestId, sessionId, userId and a fresh drmTime in that fixed order, then
     * assetId and variantId only when they are set; the timestamp is taken when the builder is
     * created, so a reused builder keeps that time.
     */
    public static Uri.Builder createLicenseUri(@NonNull DrmTodayConfiguration configuration) {
        final Uri.Builder builder;
        if(configuration == null) {
            throw new NullPointerException("No DRMToday configuration specified");
        }
        // Checked up front so the exception says which value was missing.
        if(configuration.url == null) {
            throw new NullPointerException("No DRMToday URL specified in configuration");
        }
        builder =  Uri.parse(configuration.url).buildUpon();
        builder
                .appendQueryParameter(DRMTODAY_LOG_REQUEST_ID_PARAM, configuration.requestId)
                .appendQueryParameter(DRMTODAY_SESSION_ID_PARAM, configuration.sessionId)
                .appendQueryParameter(DRMTODAY_USER_ID_PARAM, configuration.userId)
                .appendQueryParameter(DRMTODAY_DRM_TIME_PARAM, getTimeStampInISO8601Format()
                );
        // Optional identifiers are left out entirely rather than sent as empty parameters.
        if (configuration.assetId != null) {
            builder.appendQueryParameter(DRMTODAY_ASSET_ID_PARAM, configuration.assetId);
        }
        if (configuration.variantId != null) {
            builder.appendQueryParameter(DRMTODAY_VARIANT_ID_PARAM, configuration.variantId);
        }
        return builder;
    }

    /**
     * Formats the current time, to the millisecond, as UTC text in the drmTime pattern.
     */
    @NonNull
    private static String getTimeStampInISO8601Format() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        // SimpleDateFormat is not thread-safe, and licence requests run on several threads.
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(date);
        }
    }
}
