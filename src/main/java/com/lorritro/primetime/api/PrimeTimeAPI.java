package com.lorritro.primetime.api;

import com.lorritro.primetime.api.data.EPlayEvent;
import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppDB;
import com.lorritro.primetime.app.AppLog;
import com.lorritro.primetime.app.PTInterceptor;
import com.lorritro.primetime.tv.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls to the PrimeTime server, whose address is the API_URL setting (AppDB), by default the
 * api_url string. Calls run one after another off the main thread.
 */
public class PrimeTimeAPI {
    private static final String TAG = PrimeTimeAPI.class.getSimpleName();
    private static PrimeTimeAPI instance;

    private final OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new PTInterceptor()).build();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized PrimeTimeAPI getInstance() {
        if (instance == null) {
            instance = new PrimeTimeAPI();
        }
        return instance;
    }

    /**
     * Reports a play event of the content that playToken was issued for, at positionSec seconds.
     * Fire and forget: a failure is only logged.
     */
    public void sendPlayEvent(String playToken, EPlayEvent event, int positionSec) {
        final Request request = new Request.Builder()
                .url(getApiUrl() + "play/event")
                .post(new FormBody.Builder()
                        .add("playToken", playToken)
                        .add("event", event.toString())
                        .add("position", String.valueOf(positionSec))
                        .build())
                .build();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        AppLog.e(TAG, "sendPlayEvent :: " + response.code());
                    }
                } catch (Exception ex) {
                    AppLog.e(TAG, "sendPlayEvent", ex);
                }
            }
        });
    }

    private String getApiUrl() {
        AppDB db = AppDB.getInstance();
        return db.getDBValue(AppConstants.API_URL, db.getString(R.string.api_url), String.class);
    }
}
