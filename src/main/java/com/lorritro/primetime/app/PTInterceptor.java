package com.lorritro.primetime.app;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the PrimeTime headers to each request: the session's token, once logged in, and the device
 * id.
 */
public class PTInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        AppDB db = AppDB.getInstance();
        if (db.isLoggedIn()) {
            request.header(AppConstants.PT_TOKEN, db.getDBValue(AppConstants.ACCESS_TOKEN, String.class));
        }
        String deviceId = AppDevice.getAndroidID();
        if (!TextUtils.isEmpty(deviceId)) {
            request.header(AppConstants.PT_DEVICE, deviceId);
        }
        return chain.proceed(request.build());
    }
}
