/*
 * Shared base for view motions. At construction it reads the emphasized easing interpolator and
 * three durations from the view's theme once, using the given fallbacks when the theme does not
 * define them.
 */
package ui.motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.google.android.material.motion.MotionUtils;

import app.resources.ThemeColors;

public abstract class MotionBase {

    protected final View view;
    protected final int mediumDuration;
    protected final int shortDuration;
    protected final int shortestDuration;
    private final TimeInterpolator interpolator;

    public MotionBase(View view) {
        this.view = view;
        Context context = view.getContext();
        // The fallback is a cubic bezier from (0,0) to (1,1) with control points (0,0) and (0,1):
        // a fast start with a long ease out.
        interpolator = MotionUtils.resolveThemeInterpolator(context, ThemeColors.MOTION_EASING_EMPHASIZED_ATTR,
            PathInterpolatorCompat.create(0.0f,0.0f,0.0f,1.0f));
        mediumDuration = MotionUtils.resolveThemeDuration(context, ThemeColors.MOTION_DURATION_MEDIUM2_ATTR,300);
        shortDuration = MotionUtils.resolveThemeDuration(context, ThemeColors.MOTION_DURATION_SHORT3_ATTR,150);
        shortestDuration = MotionUtils.resolveThemeDuration(context, ThemeColors.MOTION_DURATION_SHORTEST_ATTR,100);
    }

}
