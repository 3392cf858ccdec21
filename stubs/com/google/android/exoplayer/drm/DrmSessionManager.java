// Stand-in for the ExoPlayer 1.x API: opens the DRM session that a renderer decrypts with.
package com.google.android.exoplayer.drm;

import android.media.MediaCrypto;

public interface DrmSessionManager {

    /** The session failed; {@link #getError()} tells why. */
    int STATE_ERROR = 0;
    int STATE_CLOSED = 1;
    int STATE_OPENING = 2;
    /** The session is open, without keys yet. */
    int STATE_OPENED = 3;
    int STATE_OPENED_WITH_KEYS = 4;

    /** Opens the session for the DRM data of the media; a renderer calls it once per enable. */
    void open(DrmInitData drmInitData);

    void close();

    int getState();

    /** The crypto object for the decoder; only while the session is open. */
    MediaCrypto getMediaCrypto();

    boolean requiresSecureDecoderComponent(String mimeType);

    /** The error of the {@link #STATE_ERROR} state. */
    Exception getError();
}
