/*
 * Acquires OMA licences from DrmToday for the player and tracks the session's state for it. Each
 * fetch, run either as an AsyncTask started by open() or synchronously inside load(), follows the
 * GetLicenseTask sequence: ask the native OMA agent for the asset's key, register the device when
 * needed, download the protected rights object and add it to the agent. state, licenseTask and the
 * fetches counter are shared with the task callbacks and guarded by stateLock. The native instance
 * behind handle is created at construction and again by open() or load() after a close, and
 * disposed by close() or, while a fetch still runs, by the last fetch to end.
 */
package com.branovex.sdk.oma;

import android.media.MediaCrypto;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer.drm.DrmInitData;

import java.io.File;
import java.io.IOException;

/**
 * Drm Session Manager for DRM Today based OMA DRM.
 */
final class OmaDrmSessionManager implements DrmLicenseManager {

    private static final String TAG = OmaDrmSessionManager.class.getSimpleName();
    private final PlayerController playerController;
    private final DrmTodayConfiguration drmConfiguration;
    /**
     * The task started by open(); close() cancels it and its callbacks clear it.
     */
    private GetLicenseTask licenseTask;

    // 0 = error, 1 = closed, 2 = opening, 3 = opened, 4 = opened with keys
    private int state;
    private final Object stateLock = new Object();
    /**
     * Written only by failed fetches and never reset in this class.
     */
    private DrmTodayException error;
    /**
     * Native agent handle; 0 means no instance, which open() and load() check before fetching.
     */
    private long handle = 0;
    /**
     * Licence fetches that may still use the native instance: a running load, and a started task
     * until its onPostExecute or onCancelled. close() leaves the disposal to the last of them.
     */
    private int fetches;

    public OmaDrmSessionManager(final DrmTodayConfiguration drmConfiguration,
                                final PlayerController playerController) {
        this.playerController = playerController;
        this.state = STATE_CLOSED;
        this.drmConfiguration = drmConfiguration;
        // The agent instance exists from construction, and the manager registers itself with the
        // player controller.
        createInstance();
        playerController.registerDrmSession(this);
    }

    public void open() {
        synchronized (stateLock) {
            // Only a closed manager starts a fetch, so open() while opening or opened does
            // nothing.
            if (this.state == STATE_CLOSED) {
                if (handle == 0) {
                    createInstance();
                }
                this.state = STATE_OPENING;
                Log.d(TAG, "Updating OMA license state to " + stateToString(state));
                licenseTask = new GetLicenseTask();
                licenseTask.execute();
                // The count is raised after execute() but still under stateLock; the task's
                // callbacks need the lock, so they cannot decrement before this increment is made.
                fetches++;
            }
        }
    }

    @Override
    public void load(DrmInitData videoInitData, DrmInitData audioInitData) throws Exception {
        GetLicenseTask task;
        synchronized (stateLock) {
            // close() disposes the native instance, so a new one is created as in open().
            if (handle == 0) {
                createInstance();
            }
            this.state = STATE_OPENING;
            Log.d(TAG, "Updating OMA license state to " + stateToString(state));
            task = new GetLicenseTask();
            fetches++;
        }
        // Fetched without the lock, so getState, close and onPostExecute do not wait for it.
        int newState = task.doInBackground();
        synchronized (stateLock) {
            // A close() meanwhile keeps the manager closed.
            if (state == STATE_OPENING) {
                state = newState;
            }
            fetchEnded();

            Log.i(TAG, "License data loaded");
            // Listeners are told only when keys are present, whether already held by the agent or
            // just added.
            if (state == STATE_OPENED_WITH_KEYS) {
                playerController.getPlayerListeners().fireLicenseKeysLoaded();
            }
        }
    }

    /**
     * Called under stateLock when a fetch no longer uses the native instance. The last one
     * disposes it when the manager was closed meanwhile.
     */
    private void fetchEnded() {
        // For example, close() during load() sees fetches at 1 and keeps the instance; when load
        // ends the count drops to 0 with state still closed, so the instance is disposed here.
        if (--fetches == 0 && state == STATE_CLOSED) {
            disposeInstance();
        }
    }

