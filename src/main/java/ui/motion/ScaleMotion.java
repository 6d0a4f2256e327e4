/*
 * Scale motion that loads its start, middle and end dimensions from resources once, on top of the
 * theme durations read by MotionBase.
 */
package ui.motion;

import android.content.res.Resources;
import android.view.View;

import app.resources3.DimenIds;

public class ScaleMotion extends MotionBase {
    private final float sizeStart;
    private final float sizeMid;
    private final float sizeEnd;

    public ScaleMotion(View view) {
        super(view);
        Resources resources = view.getResources();
        sizeStart = resources.getDimension(DimenIds.MOTION_SCALE_START);
        sizeMid = resources.getDimension(DimenIds.MOTION_SCALE_MID);
        sizeEnd = resources.getDimension(DimenIds.MOTION_SCALE_END);
    }
}
