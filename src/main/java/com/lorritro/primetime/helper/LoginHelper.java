package com.lorritro.primetime.helper;

import android.content.Context;

public class LoginHelper {

    /**
     * Always returns false, so callers never get a restored login token.
     */
    public static boolean restoreLoginToken(Context context) {
        return false;
    }

}
