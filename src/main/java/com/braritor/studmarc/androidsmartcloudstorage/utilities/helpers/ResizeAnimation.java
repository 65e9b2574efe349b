package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * This animates a view up or down. This is send to the constructor which holds all the parameters.
 */
class ResizeAnimation extends Animation {

    private final View view;
    private final float fromWidth, fromHeight, toWidth, toHeight;

    /**
     * Creates the animation and sets the duration to 300.
     *
     * @param view the view to animate.
     * @param fromWidth the width which it starts upon.
     * @param toWidth the width which it ends on.
     * @param fromHeight the height which it starts upon.
     * @param toHeight the height which it ends on.
     */
    ResizeAnimation(View view, float fromWidth, float toWidth, float fromHeight, float toHeight) {
        this.toHeight = toHeight;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.fromWidth = fromWidth;
        this.view = view;
        // Callers may override this with setDuration afterwards, as Card.exchange does.
        setDuration(300);
    }

    /**
     * Animates the view.
     *
     * @param interpolatedTime how much time has elapsed.
     * @param t transform.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Interpolates linearly between the ends: going from 0 to 200, an interpolatedTime of 0.25
        // gives 50.
        float height = (toHeight - fromHeight) * interpolatedTime + fromHeight;
        float width = (toWidth - fromWidth) * interpolatedTime + fromWidth;
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // Truncated to whole pixels and written into the view's LayoutParams, so the view must
        // already have a parent. The final size stays after the animation ends.
        p.height = (int) height;
        p.width = (int) width;
        view.requestLayout();
    }
}
