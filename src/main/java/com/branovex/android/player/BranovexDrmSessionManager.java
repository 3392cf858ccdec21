/*
 * Manages one MediaDrm session for a single DRM scheme UUID and supplies the MediaCrypto that
 * decoders need. The first open() starts a background request thread, derives init data for the
 * scheme (converting from the other scheme's PSSH if needed) and opens a session. Provisioning and
 * key requests then run on that thread through the callback, and their results return to the
 * playback looper, moving state from closed through opening and opened to opened-with-keys or
 * error. load() does the same key exchange synchronously on the caller's thread. Either path can
 * store or restore offline key set IDs in the controller's key store.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.SimpleMediaDrmCallback;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.KeysExpiredException;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer.util.Util;

import java.util.HashMap;
import java.util.UUID;

/**
 * Targets API 18 because MediaDrm and MediaCrypto exist only from that level.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BranovexDrmSessionManager implements DrmLicenseManager {

    private static final String TAG = "DrmSessionManager";

    // Playready extra headers
    public static final String PLAYREADY_CUSTOM_DATA_KEY = "PRCustomData";

    /**
     * Selects both the callback type and which entry of the media's init data is used.
     */
    final UUID uuid;
    private final PlayerController playerController;
    /**
     * Passed unchanged to every getKeyRequest call; both factory methods pass null.
     */
    private final HashMap<String, String> optionalKeyRequestParameters;
    private final MediaDrm mediaDrm;
    /**
     * Null only when no DrmConfiguration was given; then background requests produce no response
     * and load() returns early.
     */
    @Nullable
    final MediaDrmCallback callback;

    /**
     * Both handlers run on playbackLooper, so DRM events and request results change state on the
     * playback thread only.
     */
    final MediaDrmHandler mediaDrmHandler;
    final PostResponseHandler postResponseHandler;

    private final Looper playbackLooper;

    private final TrackRendererPlugin.Type type;

    /**
     * Created by the first open() and set back to null by the final close(), so each open cycle
     * gets a fresh request thread.
     */
    private Handler postRequestHandler;
    private HandlerThread requestHandlerThread;
    /**
     * Count of open() calls not yet balanced by close(); only the transitions from 0 to 1 and from
     * 1 to 0 do work.
     */
    private int openCount;

    private int state;
    /**
     * Non-null only between a successful openSession and the final close().
     */
    private byte[] sessionId;

    private DrmTodayConfiguration drmTodayConfiguration;
    private DrmConfiguration drmConfiguration;

    /**
     * Cached across nested opens and cleared on the final close, so the next open derives it
     * again.
     */
    private DrmInitData.SchemeInitData schemeInitData;
    /**
     * Keeps at most one provisioning request in flight; cleared when its response arrives or on
     * close.
     */
    private boolean provisioningInProgress;
    private MediaCrypto mediaCrypto;
    /**
     * Reported by getError() only while state is STATE_ERROR.
     */
    private Exception lastException;

    /**
     * The same codes tag a request and its response, so PostRequestHandler posts its result back
     * with the incoming msg.what.
     */
    private static final int MSG_PROVISION = 0;
    private static final int MSG_KEYS = 1;

    /**
     * Picks the license callback from the configuration: a DrmTodayConfiguration gets the Widevine
     * callback for the Widevine UUID and the Playready one for any other UUID, any other
     * configuration gets SimpleMediaDrmCallback, and null gets none. Throws
     * UnsupportedDrmException if MediaDrm cannot be created.
     */
    public BranovexDrmSessionManager(@NonNull UUID uuid, PlayerController playerController, DrmConfiguration drmConfiguration, HashMap<String, String> optionalKeyRequestParameters, TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        this.uuid = uuid;
        this.playerController = playerController;
        this.drmConfiguration = drmConfiguration;
        this.type = type;
        // Registration comes before MediaDrm is created, so it happens even when the constructor
        // later throws.
        if (playerController != null) {
            playerController.registerDrmSession(this);
        }
        if (drmConfiguration != null) {
            if (drmConfiguration instanceof DrmTodayConfiguration) {
                drmTodayConfiguration = (DrmTodayConfiguration) drmConfiguration;
                if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                    this.callback = new WidevineDrmTodayCallback((DrmTodayConfiguration) drmConfiguration);
                } else {
                    this.callback = new PlayreadyDrmTodayCallback((DrmTodayConfiguration) drmConfiguration);
                }
            } else {
                this.callback = new SimpleMediaDrmCallback(drmConfiguration);
            }
        } else {
            this.callback = null;
        }

        this.optionalKeyRequestParameters = optionalKeyRequestParameters;

        try {
            mediaDrm = new MediaDrm(uuid);
        } catch (UnsupportedSchemeException e) {
            // An unknown scheme maps to REASON_UNSUPPORTED_SCHEME; any other creation failure maps
            // to REASON_INSTANTIATION_ERROR.
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }
        mediaDrm.setOnEventListener(new MediaDrmEventListener());

        // Without a controller, DRM events and request results are handled on the main looper.
        playbackLooper = playerController != null ? playerController.getPlaybackLooper() : Looper.getMainLooper();
        mediaDrmHandler = new MediaDrmHandler(playbackLooper);

        postResponseHandler = new PostResponseHandler(playbackLooper);
        state = STATE_CLOSED;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final MediaCrypto getMediaCrypto() {
        // Valid only once a session exists; closed, opening and error states throw
        // IllegalStateException.
        if (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
            throw new IllegalStateException();
        }
        return mediaCrypto;
    }

    @Override
    public boolean requiresSecureDecoderComponent(String mimeType) {
        if (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
            throw new IllegalStateException();
        }
        // The SDK-wide flag overrides MediaCrypto, so every decoder is treated as non-secure.
        if (PlayerSDK.FORCE_UNSECURED_DECODER) {
            return false;
        }
        return mediaCrypto.requiresSecureDecoderComponent(mimeType);
    }

    @Override
    public final Exception getError() {
        return state == STATE_ERROR ? lastException : null;
    }

    @Override
    public void open(DrmInitData drmInitData) {
        // Only the first of nested opens sets up; later calls just raise the count and share the
        // session.
        if (++openCount == 1) {
            // Create a new request thread
            if (postRequestHandler == null) {
                requestHandlerThread = new HandlerThread("DrmRequestHandler");
                requestHandlerThread.start();
                postRequestHandler = new PostRequestHandler(requestHandlerThread.getLooper());
            }

            if (schemeInitData == null) {
                schemeInitData = prepareInitData(drmInitData);
                // No usable data for this UUID, even after conversion, leaves the manager in error
                // with no session opened, though openCount is still 1.
                if (schemeInitData == null) {
                    onError(new IllegalStateException("Media does not support uuid: " + uuid));
                    return;
                }
            }

            state = STATE_OPENING;
            // Passing true allows a single provisioning round trip before opening is retried.
            openInternal(true);
        }
    }

    /**
     * Fetches licenses synchronously on the caller's thread, opening a session if needed, and lets
     * callback or MediaDrm exceptions reach the caller.
     */
    @Override
    public void load(DrmInitData videoInitData, DrmInitData audioInitData) throws Exception {
        if (callback == null) {
            Log.e(TAG, "Unable to store offline key: no loader callback specified!");
            return;
        }

        // Open a session if necessary
        if (sessionId == null) {
            try {
                // Open the session
                if (openCount == 0) {
                    openCount++;
                }
                sessionId = mediaDrm.openSession();
                mediaCrypto = new MediaCrypto(uuid, sessionId);
                state = STATE_OPENED;
            } catch (NotProvisionedException e) {
                // Do a synchronous provision, then open the session
                MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
                // Provisions on the caller's thread; a second NotProvisionedException from
                // openSession is not caught and reaches the caller.
                byte[] response = callback.executeProvisionRequest(uuid, request);
                mediaDrm.provideProvisionResponse(response);
                sessionId = mediaDrm.openSession();
                mediaCrypto = new MediaCrypto(uuid, sessionId);
                state = STATE_OPENED;
            }
        }

        // Choose the right license type.
        int keyType = MediaDrm.KEY_TYPE_STREAMING;
        if (isOfflineSupported()) {
            keyType = MediaDrm.KEY_TYPE_OFFLINE;
        }

        Log.d(TAG, "License request key type: " + (keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming"));

        boolean receivedKeys = false;
        // An Audio plugin loads only audio init data, any other type only video, and a null type
        // both; with type Audio and both present, one license is requested.
        if (videoInitData != null && (type == null || type != TrackRendererPlugin.Type.Audio)) {
            Log.i(TAG, "Load license with video init data");
            receivedKeys |= load(videoInitData, keyType);
        }
        if (audioInitData != null && (type == null || type == TrackRendererPlugin.Type.Audio)) {
            Log.i(TAG, "Load license with audio init data");
            receivedKeys |= load(audioInitData, keyType);
        }
        // The state rises only if at least one request got a response; otherwise it stays
        // STATE_OPENED.
        if (receivedKeys) {
            state = STATE_OPENED_WITH_KEYS;
            Log.i(TAG, "License data loaded");
        }
    }

    /**
     * Performs one key exchange for the given init data and returns true once MediaDrm accepted a
     * response. A missing callback or unusable init data returns false, while a failed offline
     * store is only logged.
     */
    private boolean load(DrmInitData initData, int keyType) throws Exception {
        boolean responseReceived = false;

        if (callback == null) {
            Log.e(TAG, "Unable to store offline key: no loader callback specified!");
        } else {
            DrmInitData.SchemeInitData schemeInitData = prepareInitData(initData);
            if (schemeInitData == null) {
                Log.e(TAG, "Unable to store offline key: no init data found!");
            } else {
                // Get license request
                MediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(sessionId, schemeInitData.data, schemeInitData.mimeType, keyType, optionalKeyRequestParameters);

                byte[] response = callback.executeKeyRequest(uuid, keyRequest);
                byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, response);

                if (playerController != null) {
                    playerController.getPlayerListeners().fireLicenseKeysLoaded();
                }

                // Store the keys if needed
                if (!storeOfflineKey(keySetId)) {
                    Log.e(TAG, "Failed to store license");
                }

                responseReceived = true;
            }
        }

        return responseReceived;
    }

    /**
     * Returns init data for this UUID, building it from the other scheme's PSSH when only that
     * exists, then adapts its format to API level and device; returns null when nothing usable is
     * found.
     */
    private DrmInitData.SchemeInitData prepareInitData(DrmInitData drmInitData) {
        DrmInitData.SchemeInitData schemeInitData = drmInitData.get(uuid);
        if (schemeInitData == null && uuid.equals(SdkConsts.WIDEVINE_UUID)) {
            // We got only Playready data, so create a Widevine entry and let that be handled
            // below.
            DrmInitData.SchemeInitData playreadyInitData = drmInitData.get(SdkConsts.PLAYREADY_UUID);
            if (playreadyInitData != null) {
                byte[] rawData = playreadyInitData.data;
                // parseSchemeSpecificData yields null when the bytes are not a Playready PSSH
                // atom, in which case the raw bytes are used to find the key ID.
                byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(rawData, SdkConsts.PLAYREADY_UUID);
                if (psshData != null) {
                    rawData = psshData;
                }

                UUID cencKeyId = DrmUtils.getKIDFromPlayreadySchemeData(rawData);
                Log.i(TAG, "Generating Widevine Header for KID: " + cencKeyId);
                // The merchant comes from the DrmTodayConfiguration, or a fixed default without
                // one; the header is wrapped in a Widevine PSSH atom and keeps the Playready mime
                // type.
                byte[] wvInitData = DrmUtils.generateWidvineCencHeader(cencKeyId, drmTodayConfiguration == null ? "branovex" : drmTodayConfiguration.merchant);
                wvInitData = PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, wvInitData);
                schemeInitData = new DrmInitData.SchemeInitData(playreadyInitData.mimeType, wvInitData);
            }
        } else if (schemeInitData == null && uuid.equals(SdkConsts.PLAYREADY_UUID) && drmConfiguration != null) {
            // Try to create a Playready header based on Widevine data
            DrmInitData.SchemeInitData wvInitData = drmInitData.get(SdkConsts.WIDEVINE_UUID);
            if (wvInitData != null) {
                Log.i(TAG, "Generating Playready header");
                byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(wvInitData.data, SdkConsts.WIDEVINE_UUID);
                if (psshData == null) {
                    psshData = wvInitData.data;
                }
                // The Playready header embeds the configuration's url, which is why this branch
                // requires a drmConfiguration; a null header leaves the result null.
                byte[] playreadyHeader = DrmUtils.generatePlayreadyHeader(psshData, drmConfiguration.url);
                if (playreadyHeader == null) {
                    Log.w(TAG, "Unable to create Playready header from Widevine data!");
                } else {
                    playreadyHeader = PsshAtomUtil.buildPsshAtom(SdkConsts.PLAYREADY_UUID, playreadyHeader);
                    schemeInitData = new DrmInitData.SchemeInitData(wvInitData.mimeType, playreadyHeader);
                }
            }
        }
        if (schemeInitData == null) {
            schemeInitData = null;
        } else {
            if (Util.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21, pass only the scheme specific data of the Widevine PSSH atom.
                if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                    byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeInitData.data, SdkConsts.WIDEVINE_UUID);
                    // Data that is not a Widevine PSSH atom is passed through unchanged.
                    if (psshData != null) {
                        schemeInitData = new DrmInitData.SchemeInitData(schemeInitData.mimeType, psshData);
                    }
                }
            }
            if (SdkConsts.PLAYREADY_UUID.equals(uuid)) {
                if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                    // Only devices whose manufacturer and model prefix match get this unwrapping;
                    // if parsing fails the full atom is kept.
                    byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeInitData.data, SdkConsts.PLAYREADY_UUID);
                    if (psshData != null) {
                        // Amazon AFT devices get only the scheme specific data of the PSSH atom.
                        schemeInitData = new DrmInitData.SchemeInitData(schemeInitData.mimeType, psshData);
                    }
                }
            }

            // This is just for information purpose.
            if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                byte[] initData = PsshAtomUtil.parseSchemeSpecificData(schemeInitData.data, SdkConsts.WIDEVINE_UUID);
                if (initData == null) {
                    initData = schemeInitData.data;
                }

                // Only logs; a missing key ID does not change the returned data.
                UUID kid = DrmUtils.getKIDFromWidevineHeader(initData);
                if (kid == null) {
                    Log.w(TAG, "Unable to extract KID from Widevine header!");
                } else {
                    Log.i(TAG, "Widevine KID: " + kid.toString());
                }
            }
        }
        return schemeInitData;
    }

    /**
     * Balances one open(). The call that brings the count to zero drops queued messages on all
     * three handlers, stops the request thread, releases MediaCrypto before closing the session,
     * and clears cached init data and the last error.
     */
    @Override
    public void close() {
        if (--openCount == 0) {
            state = STATE_CLOSED;
            provisioningInProgress = false;
            if (mediaDrmHandler != null) {
                // Together with the state checks in the response methods, this makes results of
                // requests still in flight get discarded.
                mediaDrmHandler.removeCallbacksAndMessages(null);
            }
            if (postResponseHandler != null) {
                postResponseHandler.removeCallbacksAndMessages(null);
            }
            if (postRequestHandler != null) {
                postRequestHandler.removeCallbacksAndMessages(null);
                postRequestHandler = null;
            }
            if (requestHandlerThread != null) {
                requestHandlerThread.quit();
                requestHandlerThread = null;
            }
            schemeInitData = null;
            if (mediaCrypto != null) {
                mediaCrypto.release();
            }
            mediaCrypto = null;
            lastException = null;
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
                sessionId = null;
            }
        }
    }

    /**
     * Opens the session and crypto, marks it opened and asks for keys. A NotProvisionedException
     * triggers provisioning only when allowed; the retry after provisioning passes false, so a
     * second one becomes an error instead of a loop.
     */
    private void openInternal(boolean allowProvisioning) {
        try {
            sessionId = mediaDrm.openSession();
            mediaCrypto = new MediaCrypto(uuid, sessionId);
            state = STATE_OPENED;

            postKeyRequest();
        } catch (NotProvisionedException e) {
            if (allowProvisioning) {
                postProvisionRequest();
            } else {
                onError(e);
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Builds the provisioning request on the calling thread and executes it on the request thread;
     * further calls while one is pending are ignored.
     */
    private void postProvisionRequest() {
        if (!provisioningInProgress) {
            provisioningInProgress = true;
            MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
            postRequestHandler.obtainMessage(MSG_PROVISION, request).sendToTarget();
        }
    }

    /**
     * Runs on the playback looper. Clears the pending flag first so a later failure can provision
     * again, ignores results arriving after close or error, and retries opening if the session
     * never opened or otherwise re-sends the key request. Only DeniedByServerException is turned
     * into an error here.
     */
    private void onProvisionResponse(Object response) {
        provisioningInProgress = false;
        if (state != STATE_OPENING && state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
            // This event is stale.
            return;
        }

        if (response instanceof Exception) {
            onError((Exception) response);
            return;
        }

        try {
            mediaDrm.provideProvisionResponse((byte[]) response);
            if (state == STATE_OPENING) {
                openInternal(false);
            } else {
                postKeyRequest();
            }
        } catch (DeniedByServerException e) {
            onError(e);
        }
    }

    /**
     * Prefers stored offline keys; otherwise builds an offline or streaming key request and hands
     * it to the request thread. A NotProvisionedException from getKeyRequest goes to onKeysError,
     * which starts provisioning.
     */
    private void postKeyRequest() {
        try {
            if (!maybeRestoreOfflineKey()) {
                // Check if offline is supported and we have to do a offline request
                int keyType = MediaDrm.KEY_TYPE_STREAMING;
                if (isOfflineSupported()) {
                    keyType = MediaDrm.KEY_TYPE_OFFLINE;
                }

                MediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(sessionId, schemeInitData.data, schemeInitData.mimeType, keyType, optionalKeyRequestParameters);
                postRequestHandler.obtainMessage(MSG_KEYS, keyRequest).sendToTarget();
            }
        } catch (NotProvisionedException e) {
            onKeysError(e);
        }
    }

    /**
     * Looks up a key set ID under the configured offlineId and restores it into the current
     * session without a network request. Any restore failure returns false so a fresh key request
     * is sent.
     */
    private boolean maybeRestoreOfflineKey() {
        boolean restored = false;
        if (isOfflineSupported()) {
            byte[] keySetId = playerController.getKeyStore().get(drmConfiguration.offlineId);
            if (keySetId != null) {
                try {
                    mediaDrm.restoreKeys(sessionId, keySetId);
                    this.state = STATE_OPENED_WITH_KEYS;
                    Log.d(TAG, "Restored keys for " + drmConfiguration.offlineId);
                    playerController.getPlayerListeners().fireLicenseKeysLoaded();
                    restored = true;
                } catch (Exception e) {
                    // Try to request a new license!
                    Log.e(TAG, "Error while restoring Keys. Trying to send a new key request!");
                }
            }
        }
        return restored;
    }

    /**
     * All four conditions must hold; for example, an offlineId with no controller key store still
     * yields streaming keys.
     */
    private boolean isOfflineSupported() {
        return drmConfiguration != null
                && drmConfiguration.offlineId != null
                && playerController != null
                && playerController.getKeyStore() != null;
    }

    /**
     * Runs on the playback looper and ignores results once the session is closed or in error. An
     * Exception result goes to onKeysError, so NotProvisionedException leads to provisioning, and
     * a failed store is only logged while the keys are still used.
     */
    private void onKeyResponse(Object response) {
        if (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
            // This event is stale.
            return;
        }

        if (response instanceof Exception) {
            onKeysError((Exception) response);
            return;
        }

        try {
            byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, (byte[]) response);

            if (isOfflineSupported()) {
                Log.i(TAG, "Offline storage requested. Trying to store license.");
                if (!storeOfflineKey(keySetId)) {
                    Log.e(TAG, "Failed to store license");
                }
            }
            playerController.getPlayerListeners().fireLicenseKeysLoaded();
            state = STATE_OPENED_WITH_KEYS;
        } catch (Exception e) {
            onKeysError(e);
        }
    }

    /**
     * Returns true only when the key set ID was saved. A null ID or missing offline support logs
     * and returns false. For Widevine, storage is refused only when the key status holds
     * PersistAllowed with a value other than True, ignoring case: PersistAllowed=false returns
     * false, and a missing entry allows storage.
     */
    private boolean storeOfflineKey(byte[] keySetId) {
        boolean stored = false;

        if (keySetId == null) {
            Log.e(TAG, "Unable to store offline key: no keySetID");
        } else if (!isOfflineSupported()){
            String offlineId = "<not-specified>";
            if (drmConfiguration != null && drmConfiguration.offlineId != null) {
                offlineId = drmConfiguration.offlineId;
            }

            Log.e(TAG, "Unable to store offline key: no offline storage supported! Offline ID: " + offlineId + " KeyStore: " + (playerController != null && playerController.getKeyStore() != null ? "yes" : "no"));
        } else  {
            // Store for later usage
            // the keySetId is the StreamID and can be used to restore the keys
            boolean storeAllowed = true;

            if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                //Check whether license allows for offline storage or not
                HashMap<String, String> statusValue = mediaDrm.queryKeyStatus(sessionId);
                if (statusValue.containsKey("PersistAllowed") && !statusValue.get("PersistAllowed").equalsIgnoreCase("True")) {
                    storeAllowed = false;
                } else {
                    storeAllowed = true;
                }
            }

            if (storeAllowed) {
                Log.d(TAG, "Storing key set ID for " + drmConfiguration.offlineId);
                // Saved under the same offlineId that maybeRestoreOfflineKey reads.
                playerController.getKeyStore().add(drmConfiguration.offlineId, keySetId);
                stored = true;
            } else {
                Log.e(TAG, "Unable to store offline key: Widevine license does not permit storage!");
            }
        }
        return stored;
    }

    /**
     * After provisioning succeeds with the session open, onProvisionResponse calls postKeyRequest
     * again.
     */
    private void onKeysError(Exception e) {
        if (e instanceof NotProvisionedException) {
            postProvisionRequest();
        } else {
            onError(e);
        }
    }

    /**
     * A manager that already has keys keeps its state, so playback continues and getError() then
     * returns null although lastException is set.
     */
    private void onError(final Exception e) {
        lastException = e;
        if (state != STATE_OPENED_WITH_KEYS) {
            state = STATE_ERROR;
        }
    }

    /**
     * Forwards only the event code to the playback looper, dropping it if that thread has died;
     * the session ID, extra value and data are ignored.
     */
    private class MediaDrmEventListener implements MediaDrm.OnEventListener {

        @Override
        public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
            if (playbackLooper.getThread().isAlive()) {
                mediaDrmHandler.sendEmptyMessage(event);
            }
        }

    }

    @SuppressLint("HandlerLeak")
    private class MediaDrmHandler extends Handler {

        public MediaDrmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Events are ignored while closed, opening or in error.
            if (openCount == 0
                    || (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS)) {
                // Event processing is disabled.
                return;
            }

            switch (msg.what) {
                case MediaDrm.EVENT_KEY_REQUIRED: {
                    postKeyRequest();
                    break;
                }
                case MediaDrm.EVENT_KEY_EXPIRED: {
                    // Dropping to STATE_OPENED first makes onError switch to STATE_ERROR, so
                    // expired keys become a reported error instead of being kept.
                    state = STATE_OPENED;
                    onError(new KeysExpiredException());
                    break;
                }
                case MediaDrm.EVENT_PROVISION_REQUIRED: {
                    // Because the state is not STATE_OPENING, the provisioning response leads to a
                    // new key request rather than reopening the session.
                    state = STATE_OPENED;
                    postProvisionRequest();
                    break;
                }
            }
        }

    }

    /**
     * Receives on the playback looper either the server's byte[] response or the Exception that
     * the request produced.
     */
    @SuppressLint("HandlerLeak")
    private class PostResponseHandler extends Handler {

        public PostResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROVISION: {
                    onProvisionResponse(msg.obj);
                    break;
                }
                case MSG_KEYS: {
                    onKeyResponse(msg.obj);
                    break;
                }
            }
        }

    }

    /**
     * Runs on the request thread, where the callback's blocking network calls happen. Any
     * exception, including the RuntimeException for an unknown code, becomes the response object;
     * with no callback, nothing is posted back.
     */
    @SuppressLint("HandlerLeak")
    private class PostRequestHandler extends Handler {

        public PostRequestHandler(Looper backgroundLooper) {
            super(backgroundLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (callback == null) {
                return;
            }
            Object response;
            try {
                switch (msg.what) {
                    case MSG_PROVISION:
                        response = callback.executeProvisionRequest(uuid, (MediaDrm.ProvisionRequest) msg.obj);
                        break;
                    case MSG_KEYS:
                        response = callback.executeKeyRequest(uuid, (MediaDrm.KeyRequest) msg.obj);
                        break;
                    default:
                        throw new RuntimeException();
                }
            } catch (Exception e) {
                response = e;
            }
            // The playback thread might be already dead. Check if it is alive.
            if (playbackLooper.getThread().isAlive()) {
                postResponseHandler.obtainMessage(msg.what, response).sendToTarget();
            }
        }
    }

    /**
     * Widevine instance with no optional key request parameters.
     */
    public static BranovexDrmSessionManager newWidevineInstance(PlayerController playerController, DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.WIDEVINE_UUID, playerController, drmConfiguration, null, type);
    }

    /**
     * Playready instance with no optional key request parameters.
     */
    public static BranovexDrmSessionManager newPlayreadyInstance(PlayerController playerController, DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type) throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.PLAYREADY_UUID, playerController, drmConfiguration, null, type);
    }

}
