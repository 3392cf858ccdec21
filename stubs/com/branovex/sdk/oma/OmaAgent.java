// Stand-in for the OMA DRM agent (the native library "omaplugin") that OmaDrmSessionManager's former native methods call.
package com.branovex.sdk.oma;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A plain OMA DRM agent: registers the device with the rights issuer named in a registration
 * trigger (a ROAP registration request posted through {@link HttpClientImpl}), then installs
 * protected ROs whose MAC verifies with the RI key of that registration and that are bound to this
 * device. Registration and installed ROs are kept in the working directory.
 */
final class OmaAgent {

    private static final String ROAP_NS = "urn:oma:bac:dldrm:roap-1.0";
    private static final Map<Long, OmaAgent> instances = new HashMap<>();
    private static long lastHandle;

    private final File storage;
    private final Properties state = new Properties();
    private final String deviceId;

    private OmaAgent(String workingDirectory, String androidId) {
        storage = workingDirectory == null ? null : new File(workingDirectory, "oma-agent.properties");
        deviceId = sha1("oma-device:" + androidId);
        if (storage != null && storage.exists()) {
            try (InputStream in = new FileInputStream(storage)) {
                state.load(in);
            } catch (IOException e) {
                state.clear();
            }
        }
    }

    static synchronized long create(String workingDirectory, String androidId) {
        instances.put(++lastHandle, new OmaAgent(workingDirectory, androidId));
        return lastHandle;
    }

    static synchronized OmaAgent get(long handle) {
        OmaAgent agent = instances.get(handle);
        if (agent == null) {
            throw new IllegalStateException("OMA agent instance disposed");
        }
        return agent;
    }

    static synchronized void dispose(long handle) {
        instances.remove(handle);
    }

    /** The device id, empty until the device is registered with a rights issuer. */
    synchronized String getDrmDeviceId() {
        return state.getProperty("riKey") == null ? "" : deviceId;
    }

    synchronized boolean hasKey(String assetId) {
        return assetId != null && state.getProperty("ro." + assetId) != null;
    }

    /** Runs the ROAP registration that the trigger asks for. */
    void performRegistration(String xmlRegTrigger) {
        try {
            register(parse(xmlRegTrigger));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Registration failed: " + e, e);
        }
    }

    private void register(Element trigger) throws Exception {
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><roap:registrationRequest xmlns:roap=\"" + ROAP_NS
                + "\" triggerNonce=\"" + text(trigger, "nonce") + "\" deviceID=\"" + deviceId + "\" riID=\"" + text(trigger, "riID") + "\"/>";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.oma.drm.roap-pdu+xml");
        Object response = HttpClientImpl.executePost(text(trigger, "roapURL"), request.getBytes(StandardCharsets.UTF_8), headers);
        Field body = response.getClass().getField("body");
        body.setAccessible(true);
        Element answer = parse(new String((byte[]) body.get(response), StandardCharsets.UTF_8));
        if (!"Success".equals(answer.getAttribute("status"))) {
            throw new IllegalStateException("Registration refused: " + answer.getAttribute("status") + " " + answer.getAttribute("errorMessage"));
        }
        synchronized (this) {
            state.setProperty("riID", answer.getAttribute("riID"));
            state.setProperty("riKey", text(answer, "riKey"));
            save();
        }
    }

    /** Installs the ROs of a ROAP RO response; refuses one that is not for this device or does not verify. */
    synchronized void addRoResponse(String xmlRoResponse) {
        try {
            install(parse(xmlRoResponse));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("RO refused: " + e, e);
        }
    }

    private void install(Element response) throws Exception {
        String riKey = state.getProperty("riKey");
        if (!"Success".equals(response.getAttribute("status")) || riKey == null
                || !deviceId.equals(response.getAttribute("deviceID"))) {
            throw new IllegalArgumentException("RO refused: not for this registered device");
        }
        NodeList ros = response.getElementsByTagName("ro");
        for (int i = 0; i < ros.getLength(); i++) {
            Element ro = (Element) ros.item(i);
            String assetId = ro.getAttribute("assetId");
            String key = ro.getAttribute("key");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.decode(riKey, Base64.NO_WRAP), "HmacSHA256"));
            byte[] expected = mac.doFinal((deviceId + "|" + assetId + "|" + key).getBytes(StandardCharsets.UTF_8));
            if (!hex(expected).equals(ro.getAttribute("mac"))) {
                throw new IllegalArgumentException("RO refused: MAC does not verify with the RI key");
            }
            state.setProperty("ro." + assetId, key);
        }
        if (ros.getLength() == 0) {
            throw new IllegalArgumentException("RO refused: no RO in response");
        }
        save();
    }

    private void save() throws IOException {
        if (storage != null) {
            try (OutputStream out = new FileOutputStream(storage)) {
                state.store(out, "OMA DRM agent");
            }
        }
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
    }

    private static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return nodes.item(0).getTextContent().trim();
    }

    private static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
