/*
 * Logging facade whose info and debug calls discard their input, while each error call forwards to
 * Crashlytics: a message alone as a log line, a Throwable as a logged exception. The tag is never
 * used.
 */
package com.lorritro.primetime.app;

import com.crashlytics.android.Crashlytics;

public class AppLog {

    public static void i(String TAG, String mes) {
    }

    public static void d(String TAG, String mes) {
    }

    public static void e(String TAG, String mes) {
        Crashlytics.log(mes);
    }

    public static void e(String TAG,Throwable t) {
        Crashlytics.logException(t);
    }


    /**
     * Only the Throwable is reported; mes is dropped.
     */
    public static void e(String TAG, String mes, Throwable t) {
        Crashlytics.logException(t);
    }

}
