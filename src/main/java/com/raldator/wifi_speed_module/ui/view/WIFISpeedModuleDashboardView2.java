/*
 * Adds nothing to the base dial, so it draws with the same green fill through the public
 * constructor.
 */
package com.raldator.wifi_speed_module.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The delay panel's dial, drawn like the download dial.
 */
public class WIFISpeedModuleDashboardView2 extends WIFISpeedModuleDashboardView {
    public WIFISpeedModuleDashboardView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
