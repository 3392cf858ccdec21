// Stand-in for the DRMtoday licence server: a small HTTP server on loopback (Widevine, PlayReady, OMA and provisioning endpoints).
package drmtoday;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers licence requests for the assets it was given, for the merchant, user and session named
 * in the request's dt-custom-data header (and x-dt-auth-token where the merchant has one):
 * Widevine with {"license": Base64} (or the raw licence for specConform=true), PlayReady with a
 * SOAP licence response, OMA with a registration trigger, ROAP registration and protected ROs, and
 * device provisioning. Errors: 412 invalid request, 403 not authorised, 404 unknown key or asset,
 * 400 unreadable challenge. Content keys are derived from a secret of this server instance.
 */
public final class DrmTodayServer implements Closeable {

    private static final String ROAP_NS = "urn:oma:bac:dldrm:roap-1.0";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private final String riId;
    // merchant -> asset id -> key ids (hex)
    private final Map<String, Map<String, Set<String>>> assets = new HashMap<>();
    private final Map<String, String> authTokens = new HashMap<>();
    private final Map<String, String> triggerNonces = new HashMap<>();
    // OMA device id -> RI context key
    private final Map<String, byte[]> registeredDevices = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int licenceDurationSeconds;

    public DrmTodayServer() throws IOException {
        random.nextBytes(secret);
        riId = hex(randomBytes(8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The environment URI to give DrmTodayConfiguration.Builder. */
    public String getEnvironmentUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The device provisioning endpoint (it takes Widevine's signedRequest parameter or a body). */
    public String getProvisioningUrl() {
        return getEnvironmentUri() + "/provisioning/create?version=1";
    }

    /** Adds an asset of a merchant with the (CENC) key ids of its content; OMA assets need none. */
    public synchronized void addAsset(String merchant, String assetId, UUID... keyIds) {
        Map<String, Set<String>> merchantAssets = assets.get(merchant);
        if (merchantAssets == null) {
            merchantAssets = new HashMap<>();
            assets.put(merchant, merchantAssets);
        }
        Set<String> kids = new HashSet<>();
        for (UUID keyId : keyIds) {
            kids.add(keyId.toString().replace("-", ""));
        }
        merchantAssets.put(assetId, kids);
    }

    /** Makes the merchant's requests need this x-dt-auth-token. */
    public synchronized void setAuthToken(String merchant, String token) {
        authTokens.put(merchant, token);
    }

    /** Licences issued from now on end after this many seconds (0: no end). */
    public synchronized void setLicenceDuration(int seconds) {
        licenceDurationSeconds = seconds;
    }

    /** The rights issuer renews its contexts: registered OMA devices keep their ids, but old RI keys no longer verify. */
    public synchronized void renewRiContexts() {
        for (Map.Entry<String, byte[]> device : registeredDevices.entrySet()) {
            device.setValue(randomBytes(16));
        }
    }

    /** Number of requests received whose path contains the given part. */
    public synchronized int getRequestCount(String pathPart) {
        int count = 0;
        for (String request : requests) {
            if (request.contains(pathPart)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString().split("\\?")[0];
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        int status = 200;
        byte[] answer;
        String contentType = "application/json";
        try {
            synchronized (this) {
                if (path.contains("/provisioning/")) {
                    answer = provision(query.containsKey("signedRequest") ? query.get("signedRequest") : new String(body, StandardCharsets.UTF_8));
                } else if (path.contains("/license-proxy-widevine/cenc")) {
                    answer = widevineLicence(exchange, query, body);
                    contentType = "true".equals(query.get("specConform")) ? "application/octet-stream" : contentType;
                } else if (path.contains("/license-proxy-headerauth/drmtoday/RightsManager.asmx")) {
                    answer = playreadyLicence(exchange, query, body);
                    contentType = "text/xml; charset=utf-8";
                } else if (path.contains("/license-server-oma/RegistrationTrigger")) {
                    answer = registrationTrigger(exchange, query);
                    contentType = "application/vnd.oma.drm.roap-trigger+xml";
                } else if (path.contains("/license-server-oma/roap")) {
                    answer = registration(body);
                    contentType = "application/vnd.oma.drm.roap-pdu+xml";
                } else if (path.contains("/license-server-oma/onepassro/v2/")) {
                    answer = protectedRo(exchange, query, path.substring(path.lastIndexOf('/') + 1));
                    contentType = "application/vnd.oma.drm.roap-pdu+xml";
                } else {
                    throw new Status(404, "Not found: " + path);
                }
            }
        } catch (Status e) {
            status = e.code;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        } catch (Exception e) {
            status = 400;
            answer = ("Unreadable request: " + e).getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** Checks dt-custom-data (and the auth token) and returns the custom data. */
    private JSONObject authorise(HttpExchange exchange, Map<String, String> query) throws Status {
        String header = exchange.getRequestHeaders().getFirst("dt-custom-data");
        JSONObject customData;
        try {
            customData = new JSONObject(new String(Base64.decode(header, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Status(412, "Missing or unreadable dt-custom-data");
        }
        for (String field : new String[]{"userId", "sessionId", "merchant"}) {
            if (customData.optString(field).isEmpty()) {
                throw new Status(412, "dt-custom-data lacks " + field);
            }
            if (query.containsKey(field) && !query.get(field).equals(customData.optString(field))) {
                throw new Status(412, field + " of the query and of dt-custom-data differ");
            }
        }
        String merchant = customData.optString("merchant");
        if (!assets.containsKey(merchant)) {
            throw new Status(403, "Unknown merchant " + merchant);
        }
        String token = authTokens.get(merchant);
        if (token != null && !token.equals(exchange.getRequestHeaders().getFirst("x-dt-auth-token"))) {
            throw new Status(403, "Authorisation token rejected");
        }
        return customData;
    }

    private byte[] widevineLicence(HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception {
        JSONObject customData = authorise(exchange, query);
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (!"widevine".equals(request.optString("system"))) {
            throw new Status(400, "Not a Widevine key request");
        }
        List<String> keyIds = new ArrayList<>();
        JSONArray kids = request.getJSONArray("keyIds");
        for (int i = 0; i < kids.length(); i++) {
            keyIds.add(kids.getString(i));
        }
        byte[] licence = licence(customData, query.get("assetId"), keyIds, request.getString("nonce"), request.optString("keyType"));
        if ("true".equals(query.get("specConform"))) {
            return licence;
        }
        return new JSONObject().put("license", Base64.encodeToString(licence, Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] playreadyLicence(HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception {
        JSONObject customData = authorise(exchange, query);
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (action == null || !action.replace("\"", "").endsWith("/AcquireLicense")) {
            throw new Status(412, "SOAPAction AcquireLicense expected");
        }
        Element challenge = parseXml(new String(body, StandardCharsets.UTF_8));
        List<String> keyIds = new ArrayList<>();
        for (String kid : texts(challenge, "KID")) {
            keyIds.add(hex(playreadyGuidToCenc(Base64.decode(kid, Base64.DEFAULT))));
        }
        List<String> nonces = texts(challenge, "Nonce");
        List<String> types = texts(challenge, "LicenseType");
        if (keyIds.isEmpty() || nonces.isEmpty()) {
            throw new Status(400, "Not a PlayReady licence challenge");
        }
        byte[] licence = licence(customData, query.get("assetId"), keyIds, nonces.get(0), types.isEmpty() ? "" : types.get(0));
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<AcquireLicenseResponse xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><AcquireLicenseResult><Response>"
                + "<LicenseResponse><Licenses><License>" + Base64.encodeToString(licence, Base64.NO_WRAP) + "</License></Licenses></LicenseResponse>"
                + "</Response></AcquireLicenseResult></AcquireLicenseResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    /** Builds the licence for the key ids, which must all belong to the merchant (and the asset, when named). */
    private byte[] licence(JSONObject customData, String assetId, List<String> keyIds, String nonce, String keyType) throws Exception {
        String merchant = customData.getString("merchant");
        Map<String, Set<String>> merchantAssets = assets.get(merchant);
        if (assetId != null && !merchantAssets.containsKey(assetId)) {
            throw new Status(404, "Missing assetIds: " + assetId);
        }
        JSONArray keys = new JSONArray();
        for (String keyId : keyIds) {
            boolean known = false;
            for (Map.Entry<String, Set<String>> asset : merchantAssets.entrySet()) {
                known |= (assetId == null || asset.getKey().equals(assetId)) && asset.getValue().contains(keyId);
            }
            if (!known) {
                throw new Status(404, "No key " + keyId + " for merchant " + merchant);
            }
            // Each key goes into the licence in clear hex, as an HMAC of merchant and key id under
            // this instance's secret. A real Widevine or PlayReady licence is an opaque binary
            // issued by that DRM system, not readable JSON.
            keys.put(new JSONObject().put("kid", keyId).put("key", hex(hmac(secret, merchant + "/" + keyId), 16)));
        }
        return new JSONObject()
                .put("nonce", nonce)
                .put("keyType", "offline".equals(keyType) ? "offline" : "streaming")
                .put("keys", keys)
                .put("userId", customData.getString("userId"))
                .put("sessionId", customData.getString("sessionId"))
                .put("duration", licenceDurationSeconds)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] provision(String signedRequest) throws Exception {
        JSONObject request = new JSONObject(new String(Base64.decode(signedRequest, Base64.URL_SAFE), StandardCharsets.UTF_8));
        String nonce = request.getString("nonce");
        // The certificate is an HMAC of the request's nonce under this instance's secret, not a
        // device certificate from a Widevine provisioning service.
        return new JSONObject().put("nonce", nonce).put("certificate", hex(hmac(secret, "cert/" + nonce), 32))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] registrationTrigger(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject customData = authorise(exchange, query);
        String nonce = hex(randomBytes(12));
        triggerNonces.put(nonce, customData.getString("merchant"));
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><roap:roapTrigger xmlns:roap=\"" + ROAP_NS + "\" version=\"1.0\">"
                + "<registrationRequest id=\"" + query.get("logRequestId") + "\"><riID>" + riId + "</riID>"
                + "<nonce>" + nonce + "</nonce><roapURL>" + getEnvironmentUri() + "/license-server-oma/roap</roapURL>"
                + "</registrationRequest></roap:roapTrigger>").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] registration(byte[] body) throws Exception {
        Element request = parseXml(new String(body, StandardCharsets.UTF_8));
        String deviceId = request.getAttribute("deviceID");
        String nonce = request.getAttribute("triggerNonce");
        if (deviceId.isEmpty() || triggerNonces.remove(nonce) == null) {
            return roap("registrationResponse", "Abort", " errorMessage=\"Unknown or used trigger\"", "");
        }
        // One request registers the device here, and the RI key goes back in plain Base64. OMA
        // ROAP registration runs DeviceHello and RIHello first and sends no key in clear.
        byte[] riKey = randomBytes(16);
        registeredDevices.put(deviceId, riKey);
        return roap("registrationResponse", "Success", " riID=\"" + riId + "\" deviceID=\"" + deviceId + "\"",
                "<riKey>" + Base64.encodeToString(riKey, Base64.NO_WRAP) + "</riKey>");
    }

    private byte[] protectedRo(HttpExchange exchange, Map<String, String> query, String merchant) throws Exception {
        JSONObject customData = authorise(exchange, query);
        if (!merchant.equals(customData.getString("merchant"))) {
            throw new Status(412, "Merchant of the path and of dt-custom-data differ");
        }
        String deviceId = query.get("deviceId");
        byte[] riKey = deviceId == null ? null : registeredDevices.get(deviceId);
        if (riKey == null) {
            return roap("roResponse", "NotRegistered", "", "");
        }
        String assetId = query.get("assetId");
        if (assetId == null || !assets.get(merchant).containsKey(assetId)) {
            return roap("roResponse", "Abort", " errorMessage=\"Missing assetIds: " + assetId + "\"", "");
        }
        // The content key goes into the RO in plain Base64, whereas OMA DRM 2 wraps it under keys
        // set up at registration.
        String key = Base64.encodeToString(hmac(secret, "oma/" + merchant + "/" + assetId), 0, 16, Base64.NO_WRAP);
        String mac = hex(hmac(riKey, deviceId + "|" + assetId + "|" + key), 32);
        return roap("roResponse", "Success", " riID=\"" + riId + "\" deviceID=\"" + deviceId + "\"",
                "<protectedRO><ro id=\"" + hex(randomBytes(8)) + "\" assetId=\"" + assetId + "\" key=\"" + key
                        + "\" mac=\"" + mac + "\"/></protectedRO>");
    }

    private static byte[] roap(String element, String status, String attributes, String content) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><roap:" + element + " xmlns:roap=\"" + ROAP_NS + "\" status=\""
                + status + "\"" + attributes + ">" + content + "</roap:" + element + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static Element parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** Texts (or VALUE attributes) of the elements with the given local name, prefixes ignored. */
    private static List<String> texts(Element root, String name) {
        NodeList all = root.getElementsByTagName("*");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.getNodeName().equals(name) || element.getNodeName().endsWith(":" + name)) {
                String value = element.getAttribute("VALUE");
                found.add(value.isEmpty() ? element.getTextContent().trim() : value);
            }
        }
        return found;
    }

    private static byte[] playreadyGuidToCenc(byte[] guid) {
        byte[] cenc = guid.clone();
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
        for (int i = 0; i < order.length; i++) {
            cenc[i] = guid[order[i]];
        }
        return cenc;
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        return hex(bytes, bytes.length);
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(String.format("%02x", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
