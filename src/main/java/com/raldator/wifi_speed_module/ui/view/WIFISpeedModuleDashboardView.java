/*
 * Draws a translucent white track, then a coloured arc over it whose sweep comes from the screen's
 * speedToAngle for the current value. The stroke is a tenth of the view's shorter side. The arc
 * bounds are inset by that width, so the thick rounded stroke stays inside the view.
 * setCreditValue stores a value and redraws, and subclasses choose only the fill colour.
 */
package com.raldator.wifi_speed_module.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.wifi_speed_module.ui.WIFISpeedModuleActivity;

/**
 * A dial for a value from 350 to 950: a 240-degree track from the lower left to the lower right,
 * filled up to the angle the screen's pointer takes for the value.
 */
public class WIFISpeedModuleDashboardView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int color;
    /**
     * Starts at 350, the bottom of the dial, which speedToAngle maps to a sweep of 0.
     */
    private int creditValue = 350;

    public WIFISpeedModuleDashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, Color.rgb(0x43, 0xA0, 0x47));
    }

    /**
     * Subclasses pass their fill colour here; the public constructor passes green.
     */
    protected WIFISpeedModuleDashboardView(Context context, AttributeSet attrs, int color) {
        super(context, attrs);
        this.color = color;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCreditValue(int value) {
        creditValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.argb(0x55, 0xFF, 0xFF, 0xFF));
        // Canvas angles run clockwise from three o'clock, so 150 is the lower left, and a
        // 240-degree sweep ends at 390, that is 30, the lower right.
        canvas.drawArc(bounds, 150, 240, false, paint);
        paint.setColor(color);
        // For 600 the sweep is 96 degrees, ending at 246, in the upper left quarter.
        canvas.drawArc(bounds, 150, WIFISpeedModuleActivity.speedToAngle(null, creditValue), false, paint);
    }
}
