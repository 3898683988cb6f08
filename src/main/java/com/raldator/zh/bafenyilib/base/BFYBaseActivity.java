/*
 * Builds every screen in one fixed sequence. It first gives PreferenceUtil the application
 * Context, then calls four abstract hooks that a subclass supplies. onPrepareCreate runs before
 * setContentView, so no view can be found there yet. initBaseView and initAnylayerShow run once
 * the layout exists.
 */
package com.raldator.zh.bafenyilib.base;

import android.app.Activity;
import android.os.Bundle;

import com.raldator.zh.bafenyilib.util.PreferenceUtil;

/**
 * Base of the library's screens. onCreate runs the subclass's steps in a fixed order: prepare, set
 * the layout, set up the views, then whatever the screen shows on top of them.
 */
public abstract class BFYBaseActivity extends Activity {
    /**
     * Whether a swipe from the edge may close the screen, as each screen sets it. No swipe gesture is
     * handled here.
     */
    public boolean swipeBackEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any hook, so subclass code may write preferences from its first step.
        PreferenceUtil.init(getApplicationContext());
        onPrepareCreate();
        // getBaseLayout must return a layout resource id; it is inflated here and replaces any
        // content set earlier.
        setContentView(getBaseLayout());
        initBaseView(savedInstanceState);
        initAnylayerShow();
    }

    public abstract void onPrepareCreate();

    public abstract int getBaseLayout();

    public abstract void initBaseView(Bundle savedInstanceState);

    public abstract void initAnylayerShow();

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }
}
