// Stand-in for the device's DRM (android.media.MediaCrypto) under Robolectric: a Robolectric shadow, registered in robolectric.properties.
package drmdevice;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * The crypto object of an open {@link ShadowMediaDrm} session. Only an L1 scheme needs a secure
 * video decoder.
 */
@Implements(MediaCrypto.class)
public class ShadowMediaCrypto {

    private UUID uuid;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return ShadowMediaDrm.securityLevel(uuid) != null;
    }

    @Implementation
    protected void __constructor__(UUID uuid, byte[] sessionId) throws MediaCryptoException {
        if (!ShadowMediaDrm.isSessionOpen(uuid, sessionId)) {
            throw new MediaCryptoException("No open session for " + uuid);
        }
        this.uuid = uuid;
    }

    @Implementation
    protected boolean requiresSecureDecoderComponent(String mimeType) {
        return "L1".equals(ShadowMediaDrm.securityLevel(uuid)) && mimeType.startsWith("video/");
    }

    @Implementation
    protected void finalize() {
    }
}