    @Override
    public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }


    @Override
    public MediaCrypto getMediaCrypto() {
        // No MediaCrypto is provided, so renderers get no platform crypto object from this
        // manager.
        return null;
    }

    @Override
    public boolean requiresSecureDecoderComponent(String mimeType) {
        return false;
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public void open(DrmInitData drmInitData) {
        // The init data is ignored; the licence follows from the configuration's asset id and
        // merchant.
        open();
    }

    /**
     * Closes the DrmSession.
     */
    @Override
    public void close() {
        synchronized (stateLock) {
            // Works from any state; an open() after it reuses the instance if a fetch still holds
            // it, since handle is only zeroed on disposal.
            state = STATE_CLOSED;
            Log.d(TAG, "Updating OMA license state to " + stateToString(state));
            if (licenseTask != null) {
                // A cancelled AsyncTask reports through onCancelled rather than onPostExecute, so
                // that task cannot overwrite the closed state set here.
                licenseTask.cancel(true);
            }
            // A fetch still running uses the instance; the last one disposes it when it ends.
            if (fetches == 0) {
                disposeInstance();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disposeInstance();
    }

    private String getWorkingDirectory() {
        // Null when external storage is not available, and that null is then passed to the agent
        // as its directory.
        File externalFilesDir = PlayerSDK.getContext().getExternalFilesDir(null);
        return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
    }

    private String getDeviceId() {
        // The platform's ANDROID_ID is the device id given to the agent at creation.
        return Settings.Secure.getString(
                PlayerSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private class GetLicenseTask extends AsyncTask<Object, Integer, Integer> {

        private final OmaDRMTodayClient drmTodayClient;

        public GetLicenseTask() {
            this.drmTodayClient = new OmaDRMTodayClient(drmConfiguration);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // This local shadows the manager's field, so the fetch result reaches the manager only
            // through the return value.
            int state = STATE_OPENING;
            Log.d(TAG, "Getting OMA license");
            try {
                // The body runs at most once: every path ends in break, a return or an exception.
                while (state == STATE_OPENING) {
                    if (hasKey(drmConfiguration.assetId)) {
                        state = STATE_OPENED_WITH_KEYS;
                        break;
                    }
                    String omaDeviceId = getDrmDeviceId();
                    if (omaDeviceId.isEmpty()) {
                        // An empty agent device id means no registration yet; register() fetches a
                        // trigger, applies it and reads the new id.
                        omaDeviceId = register();
                    }
                    String roResponse = getProtectedRo(omaDeviceId);
                    // A NotRegistered status in the reply brings one re-registration and refetch,
                    // and the new reply goes through the same checks below.
                    if (roResponse.contains("status=\"NotRegistered\"")) {
                        omaDeviceId = register();
                        roResponse = getProtectedRo(omaDeviceId);
                    }

                    if (roResponse.contains("status=\"Abort\"")) {
                        error = DrmTodayException.create(0, roResponse);
                        state = STATE_ERROR;
                        break;
                    }

                    if (roResponse.isEmpty()) {
                        error = DrmTodayException.create(0, "Empty Protected RO");
                        state = STATE_ERROR;
                        break;
                    }

                    try {
                        addRoResponse(roResponse);
                    } catch (Throwable e) {
                        Log.w(TAG, "Parsing OMA response failed. Re-registering and re-fetch....");
                        omaDeviceId = register();
                        roResponse = getProtectedRo(omaDeviceId);
                        addRoResponse(roResponse);
                    }


                    state = STATE_OPENED_WITH_KEYS;
                    break;
                }
            } catch (InterruptedException e) {
                // Cancellation returns the raw value 1, which the field comment lists as closed; a
                // task cancelled this way reports through onCancelled, which ignores the result.
                return 1;
            } catch (final DrmTodayException e) {
                error = e;
                state = STATE_ERROR;
            } catch (IOException e) {
                error = new DrmTodayException("Unable to acquire license", DrmTodayException.ERROR_IO_ERROR, e);
                state = STATE_ERROR;
            } catch (Exception e) {
                error = new DrmTodayException("An error occurred during license acquisition", DrmTodayException.ERROR_UNKNOWN, e);
                state = STATE_ERROR;
            }
            return state;
        }

        private String register() throws IOException, DrmTodayException, InterruptedException {
            // isCancelled is checked around each network and agent step, so a cancelled task stops
            // between steps, not inside one.
            if (isCancelled()) {
                throw new InterruptedException();
            }
            final String regTrigger = drmTodayClient.getRegistrationTrigger();

            if (isCancelled()) {
                throw new InterruptedException();
            }
            performRegistration(regTrigger);
            if (isCancelled()) {
                throw new InterruptedException();
            }
            return getDrmDeviceId();
        }

        private String getProtectedRo(String omaDeviceId) throws IOException, DrmTodayException, InterruptedException {
            if (isCancelled()) {
                throw new InterruptedException();
            }
            return drmTodayClient.getLicense(omaDeviceId);
        }

        @Override
        protected void onPostExecute(final Integer newState) {
            synchronized (stateLock) {
                // Runs on the main thread only for an uncancelled fetch and takes its result as
                // the manager's state.
                state = newState;
                Log.d(TAG, "Updating OMA license state to " + stateToString(state));
                licenseTask = null;
                fetchEnded();
                if (state == STATE_OPENED_WITH_KEYS) {
                    playerController.getPlayerListeners().fireLicenseKeysLoaded();
                }
            }
        }

        @Override
        protected void onCancelled() {
            synchronized (stateLock) {
                // After close() and open() the reference is the new task's.
                if (licenseTask == this) {
                    licenseTask = null;
                }
                fetchEnded();
            }
        }
    }

    private String stateToString(final Integer state) {
        final String stateName;
        switch (state) {
            case STATE_CLOSED:
                stateName = "Closed";
                break;
            case STATE_ERROR:
                stateName = "Error";
                break;
            case STATE_OPENED:
                stateName = "Opened";
                break;
            case STATE_OPENED_WITH_KEYS:
                stateName = "Opened with keys";
                break;
            case STATE_OPENING:
                stateName = "Opening";
                break;
            default:
                // Unlisted values show their number, for example Unknown[7].
                stateName = "Unknown[" + state + "]";
                break;
        }
        return stateName;
    }

    // The OMA DRM agent: an instance per handle.

    protected void createInstance() {
        // The new handle replaces the field without disposing an old one, so it is created only
        // while handle is 0.
        handle = OmaAgent.create(getWorkingDirectory(), getDeviceId());
    }

    protected void disposeInstance() {
        OmaAgent.dispose(handle);
        // Zeroing the handle tells open() and load() that a new instance is needed.
        handle = 0;
    }

    protected String getDrmDeviceId() {
        return OmaAgent.get(handle).getDrmDeviceId();
    }

    protected void performRegistration(String xmlRegTrigger) {
        OmaAgent.get(handle).performRegistration(xmlRegTrigger);
    }

    protected boolean hasKey(String assetId) {
        return OmaAgent.get(handle).hasKey(assetId);
    }

    protected void addRoResponse(String xmlRoResponse) {
        OmaAgent.get(handle).addRoResponse(xmlRoResponse);
    }
}
