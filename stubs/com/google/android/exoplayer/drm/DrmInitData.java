// Stand-in for the ExoPlayer 1.x API: DRM initialisation data, per DRM scheme UUID.
package com.google.android.exoplayer.drm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The initialisation data of the DRM schemes that protect a stream.
 */
public interface DrmInitData {

    /**
     * Returns the data for the scheme with the given UUID, or null when the stream has none.
     */
    SchemeInitData get(UUID schemeUuid);

    /**
     * Init data held per scheme UUID.
     */
    final class Mapped implements DrmInitData {

        private final Map<UUID, SchemeInitData> schemeData = new HashMap<>();

        @Override
        public SchemeInitData get(UUID schemeUuid) {
            return schemeData.get(schemeUuid);
        }

        /**
         * Sets the data of a scheme, replacing what it held.
         */
        public void put(UUID schemeUuid, SchemeInitData data) {
            schemeData.put(schemeUuid, data);
        }
    }

    /**
     * The init data of one scheme: its container MIME type and the data (e.g. a whole PSSH box).
     */
    final class SchemeInitData {

        public final String mimeType;
        public final byte[] data;

        public SchemeInitData(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SchemeInitData)) {
                return false;
            }
            SchemeInitData other = (SchemeInitData) obj;
            return mimeType.equals(other.mimeType) && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            return mimeType.hashCode() * 31 + Arrays.hashCode(data);
        }
    }
}
