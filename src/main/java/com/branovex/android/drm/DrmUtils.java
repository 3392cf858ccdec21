/*
 * Collects the DRM helpers the player needs: choosing a DRM system for video and audio from what
 * the device supports, posting licence requests over HTTP, and converting key IDs and PSSH data
 * between the Widevine protobuf header and the PlayReady object layout. Support and security-level
 * results are computed on first use and kept in two static caches. getDeviceSecurityLevel fills
 * its map through isDrmSupported, so the first security-level lookup also builds the supported
 * list. Key IDs move between PlayReady and CENC byte order through playreadyToCenc, and UUIDs map
 * to and from 16 big-endian bytes through getBytes and createUuid.
 */
package com.branovex.android.drm;

import android.media.MediaCrypto;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.network.UserAgent;
import com.branovex.utils.IOUtils;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DrmUtils {

    private static final String TAG = DrmUtils.class.getSimpleName();
    /**
     * Built on the first getSupportedDRM call and not rebuilt afterwards, so a DRM plugin
     * registered later won't appear in it.
     */
    private static List<Drm> supportedDrmCached = null;
    /**
     * Per-DRM security levels, filled once on the first getDeviceSecurityLevel call; a DRM with no
     * detected level has no entry, so its lookup returns null.
     */
    private static SimpleArrayMap<Drm, SecurityLevel> deviceSecurityLevel = null;

    /**
     * Resolves null and BestAvailable to a concrete DRM, preferring Widevine, then PlayReady, and
     * falling back to OMA without checking its support; any other value is returned unchanged.
     */
    @NonNull
    public static Drm selectBestDrm(@Nullable Drm drm) {
        if (drm == null) {
            drm = Drm.BestAvailable;
        }

        if (drm == Drm.BestAvailable) {
            if (DrmUtils.isWidevineSupported()) {
                drm = Drm.Widevine;
            } else if (DrmUtils.isPlayreadySupported()) {
                drm = Drm.Playready;
            } else {
                drm = Drm.Oma;
            }
        }
        return drm;
    }

    /**
     * Audio uses the video DRM unless one is given, and BestAvailable is resolved exactly as for
     * video.
     */
    public static Drm selectAudioDrm(@NonNull Drm videoDrm, @Nullable Drm audioDrm) {
        if (audioDrm == null) {
            audioDrm = videoDrm;
        }
        if (audioDrm == Drm.BestAvailable) {
            audioDrm = selectBestDrm(audioDrm);
        }

        // On Amazon AFT devices, audio falls back to Widevine or OMA
        // when the video uses Playready
        if (videoDrm == Drm.Playready) {
            // When neither Widevine nor OMA is supported, the audio DRM chosen above is kept,
            // which may still be PlayReady.
            if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                if (isWidevineSupported()) {
                    audioDrm = Drm.Widevine;
                } else if (isOmaSupported()) {
                    audioDrm = Drm.Oma;
                }
            }
        }

        return audioDrm;
    }

    public static byte[] executePost(Uri uri, byte[] data, Map<String, String> requestProperties) throws IOException {
        return executePost(uri.toString(), data, requestProperties);
    }

    /**
     * Sends a POST with the SDK user agent and the given headers, writing a body only when data is
     * non-null, and returns the whole response body as bytes.
     */
    public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);
            // Set before the caller's headers, so a User-Agent entry in requestProperties replaces
            // this default.
            urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            if (data != null) {
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data);
                // Closing flushes the buffered stream; without it part of the body could stay in
                // the buffer and never be sent.
                out.close();
            }

            // HttpURLConnection throws from getInputStream for error status codes, so the catch
            // reads the error stream to log the status and server message, then rethrows the
            // original exception.
            try {
                final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                return IOUtils.toByteArray(in);
            } catch (IOException e) {
                final InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                Log.e(TAG, "Drm error: " + urlConnection.getResponseCode() + ", message: " + IOUtils.toString(in));
                throw e;
            }
        } finally {
            // Runs on success and on failure, after the response has already been read fully into
            // memory.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Uses the key ID as both key ID and content ID, with the policy set to "default".
     */
    public static byte[] generateWidvineCencHeader(UUID cencKeyId, String merchant) {
        byte[] keyId = getBytes(cencKeyId);
        return generateWidvineCencHeader(keyId, merchant, keyId, "default");
    }

    /**
     * Accepts only a Base64 KID that decodes to exactly 16 bytes, then reorders it from PlayReady
     * to CENC byte order before building the UUID.
     */
    public static UUID cencFromPlayreadyKID(String b64KID) {
        byte[] data = Base64.decode(b64KID, Base64.DEFAULT);
        if (data.length == 16) {
            data = playreadyToCenc(data);
            return createUuid(data);
        } else {
            throw new IllegalArgumentException("Expected a byte array of length 16 after decoding KID!. Got " + data.length + " bytes!");
        }
    }

    /**
     * Unlike the String overload this does no length check; the array needs at least 16 bytes, and
     * only the first 16 are used.
     */
    public static UUID cencFromPlayreadyKID(byte[] data) {
        data = playreadyToCenc(data);
        return createUuid(data);
    }

    public static UUID getKIDFromPlayreadySchemeData(String b64PlayreadySchemeData) {
        byte[] data = Base64.decode(b64PlayreadySchemeData, Base64.DEFAULT);
        return getKIDFromPlayreadySchemeData(data);
    }

    /**
     * Layout: a 4-byte total length that must equal the data length, a 2-byte record count, then
     * per record a 2-byte type and a 2-byte length in bytes. Records of other types are skipped.
     * Returns null when no type-1 record is found.
     */
    public static UUID getKIDFromPlayreadySchemeData(byte[] data) {
        final ByteBuffer bb = ByteBuffer.wrap(data);
        // The Playready header XML document is encoded as UTF-16 Little Endian
        bb.order(ByteOrder.LITTLE_ENDIAN);
        final int playreadyHeaderLength = bb.getInt();
        // The 4-byte total counts itself and every record, so a 610-byte object must begin with
        // 610.
        if (playreadyHeaderLength != data.length) {
            throw new IllegalArgumentException("Data length and expected length do not match: " + data.length + " != " + playreadyHeaderLength);
        }
        // The record count and each record's type and length are read little-endian, like the
        // total length.
        final int numRecords = bb.getShort();
        for (int i = 0; i < numRecords; i++) {
            final char recordType = bb.getChar();
            if (recordType == 1) {
                final char recordLength = bb.getChar();
                StringBuilder headerStringBuilder = new StringBuilder();
                // Each UTF-16LE code unit contributes only its first byte, cast from a signed
                // byte, so the text comes back intact only for ASCII characters, which covers the
                // XML tags and the Base64 KID.
                for (int offs = 0; offs < recordLength; offs = offs + 2) {
                    final byte[] value = new byte[2];
                    value[0] = bb.get();
                    value[1] = bb.get();
                    headerStringBuilder.append(((char)value[0]));
                }
                String headerString = headerStringBuilder.toString();
                // We assume that "<KID>" and "</KID>" exist
                headerString = headerString.substring(headerString.indexOf("<KID>") + 5, headerString.indexOf("</KID>"));
                return DrmUtils.cencFromPlayreadyKID(headerString);
            } else {
                // A record of another type is skipped by reading its length and moving the
                // position past that many bytes.
                bb.position(bb.getChar() + bb.position());
            }
        }
        return null;
    }

    /**
     * Builds the Widevine PSSH data as a protobuf message with AES-CTR, a single key ID, and the
     * given provider, content ID and policy.
     */
    public static byte[] generateWidvineCencHeader(byte[] cencKeyId, String merchant, byte[] contentId, String vpid) {
        WidevineHeader.WidevineCencHeader header = new WidevineHeader.WidevineCencHeader();
        header.algorithm = WidevineHeader.WidevineCencHeader.AESCTR;
        header.policy = vpid;
        header.contentId = contentId;
        header.provider = merchant;
        header.keyId = new byte[1][];
        header.keyId[0] = cencKeyId;
        return MessageNano.toByteArray(header);
    }

    @Nullable
    public static byte[] generatePlayreadyHeader(@NonNull byte[] wvHeader, @NonNull String widevineLicenserUrl) {
        byte[] bytes = null;
        try {
            final WidevineHeader.WidevineCencHeader header = WidevineHeader.WidevineCencHeader.parseFrom(wvHeader);
            bytes = generatePlayreadyHeader(header, widevineLicenserUrl);
        } catch (InvalidProtocolBufferNanoException e) {
            Log.w(TAG, "Unable to read Widevine PSSH Header!");
        }
        return bytes;
    }

    /**
     * Turns the first key ID of a Widevine header into a PlayReady object holding a single
     * WRMHEADER record; returns null when the header has no key ID.
     */
    @Nullable
    static byte[] generatePlayreadyHeader(@NonNull WidevineHeader.WidevineCencHeader widevineHeader, @NonNull String widevineLicenserUrl) {
        byte[] prHeader = null;

        if(widevineHeader.keyId == null || widevineHeader.keyId.length == 0) {
            Log.e(TAG, "No KeyID found in Widevine header! Can not create Playready Header");
        } else {
            if (widevineHeader.keyId.length > 1) {
                Log.w(TAG, "More than one KeyID found in Widevine Header! Using only the first one!");
            }
            byte[] keyId = widevineHeader.keyId[0];
            // The byte swap is its own inverse, so the same helper that turns PlayReady order into
            // CENC order here turns the Widevine key ID into the PlayReady order placed in KID.
            keyId = playreadyToCenc(keyId);
            // The licenser URL is HTML-escaped so characters such as & don't break the XML.
            String header = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>"
                    + Base64.encodeToString(keyId, Base64.NO_WRAP) + "</KID><LA_URL>" + TextUtils.htmlEncode(widevineLicenserUrl) + "</LA_URL></DATA></WRMHEADER>";


            byte[] headerBytes = header.getBytes();

            // UTF-16LE is 2 bytes per character; the header also holds the total size,
            // the record count, the record type and the record length
            int size = 4 + 2 + 2 + 2 + headerBytes.length * 2;
            final ByteBuffer bb = ByteBuffer.allocate(size);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(size);
            bb.putShort((short) 1); // only one record
            bb.putShort((short) 1); // Record type 1 -> WRMHEADER
            bb.putShort((short) (headerBytes.length * 2));
            // Writing each byte followed by a zero byte yields UTF-16LE for ASCII text, matching
            // how getKIDFromPlayreadySchemeData reads it back.
            for (int i = 0; i < headerBytes.length; i++) {
                bb.put(headerBytes[i]);
                bb.put((byte) 0); // UTF-16
            }
            prHeader = bb.array();

        }
        return prHeader;
    }

    /**
     * Returns the 16 bytes of the given UUID in big-endian order.
     */
    public static byte[] getBytes(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();

        byte[] buffer = new byte[16];

        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }
        for (int i = 8; i < 16; i++) {
            // For i from 8 to 15 the shift distance 8*(7-i) is negative; Java masks long shift
            // distances to their low six bits, so i = 8 gives -8, which becomes 56 and takes the
            // top byte of lsb, and i = 15 gives -64, which becomes 0.
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }

        return buffer;
    }

    public static UUID createUuid(@NonNull String b64Uuid) {
        return createUuid(Base64.decode(b64Uuid, Base64.DEFAULT));
    }

    /**
     * Reads the first 8 bytes as the high half and the next 8 as the low half, big-endian by
     * ByteBuffer default, so it reverses getBytes; fewer than 16 bytes throws
     * BufferUnderflowException.
     */
    public static UUID createUuid(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Bytes 8 to 15 are copied unchanged, and applying the swap twice restores the input, which is
     * why this one helper serves both directions.
     */
    private static byte[] playreadyToCenc(byte[] keyId) {
        byte[] cencBytes = new byte[16];
        System.arraycopy(keyId, 0, cencBytes, 0, 16);
        // UUID is encoded BE
        // first 4 bytes encoded LE
        // next 2 bytes encoded LE
        // next 2 bytes encoded LE
        // Mapping is therefore 3,2,1,0 [5,4] [7,6]

        cencBytes[0] = keyId[3];
        cencBytes[1] = keyId[2];
        cencBytes[2] = keyId[1];
        cencBytes[3] = keyId[0];

        cencBytes[4] = keyId[5];
        cencBytes[5] = keyId[4];

        cencBytes[6] = keyId[7];
        cencBytes[7] = keyId[6];
        return cencBytes;
    }

    /**
     * Returns the {@link SecurityLevel} for this device.
     *
     * @return the level or null if no DRM capabilities can be detected for this device
     */
    @Nullable
    public static SecurityLevel getDeviceSecurityLevel(@NonNull Drm drm) {
        // Filled on the first call only, probing every DRM at once whichever one is requested.
        if (deviceSecurityLevel == null) {
            deviceSecurityLevel = new SimpleArrayMap<Drm, SecurityLevel>(3);
            // OMA is always software
            if (isDrmSupported(Drm.Oma)) {
                deviceSecurityLevel.put(Drm.Oma, SecurityLevel.SOFTWARE);
            }
            // MediaDrm exists from API 18, so the probe lives in DrmUtilsV18 and is reached only
            // on those versions; the Amazon check that follows overrides any PlayReady level set
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                DrmUtilsV18.initSecurityLevelsV18(deviceSecurityLevel);
            }
            // Playready on Amazon AFT devices is treated as secure media path
            if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                // TODO Test me
                deviceSecurityLevel.put(Drm.Playready, SecurityLevel.SECURE_MEDIA_PATH);
            }
        }
        return deviceSecurityLevel.get(drm);
    }

    /**
     * The list is in order of preference, but selectBestDrm makes its own support checks instead
     * of reading it.
     */
    public static List<Drm> getSupportedDRM() {
        if (supportedDrmCached == null) {
            supportedDrmCached = new ArrayList<>();
            // Listed in order of preference, Widevine first
            if (DrmUtils.isWidevineSupported()) {
                supportedDrmCached.add(Drm.Widevine);
            }
            // Playready Drm
            if (DrmUtils.isPlayreadySupported()) {
                supportedDrmCached.add(Drm.Playready);
            }
            // OMA Drm with an SDK specific plugin
            if (DrmUtils.isOmaSupported()) {
                supportedDrmCached.add(Drm.Oma);
            }
        }
        return supportedDrmCached;
    }

    public static boolean isDrmSupported(Drm drm) {
        List<Drm> supportedDrm = getSupportedDRM();
        return supportedDrm.contains(drm);
    }

    @Nullable
    public static UUID getKIDFromWidevineHeader(byte[] wvHeader) {
        final WidevineHeader.WidevineCencHeader parsedHeader;
        try {
            parsedHeader = WidevineHeader.WidevineCencHeader.parseFrom(wvHeader);
            // Only the first key ID is used, read as big-endian UUID bytes with no PlayReady
            // reordering.
            if (parsedHeader.keyId != null && parsedHeader.keyId.length > 0) {
                return createUuid(parsedHeader.keyId[0]);
            }
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "Unable to parse Widevine header from given data!");
        }
        return null;
    }

    /**
     * The MediaCrypto scheme check is made only on API 18 and above; on older versions both
     * Widevine and PlayReady report unsupported.
     */
    protected static boolean isWidevineSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MediaCrypto.isCryptoSchemeSupported(SdkConsts.WIDEVINE_UUID);
    }

    protected static boolean isPlayreadySupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && MediaCrypto.isCryptoSchemeSupported(SdkConsts.PLAYREADY_UUID);
    }

    /**
     * OMA support depends only on a plugin being registered with PlayerSDK, not on the platform
     * version.
     */
    protected static boolean isOmaSupported() {
        return PlayerSDK.isPluginRegistered(Drm.Oma);
    }

}
