/*
 * Turns touches on one view into changes to another view's scale and position. A
 * ScaleGestureDetector handles pinches, and a one-finger move shifts the target by the raw
 * distance since the last event. Raw screen coordinates are used, so a pan moves the target by the
 * finger's on-screen distance whatever scale it already has.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch zooms the target view (1 to 5 times) and a one-finger drag moves it, for the photo viewer
 * and the drawing screen's pan/zoom tool.
 */
public class PanZoomListener implements View.OnTouchListener {
    private static final float MAX_ZOOM = 5f;

    private final View target;
    private final ScaleGestureDetector scaleDetector;
    private float lastRawX, lastRawY;

    public PanZoomListener(Context context, View target) {
        this.target = target;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is the current X scale times the gesture's factor, clamped to 1 to
                // 5. At 4 with a factor of 1.5 it stops at 5, and Y is given the same value.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, target.getScaleX() * detector.getScaleFactor()));
                target.setScaleX(zoom);
                target.setScaleY(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning is skipped during a pinch or with more than one finger down, so a pinch does not
        // also drag the view.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            target.setTranslationX(target.getTranslationX() + event.getRawX() - lastRawX);
            target.setTranslationY(target.getTranslationY() + event.getRawY() - lastRawY);
        }
        // These are updated on every event, the down included, so the first move measures from
        // where the finger went down.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        return true;
    }
}
