/*
 * Application subclass whose onCreate sets up app-wide state once per process. It keeps itself in
 * a static field, creates the AppDB singleton first so later steps can use it, initializes
 * CacheData, and registers the user agent. It then starts Fabric with Crashlytics and registers
 * OkHttp, OMA, subtitles and Crashlytics plugins with PlayerSDK. PlayerSDK.init runs last, after
 * every plugin and the default key store are set.
 */
package com.lorritro.primetime.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.MemoryKeyStore;
import com.branovex.android.network.UserAgent;
import com.branovex.sdk.crashlytics.CrashlyticsPlugin;
import com.branovex.sdk.okhttp.OkHttpPlugin;
import com.branovex.sdk.oma.OmaPlugin;
import com.branovex.sdk.subtitles.SubtitlesPlugin;
import com.crashlytics.android.Crashlytics;
import com.lorritro.primetime.helper.LoginHelper;
import com.lorritro.primetime.helper.cash.CacheData;

import io.fabric.sdk.android.Fabric;

import okhttp3.OkHttpClient;

public class PrimeTimeAPP extends Application {
    /**
     * Null until onCreate runs, so getAppContext returns null before that.
     */
    private static PrimeTimeAPP app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        AppDB.initAPI(this);
        CacheData.init(this);

        UserAgent.register(AppConstants.USER_AGENT, "PrimeTimeSTB");
        initFabric(this);

        // Register the Okhttp plugin to the SDK with a custom client
        PlayerSDK.register(new OkHttpPlugin(new OkHttpClient.Builder().addNetworkInterceptor(new PTInterceptor())));
        // Key store kept in memory.
        PlayerSDK.DEFAULT_KEY_STORE = new MemoryKeyStore();

        // Register the OMA plugin
        PlayerSDK.register(new OmaPlugin(true));

        // Register the Subtitles plugin
        PlayerSDK.register(new SubtitlesPlugin());

        // Register the Crashlytics plugin
        PlayerSDK.register(new CrashlyticsPlugin());

        // Start the SDK.
        PlayerSDK.init(this);
    }

    public void initFabric(final Context context) {
        // Initialize Fabric with Crashlytics.
        Fabric.with(context, new Crashlytics());

        // Crashlytics gets the device model as user id and name only when a saved login token is
        // restored.
        if (LoginHelper.restoreLoginToken(context)) {
            Crashlytics.setUserIdentifier(Build.MODEL);
            Crashlytics.setUserName(Build.MODEL);
        }
    }

    public static Context getAppContext() {
        return app;
    }
}
