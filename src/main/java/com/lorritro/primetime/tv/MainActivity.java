package com.lorritro.primetime.tv;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.lorritro.primetime.helper.FragmentHelper;

/**
 * The app's start: shows the player screen for the intent's extras and hands it the remote's keys.
 */
public class MainActivity extends FragmentActivity {
    private ContentPlayerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = ContentPlayerFragment.newInstance(getIntent().getExtras());
        new FragmentHelper().replace(this, android.R.id.content, fragment, ContentPlayerFragment.class.getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return fragment.onKeyDown(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return fragment.onKeyUp(keyCode) || super.onKeyUp(keyCode, event);
    }
}
