/*
 * Puts fragments into an activity's container through support-library fragment transactions.
 * replace hands off to replaceForBackStack with no back-stack name, so the two differ only in
 * whether Back can undo the change. add works on a FragmentManager the caller supplies rather than
 * on an activity. Each method commits straight away and catches every exception, logging it
 * instead of throwing, so callers are never told of a failure.
 */
package com.lorritro.primetime.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.lorritro.primetime.app.AppLog;

public class FragmentHelper {
    private String TAG = FragmentHelper.class.getSimpleName();

    public void replace(FragmentActivity fragmentActivity,
                        int layoutId,
                        Fragment fragment,
                        String tagName) {
        // Passing null skips the back-stack step, because TextUtils.isEmpty treats null as empty.
        replaceForBackStack(fragmentActivity, layoutId, fragment, tagName, null);
    }

    public void replaceForBackStack(FragmentActivity fragmentActivity,
                        int layoutId,
                        Fragment fragment,
                        String tagName,
                        String backStackName) {
        try {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(layoutId, fragment, tagName);
            // With a null or empty name the replacement is not recorded, so pressing Back will not
            // bring back the previous fragment.
            if(!TextUtils.isEmpty(backStackName)){
                transaction.addToBackStack(backStackName);
            }
            // commit only schedules the change on the main thread, and it throws if the activity
            // has already saved its state; the catch below logs that case.
            transaction.commit();
        } catch (Exception ex) {
            AppLog.e(TAG, "replaceForBackStack", ex);
        }
    }

    /**
     * Adds on top of whatever already sits in layoutId instead of replacing it, so earlier
     * fragments in that container stay attached.
     */
    public void add(FragmentManager fragManager,
                    int layoutId,
                        Fragment fragment,
                        String tagName,
                    String backName) {
        try {
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.add(layoutId, fragment, tagName);
            transaction.commit();
        } catch (Exception ex) {
            AppLog.e(TAG,"add", ex);
        }
    }

}
