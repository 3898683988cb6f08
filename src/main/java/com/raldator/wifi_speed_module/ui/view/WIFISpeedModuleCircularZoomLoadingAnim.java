/*
 * Draws three white circles spaced evenly across the view's width. Over each 900 ms cycle, every
 * circle's radius rises from 0 to its peak and falls back, a third of a cycle behind its
 * neighbour. A looping linear animator moves phase from 0 to 1 and redraws on every frame, and
 * startAnim and stopAnim only start and cancel that animator.
 */
package com.raldator.wifi_speed_module.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A loading animation: a row of circles that zoom in and out one after another.
 */
public class WIFISpeedModuleCircularZoomLoadingAnim extends View {
    private static final int CIRCLES = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float phase;

    public WIFISpeedModuleCircularZoomLoadingAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void startAnim() {
        animator.start();
    }

    public void stopAnim() {
        // Cancelling leaves phase at its last value, so any later redraw shows the circles frozen
        // where they stopped.
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) CIRCLES;
        // Capped by both the slot width and the height so the largest circle fits its slot; a 300
        // by 60 view gives step 100 and maxRadius 30.
        float maxRadius = Math.min(step, getHeight()) / 2f;
        for (int i = 0; i < CIRCLES; i++) {
            // Each circle grows, then shrinks, a third of a cycle after the one before it.
            float zoom = (phase + (float) i / CIRCLES) % 1f;
            // A triangle wave: zoom 0.25 gives half the radius, 0.5 the full radius, 0.75 half
            // again. At phase 0.2, the third circle has zoom (0.2 + 0.667) % 1 = 0.867 and a
            // radius of 0.267 × maxRadius.
            float radius = maxRadius * (zoom < 0.5f ? zoom * 2 : (1 - zoom) * 2);
            // Centres fall at 0.5, 1.5 and 2.5 steps, the middle of each third of the width.
            canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
