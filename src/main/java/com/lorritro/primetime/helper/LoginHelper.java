package com.lorritro.primetime.helper;

import android.content.Context;

import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppDB;

public class LoginHelper {

    /**
     * Returns true when a saved session is there and its token has not expired; PTInterceptor then
     * sends its token.
     */
    public static boolean restoreLoginToken(Context context) {
        AppDB db = AppDB.getInstance();
        return db.isLoggedIn() && db.getDBValue(AppConstants.TOKEN_EXPIRY_DATE, Long.class) > System.currentTimeMillis();
    }

}
