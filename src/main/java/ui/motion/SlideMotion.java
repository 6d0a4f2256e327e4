/*
 * Slide motion that loads its start and end dimensions from resources once, after MotionBase has
 * read the theme timing.
 */
package ui.motion;

import android.content.res.Resources;
import android.view.View;

import app.resources3.DimenIds;

public class SlideMotion extends MotionBase {

    private final float sizeStart;
    private final float sizeEnd;

    public SlideMotion(View view) {
        super(view);
        Resources resources = view.getResources();
        sizeStart = resources.getDimension(DimenIds.MOTION_SLIDE_START);
        sizeEnd = resources.getDimension(DimenIds.MOTION_SLIDE_END);
    }


}
