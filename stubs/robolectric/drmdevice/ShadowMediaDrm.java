// Stand-in for the device's DRM (android.media.MediaDrm) under Robolectric: a Robolectric shadow, registered in robolectric.properties.
package drmdevice;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A plain content decryption module: it knows the Widevine and PlayReady schemes, opens sessions,
 * builds key requests from the init data (the key ids of a Widevine or PlayReady PSSH box),
 * installs the licences its licence server answers with (JSON: nonce, keyType, keys, duration;
 * PlayReady wraps it in a SOAP response), keeps offline licences under key set ids, provisions and
 * reports key expiry as an event. Device-wide state is static: {@link #reset()} brings back the
 * factory state.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    public static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    public static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    private static final SecureRandom RANDOM = new SecureRandom();
    // Scheme -> security level property ("L1", "L2", "L3").
    private static final Map<UUID, String> schemes = new HashMap<>();
    /**
     * Sessions are kept in one static table for all MediaDrm objects, keyed by the hex session id,
     * so any object of the same scheme can use a session another object opened; in MediaDrm a
     * session id belongs to the object that opened it.
     */
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, JSONObject> offlineLicences = new HashMap<>();
    private static String provisioningUrl;
    private static String provisioningNonce;

    static {
        reset();
    }

    @RealObject
    private MediaDrm realDrm;
    private UUID uuid;
    private MediaDrm.OnEventListener listener;

    private static final class Session {
        final UUID scheme;
        String nonce;
        String keyType;
        Set<String> requestedKeyIds = new LinkedHashSet<>();
        JSONObject licence;

        Session(UUID scheme) {
            this.scheme = scheme;
        }
    }

    /** The device as it leaves the factory: Widevine and PlayReady in software (L3), provisioned. */
    public static synchronized void reset() {
        schemes.clear();
        schemes.put(WIDEVINE, "L3");
        schemes.put(PLAYREADY, "L3");
        sessions.clear();
        offlineLicences.clear();
        provisioningUrl = null;
        provisioningNonce = null;
    }

    /** Sets the schemes this device has, each with its security level ("L1", "L2" or "L3"). */
    public static synchronized void setSchemes(Map<UUID, String> supported) {
        schemes.clear();
        schemes.putAll(supported);
    }

    /**
     * Drops the device certificate: sessions fail with NotProvisionedException until the device
     * is provisioned at the given server (a URL with a query, as Widevine's is).
     */
    public static synchronized void unprovision(String provisioningServerUrl) {
        provisioningUrl = provisioningServerUrl;
    }

    public static synchronized boolean isProvisioned() {
        return provisioningUrl == null;
    }

    static synchronized String securityLevel(UUID scheme) {
        return schemes.get(scheme);
    }

    static synchronized boolean isSessionOpen(UUID scheme, byte[] sessionId) {
        Session session = sessionId == null ? null : sessions.get(hex(sessionId));
        return session != null && session.scheme.equals(scheme);
    }

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        if (securityLevel(uuid) == null) {
            throw new UnsupportedSchemeException("Scheme not supported by this device: " + uuid);
        }
        this.uuid = uuid;
    }

    @Implementation
    protected void setOnEventListener(MediaDrm.OnEventListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected String getPropertyString(String name) {
        // Only "securityLevel" is answered; every other name throws IllegalArgumentException,
        // including the vendor, version, description and algorithms properties that MediaDrm
        // defines.
        switch (name) {
            case "securityLevel":
                return securityLevel(uuid);
            default:
                throw new IllegalArgumentException("Unknown property: " + name);
        }
    }

    @Implementation
    protected byte[] openSession() throws NotProvisionedException {
        synchronized (ShadowMediaDrm.class) {
            if (!isProvisioned()) {
                throw new NotProvisionedException("Device not provisioned");
            }
            byte[] sessionId = randomBytes(8);
            sessions.put(hex(sessionId), new Session(uuid));
            return sessionId;
        }
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        synchronized (ShadowMediaDrm.class) {
            sessions.remove(hex(sessionId));
        }
    }

    /**
     * mimeType and optionalParameters are ignored here, whereas MediaDrm passes them to the DRM
     * plugin that builds the request.
     */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) throws NotProvisionedException {
        synchronized (ShadowMediaDrm.class) {
            if (!isProvisioned()) {
                throw new NotProvisionedException("Device not provisioned");
            }
            Session session = session(scope);
            session.nonce = hex(randomBytes(8));
            // KEY_TYPE_RELEASE is treated as a streaming request here, and scope must still be an
            // open session; MediaDrm instead takes scope as the key set id of the offline keys to
            // release.
            session.keyType = keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming";
            session.requestedKeyIds.clear();
            byte[] payload = psshPayload(init);
            String defaultUrl = "";
            byte[] data;
            try {
                if (WIDEVINE.equals(uuid)) {
                    JSONObject request = readWidevineHeader(payload, session.requestedKeyIds);
                    request.put("nonce", session.nonce).put("keyType", session.keyType);
                    data = request.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String header = readPlayreadyHeader(payload);
                    Element root = parseXml(header);
                    for (String kid : texts(root, "KID")) {
                        session.requestedKeyIds.add(hex(playreadyGuidToCenc(Base64.decode(kid, Base64.DEFAULT))));
                    }
                    for (String laUrl : texts(root, "LA_URL")) {
                        defaultUrl = laUrl;
                    }
                    data = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                            + "<soap:Body><AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge><LA>"
                            + "<Nonce>" + session.nonce + "</Nonce><LicenseType>" + session.keyType + "</LicenseType>"
                            + "<ContentHeader>" + header.substring(header.indexOf("<WRMHEADER")) + "</ContentHeader>"
                            + "</LA></Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Unable to read init data", e);
            }
            if (session.requestedKeyIds.isEmpty()) {
                throw new IllegalArgumentException("Init data holds no key id");
            }
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", data);
            ReflectionHelpers.setField(request, "mDefaultUrl", defaultUrl);
            // The request type is always REQUEST_TYPE_INITIAL here, even for a repeated request on
            // a session that already holds a licence, where MediaDrm can report a renewal.
            ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
            return request;
        }
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
        synchronized (ShadowMediaDrm.class) {
            if (!isProvisioned()) {
                throw new NotProvisionedException("Device not provisioned");
            }
            Session session = session(scope);
            JSONObject licence;
            try {
                if (response.length > 0 && response[0] == '<') {
                    Element root = parseXml(new String(response, StandardCharsets.UTF_8));
                    response = Base64.decode(texts(root, "License")[0], Base64.DEFAULT);
                }
                licence = new JSONObject(new String(response, StandardCharsets.UTF_8));
                if (!licence.getString("nonce").equals(session.nonce)) {
                    throw new DeniedByServerException("Licence answers another request");
                }
                Set<String> licensed = new LinkedHashSet<>();
                JSONArray keys = licence.getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    licensed.add(keys.getJSONObject(i).getString("kid"));
                }
                if (!licensed.containsAll(session.requestedKeyIds)) {
                    throw new DeniedByServerException("Licence lacks requested keys");
                }
            } catch (DeniedByServerException e) {
                throw e;
            } catch (Exception e) {
                throw new DeniedByServerException("Malformed licence: " + e.getMessage());
            }
            session.nonce = null;
            install(session, scope, licence);
            if (!"offline".equals(licence.optString("keyType"))) {
                return new byte[0];
            }
            byte[] keySetId = randomBytes(8);
            offlineLicences.put(hex(keySetId), licence);
            return keySetId;
        }
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        synchronized (ShadowMediaDrm.class) {
            Session session = session(sessionId);
            JSONObject licence = keySetId == null ? null : offlineLicences.get(hex(keySetId));
            if (licence == null) {
                throw new IllegalArgumentException("Unknown key set id");
            }
            install(session, sessionId, licence);
        }
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        synchronized (ShadowMediaDrm.class) {
            JSONObject licence = session(sessionId).licence;
            HashMap<String, String> status = new LinkedHashMap<>();
            if (licence != null) {
                boolean offline = "offline".equals(licence.optString("keyType"));
                status.put("LicenseType", offline ? "Offline" : "Streaming");
                status.put("PlayAllowed", "True");
                status.put("PersistAllowed", offline ? "True" : "False");
                int duration = licence.optInt("duration");
                status.put("LicenseDurationRemaining", duration > 0 ? String.valueOf(duration) : "9223372036854775807");
            }
            return status;
        }
    }

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequest() {
        synchronized (ShadowMediaDrm.class) {
            if (isProvisioned()) {
                throw new IllegalStateException("Device already provisioned");
            }
            provisioningNonce = hex(randomBytes(8));
            String body;
            try {
                body = new JSONObject().put("nonce", provisioningNonce).put("scheme", uuid.toString()).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
            ReflectionHelpers.setField(request, "mData", Base64.encode(body.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            ReflectionHelpers.setField(request, "mDefaultUrl", provisioningUrl);
            return request;
        }
    }

    @Implementation
    protected void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        synchronized (ShadowMediaDrm.class) {
            try {
                JSONObject answer = new JSONObject(new String(response, StandardCharsets.UTF_8));
                if (provisioningNonce == null || !provisioningNonce.equals(answer.getString("nonce"))
                        || answer.getString("certificate").isEmpty()) {
                    throw new DeniedByServerException("Provisioning response does not match the request");
                }
            } catch (JSONException e) {
                throw new DeniedByServerException("Malformed provisioning response");
            }
            provisioningNonce = null;
            provisioningUrl = null;
        }
    }

    @Implementation
    protected void finalize() {
    }

    /**
     * release() does nothing here: the object keeps working and its sessions stay in the static
     * table, whereas MediaDrm frees its resources and the object can no longer be used.
     */
    @Implementation
    protected void release() {
    }

    private Session session(byte[] sessionId) {
        Session session = sessionId == null ? null : sessions.get(hex(sessionId));
        if (session == null || !session.scheme.equals(uuid)) {
            throw new IllegalStateException("Session not opened");
        }
        return session;
    }

    /** Loads the keys into the session; a licence with a duration sends EVENT_KEY_EXPIRED when it ends. */
    private void install(final Session session, final byte[] sessionId, final JSONObject licence) {
        session.licence = licence;
        int duration = licence.optInt("duration");
        if (duration > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (ShadowMediaDrm.class) {
                        if (session.licence != licence || sessions.get(hex(sessionId)) != session) {
                            return;
                        }
                        session.licence = null;
                    }
                    if (listener != null) {
                        listener.onEvent(realDrm, sessionId, MediaDrm.EVENT_KEY_EXPIRED, 0, null);
                    }
                }
            }, duration * 1000L);
        }
    }

    /** Unwraps a PSSH box; other data is taken as the payload itself. */
    private static byte[] psshPayload(byte[] init) {
        ByteBuffer box = ByteBuffer.wrap(init);
        if (init.length < 32 || box.getInt(0) != init.length || box.getInt(4) != 0x70737368) {
            return init;
        }
        int position = 28;
        if (box.get(8) > 0) {
            position += 4 + 16 * box.getInt(28);
        }
        byte[] payload = new byte[box.getInt(position)];
        box.position(position + 4);
        box.get(payload);
        return payload;
    }

    /** Reads key ids (field 2), provider (3) and content id (4) of a Widevine CENC header. */
    private static JSONObject readWidevineHeader(byte[] payload, Set<String> keyIds) throws Exception {
        CodedInputByteBufferNano input = CodedInputByteBufferNano.newInstance(payload);
        JSONObject request = new JSONObject().put("system", "widevine");
        JSONArray kids = new JSONArray();
        int tag;
        while ((tag = input.readTag()) != 0) {
            switch (tag) {
                case 0x12:
                    String kid = hex(input.readBytes());
                    keyIds.add(kid);
                    kids.put(kid);
                    break;
                case 0x1a:
                    request.put("provider", input.readString());
                    break;
                case 0x22:
                    request.put("contentId", hex(input.readBytes()));
                    break;
                default:
                    input.skipField(tag);
            }
        }
        return request.put("keyIds", kids);
    }

    /** Returns the WRM header (record type 1) of a PlayReady object, as text. */
    private static String readPlayreadyHeader(byte[] payload) {
        ByteBuffer pro = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        pro.getInt();
        int records = pro.getShort();
        for (int i = 0; i < records; i++) {
            int type = pro.getShort();
            byte[] record = new byte[pro.getShort() & 0xffff];
            pro.get(record);
            if (type == 1) {
                return new String(record, StandardCharsets.UTF_16LE);
            }
        }
        throw new IllegalArgumentException("No WRM header");
    }

    static byte[] playreadyGuidToCenc(byte[] guid) {
        byte[] cenc = guid.clone();
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
        for (int i = 0; i < order.length; i++) {
            cenc[i] = guid[order[i]];
        }
        return cenc;
    }

    private static Element parseXml(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        return document.getDocumentElement();
    }

    /** Texts (or VALUE attributes) of the elements with the given local name, prefixes ignored. */
    private static String[] texts(Element root, String name) {
        NodeList all = root.getElementsByTagName("*");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            String tag = all.item(i).getNodeName();
            if (tag.equals(name) || tag.endsWith(":" + name)) {
                String value = ((Element) all.item(i)).getAttribute("VALUE");
                found.add(value.isEmpty() ? all.item(i).getTextContent().trim() : value);
            }
        }
        return found.toArray(new String[0]);
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
