package com.branovex.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.AssetLicenseLoader;
import com.branovex.LicenseLoader;
import com.branovex.analytics.Crashlog;
import com.branovex.android.downloader.DownloadService;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.network.DefaultHttpDataSourceBuilder;
import com.branovex.android.network.HttpDataSourceBuilder;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.DefaultPlayerPlugin;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.subtitles.SubtitlesPreviewBuilder;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The entry point for the BranoVex Player SDK.
 * <p>
 * Use {@link #init(android.content.Context)} to initialize the SDK.
 * The initialization runs asynchronously; use {@link #waitForInitialization()}
 * to block until it has finished.
 * </p>
 */
public final class PlayerSDK {

    static final String BRANOVEX_PREFERENCES = "branovex_sdk_preferences";

    private static final String TAG = "PlayerSDK";
    /**
     * Milliseconds. This is the wait limit used by waitForInitialization.
     */
    private static final int INITIALIZATION_TIMEOUT = 5000;
    @Nullable
    private static Context ctx;
    /**
     * Set once and never reset. init therefore runs at most once per process, even after a failed
     * initialization.
     */
    private static boolean initializerCreated;
    private static boolean initialized;
    /**
     * Set only by the initializer thread on failure. Every later waitForInitialization rethrows
     * it.
     */
    private static Throwable initializerError;
    private static Class<? extends DownloadService> downloaderIntegration;

    public static final String LICENSE_DEVELOPMENT = "Development";
    public static final String LICENSE_PRODUCTION = "Production";

    /**
     * Disables the secure surface view
     */
    public static boolean SECURE_SURFACE_VIEW_DISABLED;

    /**
     * Use a key store
     */
    public static KeyStore DEFAULT_KEY_STORE;

    /**
     * Force player to use unsecured decoders.
     */
    public static boolean FORCE_UNSECURED_DECODER = false;

    /**
     * Playback policy for secondary displays
     */
    public static int SECONDARY_DISPLAY = 6;


    /**
     * Playback policy for HD content
     */
    public static int PLAYBACK_HD_CONTENT = 6;


    /**
     * Fast bitrate switching mode, set to 2 on devices known not to support it
     */
    public static int FAST_BITRATE_SWITCHING = 0;

    /**
     * Known, for unsupported devices that have issues with Fast Bitrate switching
     */
    private static final Device[] FAST_BITRATE_SWITCHING_BLACKLIST = new Device[]{
            new Device("samsung", "Nexus 10")
    };

    /**
     * Force prescanning of DASH manifests
     */
    public static boolean PRESCAN_DASH_MANIFESTS = false;

    /**
     * Default subtitle preview thumbnail layout.
     */
    @Nullable
    public static SubtitlesPreviewBuilder SUBTITLE_PREVIEW_BUILDER;

    /**
     * Builder used to create HTTP data sources
     */
    @NonNull
    public static HttpDataSourceBuilder HTTP_DATASOURCE_BUILDER = new DefaultHttpDataSourceBuilder();
    private static LicenseLoader licenseLoader;

    /**
     * Bound to the main looper, so the registration after postLicenseLoading runs on the main
     * thread.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final List<TrackRendererPlugin> trackRendererPlugins = new ArrayList<TrackRendererPlugin>();
    private static final List<PlayerPlugin> playerPlugins = new ArrayList<PlayerPlugin>();
    /**
     * Single permit. init takes it before the initializer starts, the initializer hands it back
     * when it ends, and a waiter takes it and hands it straight back.
     */
    private static final Semaphore initializerLock = new Semaphore(1, true);
    /**
     * DRM plugins registered through {@link #register(Drm)}.
     */
    private static List<Drm> registeredPlugins = new ArrayList<Drm>();

    static {
        // Only registers the library names. The actual loading happens in InitializerThread.
        CLLibraryLoader.register("gnustl_shared");
        CLLibraryLoader.register("sdk");
        //default renderers and plugins when initialized
        register(new DefaultPlayerPlugin());
    }

    /**
     * Compared case-sensitively on manufacturer and model, with null equal to null. Used for the
     * fast bitrate switching blacklist.
     */
    private static class Device {
        public final String manufacturer;
        public final String model;

        public Device(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Device device = (Device) o;

            if (manufacturer != null ? !manufacturer.equals(device.manufacturer) : device.manufacturer != null)
                return false;
            if (model != null ? !model.equals(device.model) : device.model != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal devices hash alike.
            int result = manufacturer != null ? manufacturer.hashCode() : 0;
            result = 31 * result + (model != null ? model.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Device{" +
                    "manufacturer='" + manufacturer + '\'' +
                    ", model='" + model + '\'' +
                    '}';
        }
    }

    /**
     * Registers the default plugins.
     * The initialization of the SDK will take some time. Make sure to call
     * {@link #waitForInitialization()} before using the SDK.
     *
     * @param context Context to get a application context from.
     */
    public static void init(@NonNull Context context) {
        init(context, new AssetLicenseLoader());
    }

    /**
     * Registers the default plugins and uses the provided {@link LicenseLoader}.
     * The initialization of the SDK will take some time. Make sure to call
     * {@link #waitForInitialization()} before using the SDK.
     *
     * @param context Context to get a application context from.
     * @param loader  Loader for acquiring a license
     */
    public static void init(@NonNull Context context, @NonNull LicenseLoader loader) {
        // Only the first call has any effect. Later calls keep the first context and loader. The
        // application context is stored so the passed component is not kept alive.
        if (PlayerSDK.ctx == null && !initializerCreated) {
            PlayerSDK.ctx = context.getApplicationContext();
            PlayerSDK.licenseLoader = loader;

            initializerCreated = true;

            // A key store the caller set before init is kept.
            if (DEFAULT_KEY_STORE == null) {
                // use preference based key store by default
                DEFAULT_KEY_STORE = new SharedPreferencesKeyStore(ctx);
            }

            // Taken before the thread starts, so a waiter that comes first still blocks until the
            // libraries are loaded.
            initializerLock.acquireUninterruptibly();
            // load the native libraries asynchronously
            new InitializerThread().start();
        }
    }

    /**
     * Blocks until the async initialization of the player has finished.
     * If the player could not be initialized in {@link #INITIALIZATION_TIMEOUT} milliseconds
     * a {@link BranovexPlayerException} is thrown.
     *
     * @throws BranovexPlayerException will be thrown if the player could not be initialized in time
     */
    public static void waitForInitialization() throws Throwable {
        if (!initializerCreated) {
            throw new BranovexPlayerException(2, 8, "PlayerSDK is not initialized! Make sure you call PlayerSDK.init!", null);
        }

        // Checked first so that a failed initialization throws at once instead of waiting.
        maybeThrowInitializerError();

        // Once initialized, the semaphore is not touched again.
        if (!initialized) {
            if (!initializerLock.tryAcquire(INITIALIZATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "Unable to initialize in time!");
                throw new BranovexPlayerException(2, 8, "Unable to initialize the player in time!", null);

            } else {
                // release the lock again so that other threads can wait for
                // the initialization as well
                initializerLock.release();
                // The permit is also returned on failure, so getting it does not mean success.
                maybeThrowInitializerError();
            }
        }
    }

    /**
     * Returns the customer ID.
     *
     * @return If the SDK is initialized the customer ID is returned or UNKNOWN if not.
     */
    public static String getCustomerId() {
        // ctx is null both before init and after a failed initialization, and initialized is false
        // until the libraries are loaded. UNKNOWN avoids the native call in these cases.
        if (ctx == null || !initialized) {
            return "UNKNOWN";
        } else {
            return getCustomerIdImpl();
        }
    }

    /**
     * Returns the type of the currently used native libraries.
     * @return BranoVex SDK licence, either {@link #LICENSE_DEVELOPMENT} or {@link #LICENSE_PRODUCTION}
     */
    public static native String getLicenseType();

    private static native String getCustomerIdImpl();

    /**
     * Gets the  {@link Context} that was used for initializing the SDK.
     *
     * @return a {@link Context} that can be used within the SDK.
     */
    public static Context getContext() {
        // Also throws after a failed initialization, because the initializer clears ctx.
        if (ctx == null) {
            throw new RuntimeException("branoVex SDK not initialized!");
        }
        return ctx;
    }

    public static Class<? extends DownloadService> getDownloaderIntegration() {
        return downloaderIntegration;
    }

    public static void setDownloaderIntegration(Class<? extends DownloadService> downloaderIntegration) {
        PlayerSDK.downloaderIntegration = downloaderIntegration;
    }

    /**
     * Adds a {@link com.branovex.android.player.TrackRendererPlugin} to the global list.
     *
     * @param plugin a {@link com.branovex.android.player.TrackRendererPlugin} implementation
     * @see #getTrackRendererPlugins()
     */
    public static void register(@NonNull TrackRendererPlugin plugin) {
        // check if this renderer already exists
        for (TrackRendererPlugin p : trackRendererPlugins) {
            // Duplicates are detected by exact class. A second instance of the same class is
            // ignored with a warning.
            if (p.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "Renderer plugin of type " + plugin.getClass()
                        + " is already registered");
                return;
            }
        }
        if (!trackRendererPlugins.contains(plugin)) {
            // Newest first, so a plugin registered later comes before those added in the static
            // block.
            trackRendererPlugins.add(0, plugin);
        }
    }

    /**
     * Adds a {@link com.branovex.android.player.PlayerPlugin} to the global list.
     *
     * @param plugin a {@link com.branovex.android.player.PlayerPlugin} implementation
     * @see #getPlayerPlugins()
     */
    public static void register(@NonNull PlayerPlugin plugin) {
        // check if this plugin already exists
        for (PlayerPlugin p : playerPlugins) {
            // Duplicates are detected by exact class. A second instance of the same class is
            // ignored with a warning.
            if (p.getClass().equals(plugin.getClass())) {
                Log.w(TAG, "Player plugin of type " + plugin.getClass()
                        + " is already registered");
                return;
            }
        }
        if (!playerPlugins.contains(plugin)) {
            // Newest first, so a plugin registered later comes before those added in the static
            // block.
            playerPlugins.add(0, plugin);
        }
    }

    /**
     * Registers a certain DRM plugin that will be used by the DrmManager
     *
     * @param drmPlugin Plugin to be registered
     */
    public static void register(@NonNull Drm drmPlugin) {
        // No duplicate check here. isPluginRegistered matches with equals.
        registeredPlugins.add(drmPlugin);
    }

    /**
     * Register a plugin for the Branovex Player SDK.
     * Calling this method will immediately call the {@link Plugin#register()} method on the submitted
     * plugin to start initialization.
     *
     * @param plugin the plugin to register a plugin can be annotated with {@link com.branovex.PublishedSource}
     *               to have it published with the sdk
     */
    public static void register(@NonNull Plugin plugin) {
        // Nothing is stored. The plugin's register() does all the work on the calling thread.
        plugin.register();
    }

    /**
     * Returns a read only list of all registered {@link com.branovex.android.player.TrackRendererPlugin}s.
     *
     * @return read only list
     */
    public static List<TrackRendererPlugin> getTrackRendererPlugins() {
        // Read-only, but a live view of the registration list.
        return Collections.unmodifiableList(trackRendererPlugins);
    }

    /**
     * Returns a read only list of all registered {@link com.branovex.android.player.PlayerPlugin}s.
     *
     * @return read only list
     */
    public static List<PlayerPlugin> getPlayerPlugins() {
        return Collections.unmodifiableList(playerPlugins);
    }

    /**
     * Tests if a provided Drm has been registered
     *
     * @param drm Drm Object to test Drm for
     * @return If the drm has been registered with {@link #register(Drm)}
     */
    public static boolean isPluginRegistered(@NonNull Drm drm) {
        return registeredPlugins.contains(drm);
    }

    /**
     * Returns the current version of the SDK
     *
     * @return version of the SDK
     */
    @NonNull
    public static String getVersion() {
        // The same version text is also written in postLicenseLoading and must be changed together
        // with this one.
        return "3.1.1";
    }

    /**
     * Throws a stored initialization error.
     *
     * @throws Throwable will throw the error that was thrown while initialization of the SDK or
     * native libraries.
     */
    private static void maybeThrowInitializerError() throws Throwable {
        if (initializerError != null) {
            Log.e(TAG, "Initialization failed: " + initializerError.getMessage(), initializerError);
            throw initializerError;
        }
    }

    /**
     * Runs on the initializer thread after the native libraries have loaded. Waiters are released
     * only after the DRM queries and cookie setup below.
     */
    private static void postLicenseLoading() {
        final String agent = new UserAgent().toString();

        // Version text for crash reports, kept in step with getVersion.
        Crashlog.set(Crashlog.KEY_VERSION, "3.1.1 [57]");

        Log.d(TAG, "UserAgent: " + agent);
        Log.i(TAG, "Initialized branoVex SDK version 3.1.1");
        Log.i(TAG, "Number of supported DRM systems: " + DrmUtils.getSupportedDRM().size());
        for (Drm drm : DrmUtils.getSupportedDRM()) {
            Log.i(TAG, "Supported DRM " + drm + " security level: " + DrmUtils.getDeviceSecurityLevel(drm));
        }

        //disable FBS on known not working devices
        Device currentDevice = new Device(Build.MANUFACTURER, Build.MODEL);
        for (Device device : FAST_BITRATE_SWITCHING_BLACKLIST) {
            if (device.equals(currentDevice)) {
                Log.i(TAG, "Disabling Fast Bitrate Switching for known unsupported device: " + currentDevice);
                FAST_BITRATE_SWITCHING = 2;
            }
        }

        // Replaces the process-wide default cookie handler, which affects all of the app's HTTP
        // traffic. This manager accepts cookies only from the original server.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        // Set before the release, so later waitForInitialization calls return without the
        // semaphore.
        initialized = true;
        initializerLock.release();

        // Runs after the waiters have been released, so waitForInitialization does not cover it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new RegistrationController(true).register(ctx);
            }
        });
    }

    /**
     * Assigned in the static block below. Static initializers run in source order before the class
     * is used.
     */
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private static class InitializerThread extends Thread {
        @Override
        public void run() {
            try {
                CLLibraryLoader.load();
                // Runs here, not on the main thread, so a waiter on the main thread is released.
                postLicenseLoading();
            } catch (final Throwable e) {
                Log.e(TAG, "Error while initializing the Player SDK: " + e.getMessage(), e);
                Crashlog.log(TAG, "Error while initializing the Player SDK: " + e.getMessage());
                Crashlog.report(e);

                // After a failure, getContext throws and getCustomerId returns UNKNOWN.
                // initializerCreated stays true, so init does not retry.
                ctx = null;
                DEFAULT_KEY_STORE = null;
                initializerError = e;
                // release to wake up initialization waiter
                initializerLock.release();
            }
        }
    }
}
