/*
 * Receives the outcome of an API call that produces a T. Subclasses must implement onSuccess. The
 * timeout, exception and error hooks have defaults that either do nothing or log through AppLog.
 * The no-argument onError and the two-string onError both route to onError(int, String) with
 * AppConstants.CODE_ERROR, so overriding that one overload covers all three. The error logs print
 * the name stored by setApi, so it should be set before an error is reported.
 */
package com.lorritro.primetime.api;

import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppLog;

public abstract class APICallback<T>
{
    private static final String TAG = APICallback.class.getSimpleName();

    private String api;
    private int httpCode;

    public void onTimeout()
    {
    }

    public void onError()
    {
        onError(AppConstants.CODE_ERROR, "API Error");
    }

    public void onError(final String api, final String webMessage)
    {
        onError(AppConstants.CODE_ERROR, webMessage);
    }

    public void onException(Exception e)
    {
        AppLog.e(TAG, "APICallback.onException", e);
    }

    public void onError(final int statusCode, final String webMessage)
    {
        // If setApi was never called, string concatenation prints "null" here.
        AppLog.e(TAG, "API : " + getApi());
        AppLog.e(TAG, "CODE : " + String.valueOf(statusCode));
        AppLog.e(TAG, "CODE : " + webMessage);
    }

    public void onError(final int statusCode, final String webMessage, final String redirectUrl)
    {
        AppLog.e(TAG, "API : " + getApi());
        AppLog.e(TAG, "CODE : " + String.valueOf(statusCode));
        AppLog.e(TAG, "CODE : " + webMessage);
        AppLog.e(TAG, "REDIRECT_URL : " + redirectUrl);
    }

    public abstract void onSuccess(T value);

    public String getApi()
    {
        return api;
    }

    public void setApi(String api)
    {
        this.api = api;
    }

    public int getHttpCode()
    {
        return httpCode;
    }

    public void setHttpCode(int httpCode)
    {
        this.httpCode = httpCode;
    }
}
