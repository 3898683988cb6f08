/*
 * Identical to the base dial except for the fill colour, which it hands to the protected
 * constructor.
 */
package com.raldator.wifi_speed_module.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The upload panel's dial, filled in blue.
 */
public class WIFISpeedModuleDashboardViewBlue extends WIFISpeedModuleDashboardView {
    public WIFISpeedModuleDashboardViewBlue(Context context, AttributeSet attrs) {
        super(context, attrs, Color.rgb(0x1E, 0x88, 0xE5));
    }
}
